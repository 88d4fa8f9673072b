/*
 * Answers a request for the log sources matching an app's data source query. It normalizes the
 * query, taken from a template when templateId is set, and runs it through
 * MarketplaceRequestsHelper.getLogsListByQuery. It then replies with either per-type source
 * counts, or the log list, the matching IDs and the app tags with their hosts. The two maps given
 * to the helper are filled during the query and read only afterwards.
 */
package zalmerio.middleware.bl.applications.marketplace.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.applications.marketplace.MarketplaceRequestsHelper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class AppSourcesExecuter  extends BEExecuter{
		
	String sourceQuery;
	String selectedLogType;
	boolean init;
	String templateId;
	/**
	 * When true, only counts are returned and the helper is asked for IDs only.
	 */
	boolean summary;
	
	@Override
	protected Object executeProcess() throws Exception {
		
		// A template ID replaces the given query with the template's data source query and forces
		// init. An unknown template leaves the given query in place but still forces init.
		if(templateId!=null && templateId.length()>0)
		{
			init = true;
			AppTemplate template = AppsManager.getInstance().getAppTemplate(templateId);
			if(template != null)
				sourceQuery = template.getAppDataSourceQuery();
		}
		
		
		JSONObject dataObj  = new JSONObject();
		
		try {
			
			// Normalizes to the "* in <sources>" form. Null or empty becomes "*", "in app.x"
			// becomes "* in app.x", and "host1" becomes "* in host1", while "*" or text starting
			// "* in " is kept. A log type "apache" then appends " in logtype.apache".
			sourceQuery = sourceQuery == null || sourceQuery.length() == 0 ? "*" : sourceQuery.trim();
			
			String query = sourceQuery;
			
			if(query.startsWith("in "))
			{
				query ="* " + sourceQuery;
			}
			else if(!query.equals("*") && !query.startsWith("* in "))
			{
				query ="* in " + sourceQuery;
			}
			
			if(selectedLogType!=null && selectedLogType.trim().length()>0)
				query +=" in logtype."+selectedLogType;
			
			MarketplaceRequestsHelper helper = MarketplaceRequestsHelper.getInstance();
			
			// Adding a log type makes even "*" non-default, since the query becomes "* in
			// logtype.<type>".
			boolean defaultQuery = query.equalsIgnoreCase("*") || query.equalsIgnoreCase("* in *");
			
			ArrayList<Object> logsList;
			ArrayList<Object> filteredLogsIdsList;
			UserContext user = getUserContext();
			
			logsList = null;
			filteredLogsIdsList = null;
			
			HashMap<String, Set<String>> appTags = new HashMap<String, Set<String>>();
			HashMap<String, Set<String>> sourcesByType = new HashMap<String, Set<String>>();
			
			/**
			 * For the default query the logs list is always loaded together
			 * with the app tags and sources collected per log
			 */
			if(defaultQuery)
			{
				logsList = helper.getLogsListByQuery(user,query,summary, appTags, sourcesByType);
				
			}
			else
			{
				// Without init, the maps stay empty, so the reply has no "logs" key, an empty
				// "Tags" array, and no summary.
				if(init)
					logsList = helper.getLogsListByQuery(user,query,summary, appTags, sourcesByType);
				
				// This call passes null maps with idOnly set, so it only lists IDs and collects
				// nothing.
				filteredLogsIdsList = helper.getLogsListByQuery(user,query,true, null, null);
			}
			
			if(summary)
			{
				if(sourcesByType != null && !sourcesByType.isEmpty())
				{
					JSONObject sourcesObj = new JSONObject();
					Iterator<Map.Entry<String, Set<String>>> it = sourcesByType.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<String, Set<String>> entry = it.next();
						
						// Each source type maps to its count of distinct names; for example, three
						// logs on two hosts give "servers": 2.
						sourcesObj.put(entry.getKey(), entry.getValue().size());
					}
					
					dataObj.put("summary", sourcesObj);
				}
				
			}
			else
			{
				if(logsList != null)
					helper.addJSONCollection(dataObj,"logs",logsList,true);
				
				if(filteredLogsIdsList != null)
					helper.addJSONCollection(dataObj,"filteredLogsIds",filteredLogsIdsList,true);
				
				JSONArray tags = new JSONArray();
				
				if(appTags != null && !appTags.isEmpty())
				{
					Iterator<Map.Entry<String, Set<String>>> it = appTags.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<String, Set<String>> entry = it.next();
						
						// The empty-string key collects every cached host of the matched logs, so
						// it appears as a tag entry with an empty name.
						String app = entry.getKey();
						Set<String> servers = entry.getValue();
						
						
						JSONObject tagObj = new JSONObject();
						
						helper.addJSONCollection(tagObj,"servers",servers,true);
						
						tagObj.put("name", app);
						
						tags.add(tagObj);
					}
				}
				
				dataObj.put("Tags", tags);
			}
			
		} 
		catch(MiddlewareException ee)
		{
			throw ee;
		}
		catch (Exception ee) {
			log.error("Failed to get logs admin info for message application sources",ee);
			throw new MiddlewareMissingResourceException("Failed to get logs admin info for message application sources",ee);
			
		}
		
		return dataObj;
	}

	public String getSourceQuery() {
		return sourceQuery;
	}

	public void setSourceQuery(String sourceQuery) {
		this.sourceQuery = sourceQuery;
	}

	public String getSelectedLogType() {
		return selectedLogType;
	}

	public void setSelectedLogType(String selectedLogType) {
		this.selectedLogType = selectedLogType;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}
	public boolean isSummary() {
		return summary;
	}
	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Show application template relevant sources for template: "+ templateId,AuditActionType.VIEW,AuditActionContext.MARKETPLACE);
	}
}
