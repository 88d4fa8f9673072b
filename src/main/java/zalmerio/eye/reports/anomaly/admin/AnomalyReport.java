/*
 * An anomaly report that finds its stored runs by time and merges their per-log anomaly totals
 * into one AnomalyResults. getAnomalyResults gets the log ids for a type and id from
 * SiteManagment. It picks the runs that overlap the time window with getReportRuntimesByTime,
 * loads each run's totals.xml for each log with loadAnomlayResults, and folds them together with a
 * MaxDeviationResultsLogic. It also keeps a list of logics and the last execution time.
 */
package zalmerio.eye.reports.anomaly.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnomalyReport extends Report{
	
	protected List logics;
	protected long lastExecution;
	
	protected static Logger log = Logger.getLogger(AnomalyReport.class);

	public AnomalyReport(){
		logics = new LinkedList();
	}
	
	/**
	 * Returns null when the file is missing or does not parse. The root element names the results
	 * class to create, and the results' base file is set to the file's directory.
	 */
	public AnomalyResults loadAnomlayResults(File file){
		if(!file.exists())
			return null;
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if(doc == null)
			return null;
		
		Element elem = doc.getDocumentElement();
		AnomalyResults results = (AnomalyResults)Configurator.createInstance(elem);
		results.setConfiguration(elem);
		results.setBaseFile(file.getParentFile());
		return results;
	}
	
	/**
	 * Keeps runs that start in [startTime, endTime), or that start earlier but end after
	 * startTime; an endTime of 0 or less leaves the window open. Example: a window of 100–200
	 * keeps runs 150–250 and 50–120 but not 50–100 or 200–300. The result is sorted and is empty
	 * when nothing matches.
	 */
	public ReportRuntime[] getReportRuntimesByTime(long startTime,long endTime){
		ArrayList list = new ArrayList();
		ReportRuntime[] runtimes = getRuntimeReports();
		
		if(runtimes != null && runtimes.length > 0){
			for(int i = 0; i < runtimes.length; i++){
				if(runtimes[i].getStartTime() >= startTime){
					if(endTime <= 0 || runtimes[i].getStartTime() < endTime)
						list.add(runtimes[i]);
				}else if (runtimes[i].getEndTime() > startTime){
					list.add(runtimes[i]);
				}
			}
		}
		
		Collections.sort(list,ReportRuntime.reportRuntimeComparator);
		return (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);

	}
	
	public AnomalyResults getAnomalyResults(long startTime,long endTime, String type,String id,String dimId,String name,UserContext userContext){
		// Needs non-zero start and end times with end after start, plus both type and id;
		// otherwise it returns null.
		if(startTime == 0 || endTime == 0 || endTime <= startTime || type == null || id  == null)
			return null;
		
		HashSet logsIds =  SiteManagment.getInstance().getLogIds(type,id,userContext);
					
		if(logsIds == null)
			return null;
		
		ReportRuntime[] runtimes = getReportRuntimesByTime(startTime,endTime);
		
		if(runtimes == null || runtimes.length == 0)
			return null;
		
		AnomalyResults results = new AnomalyResults();
		results.setId(id);
		results.setName(name);
		results.setType(type);
		AnomalyResultsLogic logic = new MaxDeviationResultsLogic(); 
		
		// Each run's results are read from its base directory, then the log id, then totals.xml;
		// missing or unparsable files are skipped.
		for(int i =0; i < runtimes.length; i++){
			ReportRuntime r = runtimes[i];
			File baseFile = r.getBaseFile();
			for(Iterator it = logsIds.iterator();it.hasNext();){
				String logId = (String)it.next();
				File logResultsDir = new File(baseFile,logId);
				File logResultsTotalFile = new File(logResultsDir,"totals.xml");
				AnomalyResults logAnomalyResults = loadAnomlayResults(logResultsTotalFile);
				if(logAnomalyResults == null)
					continue;
				else
					results = logAnomalyResults.mergeResults(results, logic);
			}
		}
		
		return results;
	}

	
	public long getLastExecution() {
		return lastExecution;
	}


	public void setLastExecution(long lastExecution) {
		this.lastExecution = lastExecution;
	}


	public List getLogics() {
		return logics;
	}


	public void setLogics(List logics) {
		this.logics = logics;
	}
}
