/*
 * Computes auto-complete suggestions for a search query typed in the UI. It finds the request's
 * search model by search id and creates, configures and stores one when none exists. It then asks
 * SearchViewHelper for completions, using a parser and query-mark styles taken from the model or
 * the session. The JSON it gets back is regrouped into predictions keyed by category. For the
 * "xpoSearch" source, the rewritten search terms also come back. Empty queries and failures still
 * produce a response that echoes the original query.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryParser;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.AutoCompleteParams;
import zalmerio.middleware.bl.search.pojo.AutoCompleteResponse;

public class AutoCompleteBEExecuter extends BEExecuter {

	/**
	 * Session attribute holding the completion cache map handed to SearchViewHelper across
	 * requests.
	 */
	private static final String AUTO_COMPLETE_CACHE = "AutoCompleteCache";
	/**
	 * Session attribute caching the mark-style map, so it is built at most once per session when
	 * the model has none.
	 */
	private static final String MARK_STYLE_BY_TYPE = "MarkStyleByType";

	private HttpServletRequest request;
	private AutoCompleteParams params;

	public AutoCompleteBEExecuter(HttpServletRequest request, AutoCompleteParams params) {
		this.request = request;
		this.params = params;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception {
		UserContext userContext = UserEnvironment.getUserContext(request);
		// The id from the config replaces this default only when it is non-empty.
		String searchId = MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID; // default

		if (params != null && params.getConfig() != null) {
			String searchIdTemp = params.getConfig().getSearchId();
			if (StringUtil.isNotEmpty(searchIdTemp)) {
				searchId = searchIdTemp;
			}
		}

		SearchModel model = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
		// A new model is registered in the request, so later auto-complete or search calls with
		// the same id reuse it and its parser.
		if (model == null) {
			model = SearchModel.createBuilder().addToSearchHistory(true).setSearchId(searchId).build();
			SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
			DateFilter defaultDisplayDateFilter = SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model,
					searchEngineConfiguration);
			model.setTimeFilter(defaultDisplayDateFilter);
			model.setUserContext(userContext);
			MultiSearchModelHelper.updateModelInRequest(request, model, searchId);
		}

		String source = params.getSource();
		String query = params.getQuery();

		boolean doMarkQuery = params.isDoMarkQuery();

		boolean isSelectItem = params.getSelectItem();

		Set<String> filterLogs = null;
		int queryPrefixLen = 0;

		String searchTerm = query;
		String fancySearchTerm = query;
		String fancySearchTermSingleLine = query;
		int caretPosition = params.getCaretPosition();
		// queryPrefixLen stays 0 in this method, so both flags are true and the caret position is
		// not shifted.
		boolean includeSearchHistory = queryPrefixLen <= 0;
		boolean includeSavedSearches = queryPrefixLen <= 0;

		String[] autoCompleteString = null;

		HttpSession session = request.getSession();

		Map<Object, List<Object>> predictions = null;

		// For a null or empty query, no lookup is done: the three terms echo the query and the
		// predictions stay null.
		if (StringUtil.isNotEmpty(query)) {
			// Cache
			HashMap autoCompelteCache = (HashMap) session.getAttribute(AUTO_COMPLETE_CACHE);

			// UserContext
			UserContext ownerUserContext = null;
			if (StringUtil.isNotEmpty(source)) {
				// The owner context is stored per source under the key source +
				// "_ownerUserContext".
				ownerUserContext = (UserContext) session.getAttribute(source + "_ownerUserContext");
			}

			try {
				caretPosition += queryPrefixLen;

				AutoCompleteSearchQueryParser parser = model == null ? null : model.getAutoCompleteSearchQueryParser();
				if (parser == null) {
					parser = new AutoCompleteSearchQueryParser();
				}

				parser.setFilterLogs(filterLogs);

				String timestamp = request.getParameter("timestamp");
				String parserTimestamp = parser.getId();
				// The parser is re-initialized only when the request brings a timestamp different
				// from the parser's id; recording it as the id makes repeat requests with the same
				// timestamp skip init.
				if (timestamp != null && !timestamp.equals(parserTimestamp)) {
					parser.setId(timestamp);
					parser.init();
				}

				HashMap<Integer, String> searchQueryMarkStyleByType = model == null ? null
						: model.getSearchQueryMarkStyleByType();

				// Mark styles are resolved from the model first, then the session, and only then
				// computed and cached in the session; without doDarkQuery they are left null.
				if (searchQueryMarkStyleByType == null && doMarkQuery) {
					searchQueryMarkStyleByType = (HashMap) session.getAttribute(MARK_STYLE_BY_TYPE);
					if (searchQueryMarkStyleByType == null) {
						searchQueryMarkStyleByType = SearchViewHelper.getSearchQueryMarkStyleByType();
						session.setAttribute(MARK_STYLE_BY_TYPE, searchQueryMarkStyleByType);
					}
				}

				autoCompleteString = SearchViewHelper.getAutoCompleteString(query, source, caretPosition, userContext,
						ownerUserContext, includeSearchHistory, includeSavedSearches, ",", "\"", autoCompelteCache,
						parser, doMarkQuery, isSelectItem, searchQueryMarkStyleByType, "", true);

                try {
					// Element 0 holds the suggestions as a JSON array string; if parsing fails,
					// predictions stays null.
					String jsonStr = autoCompleteString[0];
                    JSONArray jsonArray = (JSONArray) new JSONParser().parse(jsonStr);
					JSONObject obj = new JSONObject();

					predictions =  new HashMap<>();
					// The loop starts at index 1, so the first array element is never turned into
					// a prediction. Example: entries {category:"A", value:"v", label:"l",
					// caretPosition:3} and {category:"B", value:"XPLG_EMPTY"} give {A:[{data:"v",
					// suggestion:"l", caretPos:3}], B:[]}.
					for (int i = 1; i < jsonArray.size(); i++) {
						obj = (JSONObject) jsonArray.get(i);	
						Object category = obj.get("category");
						// A category is created before the "XPLG_EMPTY" check, so a category with
						// only placeholder entries still appears, with an empty list.
						if (! predictions.containsKey(category)) {
							predictions.put(category, new ArrayList<>()); 
						}
						if (!"XPLG_EMPTY".equals(obj.get("value"))) {
							JSONObject onePrediction = new JSONObject();
							onePrediction.put("data", obj.get("value"));
							onePrediction.put("suggestion",obj.get("label"));
							onePrediction.put("caretPos",obj.get("caretPosition"));
							predictions.get(category).add(onePrediction);;
						}
					}

                } catch (ParseException e) {
                    log.error("unable to parse auto completions ", e);
                }

				// Only for "xpoSearch" do elements 1 and 2 replace the echoed terms. Element 2
				// overrides both fancy variants, and element 1 overrides all three when element 2
				// is absent.
				if ("xpoSearch".equals(source)) {
					if (autoCompleteString.length > 1) {
						searchTerm = autoCompleteString[1];
						fancySearchTerm = searchTerm;
						fancySearchTermSingleLine = searchTerm;
					}

					if (autoCompleteString.length > 2) {
						fancySearchTerm = autoCompleteString[2];
						fancySearchTermSingleLine = autoCompleteString[2];
					}
				} else {
					String suggestions = autoCompleteString[0];
					String s = autoCompleteString[1];
				}
			} catch (Exception e) {
				// Errors are only printed; the response below is still built from whatever values
				// were set before the failure.
				e.printStackTrace();
			}
		}


		AutoCompleteResponse res = new AutoCompleteResponse();
		res.setSearchTerm(searchTerm);
		res.setFancySearchTerm(fancySearchTerm);
		res.setFancySearchTermSingleLine(fancySearchTermSingleLine);
		res.setAutoCompletions(predictions);

		return res;
	}
}
