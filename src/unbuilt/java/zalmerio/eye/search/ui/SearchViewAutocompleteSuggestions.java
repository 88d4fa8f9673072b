/*
 * Gathers autocomplete suggestions for one named query, along with the query text and the start
 * and caret positions they apply to. Each addSuggestion overload fills in defaults, NO_TYPE for
 * the type and the query text for the label, and passes on to the three-argument form. That form
 * creates the list on first use and appends a nested entry. The list stays null until a suggestion
 * is added or set, and clone gives the copy its own list when that list is Cloneable.
 */
package zalmerio.eye.search.ui;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;

public class SearchViewAutocompleteSuggestions implements Cloneable {
	
	private String name;
	private String query = null;
	/**
	 * Both positions default to -1, which the one-argument constructor keeps.
	 */
	private int caretPosition = -1;
	private int startPosition = -1;
	
	private List<SearchViewAutocompleteSuggestion> suggestions = null;
	
	public static class SearchViewAutocompleteSuggestion {
		protected int type = AutoCompleteSearchQueryMark.NO_TYPE;
		protected String searchQuery;
		protected String label;
		/**
		 * Stays -1 for every entry addSuggestion creates, since that path uses the constructor
		 * without a caret; only setCaretPosition changes it afterwards.
		 */
		protected int caretPosition = -1;
		
		/**
		 * Protected, so code outside this package and the entry's subclasses creates entries
		 * through addSuggestion.
		 */
		protected SearchViewAutocompleteSuggestion(int type, String searchQuery, String label) {
			this(type, searchQuery, label, -1);
		}

		protected SearchViewAutocompleteSuggestion(int type, String searchQuery, String label, int caretPosition) {
			super();
			this.type = type;
			this.searchQuery = searchQuery;
			this.label = label;
			this.caretPosition = caretPosition;
		}
		
		/**
		 * Returns the query text rather than the label, so converting an entry to a string yields
		 * the query even when the label differs.
		 */
		public String toString() {
		  return searchQuery;
		}

    public int getType() {
      return type;
    }

    public void setType(int type) {
      this.type = type;
    }

    public String getSearchQuery() {
      return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
      this.searchQuery = searchQuery;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public int getCaretPosition() {
      return caretPosition;
    }

    public void setCaretPosition(int caretPosition) {
      this.caretPosition = caretPosition;
    }

	}
	
	public SearchViewAutocompleteSuggestions(String name) {
		this(name, null, -1, -1);
	}
	
	public SearchViewAutocompleteSuggestions(String name, String query, int startPosition, int caretPosition) {
		this.name = name;
		this.query = query;
		this.caretPosition = caretPosition;
		this.startPosition = startPosition;
	}

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public int getCaretPosition() {
    return caretPosition;
  }

  public void setCaretPosition(int caretPosition) {
    this.caretPosition = caretPosition;
  }

  public int getStartPosition() {
    return startPosition;
  }

  public void setStartPosition(int startPosition) {
    this.startPosition = startPosition;
  }

  public List<SearchViewAutocompleteSuggestion> getSuggestions() {
    return suggestions;
  }

  public void setSuggestions(List<SearchViewAutocompleteSuggestion> suggestions) {
    this.suggestions = suggestions;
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
  
  public void addSuggestion(int type, String searchQuery, String label) {
    // The first add replaces a null list; a list given through setSuggestions is appended to
    // instead.
    if (suggestions == null) {
      suggestions = new ArrayList<SearchViewAutocompleteSuggestion>();
    }
    suggestions.add(new SearchViewAutocompleteSuggestion(type, searchQuery, label));
  }
  
  /**
   * A null list counts as zero, so callers need not null-check getSuggestions first.
   */
  public int getNumberOfSuggestions() {
    return suggestions == null ? 0 : suggestions.size();
  }
	
  public SearchViewAutocompleteSuggestions clone() throws CloneNotSupportedException {
    SearchViewAutocompleteSuggestions result = (SearchViewAutocompleteSuggestions) super.clone();
    if (result != null) {
      if (suggestions != null) {
        // ArrayList passes this check; a list that is not Cloneable leaves the copy sharing the
        // original list object from super.clone. The new ArrayList copies references, so the
        // entries themselves stay shared.
        if (suggestions instanceof Cloneable) {
          result.suggestions = new ArrayList<SearchViewAutocompleteSuggestion>(suggestions);
        }
      }
    }
    return result;
  }
	
}
