/*
 * Computes colour marks, error marks and autocomplete suggestions for a search query string as the
 * user types, on top of the inherited QueryFilterParser. updateQuery parses the text into a
 * ParseInfo tree and collects marks into a fresh QueryState. updateAutoComplete then walks that
 * tree to the node under the caret and fills a suggestions wrapper with syntax keywords, source
 * names or column names. Source names come from two caches: sourcesOrigCache holds every source,
 * and sourcesCache holds the sources narrowed by the query's other source clauses. The previous
 * QueryState is kept so that a later call at the same word start can reuse the earlier
 * suggestions.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.ColumnQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.QueryFilterSourcesRequest;
import zalmerio.eye.data.filters.query.QueryFilterSourcesResponse;
import zalmerio.eye.data.filters.query.SourceQueryFilter;
import zalmerio.eye.data.filters.query.StringQueryFilter;
import zalmerio.eye.search.ui.SearchViewAutocompleteSuggestions;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AutoCompleteQueryFilterParser extends QueryFilterParser
{
	/**
	 * Source prefixes offered as syntax suggestions while the user is still typing the first word
	 * of a source entry.
	 */
	protected static final String[] SOURCES_OPTIONS = new String[] {"folder.", "server.", "log.", "apptag.", "logtype.", "system."};
	/**
	 * Every source prefix that is recognised. Matching tests the lower-cased text with startsWith,
	 * so the order only matters when one prefix starts another; none here does.
	 */
	protected static final String[] FULL_SOURCES_OPTIONS = new String[] {
        "folder.", "server.", "log.", "app.", "host.", "application.", "meta.", "apptag.", "logtype.", "sourcetype.", "system."
    };
	/**
	 * Read once per class load from configuration, default true. When false, the source cache is
	 * never narrowed by the query's other source clauses.
	 */
	protected static final boolean AUTO_COMPLETE_SOURCES_FILTER_LOGS = Configuration.getInstance()
		.getPropertiesManager().getPropertyAsBoolean("complexQuery.autocomplete.parser.filterSourcesLogs", true);
	
	/**
	 * The source type used for a source entry without a prefix, with "." appended (for example
	 * "log.").
	 */
	protected String defaultSearchContext = 
		Configuration.getInstance().getPropertiesManager().
		getProperty("zalmerio.eye.search.defaultSearchContext", "log");
	
	/**
	 * State of the last successful parse. It stays null until init or updateQuery runs, and the
	 * getters below return null, -1 or true while it is null.
	 */
	protected QueryState queryState = null;
	/**
	 * State before the last reparse. updateAutoComplete uses it to reuse suggestions when the
	 * caret is still in the same word.
	 */
	protected QueryState prevQueryState = null;
	
	/**
	 * True only while updateQuery is parsing, and reported by doMark().
	 */
	protected boolean doMark = false;
	protected boolean addSources = true;
	protected boolean isSelectItem = false;
	
	/**
	 * Cache narrowed to the sources selected by other clauses of the query. It can be the same
	 * object as sourcesOrigCache or an empty cache.
	 */
	protected AutoCompleteSourcesCache sourcesCache = null;
	/**
	 * Unfiltered cache from AutoCompleteSourcesCacheManager. It is loaded lazily by
	 * updateAutoComplete or getSourcesColumnNames and dropped when the manager reports that it is
	 * stale.
	 */
	protected AutoCompleteSourcesCache sourcesOrigCache = null;
	protected boolean allowUseSourceError = false;
	/**
	 * Set by updateSourcesCache so that the next updateQuery reparses even if the text has not
	 * changed; updateQuery always clears it again.
	 */
	protected boolean forceParsing = false;
	/**
	 * Optional set of sources that restricts the caches loaded from the manager, and that is added
	 * to the sources request in updateAutoComplete.
	 */
	protected Set<String> filterLogs = null;

	public Set<String> getFilterLogs()
	{
		return filterLogs;
	}

	public void setFilterLogs(Set<String> filterLogs)
	{
		this.filterLogs = filterLogs;
	}
	
	public void init()
	{
		queryState = new QueryState();
	}
	
	public boolean isAddSources() {
		return addSources;
	}

	public void setAddSources(boolean addSources) {
		this.addSources = addSources;
	}
	
	public List<AutoCompleteSearchQueryMark> getMarks()
	{
		return queryState == null ? null : queryState.marks;
	}
	
	public List<AutoCompleteSearchQueryMark> getErrorsMarks()
	{
		return queryState == null ? null : queryState.errorsMarks;
	}
	
	public int getStartWordPosition()
	{
		return queryState == null ? -1 : queryState.startWordPosition;
	}
	
	public int getCaretPosition()
	{
		return queryState == null ? -1 : queryState.position;
	}
	
	public boolean isColumnSourcesType()
	{
		return queryState == null ? true : queryState.columnSourceType;
	}
	
	public SearchViewAutocompleteSuggestionsWrapper getAutoCompleteSuggestionsWrapper()
	{
		return queryState == null ? null : queryState.suggestionsWrapper;
	}
	
	public AbstractQueryFilter parseQuery(String query)
		throws Exception
	{
		return super.parseQuery(query);
	}
	
	public void updateQuery(String query) 
		throws Exception
	{
		updateQuery(query, -1);
	}
	
	/**
	 * A currentPosition of -1 means the caret is at the end of the text. Returns at once for a
	 * null query.
	 */
	public void updateQuery(String query, int currentPosition) 
		throws Exception
	{
		if (query == null)
			return;
		if (queryState == null)
			init();
		if (currentPosition == -1)
			currentPosition = query.length();

		// When the text is the same and no reparse is forced, only the caret moves. Clearing the
		// suggestions makes the next updateAutoComplete build them again for the new position.
		if (queryState != null && queryState.query != null && queryState.query.equals(query) && !forceParsing)
		{
			if (queryState.position != currentPosition && 
				(queryState.position <= query.length() || currentPosition <= query.length()))
			{
				queryState.suggestionsWrapper = null;
				queryState.sources = null;
				queryState.position = currentPosition;
			}
			
			return;
		}
		
		// Each parse writes into a new QueryState, so marks from the last parse never pile up. The
		// local keeps the old state for the rollback in finally.
		QueryState prevQueryState = queryState;
		queryState = new QueryState();
		columnNames.clear();
		queryState.query = query;
		queryState.position = currentPosition;

		try
		{
			this.doMark = true;
			// A blank query is not parsed, so info stays null; updateAutoComplete handles that
			// case by offering only NOT.
			if (query.trim().length() != 0) 
			{
				QueryFilterParser.ParseInfo info = this.parseBlock(query, 0);
				queryState.info = info;
				
				// Copies the column names of every column filter in the parsed top-level block
				// into the inherited columnNames and then into the state.
				if ((info.blockInfo != null) && (info.blockInfo.columnNamesList.size() > 0)) 
				{
					for (int j = 0; j < info.blockInfo.columnNamesList.size(); ++j)
					{
						ColumnQueryFilter colFilter = (ColumnQueryFilter) info.blockInfo.columnNamesList.get(j);
						String[] filterColNames = colFilter.getColumnNames();
						if (filterColNames != null)
							for (int k = 0; k < filterColNames.length; ++k)
								this.columnNames.add(filterColNames[k]);
					}
				}
				if (this.columnNames != null)
					queryState.columnNames.addAll(this.columnNames);
			}

			// On success the local is switched to the new state, so the finally block keeps it. If
			// parsing throws before this point, finally puts the old state back and the exception
			// propagates.
			this.prevQueryState = prevQueryState;
			prevQueryState = queryState;
			
			// allowUseSourceError becomes true only when the sources cache was built for exactly
			// this query text.
			String sourcesQuery = createSourcesCacheQuery(queryState.info, null);
			boolean allowError = false;
			if (sourcesOrigCache != null && sourcesQuery != null && sourcesQuery.length() > 0 && sourcesCache != null && query.equals(sourcesCache.getLogsQuery()))
				allowError = true;
			allowUseSourceError = allowError;
		}
		finally
		{
			this.doMark = false;
			queryState = prevQueryState;
			forceParsing = false;
		}
	}
	

	protected void updateInfoWithPositions(QueryFilterParser.ParseInfo info, int absolutePos, String query, int startPos, int endPos, boolean checkForTrim)
	{
		super.updateInfoWithPositions(info, absolutePos, query, startPos, endPos, checkForTrim);
		
		if ((this.queryState.position >= info.startPos) && (this.queryState.position >= info.endPos) && (this.queryState.position == info.endPos) && (this.queryState.position == this.queryState.query.length()));
	}
	
	/**
	 * Returns the bounds of the comma-separated entry around position, or -1 for a null text or an
	 * out-of-range position. For example, in "log.a,log.b" at position 8 the start scan finds the
	 * comma at 5 and returns 6, and the end scan finds no comma and returns 11.
	 */
	protected int getSourceSeperateBoundary(String query, int position, boolean start)
	{
		if ((query == null) || (position < 0) || (position > query.length())) {
			return -1;
		}
		if (start) {
			for (int i = position; --i >= 0;) {
				char c = query.charAt(i);
				switch (c) {
				case ',':
					return i + 1;
				}
			}
			return 0;
		}
		for (int i = position; i < query.length(); ++i) {
			char c = query.charAt(i);
			switch (c) {
			case ',':
				return i;
			}
		}
		return query.length();
	}
	
	/**
	 * Same scan as getSourceSeperateBoundary, but a word ends at a bracket, a brace, a space or a
	 * double quote. In "date in log" at position 6 the start is 5 (after the space at 4) and the
	 * end is 7 (the space at 7).
	 */
	protected int getWordBoundary(String query, int position, boolean start)
	{
		if ((query == null) || (position < 0) || (position > query.length())) {
			return -1;
		}
		if (start) {
			for (int i = position; --i >= 0;) {
				char c = query.charAt(i);
				switch (c) {
				case '(':
				case ')':
				case '{':
				case '}':
				case ' ':
				case '"':
					return i + 1;
				}
			}
			return 0;
		}
		for (int i = position; i < query.length(); ++i) {
			char c = query.charAt(i);
			switch (c) {
			case '(':
			case ')':
			case '{':
			case '}':
			case ' ':
			case '"':
				return i;
			}
		}
		return query.length();
	}
	
	/**
	 * Recursively finds the leaf that holds the caret and fills queryState.suggestionsWrapper for
	 * it. Returns true once the caret's node has been handled, even when no suggestions were made,
	 * and false when the caret lies outside this node, so the parent tries the next child.
	 */
	protected boolean updateAutoComplete(QueryFilterParser.ParseInfo parent, QueryFilterParser.ParseInfo info, AutoCompleteInfo autoInfo)
	{
		int position = autoInfo.position;
		// The caret may sit exactly at the end of the node, which covers typing at the end of a
		// word.
		if ((queryState.position >= info.absoluteStartPos) && ((queryState.position <= info.absoluteEndPos) || ((queryState.position == info.absoluteEndPos) && (autoInfo.isEnd))))
		{
			if (info.childs.isEmpty()) {
				if (((info.filter instanceof StringQueryFilter)) && 
						(((StringQueryFilter)info.filter).isExactAllWords())) {
					return true;
				}
				// The leaf's own text, taken from the whole query by its absolute range. Positions
				// within it are relative to absoluteStartPos.
				String infoQuery = queryState.query.substring(info.absoluteStartPos, info.absoluteEndPos);
				// A source leaf is a non-source child that ends where its SOURCE_TYPE parent ends,
				// which is the list of source names after the keyword.
				boolean isSource = (parent != null) && (parent.type == SOURCE_TYPE) && (info.absoluteEndPos == parent.absoluteEndPos) && (info.type != SOURCE_TYPE);
				if ((isSource) && ((parent.filter instanceof SourceQueryFilter))) {
					// The key for the other source clauses, leaving out this parent. The narrowed
					// cache is rebuilt only when that key differs from the one the current cache
					// was built for.
					String query = createSourcesCacheQuery(queryState.info, parent);
					
					if ((this.sourcesCache == null) || (query == null) || (this.sourcesCache.getLogsQuery() == null) || (!query.equals(this.sourcesCache.getLogsQuery())))
					{
						// Falls back to the full cache first, so a failed or empty sources
						// response leaves the unfiltered sources in place.
						this.sourcesCache = this.sourcesOrigCache;
						((SourceQueryFilter)parent.filter).setIgnoreCurrentSources(true);
						try 
						{
							if (queryState.info.filter != null && AUTO_COMPLETE_SOURCES_FILTER_LOGS) {
								try {
									QueryFilterSourcesRequest q = new QueryFilterSourcesRequest();
									if (this.filterLogs != null)
										q.addMembers(this.filterLogs);
									QueryFilterSourcesResponse res = queryState.info.filter.getSourcesQueries(q);
									if (res != null) {
										// If the response reports ignored or empty sources,
										// suggestions come from an empty cache; otherwise the
										// cache is restricted to the sources that the response
										// maps to queries.
										if (((res.getIgnoreSources() != null) && (res.getIgnoreSources().size() > 0)) || (
											(res.getEmptySources() != null) && (res.getEmptySources().size() > 0))) {
											sourcesCache = new AutoCompleteSourcesCache();
										} else {
											HashMap<String, String> map = res.getSourcesToQueries();
											if (map != null) {
												HashSet<String> filtersLogs = new HashSet();
												filtersLogs.addAll(map.keySet());
												sourcesCache = AutoCompleteSourcesCacheManager.getInstance().getCache(sourcesOrigCache, getUserContext(), filtersLogs);
											}
										}
										sourcesCache.setLogsQuery(query);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} finally {
							((SourceQueryFilter)parent.filter).setIgnoreCurrentSources(false);
						}
					}
				}
				// The third child of a column node gets no suggestions.
				if ((parent != null) && (parent.type == COLUMN_TYPE) && (parent.childs != null) && (parent.childs.size() > 2) && (info == parent.childs.get(2))) {
					return true;
				}
				int infoPos = autoInfo.position - info.absoluteStartPos;
				
				int relativeStart = 0;
				String sourceQuery = infoQuery;
				// For a source list, the word search is limited to the comma-separated entry under
				// the caret. relativeStart shifts positions back into infoQuery coordinates.
				if (isSource) {
					int startSource = getSourceSeperateBoundary(infoQuery, infoPos, true);
					int endSource = getSourceSeperateBoundary(infoQuery, infoPos, false);
					if ((startSource > 0) || (endSource < infoQuery.length())) {
						sourceQuery = infoQuery.substring(startSource, endSource);
						relativeStart = startSource;
					}
				}
				int startPos = getWordBoundary(sourceQuery, infoPos - relativeStart, true) + relativeStart;
				int endPos = getWordBoundary(sourceQuery, infoPos - relativeStart, false) + relativeStart;
				// The caret is inside a word rather than at its end, so nothing is suggested.
				if (endPos > infoPos) {
					return true;
				}
				int startNonSpace = ZalmerioUtil.getFirstNonEmptyPosition(sourceQuery) + relativeStart;
				if (startNonSpace > infoPos) {
					startNonSpace = infoPos;
				}
				SearchViewAutocompleteSuggestionsWrapper suggestionsWrapper = new SearchViewAutocompleteSuggestionsWrapper();
				queryState.suggestionsWrapper = suggestionsWrapper;
				// Operator and column nodes get suggestions only for their first word.
				if (((info.type == AND_TYPE) || (info.type == OR_TYPE) || (info.type == COLUMN_TYPE)) && 
					(startPos != 0)) {
					return true;
				}
				// Absolute start of the word being typed, also kept as startWordPosition for the
				// next call's cache check.
				int realStartPos = info.absoluteStartPos + startPos;
				boolean useCache = false;
				String suggestionsSourcesType = null;
				String[] syntax = new String[0];
				// Reuses the previous suggestions when the word starts at the same place and the
				// text before it is the same apart from case. A clone is used so the filtering
				// below does not change the previous state's wrapper.
				if ((prevQueryState != null) && (prevQueryState.startWordPosition == realStartPos) && 
					(queryState.query.substring(0, realStartPos).equalsIgnoreCase(prevQueryState.query.substring(0, realStartPos))))
				{
					SearchViewAutocompleteSuggestionsWrapper prevSuggestionsWrapper = prevQueryState.suggestionsWrapper;
					if (prevSuggestionsWrapper != null) {
						suggestionsWrapper = prevSuggestionsWrapper.clone();
						if (suggestionsWrapper == null) {
							return true;
						}
						suggestionsSourcesType = prevQueryState.suggestionsSourcesType;
						queryState.suggestionsWrapper = suggestionsWrapper;
						queryState.suggestionsSourcesType = suggestionsSourcesType;
						useCache = true;
					}
				}
				int sourcesStart = info.absoluteStartPos + startNonSpace;
				String filter = infoQuery.substring(startPos, infoPos);
				String sourceFilter = infoQuery.substring(startNonSpace, infoPos);
				String sourceType = defaultSearchContext + ".";
				
				// A reused source list stays valid only if the typed prefix still names the type
				// that the list was built for. For example, after "log." has been typed, the list
				// built for "log." is reused while "log.ab" is typed; a bare "log." or a different
				// prefix forces a rebuild.
				if ((useCache) && (isSource))
				{
					String str = sourceFilter.toLowerCase();
					boolean checkForUseCache = true;
					if (suggestionsWrapper != null) {
						SearchViewAutocompleteSuggestions sug = 
								suggestionsWrapper.getFullSearchViewAutocompleteSuggestions("Sources", false);
						
						if (sug == null)
							checkForUseCache = false;
					}
					
					useCache = false;
					if (checkForUseCache)
					{
						boolean found = false;
						for (int i = 0; i < FULL_SOURCES_OPTIONS.length; ++i)
						{
							String source = FULL_SOURCES_OPTIONS[i];
							if (str.startsWith(source))
							{
								found = true;
								if ((!str.equalsIgnoreCase(source)) && (suggestionsSourcesType != null) && 
									(suggestionsSourcesType.equalsIgnoreCase(source)))
								{
									// The prefix is cut from the filter text, and the source list
									// is anchored just after it so that picking a name keeps the
									// prefix.
									sourceFilter = sourceFilter.substring(source.length());
									sourcesStart = info.absoluteStartPos + startNonSpace + source.length();
									useCache = true;
									break;
								}
								useCache = false;
								break;
							}
						}
						// Text with no known prefix may reuse a list built for the default source
						// type.
						if ((!found) && (suggestionsSourcesType != null) && 
							(suggestionsSourcesType.equalsIgnoreCase(sourceType))) {
							useCache = true;
						}
					}
				}
				if (!useCache)
				{
					suggestionsSourcesType = null;
					String[] sourcesArr = null;
					int sourcesType = 0;
					if (isSource)
					{
						Set<String> set = null;
						String str = sourceFilter.toLowerCase();
						// With no dot typed yet, the prefixes are offered as syntax if any of them
						// starts with the typed text, and names of the default type are offered as
						// sources.
						if (sourceFilter.indexOf(".") == -1) {
							/*
							 * first letters
							 */
							for (int i = 0; i < SOURCES_OPTIONS.length; ++i)
							{
								String source = SOURCES_OPTIONS[i];
								if (source.startsWith(str))
								{
									syntax = SOURCES_OPTIONS;
									break;
								}
							}
							set = sourcesCache == null ? null : sourcesCache.getSources(sourceType);
							if (set != null)
								suggestionsSourcesType = sourceType;
						}
						else
						{
							// With a known prefix, the cache set matching that prefix is chosen.
							// Aliases share a set: app., application., meta. and apptag. all use
							// the app set. The prefix is then removed from the filter text.
							for (int i = 0; i < FULL_SOURCES_OPTIONS.length; ++i) {
								String source = FULL_SOURCES_OPTIONS[i];
								if (str.startsWith(source)) {
									if (sourcesCache != null) {
										if (source.equals("folder.")) {
											set = sourcesCache.getFolders();
										} else if ((source.equals("app.")) || (source.equals("application.")) || 
											(source.equals("meta.")) || (source.equals("apptag."))) {
											set = sourcesCache.getApps();
										} else if ((source.equals("server.")) || (source.equals("host."))) {
											set = sourcesCache.getHosts();
										} else if (source.equalsIgnoreCase("logType.")
												|| source.equalsIgnoreCase("sourceType."))
										{
											set = sourcesCache.getLogTypes();
										} else if (source.equals("log.")) {
											set = sourcesCache.getLogs();
										} else if (source.equals("system.")) {
											set = sourcesCache.getSystems();
										} else {
											set = sourcesCache.getSources(sourceType);
										}
										suggestionsSourcesType = source;
									}
									sourceFilter = sourceFilter.substring(source.length());
									sourcesStart = info.absoluteStartPos + startNonSpace + source.length();
									break;
								}
							}
						}
						if (set != null)
						{
							sourcesArr = set.toArray(new String[set.size()]);
							sourcesType = 7;
						}
					}
					else
					{
						boolean isColumn = false;
						// Column names come from the narrowed cache, unless the query has no other
						// source clauses, in which case the full cache is used.
						AutoCompleteSourcesCache currSources = sourcesCache == null ? sourcesOrigCache : sourcesCache;
						if (sourcesCache != sourcesOrigCache)
						{
							String query = createSourcesCacheQuery(queryState.info, null);
							if ((query == null) || (query.trim().length() == 0))
								currSources = sourcesOrigCache;
						}
						if ((currSources != null) && ((info.type == 2) || (info.type == 0)))
						{
							String col = sourceFilter;
							int lastSpace = ZalmerioUtil.getLastNonEmptyPosition(infoQuery);
							String colTrim = col.trim();
							// True when the text ends in a space, or when the caret is past the
							// last non-space character but before the end. A column name that then
							// matches the typed word exactly turns on the comparison operators
							// below instead of being suggested again.
							boolean isEndWithSpace = (info.query.length() > 0 && 
								(info.query.charAt(info.query.length() - 1) == ' ')) || 
								((lastSpace > 0) && (infoPos > lastSpace) && (infoPos < infoQuery.length()));
							Collection<String> columnsSet = currSources.getColumns();
							String[] tmpSources = columnsSet.toArray(new String[columnsSet.size()]);
							ArrayList<String> columnsList = new ArrayList<String>();
							for (int i = 0; i < tmpSources.length; ++i)
							{
								String string = tmpSources[i];
								if ((isEndWithSpace) && (string.equalsIgnoreCase(colTrim))) {
									isColumn = true;
								} else if (string.regionMatches(true, 0, col, 0, col.length())) {
									columnsList.add(string);
								}
							}
							if (columnsList.size() > 0)
							{
								sourcesArr = columnsList.toArray(new String[columnsList.size()]);
								sourcesType = 6;
							}
						}
						// Keywords depend on where the word is. The first word of a source node
						// gets IN, the first word of a column node gets comparison operators, the
						// first word of the query gets NOT, any other first word gets NOT, AND or
						// OR, and a later word gets IN, AND or OR.
						if (startPos == 0) {
							if (info.type == SOURCE_TYPE) {
								syntax = new String[] { "IN" };
							} else if (info.type == COLUMN_TYPE) {
								syntax = new String[] { ">", ">=", "<", "<=", "=", "!=", "CONTAINS" };
							} else if (realStartPos == 0) {
								syntax = new String[] { "NOT" };
							} else {
								syntax = new String[] { "NOT", "AND", "OR" };
							}
						} else if (info.type == SOURCE_TYPE) {
							syntax = SOURCES_OPTIONS;
						} else if (info.query.trim().equals("*")) {
							syntax = new String[] { "IN" };
						} else if (isColumn) {
							syntax = new String[] { ">", ">=", "<", "<=", "=", "!=", "CONTAINS", "IN", "AND", "OR" };
						} else {
							syntax = new String[] { "IN", "AND", "OR" };
						}
					}
					suggestionsWrapper.updateSuggestions("Syntax", syntax, AutoCompleteSearchQueryMark.SEARCH_SYNTAX_TYPE);
					if (sourcesArr != null) {
						if (sourcesArr.length > 1) {
							// Source and column names are sorted for display; syntax lists keep
							// their fixed order.
							Arrays.sort(sourcesArr);
						}
						suggestionsWrapper.updateSuggestions("Sources", sourcesArr, sourcesType);
					}
				}
				// Recorded even when the lists were reused, so that the next call can compare word
				// starts again.
				queryState.startWordPosition = realStartPos;
				queryState.suggestionsSourcesType = suggestionsSourcesType;
				// The select-item flag is passed only around the two filter calls and then reset.
				suggestionsWrapper.setSelectItem(isSelectItem());
				// Syntax is filtered by the whole word, but sources are filtered by the text after
				// any prefix and leading spaces, starting at sourcesStart.
				suggestionsWrapper.filter("Syntax", filter, realStartPos, info.absoluteStartPos + endPos, position);
				suggestionsWrapper.filter("Sources", sourceFilter, sourcesStart, info.absoluteStartPos + endPos, position);
				suggestionsWrapper.setSelectItem(false);
				return true;
			}
			int index = 0;
			QueryFilterParser.ParseInfo childInfo = null;
			// Visits the children in order and stops at the first child that starts after the
			// caret, when the caret lies in a gap after the previous child. The loop always
			// returns true because the caret lies inside this node.
			for (int i = 0; i < info.childs.size(); ++i) {
				boolean isBigger = position >= index;
				QueryFilterParser.ParseInfo tmpInfo = info.childs.get(i);
				if ((isBigger) && (position < tmpInfo.absoluteStartPos)) {
					break;
				}
				childInfo = tmpInfo;
				if (updateAutoComplete(info, childInfo, autoInfo)) {
					return true;
				}
				if (position < childInfo.absoluteStartPos) {
				}
				index = childInfo.absoluteEndPos;
			}
			return true;
		}
		return false;
	}
	
	protected boolean updateAutoCompleteInformation(QueryFilterParser.ParseInfo parent, QueryFilterParser.ParseInfo info, AutoCompleteInfo autoInfo)
	{
		String query = autoInfo.query;
		int position = autoInfo.position;
		char beforeChar = position > 0 ? query.charAt(position - 1) : '\000';
		char afterChar = (position >= 0) && (position < query.length()) ? query.charAt(position) : '\000';
		boolean isAllowMiddle = ((afterChar == 0) || (afterChar == ')') || (afterChar == ' ')) && ((beforeChar == ' ') || (beforeChar == ')'));
		ArrayList<String> syntax = new ArrayList<String>();
		boolean isSyntax = (!info.isBlocked) && ((info.type == OR_TYPE) || (info.type == AND_TYPE) || (info.type == SOURCE_TYPE) || (info.type == COLUMN_TYPE));
		if ((isAllowMiddle) && (!isSyntax)) {
			Collections.addAll(syntax, AutoCompleteQueryConstants.middleSyntax);
			Collections.addAll(syntax, AutoCompleteQueryConstants.endSyntax);
		}
		if ((!isSyntax) && (autoInfo.afterColumn)) {
			Collections.addAll(syntax, AutoCompleteQueryConstants.columnSyntax);
		}
		return true;
	}
	
	protected boolean doMark()
	{
		return this.doMark;
	}
	
	/**
	 * Errors go into a separate list from colour marks and keep their message. They are recorded
	 * only while a QueryState exists.
	 */
	protected void markWithError(int startPos, int endPos, String query, String message)
	{
		if (queryState != null)
		{
			AutoCompleteSearchQueryMark mark = new AutoCompleteSearchQueryMark();
			mark.setType(AutoCompleteSearchQueryMark.ERROR_TYPE);
			mark.setStartPos(startPos);
			mark.setEndPos(endPos);
			mark.setError(message);
			this.queryState.errorsMarks.add(mark);
		}
	}
	
	/**
	 * A source list is split on commas and each entry is marked on its own. A recognised prefix
	 * gets a syntax mark and the name after it gets a source mark. For example, "log.abc" at
	 * startPos 10, with no leading spaces, gives syntax 10 to 14 and source 14 to 17, and position
	 * then moves by the entry's length plus one for each comma.
	 */
	protected void markWithInfo(QueryFilterParser.ParseInfo info, int startPos, int endPos, String query, int type)
	{
		int len;
		if (type == SOURCE_MARK_TYPE) {
			String[] sources = query.split(",");
			int position = query.startsWith(",") ? 1 : 0;
			position += startPos;
			for (int i = 0; i < sources.length; i++) {
				if (i > 0) {
					position++;
				}
				String sourceName = sources[i];
				int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(sourceName);
				String sourceNameTrim = sourceName.trim();
				String sourceNameLowerCase = sourceNameTrim.toLowerCase();
				ArrayList<String> sourcesList = new ArrayList<String>();
				String term = null;
				for (int j = 0; j < FULL_SOURCES_OPTIONS.length; j++) {
					String string = FULL_SOURCES_OPTIONS[j];
					if (sourceNameLowerCase.startsWith(string)) {
						term = string;
						break;
					}
				}
				String sourceType = defaultSearchContext + ".";
				// Checks always use the full cache, so a name is flagged as unknown only if it
				// does not exist at all, not merely because it falls outside the other clauses.
				AutoCompleteSourcesCache sourcesCache = this.sourcesOrigCache;
				Set<String> set = null;
				len = 0;
				if (term == null) {
					markWithInfo0(info, spacePos + position, spacePos + position + sourceNameTrim.length(), sourceNameTrim, type);
					if (sourcesCache != null) {
						set = sourcesCache.getSources(sourceType);
					}
				}
				else {
					len = term.length();

					sourceNameTrim = sourceNameTrim.substring(len);

					markWithInfo0(info, spacePos + position,spacePos + position + len, term, SYNTAX_MARK_TYPE);

					markWithInfo0(info, spacePos + position + len, spacePos + position + len + sourceNameTrim.length(), sourceNameTrim, SOURCE_MARK_TYPE);
					if (sourcesCache != null) {
						if (term.equals("folder.")) {
							set = sourcesCache.getFolders();
						} else if ((term.equals("app.")) || (term.equals("application.")) || 
							(term.equals("meta.")) || (term.equals("apptag."))) {
							set = sourcesCache.getApps();
						} else if ((term.equals("server.")) || (term.equals("host."))) {
							set = sourcesCache.getHosts();
						} else if (term.equalsIgnoreCase("logtype.")
								|| term.equalsIgnoreCase("sourcetype."))
							{
							set = sourcesCache.getLogTypes();
						} else if (term.equals("log.")) {
							set = sourcesCache.getLogs();
						} else if (term.equals("system.")) {
							set = sourcesCache.getSystems();
						} else {
							set = sourcesCache.getSources(sourceType);
						}
					}
				}
				// A name is reported as unknown only if a set could be chosen, the name is not
				// empty, and it contains neither "*" nor "->"; the lower-cased name is looked up
				// in the set.
				if (set != null) {
					if ((!set.contains(sourceNameTrim.toLowerCase())) && (
						(sourceNameTrim.length() > 0) && (sourceNameTrim.indexOf("*") == -1)) && 
						(sourceNameTrim.indexOf("->") == -1)) {
						markWithError(spacePos + position + len, spacePos + position + len + sourceNameTrim.length(), sourceNameTrim, "Unknown source");
					}
				}
				position += sourceName.length();
			}
		} else {
			markWithInfo0(info, startPos, endPos, query, type);
		}
	}
	
	/**
	 * Adds a colour mark for a non-empty range. Mark types other than source, syntax and column
	 * are dropped.
	 */
	protected void markWithInfo0(QueryFilterParser.ParseInfo info, int startPos, int endPos, String query, int type)
	{
		if ((this.queryState != null) && (startPos < endPos))
		{
			int markType = AutoCompleteSearchQueryMark.NO_TYPE;
			switch (type) {
			case SOURCE_MARK_TYPE: 
				markType = AutoCompleteSearchQueryMark.SOURCE_TYPE;
				break;
			case SYNTAX_MARK_TYPE: 
				markType = AutoCompleteSearchQueryMark.SEARCH_SYNTAX_TYPE;
				break;
			case COLUMN_MARK_TYPE: 
				markType = AutoCompleteSearchQueryMark.COLUMN_TYPE;
			}
			if (markType != AutoCompleteSearchQueryMark.NO_TYPE)
			{
				AutoCompleteSearchQueryMark mark = new AutoCompleteSearchQueryMark();
				mark.setStartPos(startPos);
				mark.setEndPos(endPos);
				mark.setType(markType);
				this.queryState.marks.add(mark);
			}
		}
	}
	
	/**
	 * Fills the suggestions for the caret of the last updateQuery. Does nothing if there is no
	 * state, or if the caret is beyond the text.
	 */
	public void updateAutoComplete()
	{
		if ((this.queryState == null) || (queryState.position > queryState.query.length())) {
			return;
		}
		// For a blank query the only possible start is NOT, offered at the caret.
		if ((this.queryState.info == null) && 
			(this.queryState.query.trim().length() == 0))
		{
			this.queryState.suggestionsWrapper = new SearchViewAutocompleteSuggestionsWrapper();
			this.queryState.startWordPosition = this.queryState.position;
			
			queryState.suggestionsWrapper.setSelectItem(isSelectItem());
			
			this.queryState.suggestionsWrapper.updateSuggestions("Syntax", new String[] { "NOT" }, AutoCompleteSearchQueryMark.SEARCH_SYNTAX_TYPE);
			this.queryState.suggestionsWrapper.filter("", this.queryState.position, this.queryState.position, this.queryState.position);
			queryState.suggestionsWrapper.setSelectItem(false);
			return;
		}
		// Loads the full source cache on demand, restricted to filterLogs when that is set. The
		// narrowed cache is reset to it.
		if (addSources)
		{
			if (sourcesOrigCache != null)
			{
				long timestamp = AutoCompleteSourcesCacheManager.getNeedToUpdateTimestamp();
				// Drops the original cache once the manager's update timestamp is ahead of it and
				// the cache's stamp is older than the threshold, so it is fetched again below.
				if (timestamp > sourcesOrigCache.getUpdateTimestamp() && (System.currentTimeMillis() - sourcesOrigCache.getUpdateTimestamp()) > AutoCompleteSourcesCacheManager.UPDATE_FROM_LAST_CHECK)
					sourcesOrigCache = null;
			}
			if (sourcesOrigCache == null)
			{
				sourcesOrigCache = (filterLogs == null ? AutoCompleteSourcesCacheManager.getInstance().getCache(getUserContext()) :
					AutoCompleteSourcesCacheManager.getInstance().getCache(null, getUserContext(), filterLogs));
				sourcesCache = sourcesOrigCache;
			}
		}
		AutoCompleteInfo autoInfo = new AutoCompleteInfo();
		autoInfo.query = this.queryState.query;
		autoInfo.position = this.queryState.position;
		// isEnd lets updateAutoComplete accept a caret that sits exactly at the root's end
		// position.
		autoInfo.isEnd = (this.queryState.position >= this.queryState.info.absoluteEndPos);
		updateAutoComplete(null, this.queryState.info, autoInfo);
	}
	
	/**
	 * Returns the column names for the sources the query selects. With no sources response, all
	 * columns in the full cache are returned. With ignored or empty sources, null is returned.
	 * Otherwise the columns of the mapped sources are returned. Any exception is swallowed, so the
	 * result is then null or whatever was built before it.
	 */
	public Set<String> getSourcesColumnNames()
	{
		Set<String> result = null;
		if ((this.queryState == null) || (this.queryState.info == null)) {
			return null;
		}
		if (this.queryState.info.filter != null) {
			try {
				QueryFilterSourcesResponse res = this.queryState.info.filter.getSourcesQueries(new QueryFilterSourcesRequest());
				if (res == null) {
					if (this.sourcesOrigCache == null) {
						this.sourcesOrigCache = AutoCompleteSourcesCacheManager.getInstance().getCache(getUserContext());
					}
					if ((this.sourcesOrigCache != null) && (this.sourcesOrigCache.getColumns() != null)) {
						result = new HashSet();
						result.addAll(this.sourcesOrigCache.getColumns());
					}
				} else if (((res.getIgnoreSources() == null) || (res.getIgnoreSources().size() <= 0)) && (
					(res.getEmptySources() == null) || (res.getEmptySources().size() <= 0))) {
					HashMap<String, String> map = res.getSourcesToQueries();
					if (map != null) {
						Set set = ModuleMembersUtil.getSourcesColumns(getUserContext(), map.keySet(), true);
						result = new HashSet();
						result.addAll(set);
					}
				}
			} catch (Exception ignored) {}
		}
		return result;
	}
	
	/**
	 * Narrows sourcesCache when the key for the query's source clauses no longer matches the
	 * cache, and forces the next updateQuery to reparse so that unknown-source marks are rebuilt.
	 * allowUseSourceError ends true only if the cache matches or was rebuilt from a sources
	 * response.
	 */
	public void updateSourcesCache()
	{
		if ((queryState == null) || (queryState.info == null) || (queryState.info.filter == null)) {
			return;
		}
		String query = createSourcesCacheQuery(queryState.info, null);
		boolean allowError = false;
		if ((this.sourcesOrigCache != null) && (query != null) && (query.length() > 0)) {
			if ((this.sourcesCache != null) && (!query.equals(this.sourcesCache.getLogsQuery()))) {
				try {
					if (queryState.info.filter != null && AUTO_COMPLETE_SOURCES_FILTER_LOGS) {
						QueryFilterSourcesResponse res = this.queryState.info.filter.getSourcesQueries(new QueryFilterSourcesRequest());
						if (res != null) {
							if (((res.getIgnoreSources() != null) && (res.getIgnoreSources().size() > 0)) || (
								(res.getEmptySources() != null) && (res.getEmptySources().size() > 0))) {
								this.sourcesCache = new AutoCompleteSourcesCache();
							} else {
								HashMap<String, String> map = res.getSourcesToQueries();
								if (map != null) {
									HashSet<String> filtersLogs = new HashSet();
									filtersLogs.addAll(map.keySet());
									this.sourcesCache = AutoCompleteSourcesCacheManager.getInstance().getCache(this.sourcesOrigCache, getUserContext(), filtersLogs);
								}
							}
							this.sourcesCache.setLogsQuery(query);
							allowError = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				forceParsing = true;
			} else {
				allowError = true;
			}
		}
		this.allowUseSourceError = allowError;
	}
	
	/**
	 * Builds a key from the parse tree: each node of type 7 with more than two children appends
	 * the text of its third child and then recurses into its first child. ignoreInfo's own text is
	 * left out, but its first child is still followed.
	 */
	protected String createSourcesCacheQuery(QueryFilterParser.ParseInfo info, QueryFilterParser.ParseInfo ignoreInfo) {
		StringBuilder buffer = new StringBuilder();
		createSourcesCacheQuery(info, ignoreInfo, buffer);
		return buffer.toString();
	}
	
	protected void createSourcesCacheQuery(QueryFilterParser.ParseInfo info, QueryFilterParser.ParseInfo ignoreInfo, StringBuilder buffer) {
		if ((info != null) && (info.type == 7) && (info.childs.size() > 2)) {
			if (info != ignoreInfo) {
				buffer.append(info.childs.get(2));
			}
			createSourcesCacheQuery(info.childs.get(0), ignoreInfo,
				buffer);
		}
	}
	
	/**
	 * Everything one parse produces. It is replaced as a whole on each reparse, so the previous
	 * instance can be kept and compared.
	 */
	public static class QueryState
	{
		String query = null;
		QueryFilterParser.ParseInfo info = null;
		Set<String> columns = new HashSet();
		HashMap<String, String[]> sourcesToLogs = new HashMap();
		List<AutoCompleteSearchQueryMark> marks = new ArrayList();
		List<AutoCompleteSearchQueryMark> errorsMarks = new ArrayList();
		int position = -1;
		int startWordPosition = -1;
		boolean columnSourceType = true;
		int currentPosition = -1;
		HashSet<String> columnNames = new HashSet();
		SearchViewAutocompleteSuggestionsWrapper suggestionsWrapper = null;
		AutoCompleteSourcesCache sources = null;
		String suggestionsSourcesType = null;
	}
	
	/**
	 * Caret context passed down the recursive suggestion walk.
	 */
	static class AutoCompleteInfo
	{
		String query;
		int position;
		boolean allowOP = true;
		boolean inSource = false;
		boolean afterColumn = false;
		boolean isEnd;
	}
	
	/**
	 * Parses at the given caret, renders the marks into a buffer as GREEN or RED tags in start
	 * order (skipping marks that overlap an earlier one), then computes suggestions.
	 */
	private static void test(String query, AutoCompleteQueryFilterParser parser, int position)
		throws Exception
	{
		parser.updateQuery(query, position);
		
		List<AutoCompleteSearchQueryMark> list = parser.getMarks();
		AutoCompleteSearchQueryMark[] listArr = list.toArray(new AutoCompleteSearchQueryMark[list.size()]);
		if (listArr.length > 1) {
			Arrays.sort(listArr);
		}
		StringBuffer buffer = new StringBuffer();
		int index = 0;
		for (int i = 0; i < listArr.length; i++) {
			AutoCompleteSearchQueryMark mark = listArr[i];
			if (index <= mark.startPos) {
				buffer.append(query.substring(index, mark.startPos));
				if (mark.isError()) {
					buffer.append("<RED error=" + mark.error + ">");
				} else {
					buffer.append("<GREEN>");
				}
				buffer.append(query.substring(mark.startPos, mark.endPos));
				if (mark.isError()) {
					buffer.append("</RED>");
				} else {
					buffer.append("</GREEN>");
				}
			}
			index = mark.endPos;
		}
		if (index < query.length()) {
			buffer.append(query.substring(index, query.length()));
		}
		
		parser.updateAutoComplete();
		
		SearchViewAutocompleteSuggestionsWrapper wrapper = parser.getAutoCompleteSuggestionsWrapper();
		if (wrapper != null) {
			java.util.List<SearchViewAutocompleteSuggestions> suggestions = wrapper.getSuggestionsList();
			for (int i = 0; i < suggestions.size(); i++) {
				SearchViewAutocompleteSuggestions suggestions1 = suggestions.get(i);
			}
		}
	}
	
	/**
	 * Runs a sample query with the caret at 4 and prints parse errors with their query; it always
	 * exits the JVM at the end.
	 */
	public static void main(String[] args)
	{
		try
		{
			String query = "date   in log.local servletcontainer";
			AutoCompleteQueryFilterParser parser = new AutoCompleteQueryFilterParser();
			test(query, parser, 4);
	    
		}
		catch (QueryFilterParseException qe)
		{
			System.out.println("error " + qe.getMessage() + " with query " + qe.getErrorQuery());
		    qe.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}

	public boolean isSelectItem() {
		return isSelectItem;
	}

	public void setSelectItem(boolean isSelectItem) {
		this.isSelectItem = isSelectItem;
	}
}
