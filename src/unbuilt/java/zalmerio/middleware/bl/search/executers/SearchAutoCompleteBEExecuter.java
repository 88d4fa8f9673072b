/*
 * Computes auto-complete suggestions for a query typed by the user. All inputs, including the
 * session, are set through setters before execution. executeProcess reads the search model from
 * the session attribute named by searchModel and prepends queryPrefix to the query when one is
 * given. It does real work only for type "complexSearch" with a position other than -1, calling
 * SearchViewHelper.getAutoCompleteString with the model's parser or a new one and the session's
 * auto-complete cache. For sources other than "xpoSearch" it fills the response with suggestions,
 * data stripped of the prefix, inAutocomplete and the autocomplete middle. Failures are logged and
 * the response is returned as filled so far.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryParser;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.SearchAutocompleteResponse;

public class SearchAutoCompleteBEExecuter extends BEExecuter {
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	};

	// user input variables
	private String type;
	private String source;
	private String query;
	private boolean doMarkQuery;
	private boolean isSelectItem;
	private String searchContext;
	private String queryPrefix;
	private int currentPosition;
	private String timestamp;
	private String searchModel;
	private HttpSession session;
	private HttpServletRequest request;

	/**
	 * Session attribute keys; AUTO_COMPLETE_CACHE and MARK_STYLE_BY_TYPE are read and written in
	 * executeProcess.
	 */
	String AUTO_COMPLETE_CACHE = "AutoCompleteCache";
	String SEARCH_MODEL = "SearchModel";
	String MARK_STYLE_BY_TYPE = "MarkStyleByType";

	@Override
	protected Object executeProcess() throws Exception {

		SearchAutocompleteResponse result = new SearchAutocompleteResponse();

		// searchModel holds a session attribute name, not the model itself; a missing attribute
		// gives a null model, and a new parser is then used.
		SearchModel model = (SearchModel) session.getAttribute(searchModel);

		UserContext userContext = getUserContext();

		String origQuery = query;
		Set<String> filterLogs = null;

		if (searchContext != null && searchContext.length() > 0) {
			SearchUtil.getSearchQueryParseResponse(userContext, searchContext);
		}
		// Example: queryPrefix "a b" (length 3) and query "x" give query "a b x" and
		// queryPrefixLen 4; that 4 later shifts the cursor and is cut from each data entry.
		int queryPrefixLen = 0;
		if (queryPrefix != null && queryPrefix.length() > 0) {
			queryPrefixLen = queryPrefix.length();
			query = queryPrefix + " " + query;
			queryPrefixLen++; // for ' ' after queryPrefix
		}

		String[] autoCompleteString;
		String fancySearchTerm;
		String fancySearchTermSingleLine;
		// Search history and saved searches are offered only when no prefix is present.
		boolean includeSearchHistory = queryPrefixLen > 0 ? false : true;
		boolean includeSavedSearches = queryPrefixLen > 0 ? false : true;
		String searchTerm = query;


		fancySearchTerm = query;
		fancySearchTermSingleLine = query;

		// With an empty type or query nothing is computed and an empty response is returned.
		if (type != null && type.length() > 0 && query != null && query.length() > 0) {
			String suggestions, data;
			AutoCompleteSearchQueryParser parser;
			String[] dataArr = null;

			// get auto complete cache and owner user context from session
			HashMap autoCompelteCache = (HashMap) session.getAttribute(AUTO_COMPLETE_CACHE);
			UserContext ownerUserContext = null;
			// The owner user context is read from the session under the source name followed by
			// "_ownerUserContext", and stays null without a source.
			if (source != null && source.length() > 0) {
				ownerUserContext = (UserContext) session.getAttribute(source + "_ownerUserContext");
			}

			if (type.equals("complexSearch")) {
				// case auto complete
				if (currentPosition != -1) {
					try {
						// Moves the cursor into the combined query; e.g. position 2 with prefix "a
						// b" becomes 6.
						currentPosition = currentPosition + queryPrefixLen; // we need to add auto complete query prefix
																			// len from current position and query

						parser = model == null ? null : model.getAutoCompleteSearchQueryParser();
						// Falls back to a new parser when there is no model or the model has none.
						if (parser == null) {
							parser = new AutoCompleteSearchQueryParser();
						}
						parser.setFilterLogs(filterLogs);
						String parserTimestamp = parser.getId();
						// Re-initializes the parser only when the caller's timestamp differs from
						// the parser id; a null timestamp keeps the parser as it is.
						if (timestamp != null && !timestamp.equals(parserTimestamp)) {
							parser.setId(timestamp);
							parser.init();
						}

						// get marktype
						HashMap<Integer, String> searchQueryMarkStyleByType = model == null ? null
								: model.getSearchQueryMarkStyleByType();
						// When doMarkQuery is set and the model has no map, the map is loaded once
						// into the session under MARK_STYLE_BY_TYPE and reused from there on later
						// calls.
						if (searchQueryMarkStyleByType == null && doMarkQuery) {
							searchQueryMarkStyleByType = (HashMap<Integer, String>) session.getAttribute(MARK_STYLE_BY_TYPE);
							if (searchQueryMarkStyleByType == null) {
								searchQueryMarkStyleByType = SearchViewHelper.getSearchQueryMarkStyleByType();
								session.setAttribute(MARK_STYLE_BY_TYPE, searchQueryMarkStyleByType);
							}
						}

						// run auto complete
						autoCompleteString = SearchViewHelper.getAutoCompleteString(query, source,
								currentPosition, userContext, ownerUserContext,
								includeSearchHistory, includeSavedSearches,
								"#;#", "\"",
								autoCompelteCache, parser,
								false,
								isSelectItem,
								null,
								null
						);
						// Elements are read by position: 0 suggestions, 1 data, 2 inAutocomplete,
						// 3 autocomplete middle, all using "#;#" as the separator. For
						// "xpoSearch", elements 1 and 2 only update the local search-term
						// variables, and no response fields are set.
						if (source.equals("xpoSearch")) {
							if (autoCompleteString.length > 1) {
								fancySearchTerm = autoCompleteString[1];
								fancySearchTermSingleLine = fancySearchTerm;
								searchTerm = fancySearchTerm;
							}
							if (autoCompleteString.length > 2) {
								fancySearchTerm = autoCompleteString[2];
								fancySearchTermSingleLine = autoCompleteString[2];
							}
						} else {
							// build result
							suggestions = autoCompleteString[0];
							data = autoCompleteString[1];

							// With a prefix, the "#;#"-separated quoted items are turned into JSON
							// array text and parsed, and the first queryPrefixLen characters are
							// cut from each item. Example: "a b xy" and "a b xz" with length 4
							// become "xy" and "xz". Items that are not strings, or are shorter
							// than the prefix, throw and are caught below.
							if (queryPrefixLen > 0) {
								ArrayList<String> list = new ArrayList<String>();
								data = data.replace("#;#", ",");
								String dataStr = "[" + data + "]";
								JSONParser jsonParser = new JSONParser();
								JSONArray jsonArr = (JSONArray) jsonParser.parse(dataStr);
								if (jsonArr != null) {
									StringBuffer sb = new StringBuffer();
									for (int i = 0; i < jsonArr.size(); i++) {
										String d = (String) jsonArr.get(i);
										d = d.substring(queryPrefixLen);
										list.add(d);
									}
									data = sb.toString();
								}
								dataArr = list.toArray(new String[list.size()]);
							} else {
								// Without a prefix, escaped quotes are shielded by a placeholder
								// while the plain quotes are removed, then restored as bare quotes
								// before splitting. Example: "ab"#;#"c\"d" becomes ab and c"d.
								if (data != null && data.length() > 0) {
									data = data.replace("\\\"", "XPLG_QUETE");
									data = data.replace("\"", "");
									data = data.replace("XPLG_QUETE", "\"");
									dataArr = data.split("#;#");
								}
							}

							// Expects at least four elements; fewer throw before any response
							// field is set, and the catch below logs it.
							String inAutocomplete = autoCompleteString[2];
							String autocompleteMiddle = autoCompleteString[3];

							// The response carries the query as the caller sent it, without the
							// prefix.
							result.setQuery(origQuery);
							suggestions = suggestions.replace("\"", "");
							if (suggestions != null && suggestions.length() > 0) {
								result.setSuggestions(suggestions.split("#;#"));
							}
							if (dataArr != null && dataArr.length > 0) {
								result.setData(dataArr);
							}
							result.setInAutocomplete(inAutocomplete);
							result.setAutocompleteMiddle(autocompleteMiddle);
						}
					} catch (Exception e) {
						// Exceptions are swallowed after logging, so the caller always receives a
						// response object, possibly empty.
						log.error("Failed to run auto complete for query " + query, e);
					}
				}
			}
		}

		return result;
	}

	public String getSearchModel() {
		return searchModel;
	}

	public void setSearchModel(String searchModel) {
		this.searchModel = searchModel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean isDoMarkQuery() {
		return doMarkQuery;
	}

	public void setDoMarkQuery(boolean doMarkQueryStr) {
		this.doMarkQuery = doMarkQueryStr;
	}

	public boolean isSelectItem() {
		return isSelectItem;
	}

	public void setSelectItem(boolean isSelectItemStr) {
		this.isSelectItem = isSelectItemStr;
	}

	public String getSearchContext() {
		return searchContext;
	}

	public void setSearchContext(String searchContext) {
		this.searchContext = searchContext;
	}

	public String getQueryPrefix() {
		return queryPrefix;
	}

	public void setQueryPrefix(String queryPrefix) {
		this.queryPrefix = queryPrefix;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public HttpSession getSession() {
		return session;
	}

	/**
	 * The session must be set before executeProcess, which reads it without checking for null.
	 */
	public void setSession(HttpSession session) {
		this.session = session;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
