/*
 * Collects autocomplete suggestions for a named input, together with the query text and start and
 * caret positions that default to -1 when unknown. The add overloads all funnel into the
 * three-argument form; when the type is omitted they supply AutoCompleteSearchQueryMark.NO_TYPE,
 * and when the label is omitted they reuse the query. The list is created on the first add, so
 * getSuggestions returns null until then, while getNumberOfSuggestions reports 0.
 */
package zalmerio.eye.search.ui;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;

public class SearchViewAutocompleteSuggestions implements Cloneable {

	private String name;
	private String query = null;
	private int caretPosition = -1;
	private int startPosition = -1;

	private List<SearchViewAutocompleteSuggestion> suggestions = null;

	/**
	 * Delegates with a null query and both positions at -1.
	 */
	public SearchViewAutocompleteSuggestions(String name) {
		this(name, null, -1, -1);
	}

	/**
	 * Note the argument order: startPosition comes before caretPosition, the reverse of the field
	 * declarations.
	 */
	public SearchViewAutocompleteSuggestions(String name, String query, int startPosition, int caretPosition) {
		this.name = name;
		this.query = query;
		this.caretPosition = caretPosition;
		this.startPosition = startPosition;
	}

	public void addSuggestion(String searchQuery) {
		addSuggestion(AutoCompleteSearchQueryMark.NO_TYPE, searchQuery);
	}

	public void addSuggestion(int type, String searchQuery) {
		addSuggestion(type, searchQuery, searchQuery);
	}

	public void addSuggestion(String searchQuery, String label) {
		addSuggestion(AutoCompleteSearchQueryMark.NO_TYPE, searchQuery, label);
	}

	/**
	 * Creates the list lazily on first use. For example, addSuggestion("x") ends here with type
	 * NO_TYPE, query "x" and label "x".
	 */
	public void addSuggestion(int type, String searchQuery, String label) {
		if (suggestions == null) {
			suggestions = new ArrayList<SearchViewAutocompleteSuggestion>();
		}
		suggestions.add(new SearchViewAutocompleteSuggestion(type, searchQuery, label));
	}

	public int getNumberOfSuggestions() {
		return suggestions == null ? 0 : suggestions.size();
	}
	
	/**
	 * Shallow copy: the suggestion list gets a fresh ArrayList, so adding to the clone leaves the
	 * original's list alone. The suggestion objects inside are still shared and mutable through
	 * their setters. A list installed by setSuggestions that does not implement Cloneable stays
	 * shared between both objects.
	 */
	@Override
	public SearchViewAutocompleteSuggestions clone() throws CloneNotSupportedException {
		SearchViewAutocompleteSuggestions result = (SearchViewAutocompleteSuggestions) super.clone();
		if (result != null) {
			if (suggestions != null && suggestions instanceof java.lang.Cloneable) {
				result.suggestions = new ArrayList<>(suggestions);
			}
		}
		return result;
	}

	public static class SearchViewAutocompleteSuggestion {

		protected int type = AutoCompleteSearchQueryMark.NO_TYPE;
		protected String searchQuery;
		protected String label;
		protected int caretPosition = -1;

		/**
		 * Protected, so instances are created through addSuggestion here or by subclasses and
		 * same-package code; the caret position defaults to -1.
		 */
		protected SearchViewAutocompleteSuggestion(int type, String searchQuery, String label) {
			this(type, searchQuery, label, -1);
		}

		protected SearchViewAutocompleteSuggestion(int type, String searchQuery, String label, int caretPosition) {
			this.type = type;
			this.searchQuery = searchQuery;
			this.label = label;
			this.caretPosition = caretPosition;
		}

		/**
		 * Returns only the query, without the label or type, for example when a suggestion is
		 * shown in a list.
		 */
		@Override
		public String toString() {
			return searchQuery;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setSearchQuery(String searchQuery) {
			this.searchQuery = searchQuery;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setCaretPosition(int caretPosition) {
			this.caretPosition = caretPosition;
		}

		public int getType() {
			return type;
		}

		public String getSearchQuery() {
			return searchQuery;
		}

		public String getLabel() {
			return label;
		}

		public int getCaretPosition() {
			return caretPosition;
		}

	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setCaretPosition(int caretPosition) {
		this.caretPosition = caretPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * Stores the given list by reference; passing null makes getNumberOfSuggestions return 0
	 * again.
	 */
	public void setSuggestions(List<SearchViewAutocompleteSuggestion> suggestions) {
		this.suggestions = suggestions;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public int getCaretPosition() {
		return caretPosition;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public List<SearchViewAutocompleteSuggestion> getSuggestions() {
		return suggestions;
	}

}
