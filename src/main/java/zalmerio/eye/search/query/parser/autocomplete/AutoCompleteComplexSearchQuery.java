/*
 * Carries the extra state an autocomplete parse collects on top of a ComplexSearchQuery: position
 * marks, error marks, and suggestion groups looked up by name. The three lists are transient, so
 * Java serialization does not write them. The setters swap in a caller's list, and the add methods
 * then append to that list.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.SearchViewAutocompleteSuggestions;

public class AutoCompleteComplexSearchQuery extends ComplexSearchQuery {
	private static final long serialVersionUID = 4054288058013927003L;
	protected transient List<AutoCompleteSearchQueryMark> marks = new ArrayList<AutoCompleteSearchQueryMark>();
	protected transient List<AutoCompleteSearchQueryMark> errorMarks = new ArrayList<AutoCompleteSearchQueryMark>();
	protected transient List<SearchViewAutocompleteSuggestions> autoCompleteSuggestions = new ArrayList<SearchViewAutocompleteSuggestions>();
	
	public AutoCompleteComplexSearchQuery() {
	
	}

	public List<AutoCompleteSearchQueryMark> getMarks() {
		return marks;
	}

	public void setMarks(List<AutoCompleteSearchQueryMark> marks) {
		this.marks = marks;
	}

	public List<AutoCompleteSearchQueryMark> getErrorMarks() {
		return errorMarks;
	}

	public void setErrorMarks(List<AutoCompleteSearchQueryMark> errorMarks) {
		this.errorMarks = errorMarks;
	}
	
	public void addMark(AutoCompleteSearchQueryMark mark) {
		marks.add(mark);
	}
	
	/**
	 * Appends in the collection's iteration order; duplicates are kept and nothing is sorted here.
	 */
	public void addMarks(Collection<AutoCompleteSearchQueryMark> marks) {
		this.marks.addAll(marks);
	}
	
	public void addErrorMark(AutoCompleteSearchQueryMark errorMark) {
		errorMarks.add(errorMark);
	}
	
	public void addErrorMarks(Collection<AutoCompleteSearchQueryMark> marks) {
		errorMarks.addAll(marks);
	}
	
	public void addSearchViewAutocompleteSuggestions(SearchViewAutocompleteSuggestions suggestions) {
		autoCompleteSuggestions.add(suggestions);
	}
	
	/**
	 * Scans groups in insertion order and returns the first whose name equals name ignoring case,
	 * so with a group "Hosts" the name "hosts" returns it. With no match, createIfNotExists
	 * appends and returns a new group; otherwise the result is null.
	 */
	public SearchViewAutocompleteSuggestions getSearchViewAutocompleteSuggestions(String name, boolean createIfNotExists) {
		SearchViewAutocompleteSuggestions suggestions = null;
		
		for(int i=0; i<autoCompleteSuggestions.size(); i++) {
			suggestions = autoCompleteSuggestions.get(i);
			
			// equalsIgnoreCase(null) is false, so a null name never matches and, with the flag
			// set, adds a new group on each call.
			if(suggestions.getName().equalsIgnoreCase(name)) {
				return suggestions;
			}
		}
		
		if(createIfNotExists) {
			suggestions = new SearchViewAutocompleteSuggestions(name);
			autoCompleteSuggestions.add(suggestions);
			return suggestions;
		}
		
		return null;
	}

	public List<SearchViewAutocompleteSuggestions> getAutoCompleteSuggestions() {
		return autoCompleteSuggestions;
	}

	public void setAutoCompleteSuggestions(
			List<SearchViewAutocompleteSuggestions> autoCompleteSuggestions) {
		this.autoCompleteSuggestions = autoCompleteSuggestions;
	}
}
