/*
 * Static helpers that turn search query strings into parse responses and the data derived from
 * them. The central path is getSearchQueryParseResponse. Every overload builds a
 * SearchQueryParseRequest, then a configured parser produces a ComplexSearchQuery, and the
 * response is filled with errors, per-source queries, an optional log-count limit error and
 * resolved saved searches. Other helpers reuse that path: source autocomplete queries,
 * include/exclude log ID sets and selected-source queries are all rewritten into source clauses
 * and parsed the same way. The remaining methods build per-log result info, format column values,
 * check chart interval size, read merge queries and handle the "* in " source prefixes; the class
 * keeps no mutable state between calls.
 */
package zalmerio.eye.search;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cache.handlers.files.FilesCacheHandlerUtil;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.SimpleSearchDataEventFilter;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.ext.ExtComplexQueryParser;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.search.query.operation.WhereSearchComputationOperation;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCache;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSelectedSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourceModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.search.pojo.SearchQueryInfo;

public class SearchUtil {

	private static final Logger log = Logger.getLogger(SearchUtil.class);

	/**
	 * Uses the two-argument request constructor, so the line break and limit-check settings are
	 * whatever that constructor supplies.
	 */
	public static SearchQueryParseResponse getSearchQueryParseResponse(UserContext userContext, String queryString) {
		return getSearchQueryParseResponse(new SearchQueryParseRequest(userContext, queryString));
	}

	/**
	 * Keeps the maximum-logs check switched on; only the line break is chosen by the caller.
	 */
	public static SearchQueryParseResponse getSearchQueryParseResponse(UserContext userContext, String queryString,
			String lineBreak) {
		return getSearchQueryParseResponse(userContext, queryString, lineBreak, true);
	}

	/**
	 * Fixes the line break to "<br>" and lets the caller decide whether the maximum-logs check
	 * runs.
	 */
	public static SearchQueryParseResponse getSearchQueryParseResponse(UserContext userContext, String queryString,
			boolean checkMaxNumberOfLogsToSearch) {
		return getSearchQueryParseResponse(new SearchQueryParseRequest(userContext, queryString, "<br>",
				checkMaxNumberOfLogsToSearch));
	}

	public static SearchQueryParseResponse getSearchQueryParseResponse(UserContext userContext, String queryString,
			String lineBreak, boolean checkMaxNumberOfLogsToSearch) {
		return getSearchQueryParseResponse(new SearchQueryParseRequest(userContext, queryString, lineBreak,
				checkMaxNumberOfLogsToSearch));
	}

	/**
	 * All overloads end here. The parser turns the query into a ComplexSearchQuery; its error
	 * fields are copied if set, otherwise the per-source queries, all-query and saved-search
	 * results are copied onto the response. The complex query is attached to the response in every
	 * outcome.
	 */
	public static SearchQueryParseResponse getSearchQueryParseResponse(SearchQueryParseRequest request) {
		SearchQueryParseResponse response = new SearchQueryParseResponse();

		// Starts from an empty query object so the response still carries a non-null complex query
		// if the parser throws; only a null return from the parser leaves it null.
		ComplexSearchQuery complexQuery = new ComplexSearchQuery();
		String searchString = request.getQueryString();
		try {
			SearchComplexQueryParser parser = getSearchComplexQueryParser(request);
			complexQuery = parser.parseComplexQuery(request.getQueryString());

			if (complexQuery != null) {
				// The rewritten query is reported only when the parsed query string is not the
				// same String reference as the original and the original is non-empty.
				if (complexQuery != null && complexQuery.getOrigString() != complexQuery.getQueryString()
						&& StringUtil.isNotEmpty(complexQuery.getOrigString())) {
					response.setUpdatedQuery(complexQuery.getQueryString());
				}

				complexQuery.getInputsResponse();
			}

			// A parser-reported error title takes precedence: the source and saved-search handling
			// below is skipped entirely.
			if (complexQuery != null && complexQuery.getErrorTitle() != null) {
				response.setErrorTitle(complexQuery.getErrorTitle());
				response.setErrorMessage(complexQuery.getErrorMessage());
				response.setErrorQuery(complexQuery.getErrorQuery());
			} else {
				DataSearchQuery searchQuery = complexQuery == null ? null : complexQuery.getSearchQuery();

				if (searchQuery != null) {
					HashMap<String, String> sourcesToQueries = searchQuery.getSourcesToQueries();

					// update sources to queries
					boolean numberOfSearchedLogsExceeded = false;

					// The limit applies when large-scale mode is on or the property enables it,
					// with a default limit of 10000. A limit of zero or less turns the check off
					// even when it is enabled.
					if (request.isCheckMaxNumberOfLogsToSearch()) {
						boolean MAX_NUMBER_OF_LOGS_TO_SEARCH_ENABLED = Configuration.getInstance()
								.isLargeScale()
								|| Configuration.getInstance().getPropertiesManager()
										.getPropertyAsBoolean(
												"zalmerio.eye.search.maxNumberOfLogsToSearchEnabled",
												false);
						int MAX_NUMBER_OF_LOGS_TO_SEARCH = Configuration.getInstance()
								.getPropertiesManager()
								.getPropertyAsInt("zalmerio.eye.search.maxNumberOfLogsToSearch", 10000);
						if (MAX_NUMBER_OF_LOGS_TO_SEARCH_ENABLED && MAX_NUMBER_OF_LOGS_TO_SEARCH > 0) {
							int numberOfSearchedLogs = 0;
							// A null source map, or a non-empty all-query, is counted against
							// every log known to the search engine; only a source-scoped query
							// with no all-query counts its own sources. Example: with a limit of
							// 10000, a query touching 12000 indexed logs sets a "[Usage Error]"
							// and the sources are not copied.
							if (sourcesToQueries == null) {
								HashMap<String, String> logsMap = SearchEngineManager.getInstance()
										.getLogs();
								numberOfSearchedLogs = logsMap.size();
							} else if (StringUtil.isEmpty(searchQuery.getAllQuery())) {
								numberOfSearchedLogs = sourcesToQueries.size();
							} else {
								HashMap<String, String> logsMap = SearchEngineManager.getInstance()
										.getLogs();
								numberOfSearchedLogs = logsMap.size();
							}

							if (numberOfSearchedLogs > MAX_NUMBER_OF_LOGS_TO_SEARCH) {
								numberOfSearchedLogsExceeded = true;

								response.setErrorTitle("[Usage Error]");
								response.setErrorMessage(
										"The specified search would have been executed on "
												+ numberOfSearchedLogs
												+ " logs, which is more than the system limit of "
												+ MAX_NUMBER_OF_LOGS_TO_SEARCH
												+ " logs. Please revise the search term to narrow the search context");
							}
						}
					}

					// A null source map leaves the response fields untouched. An empty map means
					// ignoreSearch when there is no all-query, or the all-query alone otherwise. A
					// non-empty map copies the sources, the all-query and the usingSources flag.
					if (!numberOfSearchedLogsExceeded) {
						if (sourcesToQueries != null) {
							if (sourcesToQueries.isEmpty()) {
								if (searchQuery.getAllQuery() == null) {
									response.setIgnoreSearch(true);
								} else {
									response.setAllQuery(searchQuery.getAllQuery());
								}
							} else {
								response.setSourcesToQueries(sourcesToQueries);
								response.setAllQuery(searchQuery.getAllQuery());

								response.setUsingSources(searchQuery.isUsingSources());
							}
						}
					}
					// Each saved search is parsed through the same path, so a nested saved search
					// is resolved recursively. Every non-null result overwrites the previous one,
					// so only the last resolved saved search remains as the result query. This
					// runs even when the log limit was exceeded, and failures here are only
					// logged.
					if (complexQuery != null && complexQuery.isUsingSavedSearches()) {
						try {
							Set<String> savedSearches = complexQuery.getSearchQuery().getSavedSearches();
							if (savedSearches != null) {
								for (String savedSearch : savedSearches) {
									ComplexSearchQuery savedSearchResponseComplexQuery = getComplexQueryForSavedSearch(savedSearch,
											request.getUserContext());
									if (savedSearchResponseComplexQuery != null) {
										response.setResultComplexQuery(
												savedSearchResponseComplexQuery);
										complexQuery.setResultComplexQuery(
												savedSearchResponseComplexQuery);
									}
								}
							}
						} catch (Exception e) {
							log.error("Failed to parse saved search "
									+ complexQuery.isUsingSavedSearches(), e);
						}
					}
				}
			}

		} catch (QueryFilterParseException qfpe) {
			// Syntax errors from the parser become a "[Syntax Error]" response carrying the
			// offending query fragment.
			response.setErrorTitle("[Syntax Error]");
			response.setErrorMessage(qfpe.getMessage());
			response.setErrorQuery(qfpe.getErrorQuery());
		} catch (Exception e) {
			// Any other failure is only logged, so the response carries no error fields for it.
			log.error("Failed to parse search string " + searchString, e);
		}

		response.setComplexQuery(complexQuery);
		return response;
	}

	/**
	 * Copies each parser option from the request. The inputs response is created only when an
	 * input request exists, and it is seeded with the raw query string.
	 */
	private static SearchComplexQueryParser getSearchComplexQueryParser(SearchQueryParseRequest request) {
		InputQueryInfoRequest req = request.getInputRequest();

		SearchComplexQueryParser parser = new SearchComplexQueryParser();
		parser.setUserContext(request.getUserContext());
		parser.setLineBreak(request.getLineBreak());
		parser.setInoreWriteError(request.isInoreWriteError());
		parser.setAddSourcesFolders(request.isAddSourcesFolders());
		parser.setIgnoreValidation(request.isIgnoreValidation());
		parser.setIgnoreMissingSources(request.isIgnoreMissingSources());
		parser.setInputsRequest(req);
		if (req != null) {
			parser.setInputsResponse(new InputQueryInfoResponse(request.getQueryString()));
		}
		return parser;
	}

	/**
	 * Returns null when no saved search with that ID is found for the user.
	 */
	public static ComplexSearchQuery getComplexQueryForSavedSearch(String savedSearchId,
			UserContext userContext) {
		SavedSearch savedSearchById = SavedSearchManager.getInstance().getSavedSearchById(userContext,
				savedSearchId);
		return getComplexQueryForSavedSearch(savedSearchById, userContext);
	}

	public static ComplexSearchQuery getComplexQueryForSavedSearch(SavedSearch savedSearchById,
			UserContext userContext) {
		ComplexSearchQuery savedSearchResponseComplexQuery = null;
		if (savedSearchById != null) {

			// Parses the saved search term with a null user context and an empty input request, so
			// the parser also builds an inputs response for it.
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(null,
					savedSearchById.getSearchTerm());

			InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
			parseRequest.setInputRequest(inputRequest);

			SearchQueryParseResponse savedSearchResponse = getSearchQueryParseResponse(parseRequest);
			savedSearchResponseComplexQuery = savedSearchResponse.getComplexQuery();
		}
		return savedSearchResponseComplexQuery;
	}

	/**
	 * A frequency of -1 means the result carries no search-term frequency, because only values
	 * above zero are stored.
	 */
	public static SearchResultLogInfo createSearchResultLogInfo(String logId, String searchString, boolean isProcessKnowledge) {
		return createSearchResultLogInfo(logId, searchString, isProcessKnowledge, -1);
	}

	public static SearchResultLogInfo createSearchResultLogInfo(String logId, String searchString,
			boolean isProcessKnowledge, long frequency) {
		SearchResultLogInfo logInfo = null;
		LogBrowsingManager lbm = null;
		// The "baseLineId" log gets no result info and no browsing manager is opened for it.
		if (logId.equals("baseLineId"))
			return null;
		try {
			// If no browsing manager is returned for the ID, the method returns null.
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
			// adding basic log info
			if (lbm != null) {
				logInfo = new SearchResultLogInfo();
				logInfo.setLogId(lbm.getId());
				logInfo.setLogName(lbm.getName());
				logInfo.setRecordMask(lbm.getRecordMask());
				logInfo.setCustomizationManager(lbm.getCustomizationManager());

				// adding host info
				HostsManager hostsMgr = HostsManager.getInstance();
				// Host fields are filled only when a cached host exists for the log and that host
				// resolves to a HostInfo.
				String host = hostsMgr.getCachedHostForLog(lbm.getId(), false);
				if (host != null) {
					HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
					if (hostInfo != null) {
						logInfo.setHostId(hostInfo.getId());
						logInfo.setHostName(hostInfo.getName());
						logInfo.setAccountName(hostsMgr.getHostAccountName(hostInfo));
					}
				}

				// adding applictions
				Set metaDatas = SiteManagment.getInstance().getMetaDataMgr()
						.getMetaDatasByXplgObjectAndTypeWithParents("Log",
								lbm.getId(), true);
				// Every metadata entry linked to the log, including entries inherited from
				// parents, is added as an application.
				if (metaDatas != null && metaDatas.size() > 0) {
					Iterator it = metaDatas.iterator();
					MetaData md = null;
					while (it.hasNext()) {
						md = (MetaData) it.next();
						logInfo.addApplication(md);
					}
				}

				// adding log types
				List<String> list = lbm.getSourceTypesList();
				if (list != null) {
					logInfo.setLogsTypes(list);
				}

				List<String> systems = lbm.getSystemsTypesName();
				if (systems != null) {
					logInfo.setSystems(systems);
				}

				logInfo.setSearchString(searchString);
				// For a non-empty search string, a QueryFilter built on the log's record mask is
				// wrapped in a collection named "SearchResultFilter". That collection is added to
				// the log's own filter manager, and the manager is then handed to the result.
				if (searchString != null && searchString.length() > 0) {
					logInfo.setSearchManager(new SearchManager());
					QueryFilter queryFilter = new QueryFilter(searchString, lbm
							.getRecordMask());
					FilterCollection fc = new FilterCollection();
					fc.setName("SearchResultFilter");
					fc.addFilter(queryFilter);
					FilterManager filterManager = lbm.getFilterManager();
					filterManager.addFilterCollection(fc);
					logInfo.setFilterManager(filterManager);

					// The knowledge request is built from the log's metadata without unknown info
					// or messages, and it is initialised before both objects are stored.
					if (isProcessKnowledge) {
						KnowledgeDataRequest req = new KnowledgeDataRequest();
						KnowledgeRequestMetaData meta = KnowledgeLogHelper.createMetaData(lbm);
						req.setRequestMetData(meta);
						req.setAddUnknownInfo(false);
						req.setAddMessages(false);
						KnowledgeDataProcessing knowledgeProcess = new KnowledgeDataProcessing();
						knowledgeProcess.init(req);
						logInfo.setKnowledgeRequest(req);
						logInfo.setKnowledgeProcess(knowledgeProcess);

						// Checks whether any filter collection reports def units; when one does,
						// the manager's collections are converted to an array and set as risk
						// filters.
						List filters = filterManager.getFilterCollections();
						if (filters != null) {
							List riskFiltersList = new ArrayList();
							for (int i = 0; i < filters.size(); i++) {
								FilterCollection filter = (FilterCollection) filters
										.get(i);
								if (filter.haveDefUnits()) {
									riskFiltersList.add(filter);
								}
							}
							if (riskFiltersList.size() > 0) {
								logInfo.setRiskFilters((FilterCollection[]) filters.toArray(new FilterCollection[filters.size()]));
							}
						}
					}
				}

				logInfo.setDashboardEnabled(lbm.isUseInDashboard());

				if (frequency > 0) {
					logInfo.setSearchTermFrequency(frequency);
				}
			}
		} catch (Exception e) {
		} finally {
			// The browsing manager is disposed on every path. Exceptions are swallowed, so the
			// caller gets whatever logInfo was built before the failure, or null.
			if (lbm != null)
				lbm.dispose();
		}
		return logInfo;
	}

	/**
	 * Returns an empty string when the mask is null or has no column at that index.
	 */
	public static String getColumnName(RecordMask recordMask, int columnIndex) {
		String columnName = "";
		if (recordMask != null) {
			MaskColumn maskColumn = recordMask.getMaskColumn(columnIndex);
			if (maskColumn != null) {
				columnName = maskColumn.getName();
			}
		}
		return columnName;
	}

	public static String getColumnValue(RecordMask recordMask, int columnIndex, Object value) {
		String columnValue = "";
		// Formats through the column only when the index is within the mask's column count. Any
		// non-String result is converted with toString, and the problem is logged only when the
		// debug property is true.
		if (recordMask != null && columnIndex >= 0 && columnIndex < recordMask.getCulomnsNumber()) {
			Object obj = recordMask.getMaskColumn(columnIndex).format(value);

			if (obj instanceof String) {
				columnValue = (String) obj;
			} else {
				columnValue = obj.toString();
				if (Configuration.getInstance()
						.getPropertiesManager()
						.getPropertyAsBoolean("zalmerio.eye.search.debugDateFormatProblems",
								false)) {
					log.error("Cannot format column value  " + value + " ("
							+ value.getClass()
							+ "), columnIndex=" + columnIndex
							+ ", numberOfColumns="
							+ (recordMask == null ? "N/A"
									: recordMask.getCulomnsNumber()));
				}
			}

		} else {
			// With no mask or an out-of-range index the raw value's toString is used, so value
			// must be non-null on this path.
			columnValue = value.toString();
			if (Configuration.getInstance()
					.getPropertiesManager()
					.getPropertyAsBoolean("zalmerio.eye.search.debugDateFormatProblems",
							false)) {
				log.error("Cannot format column value  " + value + " ("
						+ value.getClass()
						+ "), columnIndex=" + columnIndex + ", numberOfColumns="
						+ (recordMask == null ? "N/A"
								: recordMask.getCulomnsNumber()));
			}
		}
		return columnValue;
	}

	/**
	 * Limits how many chart time slots a query may produce, counted from the filter's start date
	 * up to now. A configured maximum of zero or less disables the check. The response must carry
	 * a complex query.
	 */
	public static boolean isComplexIntervalValid(SearchQueryParseResponse response, DateFilter timeFilter) {
		int MAX_INTERVAL_SLOTS = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("widget.charts.xy.maxIntervalSlots", 500);
		if (MAX_INTERVAL_SLOTS > 0) {
			ComplexSearchQuery complexQuery = response.getComplexQuery();
			long overTimeStep = complexQuery.getOverTimeStep();
			if (overTimeStep > 0 && timeFilter != null && timeFilter.getMinDate() != null) {
				long minTime = timeFilter.getMinDate().getTime();
				long interval = System.currentTimeMillis() - minTime;
				// Example: a step of 60000 ms with a start date 10 hours ago gives 36000000 /
				// 60000 = 600 slots, which exceeds the default 500 and returns false.
				long slots = interval / overTimeStep;
				if (slots > MAX_INTERVAL_SLOTS) {
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * Return source query result
	 */
	@SuppressWarnings("unchecked")
	public static SourcesQueryResponse getSourcesQueryResponse(SourcesQueryRequest request) {

		// Parses a source-only query and collects the matching sources, grouped by type, from the
		// autocomplete cache. Errors are reported through isError and errorMessage instead of
		// being thrown.
		SourcesQueryResponse response = new SourcesQueryResponse();

		try {
			UserContext userContext = request.userContext;
			String sourceQuery = request.sourcesQuery;
			// A null or blank source query is rejected before any parsing.
			if (sourceQuery == null || sourceQuery.trim().length() == 0) {
				response.isError = true;
				response.errorMessage = "No source was supplied";
				return response;
			}

			sourceQuery = sourceQuery.trim();

			String query = sourceQuery;
			// Refinement turns the input into a full query. "in web" and "not in web" get a "* "
			// prefix, "*" is kept as is, and anything else goes through appendSourcesQueryPrefix,
			// so "web" becomes "* in web".
			if (request.isNeedToRefineQuery()) {

				if (query.startsWith("in ") || query.startsWith("not in")) {
					query = "* " + sourceQuery;
				} else if (!query.equals("*")) {
					query = appendSourcesQueryPrefix(sourceQuery, false);
				}
			}

			HashMap sourcesToQueries = null;

			// parse search query
			SearchQueryParseResponse parseResponse = getSearchQueryParseResponse(userContext,
					query);
			if (parseResponse == null) {
				response.isError = true;
				response.errorMessage = "Failed to recieve logs with query " + sourceQuery;
				return response;
			}

			response.parseResponse = parseResponse;

			// A parse error stops the lookup, and the parse response stays attached so callers can
			// read its details.
			if (parseResponse.getErrorMessage() != null
					&& parseResponse.getErrorMessage().length() > 0) {
				response.isError = true;
				response.errorMessage = "Failed to recieve logs with query " + sourceQuery
						+ " , cause by " + parseResponse.getErrorMessage();
				return response;
			}

			sourcesToQueries = parseResponse.getSourcesToQueries();

			// An empty source map means nothing matched, so the response is returned with an empty
			// sourcesByType and no error.
			if (sourcesToQueries != null && sourcesToQueries.size() == 0) {
				return response;
			}

			HashSet<String> filtersLogs = null;

			// A null source map passes a null log filter to the cache, while a non-null map
			// restricts it to the map's log IDs.
			if (sourcesToQueries != null) {
				filtersLogs = new HashSet<String>();
				filtersLogs.addAll(sourcesToQueries.keySet());
			}

			boolean caseSensitive = request.caseSensitive;

			AutoCompleteSourcesCache sourcesCache = AutoCompleteSourcesCacheManager.getInstance()
					.getCache(null, userContext, filtersLogs, caseSensitive);

			if (sourcesCache != null) {

				String types = request.sourcesTypes;

				// Only a null types string falls back to the default list. A blank string splits
				// into one empty entry that matches no type below, which leaves the map empty.
				String[] typesArr = types == null ? null : types.trim().split(",");

				if (typesArr == null || typesArr.length == 0) {
					typesArr = new String[] { "folders", "logs", "apptags", "servers", "logtypes",
							"systems" };
				}

				// Type names are trimmed and compared case-insensitively, and unknown names are
				// ignored. "columns" and "searches" are never part of the defaults and are
				// returned only when asked for.
				for (int i = 0; i < typesArr.length; i++) {

					String string = typesArr[i].trim();

					if (string.equalsIgnoreCase("folders")) {

						response.sourcesByType.put("folders", sourcesCache.getFolders());

					} else if (string.equalsIgnoreCase("logs")) {

						response.sourcesByType.put("logs", sourcesCache.getLogs());

					} else if (string.equalsIgnoreCase("appTags")
							|| string.equalsIgnoreCase("apps")) {

						// applications
						response.sourcesByType.put("apptags", sourcesCache.getApps());

					} else if (string.equalsIgnoreCase("servers")
							|| string.equalsIgnoreCase("hosts")) {

						// servers
						response.sourcesByType.put("servers",
								request.isUniqueHosts()
										? sourcesCache.getUniqueHosts()
										: sourcesCache.getHosts());

					} else if (string.equalsIgnoreCase("columns")) {

						// columns
						response.sourcesByType.put("columns", sourcesCache.getColumns());

					} else if (string.equalsIgnoreCase("logtypes")
							|| string.equalsIgnoreCase("sourcetypes")) {

						// sourcetypes
						response.sourcesByType.put("logtypes", sourcesCache.getLogTypes());

					} else if (string.equalsIgnoreCase("systems")) {

						// systems
						response.sourcesByType.put("systems", sourcesCache.getSystems());

					} else if (string.equalsIgnoreCase("searches")) {

						// searches
						response.sourcesByType.put("searches", sourcesCache.getSavedSearches());

					}
				}

			}

		} catch (Exception e) {
			// Any failure is logged with the request's toString and turned into an error response
			// that carries the exception message.
			log.error("Failed to get sources query response for "
					+ request, e);

			response.isError = true;
			response.errorMessage = e.getMessage();
		}

		return response;

	}

	/**
	 * Input for getSourcesQueryResponse, which reads these package-private fields directly rather
	 * than through the getters.
	 */
	public static class SourcesQueryRequest {
		UserContext userContext;
		String sourcesQuery;
		String sourcesTypes;
		boolean caseSensitive;
		/**
		 * Refinement is on by default, so a plain source name is expanded into a "* in ..." query
		 * unless the caller turns it off.
		 */
		boolean needToRefineQuery = true;
		boolean uniqueHosts = false;

		public UserContext getUserContext() {
			return userContext;
		}

		public void setUserContext(UserContext userContext) {
			this.userContext = userContext;
		}

		public String getSourcesQuery() {
			return sourcesQuery;
		}

		public void setSourcesQuery(String sourcesQuery) {
			this.sourcesQuery = sourcesQuery;
		}

		public String getSourcesTypes() {
			return sourcesTypes;
		}

		public void setSourcesTypes(String sourcesTypes) {
			this.sourcesTypes = sourcesTypes;
		}

		public boolean isCaseSensitive() {
			return caseSensitive;
		}

		public void setCaseSensitive(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
		}

		public boolean isNeedToRefineQuery() {
			return needToRefineQuery;
		}

		public void setNeedToRefineQuery(boolean needToRefineQuery) {
			this.needToRefineQuery = needToRefineQuery;
		}

		@Override
		public String toString() {
			// Returns an empty string when no source query is set; otherwise it lists the query,
			// the types and the case flag.
			StringBuilder builder = new StringBuilder();
			if (sourcesQuery != null) {
				builder.append("sourcesQuery=");
				builder.append(sourcesQuery);

				builder.append(", sourcesTypes=");
				builder.append(sourcesTypes);

				builder.append(", caseSensitive=");
				builder.append(caseSensitive);
			}
			return builder.toString();
		}

		public boolean isUniqueHosts() {
			return uniqueHosts;
		}

		public void setUniqueHosts(boolean uniqueHosts) {
			this.uniqueHosts = uniqueHosts;
		}

	}

	/**
	 * Output of getSourcesQueryResponse; sourcesByType starts as an empty map, so callers can read
	 * it without a null check unless it is replaced through the setter.
	 */
	public static class SourcesQueryResponse {
		SearchQueryParseResponse parseResponse = null;
		HashMap<String, Collection<String>> sourcesByType = new HashMap<String, Collection<String>>();
		boolean isError = false;
		String errorMessage;

		public SearchQueryParseResponse getParseResponse() {
			return parseResponse;
		}

		public void setParseResponse(SearchQueryParseResponse parseResponse) {
			this.parseResponse = parseResponse;
		}

		public HashMap<String, Collection<String>> getSourcesByType() {
			return sourcesByType;
		}

		public void setSourcesByType(HashMap<String, Collection<String>> sourcesByType) {
			this.sourcesByType = sourcesByType;
		}

		public boolean isError() {
			return isError;
		}

		public void setError(boolean isError) {
			this.isError = isError;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

	}

	/**
	 * Parses the names with positions counted from zero and no query marker.
	 */
	public static SearchComputationColumnInfo[] parseColumnNames(String opData) throws Exception {
		return parseColumnNames(opData, 0, null);
	}

	/**
	 * Splits opData on commas and parses each part as a column. A running position gives each part
	 * its offset in the original query, for the positions marker.
	 */
	public static SearchComputationColumnInfo[] parseColumnNames(String opData, int startPos,
			QueryMarkerSearchComputationOperation queryMarker) throws Exception {
		String names[] = ZalmerioUtil.splitNotInEquals(opData, ',', true, false);
		SearchComputationColumnInfo operationColumns[] = new SearchComputationColumnInfo[names.length];

		int position = startPos;
		// A positions marker exists only when a query marker is given; its position is updated
		// before each column is parsed.
		PositionsQueryMarkeOperation positionsMarker = queryMarker == null ? null
				: new PositionsQueryMarkeOperation(0, queryMarker);
		for (int i = 0; i < names.length; i++) {
			// Adds one for the separator before each later name. Example: with startPos 10 and
			// names "a" and "bc", the positions are 10 and 12 (10 + 1 + 1).
			if (i > 0)
				position++;
			if (positionsMarker != null) {
				positionsMarker.setPosition(position);
			}

			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i], null, positionsMarker);
			position += names[i].length();
		}

		return operationColumns;
	}

	/**
	 * Starts from all log browser IDs when include is empty, or from the logs matched by the
	 * include query otherwise, then removes the logs matched by the exclude query. A parse error
	 * in either query raises an exception.
	 */
	public static Set<String> getLogsIds(String logsInclude, String logsExclude) throws Exception {
		Set<String> includeLogs = null;
		Set<String> excludeLogs = null;

		Set<String> result = new HashSet<String>();
		if (StringUtil.isEmpty(logsInclude)) {
			try {
				ModuleMember[] allLogBrowsersIds = SiteManagment.getInstance().getAllLogBrowsersIds();

				if (allLogBrowsersIds != null) {
					for (ModuleMember allLogBrowsersId : allLogBrowsersIds) {
						result.add(allLogBrowsersId.getId());
					}
				}
			} catch (Exception e) {
				throw e;
			}
		} else {
			// The include text is lowercased and trimmed, then prefixed unless it already starts
			// with a bare "* " query, so "web" is parsed as "* in web".
			logsInclude = logsInclude.toLowerCase().trim();
			logsInclude = appendSourcesQueryPrefix(logsInclude, true, true);
			SearchQueryParseResponse response = getSearchQueryParseResponse(null, logsInclude);
			if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
				throw new Exception("Logs include failed to parse search query "
						+ logsInclude + ", error message is "
						+ response.getErrorDescriptionString());
			}

			if (response.getSourcesToQueries() != null) {
				includeLogs = new HashSet<String>();
				includeLogs.addAll(response.getSourcesToQueries().keySet());
				result.addAll(includeLogs);
			}
		}
		// The exclude query goes through the same normalisation and null-context parse as the
		// include query.
		if (!StringUtil.isEmpty(logsExclude)) {
			logsExclude = logsExclude.toLowerCase().trim();
			logsExclude = appendSourcesQueryPrefix(logsExclude, true, true);
			SearchQueryParseResponse response = getSearchQueryParseResponse(null, logsExclude);
			if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
				throw new Exception("logs exclude failed to parse search query "
						+ logsExclude + ", error message is "
						+ response.getErrorDescriptionString());
			}

			if (response.getSourcesToQueries() != null) {
				excludeLogs = new HashSet<String>();
				excludeLogs.addAll(response.getSourcesToQueries().keySet());
				// Only the log IDs from the exclude map's keys are removed from the result.
				result.removeAll(excludeLogs);
				if (includeLogs != null) {
					includeLogs.removeAll(excludeLogs);
				}
			}
		}

		return result;
	}

	public static TableView getTableView(String tableConfigPath) {
		return getTableView(tableConfigPath, true);
	}

	/**
	 * Reads the table configuration through the shared file cache under the "searchTableConfig"
	 * key; shouldClone is passed through to the cache.
	 */
	public static TableView getTableView(String tableConfigPath, boolean shouldClone) {
		return FilesCacheHandlerUtil.getContentFromCache(tableConfigPath, shouldClone, TableView.class,
				"searchTableConfig");
	}

	/**
	 * Parses the JSON only when the path exists and is a regular file. A missing path, a directory
	 * or a parse failure all yield an empty TableView.
	 */
	private static TableView loadTableConfig(String tableConfigPath) {
		File dir = new File(tableConfigPath);
		TableView tableView;
		if (dir.exists() && !dir.isDirectory()) {
			try {
				tableView = JSONUtil.parseJSON(TableView.class, tableConfigPath);
				return tableView;
			} catch (Exception e) {

			}
		}
		return new TableView();
	}
	
	/**
	 * Keeps the raw closing query as the filter text. The columns come from a where operation that
	 * receives the same text and is updated before its columns are read.
	 */
	public static SimpleSearchDataEventFilter getSimpleSearchDataEventFilter(String closingQuery) throws Exception {
		
		SimpleSearchDataEventFilter eventsFilter = new SimpleSearchDataEventFilter();
		eventsFilter.setFilter(closingQuery);
		
		WhereSearchComputationOperation op = new WhereSearchComputationOperation();
		op.setOperationData(closingQuery);
		op.updateData();
		
		eventsFilter.setColumns(op.getOperationColumns());
		return eventsFilter;
	}
	
	/**
	 * Finds the log IDs a query would search once the user's selected sources are added. Only the
	 * query's first part is kept, and a resolved saved-search query is used in place of the
	 * original when present. Returns null for a null query or when parsing yields no source map.
	 */
	public static Set<String> getLogIdsForQuery(
			List<SearchPlusSelectedModel> selectedModels, ComplexSearchQuery complexSearchQuery) {

		if (complexSearchQuery == null) {
			return null;
		}

		String query = complexSearchQuery.getOrigString();

		if (complexSearchQuery.getResultComplexQuery() != null) {
			query = complexSearchQuery.getResultComplexQuery().getOrigString();
		}
		//take only "simple part" (before computation commands where data is modified)
		String[] searchQueryParts = SearchViewHelper.getSearchQueryParts(query);
		// Example: a simple part "error" with log "web" and folder "prod" selected becomes
		// "(error)  in web in prod " before it is parsed.
		String simplePart = searchQueryParts[0];
		StringBuffer sb = new StringBuffer();
		sb.append("(").append(simplePart).append(") ");
		appendSelectedSourcesToQuery0(selectedModels, sb);
		String simpleQueryWithSources = sb.toString();
		// Parsing uses a null user context, and the returned set is the key set of the parsed
		// source map.
		SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(null, simpleQueryWithSources);
		HashMap<String, String> sourcesToQueries = searchQueryParseResponse.getSourcesToQueries();
		
		if(sourcesToQueries != null){
			return sourcesToQueries.keySet();
		}
		return null;
	}
	
	/**
	 * Appends selected logs, folders, applications and servers to query  
	 * @param selectedModels
	 * @param query
	 */
	public static void appendSelectedSourcesToQuery0(
			List<SearchPlusSelectedModel> selectedModels,
			StringBuffer query) {
		// A null list leaves the query unchanged. Otherwise logs, folders, applications and
		// servers are appended in that fixed order, followed by a trailing space.
		if (selectedModels != null) {
			
			List<SearchPlusSourceModel> logs = new ArrayList<SearchPlusSourceModel>();
			List<SearchPlusSourceModel> folders = new ArrayList<SearchPlusSourceModel>();
			List<SearchPlusSourceModel> applications = new ArrayList<SearchPlusSourceModel>();
			List<SearchPlusSourceModel> servers = new ArrayList<SearchPlusSourceModel>();
			
			// group selected models by source type
			for (int i = 0; i < selectedModels.size(); i++) {
				SearchPlusSelectedModel selectedModel = selectedModels.get(i);
				// Only source models are used; source types other than 0 to 3 and all other
				// selected models are ignored.
				if(selectedModel instanceof SearchPlusSelectedSourceModel){
					SearchPlusSourceModel selectedSourceModel = ((SearchPlusSelectedSourceModel)selectedModel).getModel();
					int sourceType = selectedSourceModel.getSourceType();
					if(sourceType == 0){
						logs.add(selectedSourceModel);
					}
					else if(sourceType == 1){
						folders.add(selectedSourceModel);
					}
					else if(sourceType == 2){
						applications.add(selectedSourceModel);
					}
					else if(sourceType == 3){
						servers.add(selectedSourceModel);
					}
				}
			}
			
			appendSelectedSourcesToQuery(logs, query);
			appendSelectedSourcesToQuery(folders, query);
			appendSelectedSourcesToQuery(applications, query);
			appendSelectedSourcesToQuery(servers, query);
			query.append(" ");
		}
	}

	/**
	 * Joins the sources' search terms into one " in a, b" clause. An empty list adds nothing.
	 */
	private static void appendSelectedSourcesToQuery(
			List<SearchPlusSourceModel> sources, StringBuffer query) {
		
		String lowerQuery = query.toString().toLowerCase();
		// The " not in " search ignores case because it runs on a lowercased copy, but the insert
		// index applies to the original buffer since lowercasing keeps the length.
		int index = lowerQuery.indexOf(" not in ");
		StringBuilder appendedBuilder = new StringBuilder();

		for (int i = 0; i < sources.size(); i++) {
			SearchPlusSourceModel selectedSourceModel = sources.get(i);
			if (i == 0) {
				appendedBuilder.append(" in ");
			} else {
				appendedBuilder.append(", ");
			}
			appendedBuilder.append(selectedSourceModel.getSearchTerm());
		}
		if (!appendedBuilder.isEmpty()) {
			// The positive clause goes before an existing exclusion: "(error) not in db" becomes
			// "(error) in web not in db". A match at index 0 or no match at all appends the clause
			// at the end.
			if (index > 0) {
				query.insert(index, appendedBuilder);
			} else {
				query.append(appendedBuilder);
			}
		}
	}
	
	/**
	 * Replaces a column's real name with its display name from the merge request. The name is kept
	 * when there is no request, no mapping, or an empty mapped name.
	 */
	public static String updateColNameWithMergeRequest(OperationMergeDataRequest operationMergeDataRequest, String colName) {
		if (operationMergeDataRequest != null && MapUtils.isNotEmpty(operationMergeDataRequest.getRealNameToShowName())) {
			String newName = operationMergeDataRequest.getRealNameToShowName().get(colName);
			if (StringUtil.isNotEmpty(newName)) {
				colName = newName;
			}
		}
		return colName;
	}

	/**
	 * Returns the merge data query of the last parsed computation query, or null when the list is
	 * empty, its last entry is null, or parsing throws.
	 */
	public static String getMergeComplexQuery(String query) {
		ExtComplexQueryParser complexParser = new ExtComplexQueryParser();
		try {
			List<ComputationComplexQuery> list = complexParser.parseComputationsQueries(query);
			if (list == null || list.isEmpty()) {
				return null;
			}
			ComputationComplexQuery lastQuery = list.get(list.size() - 1);
			if (lastQuery == null) {
				return null;
			}
			return lastQuery.getMergeDataQuery();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same lookup as getMergeComplexQuery, but it returns the merge result data query of the last
	 * computation.
	 */
	public static String getMergeResultComplexQuery(String query) {
		ExtComplexQueryParser complexParser = new ExtComplexQueryParser();
		try {
			List<ComputationComplexQuery> list = complexParser.parseComputationsQueries(query);
			if (list == null || list.isEmpty()) {
				return null;
			}
			ComputationComplexQuery lastQuery = list.get(list.size() - 1);
			if (lastQuery == null) {
				return null;
			}
			return lastQuery.getMergeResultDataQuery();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Prefixes that turn a source expression into a full query: "* in " for inclusion, or "* "
	 * placed before a query that starts with "not in ".
	 */
	public static final String SOURCES_QUERY_PREFIX = "* in ";
	public static final String SOURCES_NOT_QUERY_PREFIX = "* ";
	public static final String SOURCES_NOT_IN_PREFIX = "not in ";

	public static String appendSourcesQueryPrefix(String query, boolean checkIfExists) {
		return appendSourcesQueryPrefix(query, checkIfExists, false);
	}

	/**
	 * Example: "web" becomes "* in web", and "not in web" becomes "* not in web". With
	 * checkIfExists, a query that isSourcesQueryPrefix accepts is returned unchanged.
	 */
	public static String appendSourcesQueryPrefix(String query, boolean checkIfExists,
			boolean fullCheck) {

		String append =  SOURCES_QUERY_PREFIX;
		// if prefix already exists...
		if (checkIfExists) {
			if (isSourcesQueryPrefix(query, fullCheck)) {
				return query;
			}
		}

		// if query contains "not"...
		if (query.startsWith("not ") || query.startsWith("NOT ")) {
			// Only the exact lowercase "not " or uppercase "NOT " is matched, so "Not web" still
			// gets "* in ".
			append = SOURCES_NOT_QUERY_PREFIX;
		}

		query = append + query;
		return query;
	}

	/**
	 * Accepts "*" on its own or "*" followed by a space, as in "* error", and rejects "*x".
	 */
	public static boolean isSourcesQueryPrefix(String query, boolean fullCheck) {
		if (query.startsWith("*") && (query.length() == 1 || query.charAt(1) == ' ')) {
			if (fullCheck) {
				// full check includes query that doesn't use sources
				if (query.startsWith(SOURCES_QUERY_PREFIX)
						|| (query.startsWith(SOURCES_NOT_QUERY_PREFIX  + SOURCES_NOT_IN_PREFIX))) {
					// With fullCheck, queries starting with "* in " or "* not in " count as not
					// having the prefix, so "* in web" returns false here but true without
					// fullCheck.
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Case-sensitive. "* in web" and "* not in web" both become "web", so the negation is removed
	 * along with the prefix; other queries are returned as is.
	 */
	public static String removeSourcesQueryPrefix(String query) {
		if (query.startsWith(SOURCES_QUERY_PREFIX)) {
			query = query.substring(SOURCES_QUERY_PREFIX.length());
		} else if (query.startsWith(SOURCES_NOT_QUERY_PREFIX + SOURCES_NOT_IN_PREFIX)) {
			query = query.substring((SOURCES_NOT_QUERY_PREFIX + SOURCES_NOT_IN_PREFIX).length());
		}
		return query;
	}

	/**
	 * Case-insensitive check for a leading "not in ": "NOT IN web" returns true and "not inx"
	 * returns false.
	 */
	public static boolean checkNotSourcesQueryPrefix(String query) {
		if (query.length() >= SOURCES_NOT_IN_PREFIX.length()
				&& query.substring(0, SOURCES_NOT_IN_PREFIX.length())
						.equalsIgnoreCase(SOURCES_NOT_IN_PREFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps the complex query parsed with the request's user context. It is an empty query object
	 * if parsing threw, and null if the parser returned null.
	 */
	public static SearchQueryInfo getSearchQueryInfo(SearchQueryInfoRequest searchQueryInfoRequest) {
		SearchQueryInfo queryInfo = new SearchQueryInfo();

		queryInfo.setQuery(getSearchQueryParseResponse(searchQueryInfoRequest.getUserContext(),
				searchQueryInfoRequest.getQuery()).getComplexQuery());

		return queryInfo;
	}

	/**
	 * Returns the limit value as text when the limiter says events should be limited. Returns
	 * "noLimit" when the limit context is missing or not limiting, and "noLimitAvailable" when
	 * there is no model or model context.
	 */
	public static String getEventLimitString(SearchModel model) {
		if (model != null && model.getContext() != null) {
			SearchUIInputContext<Long> limitContext = (SearchUIInputContext<Long>) model.getContext()
					.getComponentContext("events-limit-context");
			if (limitContext != null) {
				if (SearchEventLimiter.shouldLimitEvents(limitContext.getValue())) {
					return String.valueOf(limitContext.getValue());
				} else {
					return "noLimit";
				}
			}
			return "noLimit";
		}
		return "noLimitAvailable";
	}
}
