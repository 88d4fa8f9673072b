/*
 * Keeps named groups of autocomplete suggestions under lowercased names, plus a second map of
 * filtered views built from them. updateSuggestions fills a group with entries; filter derives a
 * filtered view holding the entries whose label begins with the typed text. getSuggestionsList
 * returns only those filtered views, so a group shows up only after filter has run on it.
 * Select-item mode tightens the match so that a label equal in length to the filter is dropped.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

import zalmerio.eye.search.ui.SearchViewAutocompleteSuggestions;
import zalmerio.eye.search.ui.SearchViewAutocompleteSuggestions.SearchViewAutocompleteSuggestion;

public class SearchViewAutocompleteSuggestionsWrapper implements Cloneable {

	protected static final Logger log = Logger.getLogger(SearchViewAutocompleteSuggestionsWrapper.class);

	public static final String SYNTAX_SUGGESTIONS_NAME = "Syntax";

	public static final String SOURCES_SUGGESTIONS_NAME = "Sources";

	public static final String FUNCTIONS_SUGGESTIONS_NAME = "Functions";

	/**
	 * Filtered views, rebuilt on each filter call; these are what getSuggestionsList exposes.
	 */
	protected HashMap<String, SearchViewAutocompleteSuggestions> autoCompleteSuggestionsFilter = new HashMap<String, SearchViewAutocompleteSuggestions>();

	/**
	 * Full groups keyed by lowercased name; filter reads its source entries from here.
	 */
	protected HashMap<String, SearchViewAutocompleteSuggestions> autoCompleteSuggestions = new HashMap<String, SearchViewAutocompleteSuggestions>();

	/**
	 * When true, a label must be strictly longer than the filter to survive filtering.
	 */
	protected boolean isSelectItem = false;

	/**
	 * With createIfNotExists true, a new empty group replaces whatever was stored under that name.
	 * Each updateSuggestions call therefore starts its group from an empty list.
	 */
	public SearchViewAutocompleteSuggestions getFullSearchViewAutocompleteSuggestions(String name, boolean createIfNotExists) {
		String lowerName = name.toLowerCase();
		SearchViewAutocompleteSuggestions result = autoCompleteSuggestions.get(lowerName);
		if (createIfNotExists) {
			result = new SearchViewAutocompleteSuggestions(name);
			autoCompleteSuggestions.put(lowerName, result);
		}
		return result;
	}

	public void initFromOther(SearchViewAutocompleteSuggestionsWrapper wrapper) {
		for (Iterator<Entry<String, SearchViewAutocompleteSuggestions>> iterator = wrapper.autoCompleteSuggestions.entrySet().iterator(); iterator.hasNext();) {
			Entry<String, SearchViewAutocompleteSuggestions> entry = iterator.next();
		}
	}

	/**
	 * Prefers the filtered view and falls back to the full group. Filtered views are stored under
	 * the lowercased group name, like the full groups.
	 */
	public SearchViewAutocompleteSuggestions getSearchViewAutocompleteSuggestions(String name) {
		name = name.toLowerCase();
		SearchViewAutocompleteSuggestions result = autoCompleteSuggestionsFilter.get(name);
		if (result == null) {
			result = autoCompleteSuggestions.get(name);
		}
		return result;
	}

	/**
	 * Refilters every full group with the same text and range, giving each its own filtered view.
	 */
	public void filter(String filter, int startPos, int endPos, int caretPos) {
		filter = filter.toLowerCase();
		for (Iterator<SearchViewAutocompleteSuggestions> iterator = autoCompleteSuggestions.values().iterator(); iterator.hasNext();) {
			SearchViewAutocompleteSuggestions sug = iterator.next();
			filter(sug, filter, startPos, endPos, caretPos);
		}
	}

	/**
	 * A name with no full group leaves both maps untouched.
	 */
	public void filter(String name, String filter, int startPos, int endPos, int caretPos) {
		filter = filter.toLowerCase();
		SearchViewAutocompleteSuggestions sug = autoCompleteSuggestions.get(name.toLowerCase());
		if (sug != null) {
			filter(sug, filter, startPos, endPos, caretPos);
		}
	}

	/**
	 * Only filtered views that already carry a query take the new one; views with a null query are
	 * left as they are.
	 */
	public void updateQuery(String query) {
		for (Iterator<SearchViewAutocompleteSuggestions> iterator = autoCompleteSuggestionsFilter.values().iterator(); iterator.hasNext();) {
			SearchViewAutocompleteSuggestions sug = iterator.next();
			if (sug.getQuery() != null) {
				sug.setQuery(query);
			}
		}
	}

	/**
	 * Records start and caret on the full group and copies them into a new view that replaces any
	 * earlier view of the same name. It then copies matching entries, keeping type, search query
	 * and label.
	 */
	protected void filter(SearchViewAutocompleteSuggestions fullSuggestions, String filter, int startPos, int endPos, int caretPos) {
		if (fullSuggestions != null) {
			fullSuggestions.setStartPosition(startPos);
			fullSuggestions.setCaretPosition(caretPos);

			List<SearchViewAutocompleteSuggestion> suggestionsList = fullSuggestions.getSuggestions();
			List<SearchViewAutocompleteSuggestion> filterSuggestionsList = new ArrayList<SearchViewAutocompleteSuggestion>();

			SearchViewAutocompleteSuggestions filterSuggestions = new SearchViewAutocompleteSuggestions(fullSuggestions.getName());
			filterSuggestions.setQuery(fullSuggestions.getQuery());
			filterSuggestions.setStartPosition(fullSuggestions.getStartPosition());
			filterSuggestions.setCaretPosition(fullSuggestions.getCaretPosition());
			filterSuggestions.setSuggestions(filterSuggestionsList);

			autoCompleteSuggestionsFilter.put(filterSuggestions.getName().toLowerCase(), filterSuggestions);
			if (suggestionsList != null) {
				for (int i = 0; i < suggestionsList.size(); i++) {
					SearchViewAutocompleteSuggestion searchViewAutocompleteSuggestion = suggestionsList.get(i);
					String label = searchViewAutocompleteSuggestion.getLabel();
					// An empty filter passes every label except, in select mode, empty ones.
					// Otherwise the label must begin with the filter ignoring case. With filter
					// "sel", "select" passes in both modes, while "sel" passes only outside select
					// mode.
					if ((filter.length() == 0 || (label.regionMatches(true, 0, filter, 0, filter.length()))) && ((isSelectItem() && label.length() > filter.length()) || (!isSelectItem() && label.length() >= filter.length()))) {
						filterSuggestions.addSuggestion(searchViewAutocompleteSuggestion.getType(), searchViewAutocompleteSuggestion.getSearchQuery(), searchViewAutocompleteSuggestion.getLabel());
					}
				}
			}
		}
	}

	@Override
	public SearchViewAutocompleteSuggestionsWrapper clone() {
		SearchViewAutocompleteSuggestionsWrapper result = null;
		try {
			// Full groups are cloned entry by entry. Filtered views are not carried over, so the
			// copy needs a new filter call before getSuggestionsList returns anything.
			result = (SearchViewAutocompleteSuggestionsWrapper) super.clone();

			if (autoCompleteSuggestions != null) {
				result.autoCompleteSuggestions = new HashMap<String, SearchViewAutocompleteSuggestions>();
				for (Iterator<Entry<String, SearchViewAutocompleteSuggestions>> iterator = autoCompleteSuggestions.entrySet().iterator(); iterator.hasNext();) {
					Entry<String, SearchViewAutocompleteSuggestions> entry = iterator.next();
					String key = entry.getKey();
					SearchViewAutocompleteSuggestions val = entry.getValue();
					if (val != null) {
						val = val.clone();
					}
					result.autoCompleteSuggestions.put(key, val);
				}
			}

			if (autoCompleteSuggestionsFilter != null) {
				result.autoCompleteSuggestionsFilter = new HashMap<String, SearchViewAutocompleteSuggestions>();
			}

		} catch (Exception e) {
			// On failure the error is logged and null is returned.
			log.error("Failed to clone SearchViewAutocompleteSuggestionsWrapper", e);
		}
		return result;
	}

	public List<SearchViewAutocompleteSuggestions> getSuggestionsList() {
		// Snapshot of the filtered views in the map's iteration order; changes to the returned
		// list do not affect the wrapper.
		return new ArrayList<SearchViewAutocompleteSuggestions>(autoCompleteSuggestionsFilter.values());
	}

	public void updateSuggestions(String name, String[] suggestions, int type) {
		updateSuggestions(name, suggestions, type, null);
	}

	public void updateSuggestions(String name, String[] suggestions, int type, String prefix) {
		SearchViewAutocompleteSuggestions syntaxSuggestions = getFullSearchViewAutocompleteSuggestions(name, true);
		if (syntaxSuggestions != null) {
			updateSuggestions(syntaxSuggestions, suggestions, type, prefix);
		}
	}

	public void updateSuggestions(SearchViewAutocompleteSuggestions suggestions, String[] suggestionsArr, int type) {
		updateSuggestions(suggestions, suggestionsArr, type, null);
	}

	/**
	 * The label is the bare string, while the search query gets the prefix, so "host" with prefix
	 * "ext." is shown as "host" and inserted as "ext.host". A null array throws.
	 */
	public void updateSuggestions(SearchViewAutocompleteSuggestions suggestions, String[] suggestionsArr, int type, String prefix) {
		for (int i = 0; i < suggestionsArr.length; i++) {
			String str = suggestionsArr[i];
			suggestions.addSuggestion(type, prefix == null ? str : prefix + str, str);
		}
	}

	public boolean isSelectItem() {
		return isSelectItem;
	}

	/**
	 * Affects only filter calls made after it, not views already built.
	 */
	public void setSelectItem(boolean isSelectItem) {
		this.isSelectItem = isSelectItem;
	}

}
