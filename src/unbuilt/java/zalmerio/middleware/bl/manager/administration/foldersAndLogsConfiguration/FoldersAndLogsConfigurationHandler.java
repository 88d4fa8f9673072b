/*
 * Builds a tree of folders and logs limited to the logs a search query matches for one user.
 * getData first turns the query into log ids through SearchUtil and the deep logs of rootModule.
 * It then walks the module tree recursively, keeping a log only if its id is in that list and a
 * folder only if something below it was kept. User data and the query must be set before getData.
 * The id list, the remote module cache and foundChild live in fields, so calls on one instance
 * share that state.
 */
package zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jfree.util.Log;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.pojo.FoldersAndLogsConfiguration;

public class FoldersAndLogsConfigurationHandler {

	/**
	 * When null, members that are not Module instances are loaded locally by id; otherwise they
	 * are looked up among the remote modules of this node id.
	 */
	String xplgNodeId;
	/**
	 * Filled by getModule the first time it is needed and kept for the life of the handler.
	 */
	private HashMap remoteModules;
	UserData userData;
	/**
	 * Ids of the matched logs. loadModuleTree reads this list, so getLogIdFromQuery must run
	 * first.
	 */
	private ArrayList<String> logsList;
	private String sourceQuery;

	/**
	 * Set when loadModuleTree keeps a log; getModuleTree resets it before each load.
	 */
	boolean foundChild = false;

	public Object getData(String sourceQuery) throws IOException {

		// Exceptions here are not propagated, and the tree is still requested afterwards.
		try {
			getLogIdFromQuery();
		} catch (Exception e) {
		}

		FoldersAndLogsConfiguration module = getModuleTree("rootModule", null);
		return module;
	}

	/**
	 * A module that fails to load is logged and handled as null, and errors while building the
	 * tree are logged and return null.
	 */
	public FoldersAndLogsConfiguration getModuleTree(String moduleId, List<ModelFilter> filters) {
		zalmerio.eye.Module module = null;
		try {
			module = SiteManagment.getInstance().getModuleFromId(moduleId);
		} catch (IOException e1) {
			Log.error("Could not load root module from file", e1);
		}
		FoldersAndLogsConfiguration foldersAndLogs = null;
		try {
			foundChild=false;
			foldersAndLogs = loadModuleTree(module);
		} catch (Exception e) {
			Log.error("Failed to load folder tree of Module [id: " + moduleId + "] RemoteId [id: " + xplgNodeId + "]", e);
		}
		return foldersAndLogs;
	}

	private void getLogIdFromQuery() throws IOException {
		// A null or empty query becomes "*"; anything else is trimmed and stored back. A query
		// starting with "in " gets "* " in front, and any other query that is not "*" and does not
		// start with "* in " gets "* in " in front. For example, "  in web " becomes "* in web"
		// and "errors" becomes "* in errors".
		String query = sourceQuery = sourceQuery == null || sourceQuery.length() == 0 ? "*" : sourceQuery.trim();
		if (query.startsWith("in ")) {
			query = "* " + sourceQuery;
		} else {
			if (!query.equals("*") && !query.startsWith("* in ")) {
				query = "* in " + sourceQuery;
			}
		}
		boolean defaultQuery = query.equalsIgnoreCase("*") || query.equalsIgnoreCase("* in *");

		// getLogInfo fills these maps as a side effect; only the resulting id list is kept.
		HashMap<String, Set<String>> appTags = new HashMap<String, Set<String>>();
		HashMap<String, Set<String>> sourcesByType = new HashMap<String, Set<String>>();
		if (defaultQuery) {

			logsList = getLogsListByQuery(userData.getUserContext(), query, true, appTags, sourcesByType);
		}
		else 			{
			logsList = getLogsListByQuery(userData.getUserContext(), query, true, appTags, sourcesByType);
		}
		
		
	}

	/**
	 * Returns an empty list when parsing gives null or an error message. Otherwise it takes the
	 * deep logs of rootModule for the parsed sources and keeps each id for which getLogInfo
	 * returns an object; ids are added only when idOnly is true.
	 */
	protected ArrayList<String> getLogsListByQuery(UserContext user, String query, boolean idOnly, HashMap<String, Set<String>> appTags, HashMap<String, Set<String>> sourcesByType) throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		HashMap sourcesToQueries = null;

		SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(user, query);

		if (parseResponse == null) {
			return result;
		}
		if (parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0) {
			return result;
		}

		sourcesToQueries = parseResponse.getSourcesToQueries();

		if (sourcesToQueries != null) {
			LogsManager logsMgr = LogsManager.getInstance();
			zalmerio.eye.Module m = SiteManagment.getInstance().getModuleMemberManager().getModuleFromId("rootModule");
			List<ModuleMember> logsList = null;
			// If rootModule is not found, the result stays empty.
			if (m != null)
				logsList = m.getDeepLogs(user, sourcesToQueries.keySet());
			if (logsList != null) {
				Iterator<ModuleMember> it = logsList.iterator();
				while (it.hasNext()) {
					String logId = it.next().getId();
					JSONObject log = getLogInfo(logsMgr, logId, idOnly, appTags, sourcesByType);
					if (log != null) {
						if (idOnly)
							result.add(logId);

					}
				}
			}

		}
		return result;
	}

	/**
	 * Returns null when no LogManager exists for the id. With idOnly true and sourcesByType null,
	 * the object holds only the id. Otherwise the log's host name, tag names and LBM id are
	 * recorded in the two maps; with idOnly false, name, path, log types, servers and tag names
	 * are also added to the object.
	 */
	protected JSONObject getLogInfo(LogsManager logsMgr, String logId, boolean idOnly, HashMap<String, Set<String>> appTagsMap, HashMap<String, Set<String>> sourcesByType) {
		LogManager log = logsMgr.getLogManager(logId);
		if (log == null) {
			return null;
		}
		LogInfo info = log.getLogInfo();
		JSONObject dataObj = new JSONObject();
		dataObj.put("id", logId);
		// This block writes into both maps, so they must be non-null when it runs.
		if ((!idOnly) || (sourcesByType != null)) {

			if (!idOnly) {
				dataObj.put("name", info.getLbmName());
				dataObj.put("path", info.getPathToRoot());
			}

			if (!idOnly) {
				try {
					LogBrowsingManager lbm = log.getLbm(logsMgr.getLoadInfoOnlyLbmRequest());
					// Without idOnly, a missing LogBrowsingManager or any exception while reading
					// source types drops the log by returning null.
					if (lbm == null)
						return null;
					String[] arr = lbm.getSourceTypesArr();
					if (arr != null && arr.length > 0) {
						JSONArray logTypes = new JSONArray();
						for (int i = 0; i < arr.length; i++) {
							String string = arr[i];
							logTypes.add(string);
						}

						dataObj.put("logTypes", logTypes);
					}
				} catch (Exception e) {
					return null;
				}
			}
			JSONArray servers = new JSONArray();

			String hostName = null;
			String host = HostsManager.getInstance().getCachedHostForLog(logId, false);
			if (host != null) {
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
				if (hostInfo != null) {
					hostName = hostInfo.getName();
					servers.add(hostName);
					// sourcesByType collects host names under "servers", tag names under "apptags"
					// and LBM ids under "logs". appTagsMap maps each tag name to host names, and
					// its empty key gathers the host of every log with a resolved host.
					Set<String> set = sourcesByType.get("servers");
					if (set == null) {
						set = new HashSet<String>();
						sourcesByType.put("servers", set);
					}
					set.add(hostName);

					set = appTagsMap.get("");
					if (set == null) {
						set = new HashSet<String>();
						appTagsMap.put("", set);
					}
					set.add(hostName);

				}
			}
			if (!idOnly) {
				dataObj.put("servers", servers);
			}
			JSONArray appTags = new JSONArray();

			Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", logId, true);
			if (metaDatas != null && metaDatas.size() > 0) {

				Iterator it = metaDatas.iterator();
				MetaData md = null;
				while (it.hasNext()) {
					md = (MetaData) it.next();
					String name = md.getName();
					if (!idOnly) {
						appTags.add(name);
					}
					// Tag-to-host entries are recorded only when a host name was resolved above.
					if (hostName != null) {
						Set<String> set = appTagsMap.get(name);
						if (set == null) {
							set = new HashSet<String>();
							appTagsMap.put(name, set);
						}
						set.add(hostName);
					}
					Set<String> set = sourcesByType.get("apptags");
					if (set == null) {
						set = new HashSet<String>();
						sourcesByType.put("apptags", set);
					}
					set.add(name);
				}
			}
			if (!idOnly) {
				dataObj.put("appTags", appTags);
			}

			Set<String> set = sourcesByType.get("logs");
			if (set == null) {
				set = new HashSet<String>();
				sourcesByType.put("logs", set);
			}

			set.add(info.getLbmId());

		}
		return dataObj;
	}

	/**
	 * Module nodes recurse into the members visible to the user and create their own node only
	 * once a child returns one, so a folder whose only log is unmatched returns null and is not
	 * added to its parent. Log nodes are kept only if their id is in logsList, and other types
	 * return null.
	 */
	private FoldersAndLogsConfiguration loadModuleTree(ModuleMember node) throws Exception {
		FoldersAndLogsConfiguration result = null;
		if (node == null)
			return null;

		if (node.getType().equals("Module")) {
			zalmerio.eye.Module mod = getModule(node);
			List children = mod.getModuleMembers(userData.getUserContext());
			if (children == null) {
				return null;
			}
			for (int i = 0; i < children.size(); i++) {
				ModuleMember childObj = (ModuleMember) children.get(i);
				FoldersAndLogsConfiguration conf = loadModuleTree(childObj);
				if (conf != null) {
					if (result == null) {
						result = convertFromModuleMemeber(node);
					}
					result.addChild(conf);
				}
			}
			return result;
		}

		else if (node.getType().equals("Log")) {
			for (String id : logsList) {
				if (node.getId().equals(id)) {
					FoldersAndLogsConfiguration folderOrLog = convertFromModuleMemeber(node);
					foundChild=true;
					return folderOrLog;
				}
			}
		}

		return null;
	}

	private FoldersAndLogsConfiguration convertFromModuleMemeber(ModuleMember mod) {
		FoldersAndLogsConfiguration foldersAndLogs = null;
		if (mod != null) {
			String id = mod.getId();
			String type = mod.getType();
			// Prefixes the id with its type, so type "Log" and id "12" give "Log-12". If the type
			// or the id is null or empty, the id stays unchanged.
			id = type == null || type.length() == 0 || id == null || id.length() == 0 ? id : type + "-" + id;
			foldersAndLogs = new FoldersAndLogsConfiguration(id, mod.getName(), mod.getDescription(), type);
		}
		return foldersAndLogs;
	}

	/**
	 * Returns null for members that are not modules. A member that is already a Module instance is
	 * used directly; otherwise it is loaded locally or, when xplgNodeId is set, taken from the
	 * cached remote module map by member id.
	 */
	private zalmerio.eye.Module getModule(ModuleMember member) throws Exception {
		if (member == null || member.getType() == null || !member.getType().equals("Module"))
			return null;

		zalmerio.eye.Module mod = null;

		if (member instanceof zalmerio.eye.Module)
			mod = (zalmerio.eye.Module) member;
		else {
			if (xplgNodeId == null) {
				mod = SiteManagment.getInstance().getModuleFromId(member.getId());
				return mod;
			}

			if (remoteModules == null) {
				remoteModules = SiteManagment.getInstance().getRemoteModulesFromNodeId(xplgNodeId);
			}
			mod = (zalmerio.eye.Module) remoteModules.get(member.getId());
		}

		return mod;
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	/**
	 * Sets the source query used to select the logs of the tree.
	 * 
	 * @param query
	 */
	public void setQuery(String query) {
		this.sourceQuery = query;
	}

}
