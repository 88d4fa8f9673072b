/*
 * Answers queries about the log sources visible to a user. The sources query comes from the
 * message or, when a templateId names a known template, from that template, and is normalised into
 * a search query of the form "* in ..." with an optional log type clause. getLogsListByQuery
 * parses the query with SearchUtil, expands the matching sources under the root module into logs,
 * and calls getLogInfo for each log. When getLogInfo is given the two shared maps, it records each
 * log's server, app tags and id into appTags and sourcesByType. messageArrived then returns the
 * logs list, the ids of the filtered logs and a tag-to-servers list, or, in summary mode, counts
 * of distinct sources per type.
 */
package zalmerio.eye.messaging.consumers.apps.store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Fetches list of logs. 
 * Input:
 * 		sources query (optional), or the sources query of an app template
 * Output:
 * 		all: returns all logs
 * 		filtered: returns filtered log according to search query
 * 		summary: returns the number of sources by type
 */
public class GetAppsSourcesHandler extends ZalmerioMessageConsumerHandler 
{
	
	/**
	 * Verifies with a null argument, then reads the flags; init and summary count as set only for
	 * the exact lowercase string "true".
	 */
	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		if (!verify(message, null))
		{
			return;
		}
		
		//String search query
		String sourceQuery = message.getProperties().getProperty("sourcesQuery");
		
		message.getProperties().getProperty("caseSensitive");
		String selectedLogType = message.getProperties().getProperty("selectedLogType");
		
		String initStr = message.getProperties().getProperty("init");
		boolean init = (initStr != null && initStr.equals("true"));
		
		String summaryStr = message.getProperties().getProperty("summary");
		boolean summary = (summaryStr != null && summaryStr.equals("true"));
		
		String templateId = message.getProperties().getProperty("templateId");
		// A templateId forces init, and a found template replaces any sourcesQuery from the
		// message; an unknown id keeps the message's query.
		if (templateId != null && templateId.length() > 0)
		{
			init = true;
			AppTemplate template = AppsManager.getInstance().getAppTemplate(templateId);
			if (template != null)
			{
				sourceQuery = template.getFullDataSourcesQuery();
			}
		}
		 
		try 
		{
            
			// When fixed results are enabled, answers with the summary or the sources JSON file
			// and does no query work.
			boolean dummy = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.store.server.apiResultsFromFiles", false);
	    	if (dummy)
			{
	    		if (summary)
				{
	    			returnJsonToResponse("zalmerio/eye/messaging/consumers/apps/store/sourcesSummary.json");
	    			return;
				}
	    		returnJsonToResponse("zalmerio/eye/messaging/consumers/apps/store/sources.json");
				return;
			}
	    	
	    	// Normalises the query. Null or empty becomes "*", "in server.h1" becomes "* in
	    	// server.h1", and "apptag.web" becomes "* in apptag.web"; "*" and strings already
	    	// starting with "* in " are kept as they are.
	    	sourceQuery = sourceQuery == null || sourceQuery.length() == 0 ? "*" :  sourceQuery.trim();
	    	
	    	String query = sourceQuery;
	    	if (query.startsWith("in "))
			{
	    		query = "* " + sourceQuery;
			}
	    	else if (!query.equals("*") && !query.startsWith("* in "))
	    	{
	    		query = "* in " + sourceQuery;
	    	}
	    	
	    	if (selectedLogType != null && selectedLogType.trim().length() > 0)
	    	{
	    		// The log type is appended as another clause, so "*" with log type apache becomes
	    		// "* in logtype.apache".
	    		query += (" in logtype." + selectedLogType);
    		}

	    	// Only the two match-all forms count as default, so any selected log type makes the
	    	// query non-default.
	    	boolean defaultQuery = query.equalsIgnoreCase("*") || query.equalsIgnoreCase("* in *");
	    	
	    	//get logs list....
	    	UserContext user = getUserContext(message);
	    	
			ArrayList<Object> logsList = null;
			ArrayList<Object> filteredLogsIdsList = null;
			//logs to app tags
			HashMap<String, Set<String>> appTags = new HashMap<String, Set<String>>();
			HashMap<String, Set<String>> sourcesByType = new HashMap<String, Set<String>>();
			
			// A default query needs a single call; in summary mode it returns ids only but still
			// fills both maps.
			if (defaultQuery)
			{
				//this is to show all logs
				logsList = getLogsListByQuery(user, query, summary, appTags, sourcesByType);
			}
			else
			{
				// Non-default queries fetch full log info only on init, while the filtered id list
				// is always fetched with null maps, so it adds nothing to the collections. Without
				// init, logsList stays null and appTags and sourcesByType stay empty.
				if (init)
				{
					//get the logs info
					logsList = getLogsListByQuery(user, query, summary, appTags, sourcesByType);
				}
				filteredLogsIdsList = getLogsListByQuery(user, query, true, null, null);
			}

			
			
			String resultType = message.getResultType();
			
			//add logs info
			if (resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json"))
			{
    			JSONObject dataObj = new JSONObject();
    			
    			// Summary mode returns only counts of distinct values per source type; for example
    			// servers {h1,h2} gives "servers":2. If nothing was collected, as for a
    			// non-default query without init, the summary key is absent.
    			if (summary)
				{
    				//sources summary
    				if (sourcesByType != null && !sourcesByType.isEmpty())
					{
    					JSONObject sourcesObj = new JSONObject();
    					
    					Iterator<Map.Entry<String, Set<String>>> it = sourcesByType.entrySet().iterator();
    					while (it.hasNext()) 
    					{
							Map.Entry<String, Set<String>> entry = it.next();
							sourcesObj.put(entry.getKey(), entry.getValue().size());
						}
						dataObj.put("summary", sourcesObj);
					}
				}
    			else
				{
		    		//return response
		    		if (logsList != null)
					{
		    			addJSONCollection(dataObj, "logs", logsList, true);	
					}
		    		
		    		if (filteredLogsIdsList != null)
					{
		    			addJSONCollection(dataObj, "filteredLogsIds", filteredLogsIdsList, true);
					}
		    		
		    		//add tags
		    		JSONArray tags = new JSONArray();
		    		if (appTags != null && !appTags.isEmpty())
					{
		    			Iterator<Map.Entry<String, Set<String>>> it = appTags.entrySet().iterator();
		    			while (it.hasNext()) 
						{
		    				Map.Entry<String, Set<String>> entry = it.next();
							String app = entry.getKey();
							Set<String> servers = entry.getValue();
							
							JSONObject tagObj = new JSONObject();
							addJSONCollection(tagObj, "servers", servers, true);
							tagObj.put("name", app);
							tags.add(tagObj);
						}
					}
		    		dataObj.put("Tags", tags);
				}
				
				responseMessage.setData(dataObj);
			}

			//as default
			if (responseMessage.getData() == null)
			{
	    		if (logsList != null)
				{
	    			addMessageCollection(responseMessage, "logs", logsList, true);	
				}
	    		if (filteredLogsIdsList != null)
				{
	    			addMessageCollection(responseMessage, "filteredLogsIds", filteredLogsIdsList, true);	
				}
				
			}
		} 
		catch (Exception e) 
		{
			log.error("Failed to get logs admin info for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to logs admin info for message " + getErrorProperties(message), e);
		}
	}
	

	/**
	 * Returns log ids when idOnly is true and log JSON objects otherwise. A parse failure or a
	 * parser error message is recorded on responseMessage and an empty list is returned, so the
	 * caller still goes on to build a response. Logs for which getLogInfo returns null are left
	 * out.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<Object> getLogsListByQuery(UserContext user, String query, boolean idOnly, HashMap<String, Set<String>> appTags, HashMap<String, Set<String>> sourcesByType) throws IOException 
	{
		ArrayList<Object> result = new ArrayList<Object>();
		
		HashMap sourcesToQueries = null;

		SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(user, query);
		if (parseResponse == null)
		{
			responseMessage.setError("Failed to recieve logs with query " + query);
			return result;
		}
		if (parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0)
		{
			responseMessage.setError("Failed to recieve logs with query " + query + " , cause by " + parseResponse.getErrorMessage());
			return result;
		}
		
		sourcesToQueries = parseResponse.getSourcesToQueries();
		if (sourcesToQueries != null)
		{
			LogsManager logsMgr = LogsManager.getInstance();
			
			// The matching sources are expanded into logs from the "rootModule" module for this
			// user; if that module is absent the result stays empty.
			zalmerio.eye.Module m = SiteManagment.getInstance().getModuleMemberManager().getModuleFromId("rootModule");

			List<ModuleMember> logsList = null;
			if (m != null)
			{
				logsList = m.getDeepLogs(user, sourcesToQueries.keySet());
			}
			
			if (logsList != null)
			{
				Iterator<ModuleMember> it = logsList.iterator();
				
				while (it.hasNext()) 
				{
					String logId = it.next().getId();
					
					JSONObject log = getLogInfo(logsMgr, logId, idOnly, appTags, sourcesByType);
					if (log != null)
					{
						if (idOnly)
						{
							result.add(logId);
						}
						else
						{
							result.add(log);
						}
						
						
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Builds the JSON for one log: the id always, plus name, path, logTypes, servers and appTags
	 * unless idOnly. Whenever sourcesByType is non-null, appTagsMap must be non-null as well,
	 * because the host and tag steps use both; callers pass both maps or neither. Returns null
	 * when the log has no manager and, when not idOnly, when its browsing manager is missing or
	 * fails.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject getLogInfo(LogsManager logsMgr, String logId, boolean idOnly, HashMap<String, Set<String>> appTagsMap, HashMap<String, Set<String>> sourcesByType)
	{
		LogManager log = logsMgr.getLogManager(logId);
		if (log == null)
		{
			return null;
		}
		LogInfo info = log.getLogInfo();

		JSONObject dataObj = new JSONObject();
		dataObj.put("id", logId);

		//id only requests without sources collection need nothing more
		if (!idOnly || sourcesByType != null)
		{
		
			if (!idOnly)
			{
				dataObj.put("name", info.getLbmName());
				dataObj.put("path", info.getPathToRoot());
			}
			
			
			if (!idOnly)
			{
				// Runs before the host and tag steps, so a log rejected here adds nothing to the
				// shared maps.
				try
				{
					LogBrowsingManager lbm = log.getLbm(logsMgr.getLoadInfoOnlyLbmRequest());
					if (lbm == null)
					{
						return null;
					}
					String[] arr = lbm.getSourceTypesArr();
					if (arr != null && arr.length > 0)
					{
						JSONArray logTypes = new JSONArray();
						
						for (int i = 0; i < arr.length; i++)
						{
							String string = arr[i];
							logTypes.add(string);
						}
						dataObj.put("logTypes", logTypes);
					}
				}
				catch (Exception e)
				{
					//can't get log metadata
					return null;
				}
			}
			

			 //hosts
			JSONArray servers = new JSONArray();
			String hostName = null;
			// A host counts only if its HostInfo is found; its name then goes into the log's
			// servers array, the "servers" source set and the empty-name entry of the tag map.
			String host = HostsManager.getInstance().getCachedHostForLog(logId, false);
			if (host != null)
			{
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
				if (hostInfo != null)
				{
					hostName = hostInfo.getName();
					//add host to response
					servers.add(hostName);
					//add to source
					Set<String> set = sourcesByType.get("servers");
					if (set == null)
					{
						set = new HashSet<String>();
						sourcesByType.put("servers", set);
					}
					set.add(hostName);
					
					//add to tags map
					set = appTagsMap.get("");
					if (set == null)
					{
						set = new HashSet<String>();
						appTagsMap.put("", set);
					}
					set.add(hostName);
				}
			}
			if (!idOnly)
			{
				dataObj.put("servers", servers);
			}
			 
			 
			JSONArray appTags = new JSONArray();
			
			Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", logId, true);
			if (metaDatas != null && metaDatas.size() > 0)
			{
				Iterator it = metaDatas.iterator();
				MetaData md = null;
				
				while (it.hasNext()) 
				{
					md = (MetaData) it.next();
					String name = md.getName();
					if (!idOnly)
					{
						appTags.add(name);
					}

					//add to tags map
					if (hostName != null)
					{
						Set<String> set = appTagsMap.get(name);
						if (set == null)
						{
							set = new HashSet<String>();
							appTagsMap.put(name, set);
						}
						set.add(hostName);

					}
					//add to source
					Set<String> set = sourcesByType.get("apptags");
					if (set == null)
					{
						set = new HashSet<String>();
						sourcesByType.put("apptags", set);
					}
					set.add(name);

				}
			}

			if (!idOnly)
			{
				dataObj.put("appTags", appTags);
			}
			
			
			//add to sources
			Set<String> set = sourcesByType.get("logs");
			if (set == null)
			{
				set = new HashSet<String>();
				sourcesByType.put("logs", set);
			}
			set.add(info.getLbmId());
		}
		
		 return dataObj;
	}
}
