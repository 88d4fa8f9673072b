/*
 * Reports on the health of a set of reports for a support query. processSupportQuery takes report
 * names, report ids, runtime-count bounds and a last-run age limit from the query, or from the
 * values loaded by setConfiguration when the query is a default one. It looks each report up in
 * the ReportsManager singleton and adds one ReportInfo per entry to the result data. It then sets
 * a health state and echoes the parameters it used back as query properties through
 * createQueryData. updateSupportData packs the configured values into the shape that
 * processSupportQuery reads back.
 */
package zalmerio.eye.support.handlers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.reports.ReportInfo;
import zalmerio.support.reports.ReportsInfoResultData;

public class ReportsInfoHandler extends SupportQueryHandler {

	public final static String REPORT_NAMES_ATT = "reportNames";
	public final static String REPORT_IDS_ATT = "reportIds";
	public final static String REPORTS_SEP = ","; 
	public final static String MIN_RUNTIMES_ATT = "minRuntimes";
	public final static String MAX_RUNTIMES_ATT = "maxRuntimes";
	public final static String LAST_RUN_ATT = "lastRun";
	
	/**
	 * Filled only by setConfiguration, read only when the query is a default one, and handed to
	 * the support query as-is by updateSupportData.
	 */
	protected HashSet reportNames = new HashSet();
	protected HashSet reportIds = new HashSet();
	/**
	 * -1 switches the matching check off. lastRun is compared with System.currentTimeMillis()
	 * minus the last runtime's getRunningTime(), so it uses the same unit as that difference.
	 */
	protected int minRuntimes = -1;
	protected int	maxRuntimes = -1;
	protected long lastRun= -1L;

	
	
	@Override
	protected void processSupportQuery(SupportQuery query) {
		// Counts lookups by name or by id that found no report; any nonzero count makes the state
		// critical.
		double missingReports = 0;
		boolean minRuntimesError = false;
		boolean maxRuntimesError = false;
		boolean lastRunError = false;
		HashSet repNames = (HashSet)query.getQueryObject(REPORT_NAMES_ATT);
		HashSet repIds = (HashSet)query.getQueryObject(REPORT_IDS_ATT);
		String minRsStr = (String)query.getQueryObject(MIN_RUNTIMES_ATT);
		// A missing or empty string means -1 (check off); a non-numeric string makes parseInt
		// throw NumberFormatException.
		int min = minRsStr!= null && minRsStr.length() > 0? Integer.parseInt(minRsStr):-1;
		String maxRsStr = (String)query.getQueryObject(MAX_RUNTIMES_ATT);
		int max = maxRsStr!= null && maxRsStr.length() > 0? Integer.parseInt(maxRsStr):-1;
		String lastRunStr = (String)query.getQueryObject(LAST_RUN_ATT);
		long  lastExecution = lastRunStr!= null && lastRunStr.length() > 0? Long.parseLong(lastRunStr):-1L;
		
		// A default query drops everything it carried and uses the configured fields, including
		// the numeric limits.
		if(query.isDefault()) {
			repNames = reportNames;
			repIds = reportIds;
			min = minRuntimes;
			max = maxRuntimes;
			lastExecution = lastRun;
		}
		
		ReportsManager reportMgr = ReportsManager.getInstance();
		Iterator it = repNames.iterator();
		ReportsInfoResultData reportsData = new ReportsInfoResultData();
		while(it.hasNext()) {
			String name = (String)it.next();
			Report report = reportMgr.getReportByName(name);
			ReportInfo reportInfo = null;
			// An unknown name still gets an entry, with "NA" id and description, -1 counts and the
			// last flag false, so the caller sees which name failed.
			if(report == null) {
				reportInfo = new ReportInfo("NA",name,"NA",-1,-1L,false);
				missingReports ++;
			}
			else{
				ReportRuntime[] runtimes = report.getRuntimeReports();
				ReportRuntime lastReportRuntime = report.getLastReportRuntime();
				int totalRuntimes = runtimes== null? 0:runtimes.length;
				// The three limit checks run only in this name loop; reports listed by id are
				// reported but never tested against them.
				if(min != -1 && totalRuntimes < min) {
					minRuntimesError = true;
				}
				if(max != -1 && totalRuntimes > max) {
					maxRuntimesError = true;
				}
				long lastRuntimeExecution = lastReportRuntime==null?-1:lastReportRuntime.getRunningTime();
				// Example: limit 3600000, last run 7200000 earlier gives 7200000 > 3600000, an
				// error. A report with no runtime uses -1, so the difference is the current time
				// plus one, which trips any smaller limit.
				if(lastExecution != -1 && (System.currentTimeMillis() - lastRuntimeExecution) > lastExecution) {
					lastRunError = true;
				}
	 			reportInfo = new ReportInfo(report.getId(),report.getReportName(),report.getDescription(),totalRuntimes,lastRuntimeExecution,true);
			}
			reportsData.addReportInfo(reportInfo);
		}
		it = repIds.iterator();
		while(it.hasNext()) {
			String id = (String)it.next();
			Report report = reportMgr.getReportById(id,true);
			ReportInfo reportInfo = null;
			if(report == null) {
				// The placeholder for a missing id carries this handler's name in the name slot.
				reportInfo = new ReportInfo("NA",this.name,"NA",-1,-1L,false);
				missingReports ++;
			}
			else{
				ReportRuntime[] runtimes = report.getRuntimeReports();
				ReportRuntime lastReportRuntime = report.getLastReportRuntime();
				int totalRuntimes = runtimes== null? 0:runtimes.length;
				long lastRun = lastReportRuntime==null?-1:lastReportRuntime.getRunningTime();
	 			reportInfo = new ReportInfo(report.getId(),report.getReportName(),report.getDescription(),totalRuntimes,lastRun,true);
			}
			reportsData.addReportInfo(reportInfo);
		}
		queryResult.setData(reportsData);
		// 0 = healthy, 5 = warning, 10 = critical
		int healthState = missingReports>0||minRuntimesError||lastRunError?
				10:0;
		// Too many runtimes only gives a warning (5), and only when none of the critical
		// conditions above held.
		if(healthState == 0) {
				healthState = maxRuntimesError?5:0;
		}
		queryResult.setHealthState(healthState);	
		// Echoes the values actually used, so a default query reports the configured ones.
		createQueryData(repNames, repIds, min,max,lastExecution);
	}

	/**
	 * Joins each set with REPORTS_SEP in the set's iteration order, for example {"a","b"} to "a,b"
	 * or "b,a". Empty strings and -1 values add no property.
	 */
	protected  void createQueryData(HashSet repNames, HashSet repIds,
			long min, long max, long lastExecution) {
		 String s = "";
		 if(repNames != null) {
			 Iterator it = repNames.iterator();
			 while(it.hasNext()) {
				String name = (String)it.next(); 
				 if(s.length() >0) {
					 s+=REPORTS_SEP;
				 }
				 s+=name;
			 }
			
		 }
		 if(s.length() > 0) {
			 queryResult.addQueryProperty(REPORT_NAMES_ATT, s);
		 }
		 s = "";
		 if(repIds != null) {
			 Iterator it = repIds.iterator();
			 while(it.hasNext()) {
				String id = (String)it.next(); 
				 if(s.length() >0) {
					 s+=REPORTS_SEP;
				 }
				 s+=id;
			 }
			
		 }
		 if(s.length() > 0) {
			 queryResult.addQueryProperty(REPORT_IDS_ATT, s);
		 }
		 if(min != -1) {
			 queryResult.addQueryProperty(MIN_RUNTIMES_ATT,String.valueOf(min) );
		 }if(max != -1) {
			 queryResult.addQueryProperty(MAX_RUNTIMES_ATT,String.valueOf(max) );
		 }
		 if(lastExecution != -1) {
			 queryResult.addQueryProperty(LAST_RUN_ATT,String.valueOf(lastExecution) );
		 }
		 
	}

	/**
	 * Reads the comma-separated name and id lists and the three numeric limits from the element's
	 * attributes. Items are added to the existing sets, so repeated calls accumulate them.
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String attValue = XMLUtil.getAttribute(elem,REPORT_NAMES_ATT,null);
		if(attValue != null) {
			// split does not trim, so "a, b" stores " b", which will not match a report named "b".
			String[] items = attValue.split(REPORTS_SEP);
			for(int i = 0; i < items.length; i ++) {
				reportNames.add(items[i]);
			}
		}
		attValue = XMLUtil.getAttribute(elem,REPORT_IDS_ATT,null);
		if(attValue != null) {
			String[] items = attValue.split(REPORTS_SEP);
			for(int i = 0; i < items.length; i ++) {
				reportIds.add(items[i]);
			}
		}

		// -1 is passed as the fallback so an absent attribute leaves the matching check off.
		minRuntimes = XMLUtil.getAttribute(elem,MIN_RUNTIMES_ATT,-1);
		maxRuntimes = XMLUtil.getAttribute(elem,MAX_RUNTIMES_ATT,-1);
		lastRun = XMLUtil.getAttribute(elem,LAST_RUN_ATT,-1);
	}
	/**
	 * Numbers are stored as strings and the sets as HashSets, because processSupportQuery casts
	 * query objects to exactly those types.
	 */
	@Override
	protected void updateSupportData() {
		HashMap<String,Object> queryData = new HashMap<String,Object>();
		queryData.put(REPORT_NAMES_ATT,reportNames);
		queryData.put(REPORT_IDS_ATT,reportIds);
		queryData.put(MIN_RUNTIMES_ATT,String.valueOf(minRuntimes));
		queryData.put(MAX_RUNTIMES_ATT,String.valueOf(maxRuntimes));
		queryData.put(LAST_RUN_ATT,String.valueOf(lastRun));
		supportQuery.setQueryData(queryData);
	}

}
