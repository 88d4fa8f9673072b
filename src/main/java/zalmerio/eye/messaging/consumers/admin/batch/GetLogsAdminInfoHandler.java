/*
 * Answers an admin request for the log sources that match a source query, and adds predefined log
 * types or field types taken from the "Log Type" environment tables. messageArrived turns the
 * message properties into a search query and calls getLogsListByQuery once or twice, once for full
 * entries and once for id-only entries. getLogsListByQuery resolves the matching logs under the
 * root module and renders each one with getLogInfo. When type is fieldType, getLogInfo also fills
 * the logTypesForFieldTypes set that messageArrived passes in. The results go into responseMessage
 * as one JSON object when the result type is json, and as message collections otherwise.
 */
package zalmerio.eye.messaging.consumers.admin.batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.env.ZalmerioMemoryEnvironment;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;

public class GetLogsAdminInfoHandler extends ZalmerioMessageConsumerHandler 
{ 
	
	public void messageArrived(ZalmeRioMessage message) 
	{
		if (!verify(message, null))
			return;
		
		SearchUtil.SourcesQueryRequest sourcesQueryRequest = new SearchUtil.SourcesQueryRequest();
		String sourceQuery = message.getProperties().getProperty("sourcesQuery");
		String caseSensitiveStr = message.getProperties().getProperty("caseSensitive");
		boolean caseSensitive = (caseSensitiveStr != null && caseSensitiveStr.equalsIgnoreCase("true"));
		sourcesQueryRequest.setCaseSensitive(caseSensitive);
		sourcesQueryRequest.setSourcesTypes(message.getProperties().getProperty("types"));
		
		String selectedLogType = message.getProperties().getProperty("selectedLogType");
		String type = message.getProperties().getProperty("type");
		
		String initStr = message.getProperties().getProperty("init");
		boolean init = (initStr != null && initStr.equals("true"));
		
		
		
		try
		{
			// If the sourcesQuery property is absent, trim throws a NullPointerException, and the
			// catch at the end turns it into an error response.
			sourceQuery = sourceQuery.trim();
			String query = sourceQuery;
			// Example: "in app" becomes "* in app" and "app" becomes "* in app". With
			// selectedLogType "web", either one then gets " in logtype.web" appended.
			if (query.startsWith("in "))
				query = "* " + sourceQuery;
			else
				query = "* in " + sourceQuery;
			if (selectedLogType != null && selectedLogType.trim().length() > 0) {
				query += " in logtype."  + selectedLogType; 
			}
			// Only a source query of "*" or "in *" with no selected log type gives "* in *" (the
			// match ignores case). A selected log type always appends text, so it makes the query
			// non-default.
			boolean defaultQuery = query.equalsIgnoreCase("* in *");
	
			UserContext user = getUserContext(message);
			ArrayList<String> logsList = null;
			ArrayList<String> filteredLogsIdsList = null;
			Set<String> logTypesForFieldTypes = null;
			
			// The set exists only for fieldType requests, so getLogInfo collects source types only
			// then. A missing type property throws here and is reported by the catch.
			if (type.equalsIgnoreCase("fieldType")) {
				logTypesForFieldTypes = new HashSet<String>();
			}
				
			// The default query fetches full entries only. Any other query always fetches id-only
			// entries, and it fetches the full list as well only when init is "true".
			if (defaultQuery)
			{
				logsList = getLogsListByQuery(user, query, type,false,logTypesForFieldTypes);
			}
			else
			{
				if (init)
					logsList = getLogsListByQuery(user, query, type,false,logTypesForFieldTypes);
				// Null is passed for the set, and idOnly skips the field-type block in getLogInfo,
				// so this pass never adds source types.
				filteredLogsIdsList = getLogsListByQuery(user, query, type,true,null);
			}
			
			Set<String> predefinedLogTypes = null;
			Set<String> predefinedFieldTypes = null;
			
			// For logType, every table's display name is collected. For fieldType, only the table
			// whose name matches selectedLogType (ignoring case) contributes, and it adds the
			// first column of each of its rows.
			List<ZalmerioMemoryEnvironment.EnvironmentVariablesTable> tables  = ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTablesByCategory("Log Type");
			if (tables != null) {
				for (int i=0; i<tables.size(); i++) {
					ZalmerioMemoryEnvironment.EnvironmentVariablesTable table = tables.get(i);
					if (type.equalsIgnoreCase("logType")) {
						if (predefinedLogTypes == null)
							predefinedLogTypes = new HashSet<String>();
						predefinedLogTypes.add(table.getDisplayName());
					}
					else if (type.equalsIgnoreCase("fieldType") && selectedLogType != null && selectedLogType.trim().length() > 0 && selectedLogType.equalsIgnoreCase(table.getName()) ) {
						if (predefinedFieldTypes == null)
							predefinedFieldTypes = new HashSet<String>();
						List<ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow> rows = table.getRows();
						if (rows != null) {
							for (int j=0; j<rows.size(); j++) {
								ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow row = rows.get(j);
								String fieldType = row.getValueByIndex(0);
								predefinedFieldTypes.add(fieldType);
							}
						}
					}
				}
			}
			
			String resultType = message.getResultType();
			
			if(resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json"))
			{
			
				JSONObject dataObj = new JSONObject();
			
				if(logsList != null)
				{
					addJSONCollection(dataObj, "logs", logsList,true);
				}
				if(filteredLogsIdsList != null)
				{
					addJSONCollection(dataObj, "filteredLogsIds", filteredLogsIdsList,true);
				}
				if(predefinedLogTypes != null)
				{
					addJSONCollection(dataObj, "predefinedLogTypes", predefinedLogTypes,false);
				}
				if(predefinedFieldTypes != null)
				{
					addJSONCollection(dataObj, "predefinedFieldTypes", predefinedFieldTypes,false);
				}
				
				
				if(logTypesForFieldTypes != null)
				{
					addJSONCollection(dataObj, "logTypesForFieldTypes", logTypesForFieldTypes,false);
				}
				
				responseMessage.setData(dataObj);
			}
			
			// Data is still null here when the result type was not json, so each non-null
			// collection is added to the message directly.
			if (responseMessage.getData() == null) {
				if (logsList != null) {
					addMessageCollection(responseMessage, "logs", logsList, true);
				}
				if (filteredLogsIdsList != null) {
					addMessageCollection(responseMessage, "filteredLogsIds", filteredLogsIdsList, true);
				}
				if (predefinedLogTypes != null) {
					addMessageCollection(responseMessage, "predefinedLogTypes", predefinedLogTypes, false);
				}
				if (predefinedFieldTypes != null) {
					addMessageCollection(responseMessage, "predefinedFieldTypes", predefinedFieldTypes, false);
				}
				if (logTypesForFieldTypes != null) {
					addMessageCollection(responseMessage, "logTypesForFieldTypes", logTypesForFieldTypes, false);
				}
			}
		}
		catch (Exception e) {
			// Any exception lands here, including the NullPointerExceptions from missing
			// properties.
			log.error("Failed to get logs admin info for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to logs admin info for message " + getErrorProperties(message), e);
		}			
	}
	
	/**
	 * Parses the query in the user's context and passes the keys of the sources-to-queries map to
	 * the root module's getDeepLogs. Each member found is rendered by getLogInfo, and null or
	 * empty strings are dropped. If parsing fails, or the parser returns an error message, this
	 * sets an error on responseMessage and returns an empty list, and the caller carries on.
	 */
	protected ArrayList<String> getLogsListByQuery(UserContext user,  String query, String type, boolean idOnly,  Set<String> logTypesForFieldTypes) throws IOException
	{
		ArrayList<String> result = new ArrayList<String>();
		HashMap sourcesToQueries = null;
		SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(user, query);
		if (parseResponse == null) {
			responseMessage.setError("Failed to recieve logs with query " + query);
			return result;
		}
		if (parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0) {
			responseMessage.setError("Failed to recieve logs with query " + query + " , cause by " + parseResponse.getErrorMessage());
			return result;
		}
		sourcesToQueries = parseResponse.getSourcesToQueries();
			
		if (sourcesToQueries != null) {
			LogsManager logsMgr = LogsManager.getInstance();
			// If no module has the id "rootModule", logsList stays null and the result is empty.
			zalmerio.eye.Module m = SiteManagment.getInstance().getModuleMemberManager().getModuleFromId("rootModule");
			List<ModuleMember> logsList = null;
			if (m != null)
				logsList = m.getDeepLogs(user,sourcesToQueries.keySet());
				
			if (logsList != null) {
				for (Iterator<ModuleMember> it = logsList.iterator(); it.hasNext();) {
					ModuleMember member = it.next();
					String logId = member.getId();
					String logStr = getLogInfo(logsMgr, logId, type, idOnly, logTypesForFieldTypes);
					if (logStr != null && logStr.length() > 0)
						result.add(logStr);
				
				}
			}
				
		}
		return result;
	}
	
	/**
	 * Returns null when logId has no log manager. Otherwise it returns a JSON string with the id
	 * and, unless idOnly is set, the name and path, plus logTypes and fieldTypes when type allows
	 * them. A fieldType request returns null when the record mask could not be read, and the
	 * caller then drops that log.
	 */
	protected String getLogInfo(LogsManager logsMgr, String logId, String type, boolean idOnly,  Set<String> logTypesForFieldTypes) {
	
		LogManager log = logsMgr.getLogManager(logId);
		if (log == null)
			return null;
		
		LogInfo info = log.getLogInfo();
		JSONObject dataObj = new JSONObject();
		dataObj.put("id",logId);
		if (!idOnly) {
			dataObj.put("name",info.getLbmName());
			dataObj.put("path",info.getPathToRoot());
		}
		// A null type counts as "all", so the result carries both logTypes and fieldTypes.
		boolean isAll = (type == null || type.equalsIgnoreCase("all"));
		if (!idOnly && (isAll || type.equalsIgnoreCase("logType"))) {
			dataObj.put("logTypes",info.getSourceTypes());
		}
		LogBrowsingManager lbm = null;
		if (!idOnly && (isAll || type.equalsIgnoreCase("fieldType"))) {
			if (logTypesForFieldTypes != null) {
				String sourceTypes = info.getSourceTypes();
				if (sourceTypes != null) {
					// Example: "apache, syslog" gives "apache" and "syslog" after trimming, and
					// both are added to the caller's set.
					String[] sourceTypesArr = sourceTypes.split(",");
					if (sourceTypesArr != null) {
						for (int i=0; i<sourceTypesArr.length; i++) {
							String sourceType = sourceTypesArr[i].trim();
							if (!logTypesForFieldTypes.contains(sourceType)) {
								logTypesForFieldTypes.add(sourceType);
							}
						}
					}
				}
			}
			boolean added = false;
			try {
				// Any exception while reading the browsing manager or its mask is swallowed and
				// leaves added false.
				lbm = SiteManagment.getInstance().getLogBrowserManager(logId, true, false);
				if (lbm != null) {
					RecordMask mask = lbm.getRecordMask();
					// columns as "name^fieldTypes", separated by "*;*"
					StringBuffer buffer = new StringBuffer();
					MaskColumn[] col = mask.getMaskColumns();
					// Example: a column "time" with field types "date" followed by a column "msg"
					// with none gives "time^date*;*msg^".
					for (int i=0; i<col.length; i++) {
						MaskColumn maskColumn = col[i];
						if (i > 0) {
							buffer.append("*;*");
						}
						buffer.append(maskColumn.getName());
						buffer.append("^");
						String fieldType = maskColumn.getFieldTypes();
						if (fieldType == null || fieldType.length() == 0)
							fieldType = "";
						buffer.append(fieldType);
					}
					dataObj.put("fieldTypes",buffer.toString());
					added = true;
				}
			}
			catch (Exception e) {}	
			// For type "all", the log is still returned, just without fieldTypes.
			if (!added && type.equalsIgnoreCase("fieldType")) {
				return null;
			}
		}
		return dataObj.toJSONString();
	}	
}
