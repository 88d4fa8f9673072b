/*
 * Answers an admin request about logs. It builds a sources query from the message properties,
 * resolves the matching logs under the rootModule module, and describes each log as a JSON string.
 * It also collects predefined log types or field types from the "Log Type" environment tables.
 * getLogsListByQuery parses the query and walks the logs, calling getLogInfo for each. For
 * field-type requests, getLogInfo also fills the caller's logTypesForFieldTypes set with each
 * log's source types. The collections are returned as one JSON object when the result type is
 * json, and as message collections otherwise.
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

public class GetLogsAdminInfoHandler extends ZalmerioMessageConsumerHandler {
	
	@SuppressWarnings("unchecked")
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if(!verify(message, null)) {
			return;
		}
		
		SearchUtil.SourcesQueryRequest sourcesQueryRequest = new SearchUtil.SourcesQueryRequest();
		
		String sourceQuery = (String) message.getProperties().getProperty("sourcesQuery");
		
		boolean caseSensitive = false;
		String caseSensitiveStr = message.getProperties().getProperty("caseSensitive");
		if(caseSensitiveStr != null && caseSensitiveStr.equalsIgnoreCase("true")) {
			caseSensitive = true;
		}
		sourcesQueryRequest.setCaseSensitive(caseSensitive);
		
		sourcesQueryRequest.setSourcesTypes(message.getProperties().getProperty("types"));
		
		String selectedLogType = (String) message.getProperties().getProperty("selectedLogType");
		
		String type = (String) message.getProperties().getProperty("type");
		
		String initStr = (String) message.getProperties().getProperty("init");
		
		// Only the exact lowercase "true" sets init, whereas caseSensitive accepts any letter
		// case.
		boolean init = (initStr != null && initStr.equals("true"));
		
		try {
			
			sourceQuery = sourceQuery.trim();
			String query = sourceQuery;
			// A query that does not start with "in " or "not in " gets its prefix from
			// appendSourcesQueryPrefix. One that does gets "* " in front, so "in web" becomes "*
			// in web". A selected log type is then appended, giving for example "* in web in
			// logtype.apache".
			if(!query.startsWith("in ") && !query.startsWith("not in ")) {
				query = SearchUtil.appendSourcesQueryPrefix(sourceQuery, false);
			} else {
				query = "* " + sourceQuery;
			}
			if(selectedLogType != null && selectedLogType.trim().length() > 0) {
				query = query + " in logtype." + selectedLogType;
			}
			
			// For the default query only the full list is fetched. Otherwise the full list is
			// fetched only on init, and the id-only filtered list is always fetched.
			boolean defaultQuery = query.equalsIgnoreCase("* in *");
			
			UserContext user = getUserContext(message);
			
			ArrayList<String> logsList = null;
			ArrayList<String> filteredLogsIdsList = null;
			
			Set<String> logTypesForFieldTypes = null;
			// The set exists only for fieldType requests, so only then does getLogInfo collect
			// source types into it. The filtered pass passes null so it adds nothing.
			if(type.equalsIgnoreCase("fieldType")) {
				logTypesForFieldTypes = new HashSet();
			}
			
			if(defaultQuery) {
				logsList = getLogsListByQuery(user, query, type, false, logTypesForFieldTypes); // all logs that their id match the pattern.								
			} else {
				if(init) {
					logsList = getLogsListByQuery(user, query, type, false, logTypesForFieldTypes); // all logs that their id match the pattern.
				}
				
				filteredLogsIdsList = getLogsListByQuery(user, query, type, true, null); // filtering logs by their id. All logs that match both id and the pattern.
			}	
						
			Set<String> predefinedLogTypes = null;
			Set<String> predefinedFieldTypes = null;
			
			// For logType requests, every table's display name is collected. For fieldType
			// requests, only the table whose name matches selectedLogType (ignoring case) is used,
			// taking the first column of each of its rows.
			List<ZalmerioMemoryEnvironment.EnvironmentVariablesTable> tables = ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTablesByCategory("Log Type");
			if(tables != null) {
				for(int i=0; i < tables.size(); i++) {
					ZalmerioMemoryEnvironment.EnvironmentVariablesTable table = tables.get(i);
					if(type.equalsIgnoreCase("logType")) {
						if(predefinedLogTypes == null) {
							predefinedLogTypes = new HashSet();
						}
						predefinedLogTypes.add(table.getDisplayName());
					} else if(type.equalsIgnoreCase("fieldType") && selectedLogType != null && selectedLogType.trim().length() > 0 && selectedLogType.equalsIgnoreCase(table.getName())) {
						
						if(predefinedFieldTypes == null) {
							predefinedFieldTypes = new HashSet();
						}
						
						List<ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow> rows = table.getRows();
						if(rows != null) {
							for(int j = 0; j < rows.size(); j++) {
								ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow row = rows.get(j);
								
								String fieldType = row.getValueByIndex(0);
								predefinedFieldTypes.add(fieldType);
							}
						}
					}
				}
			}
			
			String resultType = message.getResultType();
			
			// With a json result type all non-null collections go into one JSONObject set as the
			// response data.
			if(resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json")) {
				JSONObject dataObj = new JSONObject();
				
				if(logsList != null) {
					addJSONCollection(dataObj, "logs", logsList, true);
				}
				
				if(filteredLogsIdsList != null) {
					addJSONCollection(dataObj, "filteredLogsIds", filteredLogsIdsList, true);
				}
				
				if(predefinedLogTypes != null) {
					addJSONCollection(dataObj, "predefinedLogTypes", predefinedLogTypes, false);
				}
				
				if(predefinedFieldTypes != null) {
					addJSONCollection(dataObj, "predefinedFieldTypes", predefinedFieldTypes, false);
				}
				
				if(logTypesForFieldTypes != null) {
					addJSONCollection(dataObj, "logTypesForFieldTypes", logTypesForFieldTypes, false);
				}
				
				responseMessage.setData(dataObj);
					
			}
			
			// Fallback for non-json result types: the same collections are added as message
			// collections.
			if(responseMessage.getData() == null) {
				if(logsList != null) {
					addMessageCollection(responseMessage, "logs", logsList, true);
				}
				
				if(filteredLogsIdsList != null) {
					addMessageCollection(responseMessage, "filteredLogsIds", filteredLogsIdsList, true);
				}
				
				if(predefinedLogTypes != null) {
					addMessageCollection(responseMessage, "predefinedLogTypes", predefinedLogTypes, false);
				}
				
				if(predefinedFieldTypes != null) {
					addMessageCollection(responseMessage, "predefinedFieldTypes", predefinedFieldTypes, false);
				}
				
				if(logTypesForFieldTypes != null) {
					addMessageCollection(responseMessage, "logTypesForFieldTypes", logTypesForFieldTypes, false);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get logs admin info for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to logs admin info for message " + getErrorProperties(message), e);
		}
	}
	
	/**
	 * A parse failure, or a parse response carrying an error message, sets the error and returns
	 * an empty list. The caller then carries on with whatever else it gathered. The parsed sources
	 * are the keys of sourcesToQueries, which rootModule expands into its logs. Logs for which
	 * getLogInfo returns null or an empty string are left out.
	 */
	protected ArrayList<String> getLogsListByQuery(UserContext user, String query, String type, boolean idOnly, Set<String> logTypesForFieldTypes) throws IOException {
		ArrayList<String> result = new ArrayList();
		
		
		HashMap sourcesToQueries = null;
		SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(user, query);
		if(parseResponse == null) {
			responseMessage.setError("Failed to recieve logs with query " + query);
			return result;
		}
		if(parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0) {
			responseMessage.setError("Failed to recieve logs with query " + query + " , cause by " + parseResponse.getErrorMessage());
			return result;
		}
		sourcesToQueries = parseResponse.getSourcesToQueries();
		
		if(sourcesToQueries != null) {
			LogsManager logsMgr = LogsManager.getInstance();
			
			zalmerio.eye.Module m = SiteManagment.getInstance().getModuleMemberManager().getModuleFromId("rootModule");
	        
	        List<ModuleMember> logsList = null;
	        if(m != null) {
	         logsList = m.getDeepLogs(user, sourcesToQueries.keySet());
	        }
	        
	        if(logsList != null) {
	        	Iterator<ModuleMember> it = logsList.iterator();
				while(it.hasNext()) {
					String logId = it.next().getId(); 
					String logStr = getLogInfo(logsMgr, logId, type, idOnly, logTypesForFieldTypes);
					if(logStr != null && logStr.length() > 0) {
						result.add(logStr);
					}
				}
	        }
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	protected String getLogInfo(LogsManager logsMgr, String logId, String type, boolean idOnly, Set<String> logTypesForFieldTypes) {
		
		LogManager log = logsMgr.getLogManager(logId);
		if(log == null) {
			return null;
		}
		
		LogInfo info = log.getLogInfo();
		
		JSONObject dataObj = new JSONObject();
		dataObj.put("id", logId);
		if(!idOnly) {
			dataObj.put("name", info.getLbmName());
			dataObj.put("path", info.getPathToRoot());
		}
		
		boolean isAll = (type == null || type.equalsIgnoreCase("all") ? true : false);
		
		if(!idOnly && (isAll || type.equalsIgnoreCase("logType"))) {
			dataObj.put("logTypes", info.getSourceTypes());
		}
		
		LogBrowsingManager lbm = null;
		if(!idOnly && (isAll || type.equalsIgnoreCase("fieldType"))) {
			
			if(logTypesForFieldTypes != null) {
				String sourceTypes = info.getSourceTypes();
				if(sourceTypes != null) {
					// Source types are split on commas and trimmed, so "web, iis" adds "web" and
					// "iis".
					String[] sourceTypesArr = sourceTypes.split(",");
					if(sourceTypesArr != null) {
						for(int i=0; i < sourceTypesArr.length; i++) {
							String sourceType = sourceTypesArr[i].trim();
							if(!logTypesForFieldTypes.contains(sourceType)) {
								logTypesForFieldTypes.add(sourceType);
							}
						}
					}
				}
			}
			
			boolean added = false;
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(logId, true, false);
				if(lbm != null) {
					RecordMask mask = lbm.getRecordMask();
					
					// Columns are joined with "*;*" and each is written as name^fieldTypes, with
					// an empty type when none. Columns date (no type) and ip (type "ip") give
					// "date^*;*ip^ip".
					StringBuffer buffer = new StringBuffer();
					MaskColumn[] col = mask.getMaskColumns();
					for(int i=0; i < col.length; i++) {
						MaskColumn maskColumn = col[i];
						if(i > 0) {
							buffer.append("*;*");
						}
						buffer.append(maskColumn.getName());
						buffer.append("^");
						String fieldType = maskColumn.getFieldTypes();
						if(fieldType == null || fieldType.length() == 0) {
							fieldType = "";
						}
						buffer.append(fieldType);
					}
					dataObj.put("fieldTypes", buffer.toString());
					added = true;
				}
			} catch (Exception e) {}
			
			// For fieldType requests a log without field info is dropped entirely, while for "all"
			// it is kept without fieldTypes.
			if(!added && type.equalsIgnoreCase("fieldType")) {
				return null;
			}
		}
		
		return dataObj.toJSONString();
	}
}
