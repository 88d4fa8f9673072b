/*
 * Reports, for each log, how many reports, monitors, dashboards and collectors refer to it.
 * setConfiguration reads a comma-separated list of log ids. processSupportQuery takes the log
 * members visible to the user and keeps either the query's expected ids, the configured ids for a
 * default query, or every log when no ids apply. It then looks up each kept id in the
 * cross-reference maps. updateSupportData and clone carry the configured id set into the query
 * data and into copies of the handler.
 */
package zalmerio.eye.support.handlers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LogCrossReferenceHelper;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.statistics.LogStatisticsInfo;
import zalmerio.support.statistics.LogsStatisticsInfoResultData;

public class LogsStatisticsInfoHandler extends SupportQueryHandler {
	
	
	
	
	public static final String LOGS_IDS_ATT = "logsIds";
	
	
	
	public static final String LOGS_SEP = ",";
	
	
	protected static final Logger log = Logger.getLogger(IndexInfoHandler.class);
	
	
	protected HashSet logsIds = new HashSet();
	
	protected HashMap logsIndexInformationMap = new HashMap();
	
	
	
	
	
	
	/**
	 * Ids are added to the existing set without trimming, so "a, b" stores " b" with a leading
	 * space.
	 */
	public  void setConfiguration(Element elem){
	
		super.setConfiguration(elem);
		
		String logsIdsValue =  XMLUtil.getAttribute(elem, LOGS_IDS_ATT, null);
		if(logsIdsValue != null){
			String[] lbms = logsIdsValue.split(LOGS_SEP);
			for(int i = 0; i < lbms.length; i++){
				logsIds.add(lbms[i]);
			}
		}
		
		
		
	
	}
	
	
	
	
	
	
	public LogsStatisticsInfoHandler() {
		
	}
	
	/**
	 * Ids come from the query only when it is an IndexStatusQuery; any other query type leaves
	 * lbmIds null and reports every log except merge logs.
	 */
	public void processSupportQuery(SupportQuery query	){
		
		SiteManagment mgmt = SiteManagment.getInstance();
		// Each map is keyed by log id and holds a List per log; the size of that list is the count
		// reported for the log.
		HashMap logsReports = LogCrossReferenceHelper.getReportsByLogs();
		HashMap logsMonitors = LogCrossReferenceHelper.getVerifiersByLogs();
		HashMap logsDashboards = LogCrossReferenceHelper.getDashboardsByLogs();
		HashMap logsCollectors = LogCrossReferenceHelper.getReportsByLogs();		
		
		ModuleMember[] mema = null;
		
	
		WebSecurityManager securityMgr = WebSecurityManager.getInstance();
		// With security on, the member list is limited to the user in the query's "userSecurity"
		// object; a failed lookup is logged and mema stays null.
		if(securityMgr.isSecurityEnabled()){
					
			try{		
				
				UserSecurity userSec = query != null ? (UserSecurity)query.getQueryObject("userSecurity") : null;
				UserContext userContext = new UserContext();
				if(userSec != null){
					userContext.setUser(userSec);
				}				
				mema = mgmt.getAllLogBrowsersIds(userContext,false);
			}
			catch(Exception e){
				log.error("Failed to get log browsers ids",e);
			}
		}		
		else{ 
			
			try{
				mema = mgmt.getAllLogBrowsersIds();
			}
			catch(Exception e){
				log.error("Failed to get log browsers ids",e);
			}
		}
		
		IndexStatusQuery indexQuery = null;
		
		if(query instanceof IndexStatusQuery)
			indexQuery = (IndexStatusQuery)query;
		
		HashSet lbmIds = indexQuery != null ? indexQuery.getExpectedIndexedLogIds() :  null;
		HashSet foundLbmIds = lbmIds != null ? (HashSet)lbmIds.clone() : null;		
	
		// A default query replaces the expected ids with the configured logsIds.
		if(query != null && query.isDefault()){
			lbmIds = logsIds;
		}
	
	
		LogsStatisticsInfoResultData logsData = new LogsStatisticsInfoResultData();
		
		boolean allLogs = lbmIds == null || lbmIds.size() == 0;
		
		
		for(int i = 0; i < mema.length; i++){
			
			
			if(mema[i].getLogType() != null && mema[i].getLogType().equals("MergeLog")){
				continue;
			}				
			
			String id = mema[i].getId();
			
			
				// Unlike the index handler, all-logs mode here does not require indexing to be
				// enabled.
				if(!allLogs){				
				if(!lbmIds.contains(id)){
					continue;
				}
				else{
					if(foundLbmIds != null){
					foundLbmIds.remove(id);
				}
					
			   }
			}
			
			
			String name = mema[i].getName();			
			
			
			List logReports = (List)logsReports.get(id);
			// A log with no entry in a map gets a count of 0.
			int numReports = logReports != null ? logReports.size() : 0;
			
			List logMonitors = (List)logsMonitors.get(id);
			int numMonitors = logMonitors != null ? logMonitors.size() : 0;
			
			List logDashboards = (List)logsDashboards.get(id);
			int numDashboards = logDashboards != null ? logDashboards.size() : 0;
			
			List logCollectors = (List)logsCollectors.get(id);
			int numCollectors = logCollectors != null ? logCollectors.size() : 0;
			
			
			LogStatisticsInfo logStatInfo = new LogStatisticsInfo(id, name, numReports, numMonitors, numDashboards, numCollectors);
			logsData.addLogStatisticsInfo(logStatInfo);
			
			
		}
	
		
		queryResult.setData(logsData);
		
	
		createQueryData(lbmIds);
	
	}
	
	/**
	 * Joins the ids with commas and adds the property only when the result is not empty, so a null
	 * or empty set adds nothing.
	 */
	protected void createQueryData(HashSet logsIds){
		String s = "";
		if(logsIds != null){			
			Iterator it = logsIds.iterator();
			while(it.hasNext()){
				String appId = (String)it.next();
				if(s.length() > 0){
					s += LOGS_SEP;
				}
				s += appId;
			}
		}
		if(s.length() > 0){
		  queryResult.addQueryProperty(LOGS_IDS_ATT,s);
		}
	}
	
	
	
	
	public SupportQuery createSupportQuery(){
		return createSupportQuery(null);
	}
	
	
	

	@Override
	protected void updateSupportData() {
		// Stores the configured set itself, not a copy, under the logs ids key in the current
		// supportQuery, so that query must exist before this runs.
		HashMap queryData = new HashMap();
		queryData.put(LOGS_IDS_ATT, logsIds);		
		supportQuery.setQueryData(queryData);		
	}
	
	public Object clone(){
		LogsStatisticsInfoHandler result = null;
		// The id set is copied so that later changes to the clone's ids do not affect this
		// handler.
		result = (LogsStatisticsInfoHandler)super.clone();
		
		HashSet set = logsIds != null ? (HashSet)logsIds.clone() : null;
		result.logsIds = set;		
		return result;
	}

	

	

	
	

}
