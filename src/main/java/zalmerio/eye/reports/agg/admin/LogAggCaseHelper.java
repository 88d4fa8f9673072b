/*
 * Finds the log browsing manager for a log id. A file named after the id in the report's conf
 * directory is preferred, and the site-wide manager for that id is the fallback. The task overload
 * takes the report from the task's sub-report, then delegates to the report overload.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.Report;

public class LogAggCaseHelper {
	
	protected static final Logger log = Logger.getLogger(LogAggCaseHelper.class);
	
	public static LogBrowsingManager getLogBrowsingManager(String logId, AggCaseTask task) throws Exception{
		if(logId==null || logId.length()==0)
			return null;
		return getLogBrowsingManager(logId,(task!=null && task.getAggSubReport()!=null)?task.getAggSubReport().getReport():null);
	}
	
	public static LogBrowsingManager getLogBrowsingManager(String logId, Report rep) throws Exception{
		if(logId==null || logId.length()==0)
			return null;
		LogBrowsingManager lbm  = null;
		if(rep != null ){
			File baseDir = rep.getBaseFile();
			if(baseDir != null){
				// For example, log id "web" under base directory /r resolves to /r/conf/web.xml.
				File logFile = new File(baseDir,"conf/"+logId+".xml");
				if(logFile.exists())
					try{
						lbm = SiteManagment.getInstance().getLogBrowserFromFile(logFile);
						lbm.setTemporary(true);
					}catch(Exception e){
					}
			}
		}
		if(lbm==null){
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		}
		return lbm;
	}
	


}
