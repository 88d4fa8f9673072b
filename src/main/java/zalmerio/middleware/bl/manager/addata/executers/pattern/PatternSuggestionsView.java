/*
 * Collects pattern suggestions and an error. The list stays null until a suggestion is added or a
 * list is set.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern recognition suggestions view object.
 *
 */
public class PatternSuggestionsView {

	protected List<PatternSuggestion> patterns;
	protected PatternViewErrors error = null;

	public List<PatternSuggestion> getPatterns() {
		return patterns;
	}

	public void setPatterns(List<PatternSuggestion> patterns) {
		this.patterns = patterns;
	}
	
	/**
	 * Creates the list on first add, so getPatterns returns null while nothing has been added.
	 */
	public void addPatternSuggestion(PatternSuggestion suggestion){
		if(patterns == null){
			patterns = new ArrayList<PatternSuggestion>();
		}
		patterns.add(suggestion);
	}

	public PatternViewErrors getError() {
		return error;
	}

	public void setError(PatternViewErrors error) {
		this.error = error;
	}
	
	
}
