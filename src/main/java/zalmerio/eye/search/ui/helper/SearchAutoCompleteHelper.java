/*
 * Builds search-box autocomplete suggestions and HTML-marked copies of a search query. The
 * getAutoCompleteString overloads each fill in defaults and pass down to the full variant. That
 * variant splits the query at the caret and matches the user's search history and saved searches,
 * taken from a per-type cache map or loaded directly. It adds the categories a query parser
 * suggests, then writes everything out as JSON objects in advanced mode or as wrapped, delimited
 * strings otherwise. Query marking merges the parser's normal and error marks and wraps them in
 * styled spans, using placeholder tokens so escaping does not break the inserted tags.
 * includeInAutocomplete decides visibility by recursing between modules, members, logs, metadata
 * and hosts, and stores its answers in a caller-owned map keyed by object id.
 */
package zalmerio.eye.search.ui.helper;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.AutoCompleteCacheObject;
import zalmerio.eye.search.AutoCompleteCacheRequest;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistory;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteComplexSearchQuery;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMultiMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryParser;
import zalmerio.eye.search.ui.SearchViewAutocompleteSuggestions;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Only static helpers, with no instance state; the only shared state is the caller-supplied cache
 * map, the HTTP session attribute, and any parser object passed in.
 */
public class SearchAutoCompleteHelper
{
	/**
	 * Receives parse failures from query marking and from suggestion building, together with the
	 * query text that failed.
	 */
	protected static final Logger log = Logger.getLogger(SearchAutoCompleteHelper.class);

	/**
	 * Read once when the class is initialised, so later changes to this property do not reach this
	 * field; it defaults to true and gates cache use plus both the history and saved-search
	 * categories.
	 */
	public static final boolean ENABLE_AUTO_COMPLETE = (Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("zalmerio.eye.search.ui.enableAutoComplete", true));

	/**
	 * Session attribute name under which createAutoCompleteCache(HttpSession, ...) stores the
	 * merged cache map.
	 */
	public static final String AUTO_COMPLETE_CACHE = "AutoCompleteCache";
	/**
	 * The six keys below index AutoCompleteCacheObject entries in the cache map;
	 * getAutoCompleteListFromCache also compares against them to pick an expiry period and the
	 * single include flag to set when reloading.
	 */
	public static final String AUTO_COMPLETE_CACHE_SEARCH_HISTORY = "SearchHistory";
	public static final String AUTO_COMPLETE_CACHE_SAVED_SEARCHES = "SavedSearches";
	public static final String AUTO_COMPLETE_CACHE_LOGS = "Logs";
	public static final String AUTO_COMPLETE_CACHE_FOLDERS = "Folders";
	public static final String AUTO_COMPLETE_CACHE_APPLICATIONS = "Applications";
	public static final String AUTO_COMPLETE_CACHE_SERVERS = "Servers";

	/**
	 * Value paired with AUTO_COMPLETE_EMPTY_LABEL for the single row added to a category that has
	 * no matches, which happens only in advanced mode with empty categories enabled.
	 */
	public static final String AUTO_COMPLETE_EMPTY_VALUE = "XPLG_EMPTY";
	public static final String AUTO_COMPLETE_EMPTY_LABEL = "No suggestions";

	/**
	 * Prepended to a saved search name to form its suggestion value and label, and it is also the
	 * first text matched against the typed prefix; a search named "errors" becomes
	 * "search.errors".
	 */
	public static final String AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX = "search.";

	/**
	 * Passes a null owner context, so history is not filtered by owner and saved searches come
	 * from userContext.
	 */
	public static String[] getAutoCompleteString(
			String query,
			String source,
			int caretPosition,
			UserContext userContext,
			boolean includeSearchHistory,
			boolean includeSavedSearches,
			String delimiter,
			String wrapper,
			HashMap autoCompleteCache,
			boolean doMarkQuery
		)
	{
		return getAutoCompleteString(query, source, caretPosition, userContext, null, includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache, doMarkQuery);
	}

	/**
	 * Creates a new parser on every call, so parser state from an earlier request cannot reach
	 * this one; isSelectItem is passed as false.
	 */
	public static String[] getAutoCompleteString(
			String query,
			String source,
			int caretPosition,
			UserContext userContext,
			UserContext ownerUserContext,
			boolean includeSearchHistory,
			boolean includeSavedSearches,
			String delimiter,
			String wrapper,
			HashMap autoCompleteCache,
			boolean doMarkQuery
		)
	{
		return getAutoCompleteString(query, source, caretPosition, userContext, ownerUserContext, includeSearchHistory,
				includeSavedSearches, delimiter, wrapper, autoCompleteCache, new AutoCompleteSearchQueryParser(), doMarkQuery, false);
	}

	/**
	 * A null parser is replaced by a new one, and the mark styles come from SearchViewHelper
	 * rather than from this class's own style loader.
	 */
	public static String[] getAutoCompleteString(
			String query,
			String source,
			int caretPosition,
			UserContext userContext,
			UserContext ownerUserContext,
			boolean includeSearchHistory,
			boolean includeSavedSearches,
			String delimiter,
			String wrapper,
			HashMap autoCompleteCache,
			AutoCompleteSearchQueryParser parser,
			boolean doMarkQuery,
			boolean isSelectItem
		)
	{
		return getAutoCompleteString(query, source, caretPosition, userContext, ownerUserContext,
				includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache,
				(parser == null) ? new AutoCompleteSearchQueryParser() : parser,
				doMarkQuery, isSelectItem, SearchViewHelper.getSearchQueryMarkStyleByType(), "../");
	}

	/**
	 * Passes trimSavedSearchImgPrefix as false, so saved-search icons in advanced-mode labels use
	 * the "../../" image path.
	 */
	public static String[] getAutoCompleteString(
			String query,
			String source,
			int caretPosition,
			UserContext userContext,
			UserContext ownerUserContext,
			boolean includeSearchHistory,
			boolean includeSavedSearches,
			String delimiter,
			String wrapper,
			HashMap autoCompleteCache,
			AutoCompleteSearchQueryParser parser,
			boolean doMarkQuery,
			boolean isSelectItem,
			HashMap<Integer, String> searchQueryMarkStyleByType,
			String baseDirectory
		)
	{
		return getAutoCompleteString(query, source, caretPosition, userContext, ownerUserContext,
				includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache, parser,
				doMarkQuery, isSelectItem, searchQueryMarkStyleByType, baseDirectory, false);
	}

	/**
	 * This function gets the list of objects under the specified type from the autoCompleteCache, reloading the entry
	 * when it has expired. If autoCompleteCache is null then this function will return null.
	 * @param autoCompleteCache
	 * @param type the auto complete type (SearchHistory, SavedSearches, Logs, Folders, Applications or Servers)
	 * @param userContext
	 * @return
	 */
	public static List getAutoCompleteListFromCache(HashMap autoCompleteCache, String type, UserContext userContext)
	{
		// With no owner context, a reload after expiry rebuilds the entry for userContext alone.
		return getAutoCompleteListFromCache(autoCompleteCache, type, userContext, null);
	}

	private static List getAutoCompleteListFromCache(HashMap autoCompleteCache, String type, UserContext userContext,
			UserContext ownerUserContext)
	{
		// A null return means either no cache map or no entry for the type; the main builder then
		// loads the list directly.
		if (autoCompleteCache == null)
		{
			return null;
		}

		List autoCompleteList = null;
		
		// The cast requires every value stored under a type key to be an AutoCompleteCacheObject,
		// as addAutoCompleteCacheObject creates them.
		AutoCompleteCacheObject obj = (AutoCompleteCacheObject)autoCompleteCache.get(type);
		if (obj != null)
		{
			long lastUpdated = obj.getLastUpdated();
			long autoCompleteCacheExpirationPeriod = -1;

			// The periods are re-read from configuration on every lookup. Defaults are 900000 ms
			// (15 minutes) for history, saved searches and unknown types, and 300000 ms (5
			// minutes) for logs, folders, applications and servers.
			long autoCompleteCacheExpirationPeriodDefault = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.default", 15 * 60 * 1000));
			long autoCompleteCacheExpirationPeriodSearchHistory = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.searchHistory", 15 * 60 * 1000));
			long autoCompleteCacheExpirationPeriodSavedSearches = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.savedSearches", 15 * 60 * 1000));
			long autoCompleteCacheExpirationPeriodLogs = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.logs", 5 * 60 * 1000));
			long autoCompleteCacheExpirationPeriodFolders = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.folders", 5 * 60 * 1000));
			long autoCompleteCacheExpirationPeriodApplications = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.applications", 5 * 60 * 1000));
			long autoCompleteCacheExpirationPeriodServers = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.servers", 5 * 60 * 1000));

			if (type.equals(AUTO_COMPLETE_CACHE_SEARCH_HISTORY))
			{
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodSearchHistory;
			}
			else if (type.equals(AUTO_COMPLETE_CACHE_SAVED_SEARCHES))
			{
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodSavedSearches;
			}
			else if (type.equals(AUTO_COMPLETE_CACHE_LOGS))
			{
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodLogs;
			}
			else if (type.equals(AUTO_COMPLETE_CACHE_FOLDERS))
			{
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodFolders;
			}
			else if (type.equals(AUTO_COMPLETE_CACHE_APPLICATIONS))
			{
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodApplications;
			}
			else if (type.equals(AUTO_COMPLETE_CACHE_SERVERS))
			{
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodServers;
			}
			else
			{
				// An unrecognised type still expires, using the default period.
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodDefault;
			}

			// The test is strictly greater, so an entry whose age equals the period is still
			// fresh. Example for logs: updated at 1,000,000 ms and checked at 1,300,001 ms gives
			// an age of 300,001, which exceeds 300,000, so the entry is rebuilt.
			if (System.currentTimeMillis() - lastUpdated > autoCompleteCacheExpirationPeriod)
			{
				// Only the flag for this one type is set, so only that category is reloaded; an
				// unrecognised type sets no flag and gets back an empty map.
				AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
				autoCompleteCacheRequest.setUserContext(userContext);
				autoCompleteCacheRequest.setOwnerUserContext(ownerUserContext);
				if (type.equals(AUTO_COMPLETE_CACHE_SEARCH_HISTORY))
				{
					autoCompleteCacheRequest.setIncludeSearchHistory(true);
				}
				else if (type.equals(AUTO_COMPLETE_CACHE_SAVED_SEARCHES))
				{
					autoCompleteCacheRequest.setIncludeSavedSearches(true);
				}
				else if (type.equals(AUTO_COMPLETE_CACHE_LOGS))
				{
					autoCompleteCacheRequest.setIncludeLogs(true);
				}
				else if (type.equals(AUTO_COMPLETE_CACHE_FOLDERS))
				{
					autoCompleteCacheRequest.setIncludeFolders(true);
				}
				else if (type.equals(AUTO_COMPLETE_CACHE_APPLICATIONS))
				{
					autoCompleteCacheRequest.setIncludeApplications(true);
				}
				else if (type.equals(AUTO_COMPLETE_CACHE_SERVERS))
				{
					autoCompleteCacheRequest.setIncludeServers(true);
				}

				HashMap tmpAutoCompleteCache = createAutoCompleteCache(autoCompleteCacheRequest);
				// When the rebuild yields no entry for the type, for example because the list is
				// now empty, obj still holds the expired object and its old list is returned.
				if (tmpAutoCompleteCache != null && tmpAutoCompleteCache.size() > 0)
				{
					obj = (AutoCompleteCacheObject)tmpAutoCompleteCache.get(type);
					if (obj != null)
					{
						// Only this type's key is replaced, so the other categories keep their own
						// timestamps.
						autoCompleteCache.put(type, obj);
					}
				}
			}

			if (obj != null)
			{
				autoCompleteList = obj.getAutoCompleteList();
			}
		}

		return autoCompleteList;
	}

	/**
	 * Keeps only the history entries whose search term parses without an error message for the
	 * owner context, in their original order. The list is returned as is when the owner is null or
	 * an admin, or when the list is null. Every entry costs one parse, so the time grows with the
	 * length of the history.
	 */
	private static List getSearchHistoryListByOwner(List searchHistoryList, UserContext ownerUserContext)
	{
		if (ownerUserContext == null || ownerUserContext.isAdmin() || searchHistoryList == null)
		{
			return searchHistoryList;
		}

		List result = new ArrayList();

		SearchHistory searchHistory = null;
		String searchTerm = null;
		SearchQueryParseResponse response = null;
		for (int i = 0; i < searchHistoryList.size(); i++)
		{
			searchHistory = (SearchHistory)searchHistoryList.get(i);
			searchTerm = searchHistory.getSearchTerm();

			// A null response is dropped as well as a response that carries an error message.
			response = SearchUtil.getSearchQueryParseResponse(ownerUserContext, searchTerm);
			if (response != null && response.getErrorMessage() == null)
			{
				result.add(searchHistory);
			}
		}
		
		return result;
	}

	/**
	 * A null cache is ignored, so callers can record lists without checking first. The timestamp
	 * is set to now, which starts the expiry clock, and any entry already stored under the same
	 * type is replaced.
	 */
	private static void addAutoCompleteCacheObject(HashMap autoCompleteCache, String type, List autoCompleteCacheList)
	{
		if (autoCompleteCache != null)
		{
			AutoCompleteCacheObject obj = new AutoCompleteCacheObject();
			obj.setType(type);
			obj.setLastUpdated(System.currentTimeMillis());
			obj.setAutoCompleteList(autoCompleteCacheList);

			autoCompleteCache.put(type, obj);
		}
	}

	/**
	 * creates the autoCompleteCache entries requested by the given request.
	 * @param request
	 * @return
	 */
	public static HashMap createAutoCompleteCache(AutoCompleteCacheRequest request)
	{
		// Always returns a new, non-null map that is not placed in the session. A requested
		// category gets a key only if its loaded list is non-empty, so later lookups for a
		// category with no data return null.
		HashMap autoCompleteCache = new HashMap();

		if (request.isIncludeSearchHistory())
		{
			UserContext userContext = request.getUserContext();
			// History is always read for the acting user; the owner context is used only to filter
			// it.
			List searchHistoryList = SearchHistoryManager.getInstance().getSearchHistoryList(userContext);
			if (searchHistoryList != null && searchHistoryList.size() > 0)
			{
				if (request.getOwnerUserContext() != null)
				{
					searchHistoryList = getSearchHistoryListByOwner(searchHistoryList, request.getOwnerUserContext());
				}
				// This check runs before the owner filter, so history that the filter empties is
				// still stored as an empty list; the other categories skip empty lists.
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SEARCH_HISTORY, searchHistoryList);
			}
		}

		if (request.isIncludeSavedSearches())
		{
			// Saved searches and the four catalog categories are loaded with the owner's context
			// when one is given, otherwise with the user's.
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
			List savedSearchesList = SearchHistoryManager.getInstance().getSavedSearchesList(userContext);
			if (savedSearchesList != null && savedSearchesList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SAVED_SEARCHES, savedSearchesList);
			}
		}

		if (request.isIncludeLogs())
		{
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
			// A fresh set limits name de-duplication to this one category; callers that share a
			// set across categories would de-duplicate names across them.
			List logsList = getLogsAutoCompleteList(userContext, new HashSet());
			if (logsList != null && logsList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_LOGS, logsList);
			}
		}

		if (request.isIncludeFolders())
		{
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
			List foldersList = getModulesAutoCompleteList(userContext, new HashSet());
			if (foldersList != null && foldersList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_FOLDERS, foldersList);
			}
		}

		if (request.isIncludeApplications())
		{
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
			List applicationsList = getMetaDatasAutoCompleteList(userContext, new HashSet());
			if (applicationsList != null && applicationsList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_APPLICATIONS, applicationsList);
			}
		}

		if (request.isIncludeServers())
		{
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
			List serversList = getHostsAutoCompleteList(userContext, new HashSet());
			if (serversList != null && serversList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SERVERS, serversList);
			}
		}

		return autoCompleteCache;
	}

	/**
	 * Returns the lowercased names of visible metadata, in case-insensitive name order. The
	 * caller's set is read and updated: a name already in it is skipped and each added name is put
	 * into it. Case variants collapse, so "Apache" and "apache" yield one entry, "apache".
	 */
	public static List getMetaDatasAutoCompleteList(UserContext userContext, HashSet metaDataIncludes)
	{
		List autoCompleteList = new ArrayList();
		
		MetaData[] metaDatas = SiteManagment.getInstance().getMetaDataMgr().getAllSystemMetaDatas(userContext);
		if (metaDatas != null && metaDatas.length > 0)
		{
			// Sorting before the de-duplication pass makes the kept entries follow name order.
			Arrays.sort(metaDatas, new Comparator()
					{
						public int compare(Object arg0, Object arg1)
						{
							MetaData metaData0 = (MetaData)arg0;
							MetaData metaData1 = (MetaData)arg1;
							
							return metaData0.getName().toLowerCase().compareTo(metaData1.getName().toLowerCase());
						}
					}
				);

			// Visibility answers are stored in this map by object id as "true" or "false" strings.
			// It lives for the whole loop, so a module reachable from several metadata entries is
			// often checked only once.
			HashMap includes = new HashMap();
			String name = null;
			for (int i = 0; i < metaDatas.length; i++)
			{
				if (includeInAutocomplete("MetaData", metaDatas[i], userContext, includes))
				{
					name = metaDatas[i].getName().toLowerCase();
					
					if (!metaDataIncludes.contains(name))
					{
						metaDataIncludes.add(name);
						autoCompleteList.add(name);
					}
				}
			}
		}

		return autoCompleteList;
	}

	public static List getHostsAutoCompleteList(UserContext userContext, HashSet hostIncludes)
	{
		List autoCompleteList = new ArrayList();
		
		// Hosts are fetched without a user filter; a host's visibility comes only from
		// includeInAutocomplete, through its logs.
		HostInfo[] hostInfos = HostsManager.getInstance().getAllHostInfos();
		if (hostInfos != null && hostInfos.length > 0)
		{
			Arrays.sort(hostInfos, new Comparator()
					{
						public int compare(Object arg0, Object arg1)
						{
							HostInfo host0 = (HostInfo)arg0;
							HostInfo host1 = (HostInfo)arg1;
							
							return host0.getName().toLowerCase().compareTo(host1.getName().toLowerCase());
						}
					}
				);

			HashMap includes = new HashMap();
			String name = null;
			for (int i = 0; i < hostInfos.length; i++)
			{
				if (includeInAutocomplete("Host", hostInfos[i], userContext, includes))
				{
					name = hostInfos[i].getName().toLowerCase();
					
					if (!hostIncludes.contains(name))
					{
						hostIncludes.add(name);
						autoCompleteList.add(name);
					}
				}
			}
		}

		return autoCompleteList;
	}

	/**
	 * Same sort, check and de-duplication pattern as the metadata list, applied to modules.
	 */
	public static List getModulesAutoCompleteList(UserContext userContext, HashSet moduleIncludes)
	{
		List autoCompleteList = new ArrayList();
		
		zalmerio.eye.Module[] modules = null;
		try
		{
			// An IOException leaves modules null, so the method returns an empty list instead of
			// failing.
			modules = SiteManagment.getInstance().getAllModules((userContext == null) ? null : userContext.getUser());
		}
		catch (IOException e)
		{
			//ignore
		}

		if (modules != null && modules.length > 0)
		{
			Arrays.sort(modules, new Comparator()
				{
					public int compare(Object arg0, Object arg1)
					{
						zalmerio.eye.Module module0 = (zalmerio.eye.Module)arg0;
						zalmerio.eye.Module module1 = (zalmerio.eye.Module)arg1;

						return module0.getName().toLowerCase().compareTo(module1.getName().toLowerCase());
					}
				}
			);

			HashMap includes = new HashMap();
			String name = null;
			for (int i = 0; i < modules.length; i++)
			{
				// The "Module" check accepts a module when the user can see it directly or when
				// any of its members passes.
				if (includeInAutocomplete("Module", modules[i], userContext, includes))
				{
					name = modules[i].getName().toLowerCase();
					
					if (!moduleIncludes.contains(name))
					{
						moduleIncludes.add(name);
						autoCompleteList.add(name);
					}
				}
			}
		}

		return autoCompleteList;
	}

	public static boolean includeInAutocomplete(String type, Object obj, UserContext userContext, HashMap includes)
	{
		// Answers whether an object belongs in the autocomplete for the user, by type tag. "Log"
		// requires indexing to be on, a log type other than "MergeLog", and user visibility.
		// "Module" accepts a visible module or one with any passing member. "MetaData" accepts
		// visible metadata or metadata linked to a passing module or log. "Host" accepts a host
		// with any passing log. An unknown tag gives false. includes stores answers as "true" or
		// "false" strings by id.
		boolean includeInAutocomplete = false;
		
		SiteManagment siteManagment = SiteManagment.getInstance();

		if (type.equals("Log"))
		{
			// This branch reads the stored answer but never writes one; an answer for a log id can
			// come from the module-member scan, which records every member it checks.
			String includesValue = (String)includes.get(((ModuleMember)obj).getId());

			if (includesValue != null)
			{
				includeInAutocomplete = includesValue.equals("true");
			}
			else
			{
				// All three conditions must hold; a null log type excludes the log before the
				// visibility lookup runs.
				includeInAutocomplete = ((ModuleMember)obj).isUseIndexing() &&
						(((ModuleMember)obj).getLogType() != null &&
								!((ModuleMember)obj).getLogType().equals("MergeLog")) &&
						userContext.isModuleMemberVisible(((ModuleMember)obj).getId());
			}
		}
		else if (type.equals("Module"))
		{
			if (obj instanceof zalmerio.eye.Module)
			{
				zalmerio.eye.Module module = (zalmerio.eye.Module)obj;

				String includesValue = (String)includes.get(module.getId());

				if (includesValue != null)
				{
					includeInAutocomplete = includesValue.equals("true");
				}
				else
				{
					// A visible module is recorded as "true"; a hidden one is not recorded here,
					// but its members are scanned.
					includeInAutocomplete = userContext.isModuleMemberVisible(module.getId());
					if (includeInAutocomplete)
					{
						includes.put(module.getId(), String.valueOf(includeInAutocomplete));
					}
					else
					{
						List moduleMembers = module.getModuleMembers(userContext);
						if (moduleMembers != null && moduleMembers.size() > 0)
						{
							ModuleMember moduleMember = null;
							boolean currentIncludeInAutocomplete = false;
							// Members are checked depth first through the ModuleMember branch, so
							// a nested module member recurses into that module. Each member's
							// answer is recorded by member id, and the scan stops at the first
							// member that passes.
							for (int i = 0; i < moduleMembers.size(); i++)
							{
								moduleMember = (ModuleMember)moduleMembers.get(i);
								currentIncludeInAutocomplete = includeInAutocomplete("Module", moduleMember, userContext, includes);
								includes.put(moduleMember.getId(), String.valueOf(currentIncludeInAutocomplete));
								if (currentIncludeInAutocomplete)
								{
									includeInAutocomplete = true;
									break;
								}
							}
						}
					}
				}
			}
			else if (obj instanceof ModuleMember)
			{
				ModuleMember moduleMember = (ModuleMember)obj;
				// Members of type "Module" are resolved to their module; members of type "Log" use
				// the log rules; members of any other type stay false.
				if (moduleMember.getType().equals("Module"))
				{
					try
					{
						zalmerio.eye.Module module = siteManagment.getModuleFromId(moduleMember.getId());
						if (module != null)
						{
							String includesValue = (String)includes.get(module.getId());

							if (includesValue != null)
							{
								includeInAutocomplete = includesValue.equals("true");
							}
							else
							{
								includeInAutocomplete = userContext.isModuleMemberVisible(module.getId());
								if (includeInAutocomplete)
								{
									includes.put(module.getId(), String.valueOf(includeInAutocomplete));
								}
								else
								{
									// The answer from the full module check is recorded under the
									// member id, which is the id the module was looked up by.
									includeInAutocomplete = includeInAutocomplete("Module", module, userContext, includes);
									includes.put(moduleMember.getId(), String.valueOf(includeInAutocomplete));
								}
							}
						}
					}
					catch (IOException e)
					{
						//ignore
					}
				}
				else if (moduleMember.getType().equals("Log"))
				{
					includeInAutocomplete = includeInAutocomplete("Log", moduleMember, userContext, includes);
				}
			}
		}
		else if (type.equals("MetaData"))
		{
			MetaData metaData = (MetaData)obj;

			boolean currentIncludeInAutocomplete = false;

			// Metadata the user can see directly is accepted at once; otherwise its linked modules
			// and then its linked logs are tried.
			includeInAutocomplete = userContext.isMetaDataVisible(metaData.getId());
			if (includeInAutocomplete)
			{
				includes.put(metaData.getId(), String.valueOf(includeInAutocomplete));
			}
			else
			{
				String[] moduleIds = siteManagment.getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Module");
				if (moduleIds != null && moduleIds.length > 0)
				{
					zalmerio.eye.Module module = null;

					for (int i = 0; i < moduleIds.length; i++)
					{
						try
						{
							module = siteManagment.getModuleFromId(moduleIds[i]);
						}
						catch (IOException e)
						{
							//ignore
							continue;
						}
						if (module != null)
						{
							String includesValue = (String)includes.get(module.getId());
							if (includesValue != null)
							{
								// A stored answer for a linked module becomes the current result
								// and the scan goes on; only an answer computed here that is true
								// stops the scan.
								includeInAutocomplete = includesValue.equals("true");
							}
							else
							{
								currentIncludeInAutocomplete = includeInAutocomplete("Module", module, userContext, includes);
								includes.put(module.getId(), String.valueOf(currentIncludeInAutocomplete));
								if (currentIncludeInAutocomplete)
								{
									includeInAutocomplete = true;
									break;
								}
							}
						}
					}
				}

				// Linked logs are tried only when no module path gave true. Any exception while
				// loading a log skips that log.
				if (!includeInAutocomplete)
				{
					String[] logIds = siteManagment.getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Log");
					if (logIds != null && logIds.length > 0)
					{
						ModuleMember log = null;
						for (int i = 0; i < logIds.length; i++)
						{
							try
							{
								log = siteManagment.getModuleMember(logIds[i]);
							}
							catch (Exception e)
							{
								//ignore
								continue;
							}
							if (log != null)
							{
								currentIncludeInAutocomplete = includeInAutocomplete("Log", log, userContext, includes);
								if (currentIncludeInAutocomplete)
								{
									includeInAutocomplete = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		else if (type.equals("Host"))
		{
			// A host has no visibility of its own; it is included only when at least one of its
			// logs passes the log rules, and logs that fail to load are skipped.
			HostInfo hostInfo = (HostInfo)obj;

			boolean currentIncludeInAutocomplete = false;

			List logIds = hostInfo.getLogIds();
			if (logIds != null && logIds.size() > 0)
			{
				ModuleMember log = null;
				
				for (int i = 0; i < logIds.size(); i++)
				{
					try
					{
						log = siteManagment.getModuleMember((String)logIds.get(i));
					}
					catch (Exception e)
					{
						//ignore
						continue;
					}
					if (log != null)
					{
						currentIncludeInAutocomplete = includeInAutocomplete("Log", log, userContext, includes);
						if (currentIncludeInAutocomplete)
						{
							includeInAutocomplete = true;
							break;
						}
					}
				}
			}
		}

		return includeInAutocomplete;
	}

	public static List getLogsAutoCompleteList(UserContext userContext, HashSet logIncludes)
	{
		List autoCompleteList = new ArrayList();
		
		ModuleMember[] logs = null;
		try
		{
			// Any exception during the fetch leaves logs null, so the result is an empty list.
			logs = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
		}
		catch (Exception e)
		{
			//ignore
		}
		if (logs != null && logs.length > 0)
		{
			Arrays.sort(logs, new Comparator()
					{
						public int compare(Object arg0, Object arg1)
						{
							ModuleMember log0 = (ModuleMember)arg0;
							ModuleMember log1 = (ModuleMember)arg1;
							
							return log0.getName().toLowerCase().compareTo(log1.getName().toLowerCase());
						}
					}
				);

			HashMap includes = new HashMap();
			String name = null;
			for (int i = 0; i < logs.length; i++)
			{
				// Logs are checked with a new includes map, so no stored answers are shared with
				// other lists.
				if (includeInAutocomplete("Log", logs[i], userContext, includes))
				{
					name = logs[i].getName().toLowerCase();
					
					if (!logIncludes.contains(name))
					{
						logIncludes.add(name);
						autoCompleteList.add(name);
					}
				}
			}
		}

		return autoCompleteList;
	}

	public static HashMap createAutoCompleteCache(HttpSession session, UserContext userContext)
	{
		// Delegates with a null owner context, so all six categories are built for the acting
		// user.
		return createAutoCompleteCache(session, userContext, null);
	}

	public static HashMap createAutoCompleteCache(HttpSession session, UserContext userContext, UserContext ownerUserContext)
	{
		// Requests all six categories, so every call reloads everything, whatever the session
		// cache already holds.
		AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
		autoCompleteCacheRequest.setUserContext(userContext);
		autoCompleteCacheRequest.setOwnerUserContext(ownerUserContext);
		autoCompleteCacheRequest.setIncludeSearchHistory(true);
		autoCompleteCacheRequest.setIncludeSavedSearches(true);
		autoCompleteCacheRequest.setIncludeLogs(true);
		autoCompleteCacheRequest.setIncludeFolders(true);
		autoCompleteCacheRequest.setIncludeApplications(true);
		autoCompleteCacheRequest.setIncludeServers(true);
		
		return createAutoCompleteCache(session, autoCompleteCacheRequest);
	}

	public static HashMap createAutoCompleteCache(HttpSession session, AutoCompleteCacheRequest autoCompleteCacheRequest)
	{
		// When the "useAutoCompelteCache" property is false, this returns null and does not touch
		// the session. Callers then pass a null cache on, and the builder loads lists directly.
		HashMap autoCompelteCache = null;

		boolean useAutoCompelteCache = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("zalmerio.eye.search.ui.useAutoCompelteCache", true));
		if (useAutoCompelteCache)
		{
			// The fresh entries are built before the session is read, and they replace session
			// entries of the same type whatever their age.
			HashMap tmp = createAutoCompleteCache(autoCompleteCacheRequest);
			
			autoCompelteCache = (HashMap)session.getAttribute(AUTO_COMPLETE_CACHE);
			if (autoCompelteCache == null)
			{
				autoCompelteCache = new HashMap();
			}

			if (autoCompelteCache != null)
			{
				if (tmp != null)
				{
					// Categories missing from tmp, for example because their lists came back
					// empty, keep their older session entries.
					autoCompelteCache.putAll(tmp);
				}

				// An empty map is returned but not stored, so the session keeps no attribute until
				// some category has data.
				if (autoCompelteCache.size() > 0)
				{
					session.setAttribute(AUTO_COMPLETE_CACHE, autoCompelteCache);
				}
			}
		}

		return autoCompelteCache;
	}

	/**
	 * 
	 * @return an array whose first string is the HTML encoding of the query and whose second string, if present, is the query marking.
	 * if returns null than the query could not be marked.
	 */
	public static String[] getQueryMarking(String query)
	{
		// Failures are logged when this form is used.
		return getQueryMarking(query, true);
	}

	public static String[] getQueryMarking(String query, boolean writeToLog)
	{
		// A new parser is created and the run-search flag is false; the default styles come from
		// SearchViewHelper.
		return getQueryMarking(query, null, SearchViewHelper.getSearchQueryMarkStyleByType(), false, writeToLog);
	}

	public static String[] getQueryMarking(String query, AutoCompleteSearchQueryParser parser,
			HashMap<Integer, String> searchQueryMarkStyleByType)
	{
		// Parse failures are logged and run-search is off.
		return getQueryMarking(query, parser, searchQueryMarkStyleByType, false);
	}

	public static String[] getQueryMarking(String query, AutoCompleteSearchQueryParser parser,
			HashMap<Integer, String> searchQueryMarkStyleByType, boolean isRunSearch)
	{
		// Same as above, but the caller chooses the run-search flag.
		return getQueryMarking(query, parser, searchQueryMarkStyleByType, isRunSearch, true);
	}

	public static String[] getQueryMarking(String query, AutoCompleteSearchQueryParser parser,
			HashMap<Integer, String> searchQueryMarkStyleByType, boolean isRunSearch, boolean writeToLog)
	{
		// Returns null when marking is disabled by the property or when parsing throws anything,
		// errors included. The failure is logged only if writeToLog is set.
		boolean queryMarkingEnabled = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("zalmerio.eye.search.ui.query.mark.enabled", true));

		if (!queryMarkingEnabled)
		{
			return null;
		}

		if (parser == null)
		{
			parser = new AutoCompleteSearchQueryParser();
		}
		
		try
		{
			// The passed parser is changed (run-search flag and parsed query), so a parser shared
			// between calls keeps this state for the next one.
			parser.setRunSearch(isRunSearch);
			// Passes -1 as the caret argument, not an index into the query.
			parser.updateComplexQuery(query, -1);
			AutoCompleteComplexSearchQuery complexQuery = parser.getComplexQuery();
			
			return getQueryMarking(complexQuery, searchQueryMarkStyleByType);
		}
		catch (Throwable e) 
		{
			if (writeToLog)
			{
				log.error("Failed to update complex query by parser, query=" + query, e);
			}
		}
		
		return null;
	}

	public static String[] getQueryMarking(AutoCompleteComplexSearchQuery complexQuery,
			HashMap<Integer, String> searchQueryMarkStyleByType)
	{
		// Returns null when marking is disabled. Otherwise it returns one element, the encoded
		// query, when there are no marks, or two elements: the encoded original string and the
		// marked HTML.
		boolean queryMarkingEnabled = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("zalmerio.eye.search.ui.query.mark.enabled", true));

		if (!queryMarkingEnabled)
		{
			return null;
		}

		String[] result = null;

		// Collections.sort reorders the complex query's own lists in place, so they stay sorted
		// after this returns.
		List<AutoCompleteSearchQueryMark> marksList = complexQuery.getMarks();
		if (marksList != null && marksList.size() > 1)
		{
			//sort the list
			Collections.sort(marksList);
		}

		List<AutoCompleteSearchQueryMark> errorMarkslist = complexQuery.getErrorMarks();
		if (errorMarkslist != null && errorMarkslist.size() > 1)
		{
			//sort the list
			Collections.sort(errorMarkslist);
		}
		
		// getUnitedMarksList walks both lists in a single pass, so both must already be sorted, as
		// done just above.
		List<AutoCompleteSearchQueryMark> list = getUnitedMarksList(marksList, errorMarkslist);

		AutoCompleteSearchQueryMark[] listArr = list.
				toArray(new AutoCompleteSearchQueryMark[list.size()]);

		//do query html marking
		if (listArr.length > 0)
		{
			result = new String[2];
			
			// The marked branch uses getOrigString, while the no-marks branch below uses
			// getQueryString.
			String queryString = complexQuery.getOrigString();
			result[0] = queryString.replaceAll(" ", "XPLG_SPACE");
			// result[0] is the HTML-encoded original string with its spaces left as they are.
			result[0] = WebUtil.doHTMLEncoding(queryString);

			String fancyQueryString = queryString;

			AutoCompleteSearchQueryMark mark = null;
			AutoCompleteSearchQueryMark previousAddedMark = null;
			String style = null;
			String error = null;
			String prefix = null;
			String markText = null;
			String suffix = null;
			// Marks are applied from last to first, so inserting span text never moves the
			// positions of the marks still to be processed, which all lie earlier in the string.
			for (int i = listArr.length-1; i >= 0; i--)
			{
				style = null;
				error = null;
				
				mark = listArr[i];
				
				// A mark is used only if it ends at or before the start of the last mark taken.
				// With [10,15) taken, [8,12) is skipped because 10 < 12, while [5,10) is used. A
				// taken mark blocks overlaps even when it has no style and gets no span.
				if (previousAddedMark == null || previousAddedMark.getStartPos() >= mark.getEndPos())
				{
					previousAddedMark = mark;
					
					// A multi mark joins the non-blank styles of all its types with ";" into one
					// style attribute, and joins its non-blank error texts the same way into the
					// title. Styles "color:blue" and "font-weight:bold" give
					// "color:blue;font-weight:bold".
					if (mark instanceof AutoCompleteSearchQueryMultiMark)
					{
						List<Integer> types = ((AutoCompleteSearchQueryMultiMark)mark).getTypes();
						if (types != null)
						{
							String tmpStyle;
							for (int j = 0; j < types.size(); j++)
							{
								tmpStyle = searchQueryMarkStyleByType.get(new Integer(types.get(j)));
								if (tmpStyle != null && tmpStyle.trim().length() > 0)
								{
									if (style == null)
									{
										style = tmpStyle;
									}
									else
									{
										style += (";" + tmpStyle);
									}
								}
							}
						}

						List<String> errors = ((AutoCompleteSearchQueryMultiMark)mark).getErrors();
						if (errors != null)
						{
							String tmpError;
							for (int j = 0; j < errors.size(); j++)
							{
								tmpError = errors.get(j);
								if (tmpError != null && tmpError.trim().length() > 0)
								{
									if (error == null)
									{
										error = tmpError;
									}
									else
									{
										error += (";" + tmpError);
									}
								}
							}
						}
					}
					else
					{
						// A type with no style maps to null, and the mark is then left unwrapped.
						style = searchQueryMarkStyleByType.get(new Integer(mark.getType()));
						
						if (mark.isError())
						{
							error = mark.getError();
						}
					}
	
					if (error != null)
					{
						error = WebUtil.doHTMLEncoding(error, true);
					}

					// Wrapping needs a non-blank style and a start position inside the current
					// string; otherwise the mark's text stays as plain characters.
					if (style != null && style.trim().length() > 0 &&
							mark.getStartPos() < fancyQueryString.length())
					{
						prefix = fancyQueryString.substring(0, mark.getStartPos());
						markText = fancyQueryString.substring(mark.getStartPos(), mark.getEndPos());
						// A mark that covers exactly one space is left unwrapped.
						if (!markText.equals(" "))
						{
							// The tag is built from placeholder tokens instead of literal "<", ">"
							// and spaces, so the escaping pass below, which turns the query's own
							// "<", ">" and spaces into entities, leaves this markup intact. For
							// "a<b" the user's "<" becomes "&lt;" while the placeholders turn into
							// the real span tag.
							markText =
								"XPLG_LTspanXPLG_SPACE" +
								"style=\"" + style + "\"" +
								(error == null ? "" : ("XPLG_SPACEtitle=\"" + error + "\"")) +
								"XPLG_GT" +
								markText +
								"XPLG_LT/spanXPLG_GT";
							
							//add header and footer of mark
							suffix = fancyQueryString.substring(mark.getEndPos());
							fancyQueryString = prefix + markText + suffix;
						}
					}
				}
			}

			// The order matters: the real characters are escaped first and the placeholders are
			// turned into markup afterwards. Swapping the two steps would escape the generated
			// tags as well.
			fancyQueryString = fancyQueryString.replaceAll(" ", "&nbsp;");
			fancyQueryString = fancyQueryString.replaceAll("<", "&lt;");
			fancyQueryString = fancyQueryString.replaceAll(">", "&gt;");
			fancyQueryString = fancyQueryString.replaceAll("XPLG_SPACE", " ");
			fancyQueryString = fancyQueryString.replaceAll("XPLG_LT", "<");
			fancyQueryString = fancyQueryString.replaceAll("XPLG_GT", ">");

			result[1] = fancyQueryString;
		}
		else
		{
			result = new String[1];
			// Here spaces are swapped for the space placeholder before encoding, so this
			// one-element result carries that token in place of spaces, unlike result[0] in the
			// marked branch.
			result[0] = complexQuery.getQueryString().replaceAll(" ", "XPLG_SPACE");
			result[0] = WebUtil.doHTMLEncoding(result[0]);
		}
		
		return result;
	}

	/**
	 * Merges the sorted marks with the sorted error marks, splitting overlapping ranges into multi marks.
	 * @param marksList
	 * @param errorMarksList
	 * @return
	 */
	public static List<AutoCompleteSearchQueryMark> getUnitedMarksList(List<AutoCompleteSearchQueryMark> marksList,
			List<AutoCompleteSearchQueryMark> errorMarksList)
	{
		// Error marks are swept in order with a position cursor. Plain marks that end before an
		// error are copied; plain marks that overlap one are split into a plain part, a multi
		// mark, or an error-only gap; the uncovered tail of each error becomes an error-only mark.
		// Example: mark [0,5) and error [3,8) give plain [0,3), multi [3,5) and error [5,8). Plain
		// marks left over at the end are appended.
		List<AutoCompleteSearchQueryMark> list = new ArrayList<AutoCompleteSearchQueryMark>();

		if (marksList != null && marksList.size() > 0 && errorMarksList != null && errorMarksList.size() > 0)
		{
			AutoCompleteSearchQueryMark errorMark = null;
			AutoCompleteSearchQueryMark mark = null;
			AutoCompleteSearchQueryMark previousMark = null;

			int markIndex = 0;
			int errorMarkIndex = 0;
			int position = 0;
			for (errorMarkIndex = 0; errorMarkIndex < errorMarksList.size(); errorMarkIndex++)
			{
				errorMark = errorMarksList.get(errorMarkIndex);
				int errorMarkStartPosition = errorMark.getStartPos();
				int errorMarkEndPosition = errorMark.getEndPos();
				
				// An error mark that starts before the cursor, inside ground already covered, is
				// skipped entirely.
				if (errorMarkStartPosition >= position)
				{
					position = errorMarkStartPosition;
					
					for (; markIndex < marksList.size(); markIndex++)
					{
						mark = marksList.get(markIndex);
						int markStartPosition = mark.getStartPos();
						int markEndPosition = mark.getEndPos();

						// The break happens without advancing markIndex, so this mark is kept for
						// the next error mark or for the trailing loop.
						if (markStartPosition >= errorMarkEndPosition)
						{
							break;
						}
						else if (markEndPosition <= errorMarkStartPosition)
						{
							list.add(mark);
						}
						else if (markStartPosition < position)
						{
							AutoCompleteSearchQueryMark newMark = new AutoCompleteSearchQueryMark();
							newMark.setStartPos(markStartPosition);
							newMark.setEndPos(position);
							newMark.setType(mark.getType());
							newMark.setUnComplete(mark.isUnComplete());

							list.add(newMark);

							AutoCompleteSearchQueryMultiMark newMultiMark = new AutoCompleteSearchQueryMultiMark();
							newMultiMark.setStartPos(position);
							
							if (markEndPosition < errorMarkEndPosition)
							{
								position = markEndPosition;
							}
							else
							{
								position = errorMarkEndPosition;
							}
							newMultiMark.setEndPos(position);

							newMultiMark.addType(mark.getType());
							newMultiMark.addType(errorMark.getType());
							newMultiMark.addError(errorMark.getError());
							newMultiMark.setUnComplete(mark.isUnComplete() || errorMark.isUnComplete());

							list.add(newMultiMark);
						}
						else if (markStartPosition == position)
						{
							AutoCompleteSearchQueryMultiMark newMultiMark = new AutoCompleteSearchQueryMultiMark();
							newMultiMark.setStartPos(markStartPosition);
							
							if (markEndPosition < errorMarkEndPosition)
							{
								position = markEndPosition;
							}
							else
							{
								position = markEndPosition;
							}
							newMultiMark.setEndPos(position);

							newMultiMark.addType(mark.getType());
							newMultiMark.addType(errorMark.getType());
							newMultiMark.addError(errorMark.getError());
							newMultiMark.setUnComplete(mark.isUnComplete() || errorMark.isUnComplete());

							list.add(newMultiMark);
						}
						else if (markStartPosition > position)
						{
							AutoCompleteSearchQueryMark newMark = new AutoCompleteSearchQueryMark();
							newMark.setStartPos(position);
							newMark.setEndPos(markStartPosition);
							newMark.setType(errorMark.getType());
							newMark.setError(errorMark.getError());
							newMark.setUnComplete(errorMark.isUnComplete());

							list.add(newMark);

							AutoCompleteSearchQueryMultiMark newMultiMark = new AutoCompleteSearchQueryMultiMark();
							newMultiMark.setStartPos(markStartPosition);
							
							if (markEndPosition < errorMarkEndPosition)
							{
								position = markEndPosition;
							}
							else
							{
								position = markEndPosition;
							}
							newMultiMark.setEndPos(position);

							newMultiMark.addType(mark.getType());
							newMultiMark.addType(errorMark.getType());
							newMultiMark.addError(errorMark.getError());
							newMultiMark.setUnComplete(mark.isUnComplete() || errorMark.isUnComplete());

							list.add(newMultiMark);
						}
					}
					
					// Covers the part of the error mark that no plain mark overlapped and advances
					// the cursor past it.
					if (position < errorMarkEndPosition)
					{
						AutoCompleteSearchQueryMark newMark = new AutoCompleteSearchQueryMark();
						newMark.setStartPos(position);
						newMark.setEndPos(errorMarkEndPosition);
						newMark.setType(errorMark.getType());
						newMark.setError(errorMark.getError());
						newMark.setUnComplete(errorMark.isUnComplete());
						
						list.add(newMark);
						
						position = errorMarkEndPosition;
					}
				}
			}
				
			// Plain marks after the last error mark are appended, except those whose start lies
			// before the end of their predecessor in marksList; with a predecessor [2,9), a mark
			// at [4,6) is dropped.
			if (markIndex < marksList.size())
			{
				for (; markIndex < marksList.size(); markIndex++)
				{
					mark = marksList.get(markIndex);
					
					if (markIndex > 0)
					{
						previousMark = marksList.get(markIndex - 1);
						
						//skip marks inside the previous one
						if (previousMark.getEndPos() > mark.getStartPos())
						{
							continue;
						}
					}
					
					list.add(mark);
				}
			}
		}
		else if (marksList != null && marksList.size() > 0)
		{
			list.addAll(marksList);
		}
		else
		{
			list.addAll(errorMarksList);
		}

		return list;
	}

	private static void addSuggestion(
			boolean isAdvancedMode,
			boolean doMark,
			boolean doMarkLabel,
			String searchTerm,
			String searchQuery,
			String label,
			SearchViewAutocompleteSuggestions suggestionsObj
		)
	{
		// Marking runs only in advanced mode or when searchTerm is null; in simple mode with a
		// term, the query and the label are added exactly as given.
		String[] marking = null;
		
		if (isAdvancedMode || searchTerm == null)
		{
			//do query marking for the suggestion
			if (doMark)
			{
				// The String form of getQueryMarking builds a new parser and uses the default
				// styles, not the caller's style map. The query is replaced only when marked HTML,
				// the second element, was produced.
				marking = getQueryMarking(searchQuery);
				if (marking != null && marking.length > 1)
				{
					searchQuery = marking[1];
				}

				if (doMarkLabel)
				{
					//do query marking for the label
					marking = getQueryMarking(label);
					if (marking != null && marking.length > 1)
					{
						label = marking[1];
					}
					else if (label != null)
					{
						// A label that could not be marked is still HTML-encoded, so marked and
						// unmarked labels are both HTML.
						label = WebUtil.doHTMLEncoding(label);
					}
				}
			}
		}

		suggestionsObj.addSuggestion(searchQuery, label);
	}
	
	/**
	 * 
	 * @return in advanced mode, the suggestions JSON array followed by the query marking, if any;
	 * otherwise the suggestions, the suggestions data, "false" and the autocomplete middle part
	 */
	public static String[] getAutoCompleteString(
			String query,
			String source,
			int caretPosition,
			UserContext userContext,
			UserContext ownerUserContext,
			boolean includeSearchHistory,
			boolean includeSavedSearches,
			String delimiter,
			String wrapper,
			HashMap autoCompleteCache,
			AutoCompleteSearchQueryParser parser,
			boolean doMarkQuery,
			boolean isSelectItem,
			HashMap<Integer, String> searchQueryMarkStyleByType,
			String baseDirectory,
			boolean trimSavedSearchImgPrefix
	)
	{
		//replace non break "&nbsp;" with space " "
		query = query.replace("&nbsp;", " ");
		
		//replace non break line char with space " "
		query = query.replace("\u00a0", " ");
		
		// replace break line with space " "
		query = query.replaceAll("<br\\s*>", " ");
		
		query.toLowerCase();

		// The query is first normalised (the "&nbsp;" entity, U+00A0 and <br> tags become spaces),
		// and caretPosition then indexes the normalised string; substring throws if the caret is
		// past its end. History and saved searches match when they start with the text before the
		// caret and the rest ends with the text after it, ignoring case. Parser categories follow,
		// and the output is JSON in advanced mode or wrapped strings otherwise.
		String autocompletePrefix = "";
		String autocompleteMiddle = "";
		String autocompleteSuffix = "";
		
		boolean hasSuggestions = false;
		
		// Autocomplete being disabled turns off cache use and the history and saved-search
		// categories, but parser suggestions are still computed further down.
		boolean enableAutoComplete = ENABLE_AUTO_COMPLETE;
		boolean useAutoCompleteCache = false;
		if (enableAutoComplete)
		{
			useAutoCompleteCache = (Configuration.getInstance().getPropertiesManager().
					getPropertyAsBoolean("zalmerio.eye.search.ui.useAutoCompleteCache", true));
		}

		// When true, advanced mode shows each empty category with a single "No suggestions" row
		// instead of leaving it out.
		boolean displayEmptyCategories = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("zalmerio.eye.search.ui.autocomplete.displayEmptyCategories", true));

		// -1 means the caret is at the end: for "level:err", the caret becomes 9, the prefix is
		// the whole text and the suffix is empty.
		if (caretPosition == -1)
		{
			caretPosition = query.length();
		}

		autocompletePrefix = query.substring(0, caretPosition);
		autocompleteSuffix = query.substring(caretPosition);

		String autocompletePrefixLowerCase = autocompletePrefix.toLowerCase();
		String autocompleteSuffixLowerCase = autocompleteSuffix.toLowerCase();
		
		SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();

		// Advanced mode is on only when the source is "xpoSearch". It chooses JSON output, marking
		// of suggestions, richer saved-search matching and the empty-category rows.
		boolean isAdvancedMode = (source != null && source.equals("xpoSearch"));

		// Defaults are 100 items for parser categories and 25 for history and saved searches; -1
		// removes a limit.
		int maxNumberOfItemsInCategory = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsInt("zalmerio.eye.search.ui.autocomplete.maxNumberOfItemsInCategory", 100));
		int maxNumberOfItemsInHeavyCategory = (Configuration.getInstance().getPropertiesManager().
				getPropertyAsInt("zalmerio.eye.search.ui.autocomplete.maxNumberOfItemsInHeavyCategory", 25));

		List searchHistoryList = null;
		// A null result, meaning no entry for the type, falls through to the direct load below.
		if (useAutoCompleteCache && autoCompleteCache != null)
		{
			searchHistoryList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_SEARCH_HISTORY, userContext,
					ownerUserContext);
		}
		// History is loaded for the acting user and filtered by owner only when the owner's name
		// differs from the user's. A non-empty result is written into the cache map even when
		// cache use is switched off.
		if (searchHistoryList == null)
		{
			//get search history of user
			UserContext tmpUserContext = userContext;
			searchHistoryList = searchHistoryManager.getSearchHistoryList(tmpUserContext);
			if (searchHistoryList != null && searchHistoryList.size() > 0 &&
					ownerUserContext != null && (userContext == null ||
							!UserContext.userContextsNamesEquals(userContext, ownerUserContext)))
			{
				searchHistoryList = getSearchHistoryListByOwner(searchHistoryList, ownerUserContext);
			}
			
			if (searchHistoryList != null && searchHistoryList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SEARCH_HISTORY, searchHistoryList);
			}
		}

		boolean addSearchHistory = (enableAutoComplete && includeSearchHistory);
		
		boolean addedEmptyHistory = false;
		boolean displayHistory = false;
		SearchViewAutocompleteSuggestions historySuggestions = null;
		if (addSearchHistory)
		{
			if (searchHistoryList != null && searchHistoryList.size() > 0)
			{
				SearchHistory searchHistory;
				// The limit counts matching suggestions added, not history entries scanned, so at
				// most 25 by default are shown however long the history is.
				for (int i = 0; i < searchHistoryList.size() && 
						(maxNumberOfItemsInHeavyCategory == -1 || (historySuggestions == null ||
								historySuggestions.getNumberOfSuggestions() < maxNumberOfItemsInHeavyCategory)); i++)
				{
					searchHistory = (SearchHistory)searchHistoryList.get(i);
					String searchTerm = searchHistory.getSearchTerm();
					
					// The strict length test drops a term equal to the prefix. With prefix "sta"
					// and suffix "500", the term "status:500" matches: it starts with "sta", and
					// the rest, "tus:500", ends with "500".
					if (autocompletePrefixLowerCase.length() < searchTerm.length() &&
							searchTerm.toLowerCase().startsWith(autocompletePrefixLowerCase) &&
							searchTerm.toLowerCase().substring(autocompletePrefixLowerCase.length()).
								endsWith(autocompleteSuffixLowerCase))
					{
						displayHistory = true;
						
						String searchQuery = searchTerm;
						String label = searchTerm;

						// The category is created at the first match, so hasSuggestions turns true
						// only when some entry matched.
						if (historySuggestions == null)
						{
							historySuggestions = new SearchViewAutocompleteSuggestions("Search History");
							hasSuggestions = true;
						}
						
						addSuggestion(
							isAdvancedMode,
							doMarkQuery, //doMarkQuery
							true, //doMarkLabel
							searchTerm,
							searchQuery,
							label,
							historySuggestions
						);
					}
				}
			}

			// addedEmptyHistory records that this category holds only the placeholder, which later
			// decides whether the right column counts as empty.
			if (!displayHistory && isAdvancedMode && displayEmptyCategories)
			{
				addedEmptyHistory = true;
				displayHistory = true;
				historySuggestions = new SearchViewAutocompleteSuggestions("Search History");

				historySuggestions.addSuggestion(AUTO_COMPLETE_EMPTY_VALUE, AUTO_COMPLETE_EMPTY_LABEL);
				hasSuggestions = true;
			}
		}

		List savedSearchesList = null;
		if (useAutoCompleteCache && autoCompleteCache != null)
		{
			savedSearchesList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_SAVED_SEARCHES, userContext,
					ownerUserContext);
		}
		if (savedSearchesList == null)
		{
			// Unlike history, saved searches are loaded for the owner when one is given, and this
			// list is not filtered.
			UserContext tmpUserContext = (ownerUserContext == null) ? userContext : ownerUserContext;
			savedSearchesList = searchHistoryManager.getSavedSearchesList(tmpUserContext);
			if (savedSearchesList != null && savedSearchesList.size() > 0)
			{
				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SAVED_SEARCHES, savedSearchesList);
			}
		}
		
		boolean addSavedSearches = (enableAutoComplete && includeSavedSearches);
		
		boolean addedEmptySavedSearches = false;
		boolean displaySavedSearches = false;
		SearchViewAutocompleteSuggestions savedSearchesSuggestions = null;
		if (addSavedSearches)
		{
			if (savedSearchesList != null && savedSearchesList.size() > 0)
			{
				SavedSearch savedSearch;

				String searchName;
				String searchTerm;

				// Relative path prefix for the saved-search icon image in advanced-mode labels.
				String savedSearchPrefix = trimSavedSearchImgPrefix ? "./" : "../../";

				for (int i = 0; i < savedSearchesList.size() &&
						(maxNumberOfItemsInHeavyCategory == -1 || (savedSearchesSuggestions == null ||
								savedSearchesSuggestions.getNumberOfSuggestions() < maxNumberOfItemsInHeavyCategory)); i++)
				{
					savedSearch = (SavedSearch)savedSearchesList.get(i);
					searchName = savedSearch.getName();
					searchTerm = savedSearch.getSearchTerm();

					String check = AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX + searchName;
					String checkLowerCase = check.toLowerCase();
					boolean foundMatch = false;
					
					// Advanced mode tries "search." plus the name, then the bare name, then the
					// search term, and the first match wins; simple mode tries only the prefixed
					// name. The prefix "er" matches a search named "errors" in advanced mode
					// through the bare name, while simple mode needs "search.er".
					if (isAdvancedMode)
					{
						foundMatch =
								autocompletePrefixLowerCase.length() < checkLowerCase.length() &&
								checkLowerCase.startsWith(autocompletePrefixLowerCase) &&
								checkLowerCase.substring(autocompletePrefixLowerCase.length()).
									endsWith(autocompleteSuffixLowerCase);

						if (!foundMatch)
						{
							check = searchName;
							checkLowerCase = check.toLowerCase();
							foundMatch =
									autocompletePrefixLowerCase.length() < checkLowerCase.length() &&
									checkLowerCase.startsWith(autocompletePrefixLowerCase) &&
									checkLowerCase.substring(autocompletePrefixLowerCase.length()).
										endsWith(autocompleteSuffixLowerCase);
						}

						if (!foundMatch)
						{
							check = searchTerm;
							checkLowerCase = check.toLowerCase();
							foundMatch =
									autocompletePrefixLowerCase.length() < checkLowerCase.length() &&
									checkLowerCase.startsWith(autocompletePrefixLowerCase) &&
									checkLowerCase.substring(autocompletePrefixLowerCase.length()).
										endsWith(autocompleteSuffixLowerCase);
						}
					}
					else
					{
						foundMatch =
								autocompletePrefixLowerCase.length() < checkLowerCase.length() &&
								checkLowerCase.startsWith(autocompletePrefixLowerCase) &&
								checkLowerCase.substring(autocompletePrefixLowerCase.length()).
									endsWith(autocompleteSuffixLowerCase);
					}
					
					if (foundMatch)
					{
						displaySavedSearches = true;
						
						//query mark handled in addSuggestion function
						String searchQuery = AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX + savedSearch.getName() + autocompleteSuffix;
						String label = AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX + savedSearch.getName();
						if (isAdvancedMode)
						{
							// In advanced mode the label becomes HTML: an icon, the encoded name,
							// and below it the term, marked or else encoded. The name is wrapped
							// in the class span only when a style exists for SOURCE_TYPE; the
							// style text itself is not used here.
							searchName = WebUtil.doHTMLEncoding(searchName);
							boolean searchTermMarked = false;
							if (doMarkQuery)
							{
								String style = searchQueryMarkStyleByType.get(
										new Integer(AutoCompleteSearchQueryMark.SOURCE_TYPE));
								if (style != null && style.trim().length() > 0)
								{
									searchName = 
										"<span class=\"SEARCH_HEADER_AUTO_COMPLETE_SAVED_SEARCHES_NAME\">" +
										searchName +
										"</span>";
								}
								
								String[] marking = getQueryMarking(searchTerm);
								if (marking != null && marking.length > 1)
								{
									searchTerm = marking[1];
									searchTermMarked = true;
								}
							}
							if (!searchTermMarked && searchTerm != null)
							{
								searchTerm = WebUtil.doHTMLEncoding(searchTerm);
							}
							
							label = "<img src=\"" + savedSearchPrefix + "images/search/header/savedSearchIcon.png\" border=\"0\">&nbsp;" +
									searchName +
									"<br><span style=\"padding-left:11px;\">&nbsp;" +
									searchTerm +
									"</span>";
						}

						if (savedSearchesSuggestions == null)
						{
							savedSearchesSuggestions = new SearchViewAutocompleteSuggestions("Saved Searches");
							hasSuggestions = true;
						}
						
						// doMarkLabel is false because the label was already built as HTML above;
						// in advanced mode only the value is marked.
						addSuggestion(
							isAdvancedMode,
							doMarkQuery, //doMarkQuery
							false, //doMarkLabel
							searchTerm,
							searchQuery,
							label,
							savedSearchesSuggestions
						);
					}
				}
			}

			if (!displaySavedSearches && isAdvancedMode && displayEmptyCategories)
			{
				addedEmptySavedSearches = true;
				displaySavedSearches = true;
				savedSearchesSuggestions = new SearchViewAutocompleteSuggestions("Saved Searches");

				savedSearchesSuggestions.addSuggestion(AUTO_COMPLETE_EMPTY_VALUE, AUTO_COMPLETE_EMPTY_LABEL);
				hasSuggestions = true;
			}
		}

		boolean displaySyntax = false;
		boolean displaySources = false;

		String[] queryMarkingArr = null;

		List<SearchViewAutocompleteSuggestions> autocompleteSuggestions = null;
		try
		{
			// These calls run in order on one parser: set the flags, parse with the caret, read
			// the complex query, then generate suggestions, which are read back from that same
			// complex query object.
			parser.setRunSearch(false);
			parser.updateComplexQuery(query, caretPosition);
			AutoCompleteComplexSearchQuery complexQuery = parser.getComplexQuery();
			
			//a fancy query string		
			if (doMarkQuery)
			{
				//create marks for UI use while the marks are sorted inside the function according to startPos
				queryMarkingArr = getQueryMarking(complexQuery, searchQueryMarkStyleByType);
			}

			parser.setSelectItem(isSelectItem);
			parser.updateAutoSuggestions();
			autocompleteSuggestions = complexQuery.getAutoCompleteSuggestions();
		}
		catch (Exception e)
		{
			log.error("Failed to update complex query by parser, query=" + query, e);
		}
		catch (Throwable t)
		{
			log.error("Failed to update complex query by parser, query=" + query, t);
		}

		StringBuilder autocompleteSuggestionsSb = new StringBuilder();
		StringBuilder autocompleteDataSb = new StringBuilder();
		
		// With no history or saved-search match and no parser suggestions, both buffers stay
		// empty, and advanced mode returns "[]".
		if (hasSuggestions || (autocompleteSuggestions != null && autocompleteSuggestions.size() > 0))
		{
			if (historySuggestions != null)
			{
				addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
						historySuggestions, maxNumberOfItemsInHeavyCategory);
			}
			if (savedSearchesSuggestions != null)
			{
				addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
						savedSearchesSuggestions, maxNumberOfItemsInHeavyCategory);
			}

			boolean leftUlIsEmpty = true;
			// The right column holds history and saved searches and the left column holds syntax
			// and sources; the right counts as empty only when both of its categories are
			// placeholders.
			boolean rightUlIsEmpty = (addedEmptyHistory && addedEmptySavedSearches);

			if (autocompleteSuggestions != null && autocompleteSuggestions.size() > 0)
			{
				// The returned flags are, in order: suggestions found, syntax shown, sources
				// shown, and left column empty.
				boolean[] tmp = addAutocompleteSuggestions(query, isAdvancedMode, displayEmptyCategories, delimiter, wrapper,
						doMarkQuery, searchQueryMarkStyleByType, autocompleteSuggestionsSb, autocompleteDataSb,
						autocompleteSuggestions, maxNumberOfItemsInCategory);
				
				hasSuggestions = hasSuggestions || tmp[0];
				displaySyntax = tmp[1];
				displaySources = tmp[2];
				leftUlIsEmpty = tmp[3];
			}
			else
			{
				// With no parser suggestions at all, both left categories get placeholders, and
				// leftUlIsEmpty keeps its initial true.
				if (isAdvancedMode && displayEmptyCategories)
				{
					displaySyntax = true;
					SearchViewAutocompleteSuggestions tmp =
							new SearchViewAutocompleteSuggestions("Syntax");
					tmp.addSuggestion(AUTO_COMPLETE_EMPTY_VALUE, AUTO_COMPLETE_EMPTY_LABEL);
					
					addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
							tmp, maxNumberOfItemsInCategory);
				}

				if (isAdvancedMode && displayEmptyCategories)
				{
					displaySources = true;
					SearchViewAutocompleteSuggestions tmp =
							new SearchViewAutocompleteSuggestions("Sources");
					tmp.addSuggestion(AUTO_COMPLETE_EMPTY_VALUE, AUTO_COMPLETE_EMPTY_LABEL);
					
					addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
							tmp, maxNumberOfItemsInCategory);
				}
			}

			if (isAdvancedMode)
			{
				// If every category is only a placeholder, the buffer is cleared and the client
				// gets "[]". Otherwise a header object is put in front whose flags are quoted
				// strings, such as "displayHistory":"true".
				if (hasSuggestions && (!leftUlIsEmpty || !rightUlIsEmpty))
				{
					StringBuffer firstItemBuffer = new StringBuffer();

					firstItemBuffer.append("{");
					firstItemBuffer.append("\"displayHistory\":\"").append(displayHistory);
					firstItemBuffer.append("\",\"displaySavedSearches\":\"").append(displaySavedSearches);
					firstItemBuffer.append("\",\"displaySources\":\"").append(displaySources);
					firstItemBuffer.append("\",\"displaySyntax\":\"").append(displaySyntax);
					firstItemBuffer.append("\",\"leftUlIsEmpty\":\"").append(leftUlIsEmpty);
					firstItemBuffer.append("\",\"rightUlIsEmpty\":\"").append(rightUlIsEmpty);
					// The header ends with a literal comma, which joins it to the suggestion
					// objects that follow inside the array brackets added below.
					firstItemBuffer.append("\"}").append(",");
					
					autocompleteSuggestionsSb.insert(0, firstItemBuffer);
				}
				else
				{
					autocompleteSuggestionsSb = new StringBuilder();
				}
			}
		}

		String[] result = null;
		
		// Advanced mode returns the JSON array, followed by the encoded query and, when present,
		// the marked query, so the result has one, two or three elements.
		if (isAdvancedMode)
		{
			if (queryMarkingArr == null)
			{
				result = new String[1];
				result[0] = "[" + autocompleteSuggestionsSb.toString() + "]";
			}
			else
			{
				result = new String[1 + queryMarkingArr.length];
				result[0] = "[" + autocompleteSuggestionsSb.toString() + "]";
				result[1] = queryMarkingArr[0];
				if (queryMarkingArr.length > 1)
				{
					result[2] = queryMarkingArr[1];
				}
			}
		}
		else
		{
			// Simple mode always returns four elements: the labels, the values, the text "false",
			// and an empty middle string.
			result = new String[4];
			result[0] = autocompleteSuggestionsSb.toString();
			result[1] = autocompleteDataSb.toString();
			result[2] = String.valueOf(false);
			result[3] = autocompleteMiddle;
		}

		return result;
	}

	public static void addSuggestions(boolean isAdvancedMode, StringBuilder autocompleteSuggestionsSb,
			StringBuilder autocompleteDataSb, String delimiter, String wrapper,
			SearchViewAutocompleteSuggestions suggestionsObj, int maxNumberOfItemsInCategory)
	{
		// Appends up to the given number of items (-1 for no limit) from one category to both
		// buffers. Labels and values pass through replaceJSONSpecialChars in both modes. Advanced
		// mode writes a JSON object with label, value, an optional category and caretPosition as a
		// string; simple mode writes the wrapped label. The values buffer always gets the wrapped
		// value.
		List<SearchViewAutocompleteSuggestions.SearchViewAutocompleteSuggestion> suggestions =
				suggestionsObj.getSuggestions();
		
		if (suggestions != null)
		{
			for (int i = 0; i < suggestions.size() &&
					(maxNumberOfItemsInCategory == -1 || i < maxNumberOfItemsInCategory); i++)
			{
				// The delimiter check looks only at the labels buffer, and both buffers get a
				// delimiter together, which keeps their items in step.
				if (autocompleteSuggestionsSb.length() > 0)
				{
					autocompleteSuggestionsSb.append(delimiter);
					autocompleteDataSb.append(delimiter);
				}
				
				String label	= suggestions.get(i).getLabel();
				label = ZalmerioUtil.replaceJSONSpecialChars(label);
				
				String searchQuery = suggestions.get(i).getSearchQuery();
				searchQuery = ZalmerioUtil.replaceJSONSpecialChars(searchQuery);

				if (isAdvancedMode)
				{
					autocompleteSuggestionsSb.append("{");
					autocompleteSuggestionsSb.append("\"label\":\"").append(label);
					autocompleteSuggestionsSb.append("\",\"value\":\"").append(searchQuery);
					autocompleteSuggestionsSb.append("\"");
					
					//add category
					if (suggestionsObj.getName() != null)
					{
						autocompleteSuggestionsSb.append(",\"category\":\"").append(suggestionsObj.getName()).append("\"");
					}

					//add caretPosition
					autocompleteSuggestionsSb.append(",\"caretPosition\":\"").append(suggestions.get(i).getCaretPosition()).append("\"");
					
					autocompleteSuggestionsSb.append("}");
				}
				else
				{
					autocompleteSuggestionsSb.append(wrapper);
					autocompleteSuggestionsSb.append(label);
					autocompleteSuggestionsSb.append(wrapper);
				}
				
				autocompleteDataSb.append(wrapper).append(searchQuery).append(wrapper);
			}
		}
	}

	private static boolean[] addAutocompleteSuggestions(String query, boolean isAdvancedMode, boolean displayEmptyCategories,
			String delimiter, String wrapper,
			boolean doMarkQuery, HashMap<Integer, String> searchQueryMarkStyleByType,
			StringBuilder autocompleteSuggestionsSb,
			StringBuilder autocompleteDataSb,
			List<SearchViewAutocompleteSuggestions> autocompleteSuggestions,
			int maxNumberOfItemsInCategory)
	{
		// Turns each parser suggestion into a whole query: the text before the category's start,
		// then the value, then the text from the category's caret on. For "level:er status" with
		// start 6, caret 8 and value "error", this gives "level:error status" with a new caret of
		// 11. Categories with start -1 or no items are passed on unchanged. An exception skips the
		// rest of that category and is logged.
		boolean[] result = new boolean[4];
		
		boolean hasSuggestions = false;

		boolean displaySyntax = false;
		boolean displaySources = false;

		for (int i = 0; i < autocompleteSuggestions.size(); i++)
		{
			try
			{
				SearchViewAutocompleteSuggestions suggestionsObj = autocompleteSuggestions.get(i);
				List<SearchViewAutocompleteSuggestions.SearchViewAutocompleteSuggestion> suggestions =
						suggestionsObj.getSuggestions();

				if (suggestions != null && suggestions.size() > 0 && suggestionsObj.getStartPosition() > -1)
				{
					SearchViewAutocompleteSuggestions.SearchViewAutocompleteSuggestion suggestion = null;

					String autoCompleteValue;
					int autoCompleteValueLength;

					String suggestionPrefix;
					String suggestionSuffix;
					
					String searchQuery;
					String label;

					String[] marking;
					
					String style;

					// The same limit bounds this rewrite loop and addSuggestions, so items past
					// the limit are neither rewritten nor output.
					for (int j = 0; j < suggestions.size() &&
							(maxNumberOfItemsInCategory == -1 || j < maxNumberOfItemsInCategory); j++)
					{
						hasSuggestions = true;
						
						suggestion = suggestions.get(j);
						// Syntax and complex-query types light the left "Syntax" column and column
						// or source types light "Sources"; any other type lights neither.
						if (suggestion.getType() == AutoCompleteSearchQueryMark.SEARCH_SYNTAX_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_FUNCTION_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_GROUP_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_OVER_TIME_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_VIEW_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_FORMAT_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE)
						{
							displaySyntax = true;
						}
						else if (suggestion.getType() == AutoCompleteSearchQueryMark.COLUMN_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.SOURCE_TYPE ||
								suggestion.getType() == AutoCompleteSearchQueryMark.COMPLEX_COLUMN_TYPE)
						{
							displaySources = true;
						}

						autoCompleteValue = suggestion.getSearchQuery();
						// The length is taken before any HTML is added, so the new caret counts
						// plain characters of the value.
						autoCompleteValueLength = autoCompleteValue.length();

						suggestionPrefix = query.substring(0, suggestionsObj.getStartPosition());
						suggestionSuffix = query.substring(suggestionsObj.getCaretPosition());

						searchQuery = suggestionPrefix + autoCompleteValue + suggestionSuffix;

						label = suggestion.getLabel();

						// do query marking for the prefix and suffix of the suggested search query
						if (doMarkQuery)
						{
							//prefix
							marking = getQueryMarking(suggestionPrefix);
							if (marking != null && marking.length > 1)
							{
								suggestionPrefix = marking[1];
							}
							
							// The middle part uses the caller's style map and turns its spaces
							// into "&nbsp;", while the prefix and suffix are marked with the
							// default styles through the String form of getQueryMarking.
							style = searchQueryMarkStyleByType.get(suggestion.getType());
							if (style != null && style.trim().length() > 0)
							{
								//middle
								autoCompleteValue = WebUtil.doHTMLEncoding(autoCompleteValue);
								autoCompleteValue = autoCompleteValue.replaceAll(" ", "&nbsp;");
								autoCompleteValue = "<span style=\"" + style + "\">" + autoCompleteValue + "</span>";
								
								label = WebUtil.doHTMLEncoding(label);
								label = label.replaceAll(" ", "&nbsp;");
								label = "<span style=\"" + style + "\">" + label + "</span>";
							}
							//suffix
							marking = getQueryMarking(suggestionSuffix);
							if (marking != null && marking.length > 1)
							{
								suggestionSuffix = marking[1];
							}
						}
						//must recreate searchQuery after all spans were generated
						searchQuery = suggestionPrefix + autoCompleteValue + suggestionSuffix;

						// The suggestion objects are changed in place, so the complex query's
						// lists hold the rewritten values after this call.
						suggestion.setSearchQuery(searchQuery);
						suggestion.setLabel(label);
						suggestion.setCaretPosition(suggestionsObj.getStartPosition() + autoCompleteValueLength);
					}
				}

				addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
						suggestionsObj, maxNumberOfItemsInCategory);
			}
			catch (Exception e)
			{
				log.error("An error occured while adding autocomplete suggestions, query=" + query, e);
			}
		}

		boolean addedEmptySyntax = false;
		// In advanced mode, a left category with no real items gets a placeholder row;
		// leftUlIsEmpty is true only when both Syntax and Sources are placeholders.
		if (!displaySyntax && isAdvancedMode && displayEmptyCategories)
		{
			addedEmptySyntax = true;
			displaySyntax = true;
			SearchViewAutocompleteSuggestions tmp =
					new SearchViewAutocompleteSuggestions("Syntax");
			tmp.addSuggestion(AUTO_COMPLETE_EMPTY_VALUE, AUTO_COMPLETE_EMPTY_LABEL);
			
			addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
					tmp, maxNumberOfItemsInCategory);
		}

		boolean addedEmptySources = false;
		if (!displaySources && isAdvancedMode && displayEmptyCategories)
		{
			addedEmptySources = true;
			displaySources = true;
			SearchViewAutocompleteSuggestions tmp =
					new SearchViewAutocompleteSuggestions("Sources");
			tmp.addSuggestion(AUTO_COMPLETE_EMPTY_VALUE, AUTO_COMPLETE_EMPTY_LABEL);
			
			addSuggestions(isAdvancedMode, autocompleteSuggestionsSb, autocompleteDataSb, delimiter, wrapper,
					tmp, maxNumberOfItemsInCategory);
		}
		
		boolean leftUlIsEmpty = addedEmptySyntax && addedEmptySources;
		
		result[0] = hasSuggestions;
		result[1] = displaySyntax;
		result[2] = displaySources;
		result[3] = leftUlIsEmpty;
		
		return result;
	}

	/**
	 * This function returns the mapping between the type of the mark to the style of the HTML span that wil be using
	 * when the query is generated into a fancy query.
	 * @return
	 */
	public static HashMap<Integer, String> getSearchQueryMarkStyleByType()
	{
		// Configuration is read on every call. A missing or blank property leaves its mark type
		// out of the map, and marks of that type are then not wrapped in a span.
		HashMap<Integer, String> searchQueryMarkStyleByType = new HashMap<Integer, String>();

		String style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.simple", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.SIMPLE_TYPE), style);
		}

		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.literal", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.LITERAL_TYPE), style);
		}

		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.block", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.BLOCK_TYPE), style);
		}

		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.quotes", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.QUOTES_TYPE), style);
		}

		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.searchSyntax", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.SEARCH_SYNTAX_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.column", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COLUMN_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.source", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.SOURCE_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexFunction", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_FUNCTION_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexColumn", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_COLUMN_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexGroup", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_GROUP_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexOverTime", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_OVER_TIME_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexView", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_VIEW_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexFormat", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_FORMAT_TYPE), style);
		}
		
		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexSyntax", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE), style);
		}

		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.complexSep", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.COMPLEX_SEP_TYPE), style);
		}

		style = Configuration.getInstance().getPropertiesManager().
				getProperty("zalmerio.eye.search.ui.query.mark.style.error", null);
		if (style != null && style.trim().length() > 0)
		{
			searchQueryMarkStyleByType.put(new Integer(AutoCompleteSearchQueryMark.ERROR_TYPE), style);
		}

		return searchQueryMarkStyleByType;
	}
}
