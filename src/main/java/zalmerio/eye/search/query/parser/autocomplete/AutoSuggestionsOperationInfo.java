/*
 * Holds the state of one autocomplete pass over a search query and pushes candidate lists into a
 * SearchViewAutocompleteSuggestionsWrapper. The caller sets the query, the positions, the
 * candidate arrays and the column sets, plus the wrapper. It then calls the update methods. Each
 * update method registers a named group in the wrapper and, given a filter, narrows it to entries
 * that begin with the text typed between startPosition and the caret. Column suggestions can
 * switch to the meta-column set when the typed text begins with "ext.".
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.util.ZalmerioUtil;

public class AutoSuggestionsOperationInfo {

	/**
	 * Offset in the query where the token being completed begins. Every filter range starts here,
	 * and updateCurrentPosition moves it forward.
	 */
	protected int startPosition = 0;

	/**
	 * Caret offset; -1 means unset, which makes getCurrentPosition return -1.
	 */
	protected int searchPosition = -1;

	protected String query = null;

	/**
	 * setQuery resets this to the full query; setCurrentQuery can replace it independently
	 * afterwards.
	 */
	protected String currentQuery = null;

	protected String[] functions = null;

	protected String[] operations = null;

	protected String[] searchOperations = null;

	protected Set<String> inputColumns = null;

	/**
	 * Columns offered only when useMetaColumns is on and the typed column begins with "ext.".
	 */
	protected Set<String> inputMetaColumns = null;

	protected boolean useMetaColumns = false;

	protected SearchViewAutocompleteSuggestionsWrapper prevSuggestionsWrapper = null;

	/**
	 * Target of every update method, which dereferences it whenever its input is non-null, so it
	 * must be set before those calls.
	 */
	protected SearchViewAutocompleteSuggestionsWrapper suggestionsWrapper = null;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
		currentQuery = query;
	}

	public int getSearchPosition() {
		return searchPosition;
	}

	public void setSearchPosition(int searchPosition) {
		this.searchPosition = searchPosition;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * Caret offset relative to the token start, e.g. start 10 and search 14 give 4. Start 10 with
	 * search 8, or an unset search of -1, gives -1.
	 */
	public int getCurrentPosition() {
		if (startPosition >= 0 && searchPosition >= 0 && searchPosition >= startPosition) {
			return searchPosition - startPosition;
		}
		return -1;
	}

	/**
	 * Only a positive pos advances the start; zero or negative values leave it unchanged.
	 */
	public void updateCurrentPosition(int pos) {
		if (pos > 0) {
			startPosition += pos;
		}
	}

	public SearchViewAutocompleteSuggestionsWrapper getPrevSuggestionsWrapper() {
		return prevSuggestionsWrapper;
	}

	public void setPrevSuggestionsWrapper(SearchViewAutocompleteSuggestionsWrapper prevSuggestionsWrapper) {
		this.prevSuggestionsWrapper = prevSuggestionsWrapper;
	}

	public SearchViewAutocompleteSuggestionsWrapper getSuggestionsWrapper() {
		return suggestionsWrapper;
	}

	public void setSuggestionsWrapper(SearchViewAutocompleteSuggestionsWrapper suggestionsWrapper) {
		this.suggestionsWrapper = suggestionsWrapper;
	}

	public String getCurrentQuery() {
		return currentQuery;
	}

	public void setCurrentQuery(String currentQuery) {
		this.currentQuery = currentQuery;
	}

	/**
	 * Null suggestions do nothing. With a filter, the group is narrowed over the range
	 * startPosition to startPosition + filter.length(), e.g. start 5 and filter "co" give 5..7,
	 * with the caret at searchPosition.
	 */
	public void updateSuggestions(String[] suggestions, String filter, String name, int type) {
		if (suggestions != null) {
			suggestionsWrapper.updateSuggestions(name, suggestions, type);
			if (filter != null) {
				suggestionsWrapper.filter(name, filter, getStartPosition(), getStartPosition() + filter.length(), getSearchPosition());
			}
		}
	}

	public void updateSyntax(String[] syntax, String syntaxFilter) {
		if (syntax != null) {
			suggestionsWrapper.updateSuggestions(SearchViewAutocompleteSuggestionsWrapper.SYNTAX_SUGGESTIONS_NAME, syntax, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			if (syntaxFilter != null) {
				suggestionsWrapper.filter(SearchViewAutocompleteSuggestionsWrapper.SYNTAX_SUGGESTIONS_NAME, syntaxFilter, getStartPosition(), getStartPosition() + syntaxFilter.length(), getSearchPosition());
			}
		}
	}

	public void updateFunctions(String functionFilter) {
		if (functions != null) {
			suggestionsWrapper.updateSuggestions(SearchViewAutocompleteSuggestionsWrapper.FUNCTIONS_SUGGESTIONS_NAME, functions, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			if (functionFilter != null) {
				suggestionsWrapper.filter(SearchViewAutocompleteSuggestionsWrapper.FUNCTIONS_SUGGESTIONS_NAME, functionFilter, getStartPosition(), getStartPosition() + functionFilter.length(), getSearchPosition());
			}
		}
	}

	/**
	 * Operations go into the same Syntax group as updateSyntax, and the wrapper builds a new group
	 * on each update. Whichever of the two runs later supplies that group's entries.
	 */
	public void updateOperations(String functionFilter) {
		if (operations != null) {
			suggestionsWrapper.updateSuggestions(SearchViewAutocompleteSuggestionsWrapper.SYNTAX_SUGGESTIONS_NAME, operations, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			if (functionFilter != null) {
				suggestionsWrapper.filter(SearchViewAutocompleteSuggestionsWrapper.SYNTAX_SUGGESTIONS_NAME, functionFilter, getStartPosition(), getStartPosition() + functionFilter.length(), getSearchPosition());
			}
		}
	}

	/**
	 * In meta mode the regular columns are copied into a new HashSet; otherwise the caller's set
	 * is used directly.
	 */
	public void updateColumns(String col) {
		Set<String> colsSet = null;
		if (isUseMetaColumns()) {
			colsSet = inputColumns == null ? null : new HashSet<String>(inputColumns);
		} else {
			colsSet = inputColumns;
		}
		String prefix = null;
		// Typed "ext.ho" switches to the meta columns, filters on "ho" over startPosition to
		// startPosition + 2, and inserts a pick of "host" as "ext.host". This check calls
		// col.startsWith, so col must not be null when meta mode is on and meta columns exist.
		if (isUseMetaColumns() && inputMetaColumns != null && !inputMetaColumns.isEmpty() && col.startsWith("ext.")) {
			colsSet = new HashSet<String>(inputMetaColumns);
			col = col.substring(4);
			prefix = "ext.";
		}
		// A null or empty set adds no group at all. Sorting gives an alphabetical list regardless
		// of the set's iteration order.
		if (colsSet != null && !colsSet.isEmpty()) {
			String[] cols = colsSet.toArray(new String[colsSet.size()]);
			if (cols != null && cols.length > 1) {
				Arrays.sort(cols);
			}
			suggestionsWrapper.updateSuggestions(SearchViewAutocompleteSuggestionsWrapper.SOURCES_SUGGESTIONS_NAME, cols, AutoCompleteSearchQueryMark.COMPLEX_COLUMN_TYPE, prefix);
			if (col != null) {
				suggestionsWrapper.filter(SearchViewAutocompleteSuggestionsWrapper.SOURCES_SUGGESTIONS_NAME, col, getStartPosition(), getStartPosition() + col.length(), getSearchPosition());
			}
		}
	}

	/**
	 * Lowercases col first, then tries an exact hit in the regular columns and then
	 * ZalmerioUtil.checkStartsWithIgnoreCase on each. Meta columns are searched, with "ext."
	 * stripped, only if the regular columns gave no match.
	 */
	public boolean conatinsBeginWithColumn(String col) {
		col = col.toLowerCase();
		if (inputColumns != null && !inputColumns.isEmpty()) {
			if (inputColumns.contains(col)) {
				return true;
			}
			for (String str : inputColumns) {
				if (ZalmerioUtil.checkStartsWithIgnoreCase(str, col)) {
					return true;
				}
			}
		}

		if (isUseMetaColumns() && inputMetaColumns != null && !inputMetaColumns.isEmpty() && col.startsWith("ext.")) {
			col = col.substring(4);
			if (inputMetaColumns.contains(col)) {
				return true;
			}
			for (String str : inputMetaColumns) {
				if (ZalmerioUtil.checkStartsWithIgnoreCase(str, col)) {
					return true;
				}
			}
		}

		return false;
	}

	public String[] getFunctions() {
		return functions;
	}

	public void setFunctions(String[] functions) {
		this.functions = functions;
	}

	public Set<String> getInputColumns() {
		return inputColumns;
	}

	public void setInputColumns(Set<String> inputColumns) {
		this.inputColumns = inputColumns;
	}

	public String[] getOperations() {
		return operations;
	}

	public void setOperations(String[] operations) {
		this.operations = operations;
	}

	public String[] getSearchOperations() {
		return searchOperations;
	}

	public void setSearchOperations(String[] searchOperations) {
		this.searchOperations = searchOperations;
	}

	public Set<String> getInputMetaColumns() {
		return inputMetaColumns;
	}

	public void setInputMetaColumns(Set<String> inputMetaColumns) {
		this.inputMetaColumns = inputMetaColumns;
	}

	public boolean isUseMetaColumns() {
		return useMetaColumns;
	}

	public void setUseMetaColumns(boolean useMetaColumns) {
		this.useMetaColumns = useMetaColumns;
	}
}
