/*
 * Holds what an autocomplete pass returns: the parsed query, the mark and error lists, and name
 * lists for syntax and sources, all set through plain setters.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteSearchQueryResult {
	protected AutoCompleteComplexSearchQuery complexQuery = null;
	/**
	 * The mark and error lists start empty, so callers can add to them at once.
	 */
	protected List<AutoCompleteSearchQueryMark> marks = new ArrayList<AutoCompleteSearchQueryMark>();
	protected List<AutoCompleteSearchQueryMark> errors = new ArrayList<AutoCompleteSearchQueryMark>();
	/**
	 * These two lists stay null until set, so readers must check for null.
	 */
	protected List<String> syntax = null;
	protected List<String> sources = null;

	public AutoCompleteSearchQueryResult() {
		
	}

	public AutoCompleteComplexSearchQuery getComplexQuery() {
		return complexQuery;
	}

	public void setComplexQuery(AutoCompleteComplexSearchQuery complexQuery) {
		this.complexQuery = complexQuery;
	}

	public List<AutoCompleteSearchQueryMark> getMarks() {
		return marks;
	}

	public void setMarks(List<AutoCompleteSearchQueryMark> marks) {
		this.marks = marks;
	}

	public List<AutoCompleteSearchQueryMark> getErrors() {
		return errors;
	}

	public void setErrors(List<AutoCompleteSearchQueryMark> errors) {
		this.errors = errors;
	}

	public List<String> getSyntax() {
		return syntax;
	}

	public void setSyntax(List<String> syntax) {
		this.syntax = syntax;
	}

	public List<String> getSources() {
		return sources;
	}

	public void setSources(List<String> sources) {
		this.sources = sources;
	}
}
