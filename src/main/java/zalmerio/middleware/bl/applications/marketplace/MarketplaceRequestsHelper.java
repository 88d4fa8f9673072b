/*
 * Turns a log search query into JSON entries for the matching logs, and formats app template names
 * and collections for the marketplace executers. getLogsListByQuery parses the query, collects the
 * matching logs under the root module and passes each log ID to getLogInfo. getLogInfo builds that
 * log's entry and also fills two caller-owned maps: hosts per app tag, and source names per source
 * type. updateApptagsWithMetaDataSet handles one level of tags per call, so getLogInfo can climb
 * tag parents.
 */
package zalmerio.middleware.bl.applications.marketplace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class MarketplaceRequestsHelper{
	 
	 protected Logger log = Logger.getLogger(this.getClass());
	 
	 private static MarketplaceRequestsHelper instance;
	 
	 
	 private MarketplaceRequestsHelper()
	 {
		 
	 }
	 /**
	  * Checks once without the lock and again inside the class lock, so two threads arriving
	  * together on the first call still construct only one instance.
	  */
	 public static MarketplaceRequestsHelper getInstance()
	 {
		 if(instance == null)
		 {
			 synchronized(MarketplaceRequestsHelper.class)
			 {
				 if(instance == null)
				 {
					 instance = new MarketplaceRequestsHelper();
				 }
			 }
		 }
		 
		 return instance;
	 }	
	 /**
	  * Returns one element per matching log: a log ID string when idOnly is set, otherwise a JSON
	  * object. Logs for which getLogInfo returns null are left out. The maps are filled in place,
	  * and null maps are only handled together with idOnly, because getLogInfo then skips all
	  * collection.
	  */
	 public ArrayList<Object> getLogsListByQuery(UserContext user, String query, boolean idOnly, HashMap<String, Set<String>> appTags, HashMap<String, Set<String>> sourcesByType) throws IOException, MiddlewareException
	 {
		 ArrayList<Object> result = new ArrayList<Object>();
		 HashMap sourcesToQueries = null;
		 SearchQueryParseResponse parseResponse= SearchUtil.getSearchQueryParseResponse(user,query);
		 if(parseResponse==null){
			 log.error("Failed to recieve logs with query");
			 throw new MiddlewareMissingResourceException("Failed to recieve logs with query "+query);
		 }
		 else if(parseResponse.getErrorMessage() !=null && parseResponse.getErrorMessage().length() >0){
			 log.error("Failed to recieve logs with query "+query + " , cause by "+parseResponse.getErrorMessage());
			 throw new MiddlewareMissingResourceException("Failed to recieve logs with query "+query + " , cause by "+parseResponse.getErrorMessage());
		 }
			sourcesToQueries = parseResponse.getSourcesToQueries();
		if(sourcesToQueries!=null){
		LogsManager logsMgr = LogsManager.getInstance();
		// Logs are gathered from the module with ID "rootModule" downward; if that module is
		// absent the result stays empty.
		zalmerio.eye.Module m = SiteManagment.getInstance().getModuleMemberManager().getModuleFromId("rootModule");
		
		List<ModuleMember> logsList  = null;
		
		if(m!=null)
			logsList = m.getDeepLogs(user,sourcesToQueries.keySet());
		
			if(logsList!=null){
		for(Iterator<ModuleMember> it = logsList.iterator(); it.hasNext();)
		{
			String logId = it.next().getId();
			// The entry is built even in idOnly mode, because that call fills the maps and its
			// null result decides whether the ID is kept.
			JSONObject log = getLogInfo(logsMgr,logId,idOnly,appTags,sourcesByType);
			if(log != null){
				if(idOnly){
					result.add(logId);
				}
				else result.add(log);
			}
			
		}
		}
		
		}

		return result;	 
	 }
	 
	 /**
	  * Returns null when the log has no manager or, outside idOnly mode, when its browsing data
	  * fails to load. With idOnly set and sourcesByType null, only {"id"} is returned and nothing
	  * else is read. With idOnly set and maps given, the maps are filled but the entry stays
	  * ID-only.
	  */
	 protected JSONObject getLogInfo(LogsManager logsMgr,String logId,boolean idOnly, HashMap<String, Set<String>> appTagsMap, HashMap<String, Set<String>> sourcesByType){
			LogManager log  = null;
				 log = logsMgr.getLogManager(logId);
				 if(log == null)
					 return null;
				 LogInfo info  = log.getLogInfo();
				 
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("id",logId);
			
			/**
			 * When only the IDs are requested and no sources are collected,
			 * only the log ID is returned
			 */
			if(!idOnly || sourcesByType != null){

		if(!idOnly){
			
			dataObj.put("name",info.getLbmName());
			dataObj.put("path",info.getPathToRoot());
			
		}
			if(!idOnly)
			{
				//obtain the log data in order to get the log types list
				LogBrowsingManager lbm;
				try {
					// Loaded with the logs manager's info-only request just to read the source
					// types; a null result or any exception drops the whole log.
					lbm = log.getLbm(logsMgr.getLoadInfoOnlyLbmRequest());
					if(lbm==null)
						return null;
				
					String[] arr  = lbm.getSourceTypesArr();
					if(arr != null && arr.length > 0)
					{
						JSONArray logTypes = new JSONArray();
						for(int i = 0; i < arr.length; i++)
						{
							String string = arr[i];
							logTypes.add(string);
						}
						
						dataObj.put("logTypes",logTypes);
					}
				} catch (Exception e) {
					return null;
				}
			}
		
		/**
		 * Retrieve the cached host that the log belongs to
		 */
		JSONArray servers = new JSONArray();
			String hostName = null;
			// A cached host is recorded in this entry's "servers", in sourcesByType under
			// "servers", and in appTagsMap under the empty-string key, which binds it to no
			// particular tag.
			String host = HostsManager.getInstance().getCachedHostForLog(logId,false);
			
			if(host != null) {
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
				
				if(hostInfo != null) {
					hostName = hostInfo.getName();
					servers.add(hostName);
					Set<String> set = sourcesByType.get("servers");
					if (set == null) {
						set = new HashSet();
						sourcesByType.put("servers", set);
					}
					set.add(hostName);
					set = appTagsMap.get("");
					if (set == null) {
						set = new HashSet();
						appTagsMap.put("", set);
					}
					set.add(hostName);
				}
			}
		
			if(!idOnly)
				dataObj.put("servers",servers);
			
		JSONArray appTags = new JSONArray();
		Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log",logId,true);
		
		//update app tags to also include parent tags
		while(metaDatas != null && !metaDatas.isEmpty())
		{
			metaDatas = updateApptagsWithMetaDataSet(idOnly, appTagsMap, sourcesByType, hostName, appTags, metaDatas);		
		}
		
		if(!idOnly)
		dataObj.put("appTags", appTags);
		
		Set<String> set = sourcesByType.get("logs");
		if (set == null) {
			set = new HashSet();
			sourcesByType.put("logs", set);
		}
		set.add(info.getLbmId());
			}
		
		return dataObj;
	}
	 
	/**
	 * Each tag name goes into the entry's array unless idOnly is set, and into sourcesByType under
	 * "apptags". When the host is known, it is also mapped to that host in appTagsMap. Returns the
	 * union of the tags' parents.
	 */
	private Set updateApptagsWithMetaDataSet(boolean idOnly, HashMap<String, Set<String>> appTagsMap, HashMap<String, Set<String>> sourcesByType, String hostName, JSONArray appTags, Set metaDatas)
	{
		Set parentMetaDatasToAdd;
		parentMetaDatasToAdd = new HashSet();
		
		if(metaDatas!=null && metaDatas.size()>0){
			Iterator it = metaDatas.iterator();
			MetaData md =  null;
			while(it.hasNext()){
				md = (MetaData)it.next();
				
				//add parent tags to be added
				HashSet metaDataParents = SiteManagment.getInstance().getMetaDataMgr().getMetaDataParents(md.getId(),true);
				
				if(metaDataParents != null)
					parentMetaDatasToAdd.addAll(metaDataParents);
				
				String name = md.getName();
				
				if(!idOnly)
					appTags.add(name);
				
				if (hostName != null) {
					Set<String> set = appTagsMap.get(name);
					if (set == null) {
						set = new HashSet();
						appTagsMap.put(name, set);
					}
					set.add(hostName);
				}
				
				Set<String> set = sourcesByType.get("apptags");
				if (set == null) {
					set = new HashSet();
					sourcesByType.put("apptags", set);
				}
				set.add(name);
			}
		}
		return parentMetaDatasToAdd;
	}
	 
	/**
	 * Sets "editName" to a name no app deploy uses yet. If "Sales" and "Sales 1" are taken, the
	 * result is "Sales 2", since suffixes 1 to 100 are tried in order. With no free suffix, or a
	 * null or empty name, the plain name is used unless editName is already present.
	 */
	public void updateEditName(AppsManager appsMgr,JSONObject templateObj)
	{
		String name = (String)templateObj.get("name");
		
		if(name != null && name.length() > 0)
		{
			//in case a deploy with this name already exists,
			//find an edit name that does not exist
			AppDeploy deploy = appsMgr.getAppDeployByName(name);
			
			if(deploy != null)
			{
				int i = 1;
				String editName = "";
				
				while(i <= 100)
				{
					editName = name + " " + i;
					deploy = appsMgr.getAppDeployByName(editName);
					
					if(deploy == null)
					{
						templateObj.put("editName", editName);
						break;
					}
					
					i++;
				}
				
			}
			
		}
		
		if(!templateObj.containsKey("editName"))
		{
			templateObj.put("editName", name);
		}
		
	}
	
	/**
	 * Joins the non-null elements' toString values with "*;*", so [a, null, b] gives "a*;*b", and
	 * all-null elements give an empty string. A null or empty collection sets an empty string only
	 * when addEmpty is true; otherwise the property is untouched.
	 */
	public void addMessageCollection(ZalmeRioMessage parentObj, String key, Collection col,boolean addEmpty)
	{
		if(col != null && !col.isEmpty())
		{
			StringBuilder builder  = new StringBuilder();
			Iterator iterator = col.iterator();
			
			while(iterator.hasNext())
			{
				Object object = iterator.next();
				if(object != null)
				{
					if(builder.length() > 0)
						builder.append("*;*");
					
					builder.append(object.toString());
				}
			}
			
			parentObj.setProperty(key, builder.toString());
		}
		else if(addEmpty)
		{
			parentObj.setProperty(key, "");
		}
	}
	
	/**
	 * Same rules as addMessageCollection, but non-null elements are copied into a JSON array, and
	 * an empty array stands for the empty case.
	 */
	public void addJSONCollection(JSONObject parentObj, String key, Collection col, boolean addEmpty)
	{
		if(col != null && !col.isEmpty())
		{
			JSONArray arr = new JSONArray();
			Iterator iterator = col.iterator();
			
			while(iterator.hasNext())
			{
				Object object = iterator.next();
				if(object != null)
				{
					arr.add(object);
				}
			}
			
			parentObj.put(key, arr);
		}
		else if(addEmpty)
		{
			parentObj.put(key, new JSONArray());
		}
	}
}
