/*
 * Generates a report runtime by running each selected sub-report's generator in turn, collecting
 * the sub-report runtimes and folding their statuses into one, with audit entries at start, cancel
 * and finish. generateReport gives the runtime its id and base folder: a timestamped data folder
 * for a top-level run, or a folder under the parent runtime named after the report id. It then
 * applies the custom start and end points to the report's date filter, and a clone of the filter
 * collection taken beforehand is put back when generation ends. stopGenerating may be called from
 * another thread while a run is in progress, so the current sub-report generator is assigned under
 * the object's lock. run is the resource-consumer entry point: it takes the job status and parent
 * from the request, generates, saves the data, registers the runtime with a group parent and
 * widens the resource info's time window.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.group.ReportGroupRuntime;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.ReportResourceInfo;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class ReportGenerator implements ZalmeRioSystemProcess, ResourceConsumer{
	public static final String REPORT_GENERATOR_TAG = "ReportGenerator";
	public static final String ATT_CLASS_KEY = "classKey";
	/**
	 * Missing attribute reads as true, the default passed in setConfiguration.
	 */
	public static final String SAVE_RUNTIMES_ATT = "saveRuntimes";
	
	protected Logger log = Logger.getLogger(getClass());
	protected Report report = null;
	/**
	 * Set by stopGenerating and polled in the sub-report loop and after it; reset to false at the
	 * start of each generateReport.
	 */
	protected boolean isCanceled = false;
	/**
	 * Generator of the sub-report now running, assigned only inside synchronized(this) so
	 * stopGenerating can forward a stop to it; set back to null after a run that was not canceled.
	 */
	protected SubReportGenerator subReportGenerator;
	/**
	 * Holds the timestamp id of the last top-level runtime; nested runs use a local id instead.
	 */
	protected String id;
	protected JobStatus jobStatus; 
	/**
	 * When true, runtime start and end are read from the date filter before the sub-reports run;
	 * otherwise after them, and not at all if canceled.
	 */
	protected boolean doReportRuntimeAtStart = false;
	/**
	 * When false, runtime folders are still set as base files but never created on disk.
	 */
	protected boolean saveRuntimeReports = true;
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	/**
	 * Custom window in epoch milliseconds; only values greater than 0 are applied, so -1 means
	 * unset.
	 */
	protected long customStartTime = -1;
	protected long customEndTime = -1;
	
	protected ReportGenerationRequest reportGenerationRequest;
		
	public ReportGenerator(){
		
	}
	
		
	public ReportGenerator(Report report){
		this.report = report;
	}
	
	public void setConfiguration(Element elem) {
		if(elem != null){
			setSaveRuntimeReports(XMLUtil.getAttribute(elem,SAVE_RUNTIMES_ATT,true));
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPORT_GENERATOR_TAG);
		// Records the concrete class, so a subclass is written as itself.
		elem.setAttribute(ATT_CLASS_KEY,getClass().getName());
		elem.setAttribute(SAVE_RUNTIMES_ATT,String.valueOf(isSaveRuntimeReports()));
		return elem;
	}
		
	public ReportRuntime generateReport(){
		// A null parent makes this a top-level run with its own timestamped folder.
		return generateReport(null);	
	}
	
	public ReportRuntime generateReport(ReportRuntime parentReportRuntime){
		// Replaces any job status held in the field with a fresh one, which this run then reports
		// to.
		createJobStatus();
		return generateReport(parentReportRuntime, jobStatus);		
	}
	
	public ReportRuntime generateReport(ReportRuntime parentReportRuntime, JobStatus jobStatus){
		// With a limited license and the data volume exceeded, generation is refused before any
		// runtime is created and null is returned after an audit entry.
		if(ZalmerioLicenseManager.getInstance().isLimitedLicense() && SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded()){
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Report",
					"REPORTS", "Cancel generation of report " + 
					(getReport() != null?getReport().getReportName():"n/a") + " - slot data size limitation has been exceeded"); 
			return null;
		}
		
		
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Report",
				"REPORTS", "start generating report " +
				(getReport() != null?getReport().getReportName():"n/a")); 
		
		// Cleared so a stop left over from an earlier run does not cancel this one.
		isCanceled = false;
		ReportRuntime reportRuntime =  createReportRuntime();
		reportRuntime.setRunningTime(System.currentTimeMillis());
		
		// Top-level run: the id is the current time in ms, so for id 123 the folder is <report
		// base>/data/123.
		if(parentReportRuntime == null){
			id = String.valueOf(System.currentTimeMillis());
			reportRuntime.setId(id);
			File runtimeDir = new File(report.getBaseFile(),"data/" + id);
			if(isSaveRuntimeReports()){
				runtimeDir.mkdirs();
			}
			reportRuntime.setBaseFile(runtimeDir);
		}else{
			reportRuntime.setParentReportRuntime(parentReportRuntime);
			
			// Local id, not the field: a child folder is named after the report id; with an empty
			// id the runtime shares the parent's folder and keeps no id of its own.
			String id = getReport().getId();
			if(id == null || id.length() == 0)
				reportRuntime.setBaseFile(parentReportRuntime.getBaseFile());
			else{
				reportRuntime.setId(id);
				
				File f = new File(parentReportRuntime.getBaseFile(), id);
				if(isSaveRuntimeReports()){
					f.mkdirs();
				}
				reportRuntime.setBaseFile(f);
			}			
		}
		
		FilterCollection fc = null;
		// The clone is taken before updateReportDateFilter changes the date filter in place, and
		// the finally block puts the clone back, so custom times affect only this run; with no
		// filters the custom time goes to report.updateTime and is not undone here.
		if(report.getFiltersCollection() != null){
			fc = (FilterCollection)report.getFiltersCollection().clone();
			updateReportDateFilter();
		}
		else
			updateCustomTime(); 
			
		if(doReportRuntimeAtStart)
			updateReportRuntimeDates(reportRuntime);
		
		try{
			geneateSubReports(parentReportRuntime, jobStatus, reportRuntime);
			
			// A canceled run returns null; the finally block still restores the filter collection.
			if(isCanceled){
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Report",
						"REPORTS", "report generation canceled for report " +
						(getReport() != null?getReport().getReportName():"n/a"));
				return null;
			}
			
			if(!doReportRuntimeAtStart)
				updateReportRuntimeDates(reportRuntime);
		}finally{
			report.setFiltersCollection(fc);
		}
		
		// Cleared under the lock so a later stopGenerating does not reach a generator that has
		// already finished.
		synchronized (this) {
			subReportGenerator = null;
		}
		
		// Only a top-level run finishes the job status; a nested run leaves that to its parent.
		if(parentReportRuntime == null && jobStatus != null){
			jobStatus.setFinish(true);
			jobStatus.setCurrentStatus("Generation of report " + getReport().getReportName() + " completed");
			jobStatus.clearStatusHandler();
		}
		
		String reportName = getReport() != null?getReport().getReportName():"n/a";
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Report",
				"REPORTS", "finished generating report " + reportName);	
		
		String resultUrl = "reports/reportsDefinitionView.jsp";
		if(getReport() != null){
			resultUrl = getReport().getResultUrl();
			resultUrl = resultUrl.replaceAll("\\[REPORT_ID\\]", getReport().getId());
			resultUrl = resultUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]",reportRuntime.getId());
		}		
		return reportRuntime;
	}
	
	/**
	 * Status folding, type 0: any error wins and a warning only raises good, so 1, 2, 0 gives 2.
	 * Type 1: an error counts only while still good and any warning overwrites, so 2 then 1 gives
	 * 1, and 1 then 2 stays 1. Other types leave status 0.
	 */
	protected void geneateSubReports(ReportRuntime parentReportRuntime, JobStatus jobStatus, ReportRuntime reportRuntime){
		// status values: 0 = good, 1 = warning, 2 = error
		int status = 0;
		int statusType = getReport().getStatusRuleType();
		SubReport[] subReports =  report.getSubreports();
		ArrayList selectedSubReports = new ArrayList();
		
		// Stops starting new sub-reports as soon as a cancel is seen.
		for(int i = 0; !isCanceled && i < subReports.length ; i++){
			if(subReports[i].isSelected())
			{
				synchronized (this) {
					subReportGenerator = subReports[i].getGenerator();
				}
				
				// Called outside the lock, so stopGenerating can take the lock and stop this
				// generator while it runs.
				SubReportRuntime subReportRuntime = subReportGenerator.generateSubReport(reportRuntime, jobStatus);
				
				// Sub-reports that return null or finish after a cancel are left out of the result
				// and of the status.
				if(subReportRuntime != null && !isCanceled){					
					selectedSubReports.add(subReportRuntime);
					
					switch (statusType) {
					
						case 0:
							if(subReportRuntime.getStatus() == 2) status = 2;
							else if(subReportRuntime.getStatus() == 1 && status == 0) status = 1;
								
						break;
						
						case 1:
							if(subReportRuntime.getStatus() == 2 && status == 0) status = 2;
							else if(subReportRuntime.getStatus() == 1) status = 1;
								
						break;							
					}
				}
			}
		}
		
		reportRuntime.setStatus(status);
		reportRuntime.setSubReports((SubReportRuntime[])selectedSubReports.toArray(new SubReportRuntime[selectedSubReports.size()]));
	}
	
	/**
	 * Subclasses override this to supply their own runtime type.
	 */
	protected ReportRuntime createReportRuntime(){
		return new ReportRuntime();		
	}
	
	public void stopGenerating(){
		// Set before taking the lock, so the loop stops even when no sub-report generator is
		// current.
		isCanceled = true;
		
		synchronized (this) {
			if(subReportGenerator!=null)
				subReportGenerator.stopGenerating();
			
			if(jobStatus != null)
				jobStatus.setFailed(true);
		}	
	}
		
	protected void updateReportRuntimeDates(ReportRuntime reportRuntime){
		updateReportRuntimeDates(reportRuntime, report.getFiltersCollection());
	}
	
	/**
	 * Uses only the first DateFilter; a missing bound triggers updateMinTime, and bounds still
	 * null leave the runtime's times as they were.
	 */
	protected void updateReportRuntimeDates(ReportRuntime reportRuntime, FilterCollection col){
		if(col != null){
			List list = col.getByName("DateFilter");
			
			if(list != null && list.size() > 0){
				DateFilter filter = (DateFilter)list.get(0);
				
				if(filter.getMinDate() == null || filter.getMaxDate() == null)
					filter.updateMinTime();
		
				Date date = filter.getMinDate();
				
				if(date != null) reportRuntime.setStartTime(date.getTime());
				
				date = filter.getMaxDate();
				
				if(date != null) reportRuntime.setEndTime(date.getTime());
				
			}
		}
	}

	/**
	 * Custom points override the first date filter's bounds, then updateMinTime runs and time type
	 * and gap are set to -1; without a date filter the custom time goes to the report instead.
	 */
	protected void updateReportDateFilter() {
		FilterCollection col = report.getFiltersCollection();
		
		boolean found = false; 
		
		if(col != null){
			List list = col.getByName("DateFilter");
			
			if(list != null && list.size() > 0){
				DateFilter filter = (DateFilter)list.get(0);
				
				if(customStartTime > 0)
					filter.setMinDate(new Date(customStartTime));
				
				if(customEndTime > 0)
					filter.setMaxDate(new Date(customEndTime));
				
				filter.updateMinTime();	
				
				filter.setTimeType(-1);
				filter.setTimeGap(-1);
				found = true;
			}
		}
		
		// no date filter found - apply the custom start and end time to the report
		if(!found)
			updateCustomTime();
	}
	
	protected boolean updateCustomTime() {
		// Returns the report's own result; false when neither custom point is set.
		if(customStartTime > 0 || customEndTime > 0)
			return report.updateTime(customStartTime, customEndTime);
		
		return false;
	}	
	
	public ReportRuntime updateReportRuntime(ReportRuntime reportRuntime,JobStatus jobStatus){
		// Base version returns the runtime unchanged.
		return reportRuntime;
	}
	
	/**
	 * @return Returns the report.
	 */
	public Report getReport() {
		return report;
	}
	/**
	 * @param report The report to set.
	 */
	public void setReport(Report report) {
		this.report = report;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus reportStatus) {
		this.jobStatus = reportStatus;
	}
	
	public JobStatus createJobStatus(){
		jobStatus = new JobStatus();
		return jobStatus;
	}

	/**
	 * @return the doReportRuntimeAtStart
	 */
	public boolean isDoReportRuntimeAtStart() {
		return doReportRuntimeAtStart;
	}

	/**
	 * @param doReportRuntimeAtStart the doReportRuntimeAtStart to set
	 */
	public void setDoReportRuntimeAtStart(boolean doReportRuntimeAtStart) {
		this.doReportRuntimeAtStart = doReportRuntimeAtStart;
	}

	/**
	 * @return the saveRuntimeReports
	 */
	public boolean isSaveRuntimeReports() {
		return saveRuntimeReports;
	}

	/**
	 * @param saveRuntimeReports the saveRuntimeReports to set
	 */
	public void setSaveRuntimeReports(boolean saveRuntimeReports) {
		this.saveRuntimeReports = saveRuntimeReports;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.system.ZalmeRioSystemProcess#stop()
	 */
	public void stop() {
		stopGenerating();
	}
	
	/**
	 * Registers this generator as a system process under a new id, with the host looked up from
	 * the report's source; does nothing when no report is set.
	 */
	public void addProcessInfo(UserContext context, JobStatus status, String desc){
		if(report != null){
			String id = ZalmeRioSystemMnager.getInstance().getNextId();
			
			String sourceId = getReport().getSourceByElement();
			String host = null;
			
			if(sourceId != null)
				host = HostsManager.getInstance().getCachedHostForLog(sourceId);
			
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("REPORTS", id, report.getReportName(), desc, this, context, status, report.getCpuLimitation(),
			"Report",getReport().getId(),getReport().getReportName(),host);
			
			if(processInfo != null)
				ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}		
	}
	
	public void removeProcessInfo(){
		if(processInfo != null)
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
	}

	
	public void updateStartPoint(){
		// Marks now as the custom start for the next generation.
		customStartTime = System.currentTimeMillis();
	}
	
	public void updateEndPoint(){
		customEndTime = System.currentTimeMillis();
	}

	public void dispose() {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.util.resource.ResourceConsumer#run(zalmerio.eye.util.resource.ResourceConsumptionInfo)
	 */
	public void run(ResourceConsumptionInfo info) throws Exception {
		// Generation below runs top-level with a null parent, so the runtime gets its own
		// timestamped folder; the parent from the request is used only to register the result with
		// a group.
		ReportRuntime parentReportRuntime = reportGenerationRequest != null ? reportGenerationRequest.getParentReportRuntime() : null;
		
		if(reportGenerationRequest != null)
			setJobStatus(reportGenerationRequest.getJobStatus());
		
		if(getJobStatus() == null)
			createJobStatus();
			
		ReportRuntime runtime = generateReport(null,jobStatus);
		
		// Null means refused or canceled, so nothing is saved or registered.
		if(runtime != null){			
			runtime.saveData();
			
			if(parentReportRuntime instanceof ReportGroupRuntime){
				String repId = getReport() != null ? getReport().getId() : null;
				ReportGroupRuntime runtimeGroup = (ReportGroupRuntime)parentReportRuntime;
				
				if(repId != null)
					runtimeGroup.addReportRuntime(repId, runtime.getId());
			}			
			
			// Widens the resource window to cover the runtime: info window 100 to 200 with runtime
			// 50 to 250 becomes 50 to 250; runtime 150 to 180 leaves it unchanged. A non-positive
			// info start takes the runtime's start as is.
			if(info != null && (info instanceof ReportResourceInfo)){
				ReportResourceInfo repResInfo = (ReportResourceInfo)info;
				long[] startEndTime = repResInfo.getStartEndTime();
				long startTime = startEndTime[0];
				long endTime = startEndTime[1];
				
				boolean updateTimes = false;
				
				if(startTime <=0 || (runtime.getStartTime()> 0 && runtime.getStartTime() < startTime)){
					startTime = runtime.getStartTime();
					updateTimes = true;
				}
				
				if(runtime.getEndTime() > 0 && runtime.getEndTime() > endTime){
					endTime = runtime.getEndTime();
					updateTimes = true;
				}
				
				if(updateTimes)
					repResInfo.setStartEndTime(startTime, endTime);
			}				
		}
	}
	/**
	 * @return the reportGenerationRequest
	 */
	public ReportGenerationRequest getReportGenerationRequest() {

		return reportGenerationRequest;
	}
	/**
	 * @param reportGenerationRequest the reportGenerationRequest to set
	 */
	public void setReportGenerationRequest(ReportGenerationRequest reportGenerationRequest) {
		this.reportGenerationRequest = reportGenerationRequest;
	}
	
	
	
}
