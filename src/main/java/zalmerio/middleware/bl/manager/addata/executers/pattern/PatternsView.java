/*
 * Carries a list of pattern field views together with an error text, as a plain bean read and
 * written through its getters and setters.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import java.util.List;

public class PatternsView {

	protected List<PatternFieldsView> patterns;

	protected String error;

	public List<PatternFieldsView> getPatterns() {
		return patterns;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setPatterns(List<PatternFieldsView> patterns) {
		this.patterns = patterns;
	}

}
