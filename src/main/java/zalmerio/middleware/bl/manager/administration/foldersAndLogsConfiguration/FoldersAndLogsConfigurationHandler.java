/*
 * Builds a tree of folders and logs that is cut down to the logs matched by a search query, for
 * the user set through setUserData. Callers set the user and the query first and then call
 * getData. getData turns the stored query into the list of matching log ids (logsList) by parsing
 * it and collecting the deep logs under "rootModule". It then walks the module tree from
 * "rootModule" and keeps only the branches that lead to one of those logs. Each kept member
 * becomes a FoldersAndLogsConfiguration node, and remote module lookups are cached in
 * remoteModules while xplgNodeId is set.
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
     * When non-null, getModule resolves modules from the remote modules of this node id instead of
     * from the local site.
     */
    String xplgNodeId;
    /**
     * Lazily filled by getModule the first time a remote lookup is needed, then reused; values are
     * looked up by member id.
     */
    private HashMap remoteModules;
      
    UserData userData;
    /**
     * Ids of the logs matched by the query; loadModuleTree keeps a Log member only if its id is in
     * this list.
     */
    private ArrayList<String> logsList;
    private String sourceQuery;
    /**
     * Set to true when the traversal reaches a matching log; getModuleTree clears it before each
     * traversal.
     */
    boolean foundChild = false;
    
    /**
     * getLogIdFromQuery reads the query stored by setQuery in the sourceQuery field.
     */
    public Object getData(String sourceQuery) throws IOException {
        FoldersAndLogsConfiguration module = null;
        // Any exception while resolving the query is ignored, so the tree is still built against
        // whatever logsList currently holds.
        try{
           getLogIdFromQuery();          
        } catch(Exception e){}
        module = getModuleTree("rootModule", null);       
        return module;
    }
    
	/**
	 * An IOException while loading the module is logged and leaves the module null, and
	 * loadModuleTree then returns null; any other failure during the walk is logged and also gives
	 * null.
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
			foundChild = false;
			foldersAndLogs = loadModuleTree(module);
		} catch (Exception e) {
			Log.error("Failed to load folder tree of Module [id: " + moduleId + "] RemoteId [id: " + xplgNodeId +"]", e);
		}
		return foldersAndLogs;
	}
	
	  /**
	   * Normalizes the stored query and fills logsList with the ids of the logs it matches, e.g. "
	   * in app1 " is trimmed to "in app1" and becomes "* in app1".
	   */
	  private void getLogIdFromQuery() throws IOException {
		    String query = sourceQuery;
		    // Writes the normalized text back into sourceQuery: a null or empty query becomes "*",
		    // anything else is trimmed.
		    query = sourceQuery = query == null || query.length() == 0 ? "*" : query.trim();
		    // A query that starts with "in " has a source clause but no search term, so "*" is put
		    // in front of it.
		    if(query.startsWith("in ")){
			    query = "* "+sourceQuery;
		    }
		    else if (!SearchUtil.isSourcesQueryPrefix(query, true)) {
		      query = SearchUtil.appendSourcesQueryPrefix(sourceQuery, false);
		    }
		    boolean defaultQuery = query.equalsIgnoreCase("*") ||
		        query.equalsIgnoreCase("* in *");
		    // getLogInfo fills these maps as a side effect; they are dropped when this method
		    // returns.
		    HashMap<String, Set<String>> appTags = new HashMap<String, Set<String>>();
		    HashMap<String, Set<String>> sourcesByType = new HashMap<String, Set<String>>();
		    if (defaultQuery) {
		     logsList = getLogsListByQuery(userData.getUserContext(), query, true, appTags, sourcesByType);
		    } else {
		     logsList = getLogsListByQuery(userData.getUserContext(), query, true, appTags, sourcesByType);
		    }
		 }

	  /**
	   * Returns an empty list when the query cannot be parsed or the parse reports an error.
	   * Otherwise it takes the deep logs under "rootModule" for the parsed sources and, only when
	   * idOnly is true, adds each log id for which getLogInfo returns a non-null object.
	   */
	  protected ArrayList<String> getLogsListByQuery(UserContext user, String query, boolean idOnly,
		        HashMap<String, Set<String>> appTags, HashMap<String, Set<String>> sourcesByType) throws IOException {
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
		      if (m != null) {
		        // The source keys of the parsed map are passed on to getDeepLogs for this user.
		        logsList = m.getDeepLogs(user, sourcesToQueries.keySet());
		      }
		      if (logsList != null) {
		        // Get the rest of the JSON data.
		        Iterator<ModuleMember> it = logsList.iterator();
		        while (it.hasNext()) {
		          String logId = it.next().getId();
		          JSONObject log = getLogInfo(logsMgr, logId, idOnly, appTags, sourcesByType);
		          // getLogInfo returns null when no LogManager exists for the id, so such logs are
		          // left out of the result.
		          if (log != null && idOnly) {
		            result.add(logId);
		          }
		        }
		      }
		    }
		    return result;
		  }

		  /**
		   * Always puts the log id into the JSON object. When idOnly is false it also adds the
		   * name, path, logTypes, servers and appTags. When idOnly is false or sourcesByType is
		   * given, it adds to sourcesByType ("servers", "apptags", "logs") and maps each app tag
		   * name to host names in appTagsMap.
		   */
		  protected JSONObject getLogInfo(LogsManager logsMgr, String logId, boolean idOnly, HashMap<String, Set<String>> appTagsMap,
		        HashMap<String, Set<String>> sourcesByType) {
		    LogManager log = logsMgr.getLogManager(logId);
		    if (log == null) {
		      return null;
		    }
		    LogInfo info = log.getLogInfo();
		    JSONObject dataObj = new JSONObject();
		    dataObj.put("id", logId);
		    if (!idOnly || sourcesByType != null) {
		      if (!idOnly) {
		        dataObj.put("name", info.getLbmName());
		        dataObj.put("path", info.getPathToRoot());
		      }
		      if (!idOnly) {
		        try {
		          // Loads the browsing manager with an info-only request; a null manager or any
		          // exception makes the whole result null, so the caller drops this log.
		          LogBrowsingManager lbm = log.getLbm(logsMgr.getLoadInfoOnlyLbmRequest());
		          if (lbm == null) {
		            return null;
		          }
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
		      // hostName stays null when there is no cached host for the log or no host info, and
		      // app tags are then not linked to a host.
		      String host = HostsManager.getInstance().getCachedHostForLog(logId, false);
		      if (host != null) {
		        HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
		        if (hostInfo != null) {
		          hostName = hostInfo.getName();
		          servers.add(hostName);
		          Set<String> set = sourcesByType.get("servers");
		          if (set == null) {
		            set = new HashSet<String>();
		            sourcesByType.put("servers", set);
		          }
		          set.add(hostName);
		          // Also register the host under the empty app tag key.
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
		      Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", logId,
		          true);
		      if (metaDatas != null && metaDatas.size() > 0) {
		        Iterator it = metaDatas.iterator();
		        MetaData md = null;
		        while (it.hasNext()) {
		          md = (MetaData) it.next();
		          String name = md.getName();
		          if (!idOnly) {
		            appTags.add(name);
		          }
		          // A tag is mapped to the host only when a host name was found; the tag name is
		          // still recorded under "apptags" either way.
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
		      // The "logs" set records the lbm id taken from LogInfo, not the logId argument.
		      set.add(info.getLbmId());
		    }
		    return dataObj;
		  }

	/**
	 * Recursive walk that returns null for members that do not lead to a matching log. A module
	 * node is created only when its first non-null child comes back, so empty branches are cut
	 * out. For example, root with folder A holding matching log L1 and folder B holding
	 * non-matching L2 gives root → A → L1, with B left out. A module whose children list is null,
	 * and any type other than Module or Log, also gives null.
	 */
	private FoldersAndLogsConfiguration loadModuleTree(ModuleMember node) throws Exception {
		FoldersAndLogsConfiguration result = null;
		if (node == null) {
			return null;
		} if (node.getType().equals("Module")) {
			zalmerio.eye.Module mod = getModule(node);
			List children = mod.getModuleMembers(userData.getUserContext());
			if (children != null) {
				for(int i = 0; i < children.size(); i++) {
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
		} else if (node.getType().equals("Log")) {
			// A log is kept only if its id is in logsList, which the query step must have filled
			// beforehand.
			for (String id : logsList) {
				if (node.getId().equals(id)) {
					 FoldersAndLogsConfiguration folderOrLog = convertFromModuleMemeber(node);
					 foundChild = true;
					 return folderOrLog;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a null member. When both type and id are non-empty the id gets the type as
	 * a prefix, e.g. type "Log" and id "42" give "Log-42"; otherwise the raw id is kept.
	 */
	private FoldersAndLogsConfiguration convertFromModuleMemeber(ModuleMember mod) {
		FoldersAndLogsConfiguration foldersAndLogs = null;
		if (mod != null) {
			String id = mod.getId();
			String type = mod.getType();
			if (type != null && type.length() != 0 && id != null && id.length() != 0) {
				id = type + "-" + id; //$NON-NLS-1$
			}
			foldersAndLogs = new FoldersAndLogsConfiguration(id, mod.getName(), mod.getDescription(), type);
		}
		return foldersAndLogs;
	}
	
	  /**
	   * Returns null for a null member, a null type or a type other than "Module". A member that
	   * is already a Module is used as it is. Otherwise the module is looked up locally when
	   * xplgNodeId is null, or in the cached remote map, which yields null when the id is absent.
	   */
	  private zalmerio.eye.Module getModule(ModuleMember member) throws Exception {
	    if (member == null || member.getType() == null) {
	      return null;
	    }
	    if (!member.getType().equals("Module")) {
	      return null;
	    }
	    zalmerio.eye.Module mod = null;
	    if (member instanceof zalmerio.eye.Module) {
	      mod = (zalmerio.eye.Module) member;
	    } else if (xplgNodeId == null) {
	      mod = SiteManagment.getInstance().getModuleFromId(member.getId());
	    } else {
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
	 * Stores the raw query; getLogIdFromQuery normalizes it later.
	 */
	public void setQuery(String query) {
		sourceQuery = query;
	}

}
