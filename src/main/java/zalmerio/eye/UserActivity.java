/*
 * Builds, for each user, a newest-first list of the logs they viewed, by reading the audit log's
 * records. loadActivity gets the audit browsing manager and adds a filter collection to its filter
 * manager. It then pulls records in batches of up to MAX_READ_RECORDS and hands each batch to
 * updateFromRecModel. That method parses a log id and name out of the message text and passes them
 * to updateLogsActivityMap. The map is static, so every caller shares it across calls, and
 * lastViewedLogs reads it back through an optional security check.
 */
package zalmerio.eye;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.security.UserSecurity;

public class UserActivity {
	
	/**
	 * Single shared instance handed out by getInstance.
	 */
	private static UserActivity curent = new UserActivity();
	public static final String AUDIT_ID = "audit";
	public static final int MAX_READ_RECORDS = 100;
	public static final int MAX_LOGS_VIEW = 10;
	/**
	 * Column indexes into each audit record: date in column 0, user in column 1, message text
	 * carrying the log id in column 5.
	 */
	public static final int USER_TEXT_FIELD = 1;
	public static final int LOG_ID_TEXT_FIELD = 5;
	public static final int DATE_TEXT_FIELD = 0;
	
	/**
	 * Keyed by lowercased user name or "all". Each value is a LinkedList of UserActivityLogInfo,
	 * newest first, holding at most MAX_LOGS_VIEW entries.
	 */
	protected static HashMap userLogsActivity = new HashMap();
	
	protected static FilterManager filterMgr = null;
	
	static Logger log = Logger.getLogger(UserActivity.class);
	
	public synchronized static UserActivity getInstance(){
		if(log.isDebugEnabled()){
			log.debug("getting user activity instance");
		}
		return curent;
	}
	
	public void loadActivity() throws Exception{
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager auditLbm = null;
		try{
			auditLbm = mgmt.getLogBrowserManager(AUDIT_ID);
			if(auditLbm == null){
				log.error("Can't load audit log.");
				return;
			}
			// filter here
			filterMgr =	auditLbm.getFilterManager();
			// filterMgr must be assigned first, because createFilterManager adds its collection to
			// that field.
			createFilterManager(auditLbm.getRecordMask());
			RecordsMaskTableModel recordsModel =  auditLbm.getNextEntries(MAX_READ_RECORDS);
			int rowIndx = 0;
			// Reading stops at the first null or empty batch.
			while(recordsModel != null && recordsModel.getRowCount() > 0){
				//update users activity structure
				updateFromRecModel(recordsModel);			
				rowIndx++;
				recordsModel =  auditLbm.getNextEntries(MAX_READ_RECORDS);
			}
		}catch(Exception e){
			log.error("Can't load audit log.");
		}finally{		
			if(auditLbm != null){
				auditLbm.dispose();
			}
		}
		
	}
	
	protected void updateFromRecModel(RecordsMaskTableModel model){
		int rowNum = model.getRowCount();
		for(int i = 0;i<rowNum;i++){
			zalmerio.eye.data.Record record = model.getRecordAt(i);		
			String user = (String)record.getFieldAt(USER_TEXT_FIELD);
			String logId = (String)record.getFieldAt(LOG_ID_TEXT_FIELD);
			long recordDate = record.getRecordDate();
			// A record date of -1 means the record has none, so the Date object stored in column 0
			// is used instead.
			Date time = recordDate!=-1 ? new Date(recordDate) :(Date)record.getFieldAt(DATE_TEXT_FIELD);
			// Example: for "view the log Errors [id:17]", beginIndx is 20 and endIndx is 26, so
			// logName becomes "Errors" and logId becomes "17".
			if((logId != null) && logId.indexOf("[id:") >= 0){
				int beginIndx = logId.indexOf("[id:");
				int endIndx = logId.indexOf("]", beginIndx);
				String logName = logId.substring(0, beginIndx);
				logName = logName.replaceAll("view the log", "").trim();
				logId = logId.substring(beginIndx + 4, endIndx);
				long viewTime = time.getTime();
				updateLogsActivityMap(user, logId, logName, viewTime);				
			}
			
		}
	}
	
	/**
	 * Adds three filters to one collection: the message column contains "view the log" (plain
	 * text, case-insensitive), the user column does not contain "audit", and a date filter with a
	 * gap of one month.
	 */
	protected void createFilterManager(RecordMask mask){
		FilterCollection fcman = new FilterCollection();
		// Filtering By String Logged name
		// Log Name
		StringFilter filter1 = new StringFilter(mask);
		{
			FilterField filterField = new FilterField();
			filterField.setEntry("view the log");
			filterField.setCaseSensitive(false);
			filterField.setRegExp(false);
			filterField.setMatchWholeWords(false);
			filter1.setField(filterField);
			filter1.setOperation("contain");
			int[] columnIndxs = { LOG_ID_TEXT_FIELD };
			filter1.setForColumns(columnIndxs);
		}
		
		// exclude entries of the "audit" user
		StringFilter filter2 = new StringFilter(mask);
		{
			FilterField filterField = new FilterField();
			filterField.setEntry(AUDIT_ID);
			filterField.setCaseSensitive(false);
			filterField.setRegExp(false);
			filterField.setMatchWholeWords(false);
			filter2.setField(filterField);
			filter2.setOperation("not contain");
			int[] columnIndxs = { USER_TEXT_FIELD };
			filter2.setForColumns(columnIndxs);
		}
		
		StringFilter[] srrFArr = { filter1,
				filter2 };

		for (int i = 0; i < srrFArr.length; i++) {
			fcman.addFilter(srrFArr[i]);

		}
		
		// date filter for the last month
		DateFilter datefilter = new DateFilter(mask,mask.getDateColumnIndex());
		datefilter.setTimeGap(1);
		datefilter.setTimeTypeMonths();
		datefilter.setTimeOpType(1);
		fcman.addFilter(datefilter);			
		
		filterMgr.addFilterCollection(fcman);
	}
	
	public void updateLogsActivityMap(String user, String logId, String logName,long viewTime){
		// A null user, an empty user, "-" and "--" all collapse into "all". Other names are
		// lowercased, so "Bob" and "bob" share one list.
		user = (user == null || (user != null && (user.length() == 0 || user.equals("--") || user.equals("-"))))?"all":user.toLowerCase();
		LinkedList logsList = (LinkedList)userLogsActivity.get(user);
		if(logsList == null){
			logsList = new LinkedList();			
		}
		UserActivityLogInfo logInfo = new UserActivityLogInfo(logId, logName, viewTime);
		// Any older entry with the same id is removed first, so each log id appears once and moves
		// to the front.
		int foundIndx = containLog(logsList,logId);
		if(foundIndx > -1){
			//remove first
			logsList.remove(foundIndx);
		}
		logsList.addFirst(logInfo);
		// After addFirst the list holds at most 11 entries. Removing index 10 drops the oldest and
		// leaves 10.
		if(logsList.size() > MAX_LOGS_VIEW){
			logsList.remove(MAX_LOGS_VIEW);
		}
		userLogsActivity.put(user, logsList);
	}
	
	/**
	 * Returns a new list in newest-first order. A null userSecurity skips the visibility check.
	 */
	public List lastViewedLogs(String user, UserSecurity userSecurity){
		List list = new LinkedList();
		// Only null maps to "all" here; an empty string or "-" is looked up as given.
		user = (user == null)?"all":user.toLowerCase();
		if(userLogsActivity.containsKey(user)){
			LinkedList logsInfoList = (LinkedList)userLogsActivity.get(user);
			for(int i = 0;logsInfoList != null && i < logsInfoList.size();i++){
				UserActivityLogInfo logInfo = (UserActivityLogInfo)logsInfoList.get(i);
				if(userSecurity == null || userSecurity.isModuleMemberVisible(logInfo.getId()))
					list.add(logInfo);
			}
		}
		return list;
	}
	
	/**
	 * Linear scan that returns the index of the first entry whose id equals the given id, or -1 if
	 * none matches.
	 */
	private int containLog(List list, String id){
		int indx = -1;
		if(list != null && !list.isEmpty()){
			boolean found = false;
		    for(int i =0;!found && i< list.size();i++){
		    	UserActivityLogInfo info = (UserActivityLogInfo)list.get(i);
		    	found = info != null && info.getId().equals(id);
		    	if(found){
		    		indx = i;
		    	}
		    }
		}
		return indx;
	}

}
