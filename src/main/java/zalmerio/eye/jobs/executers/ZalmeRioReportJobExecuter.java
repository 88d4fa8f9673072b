/*
 * Runs one report as a queue job, using the report id from the job details. It skips the run with
 * an audit entry when the host check fails, and applies an optional time-rule filter. It then
 * generates the report while process info is attached. When generation returns a runtime, the data
 * is saved and then either the report's verifier runs, or a PDF attachment is built, optionally
 * copied for export, and passed to each of the report's tasks for queued execution. The report
 * field holds the current report so stop can reach its generator, and dispose clears it.
 */
package zalmerio.eye.jobs.executers;

import java.util.List;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.SystemUserConext;

public  class  ZalmeRioReportJobExecuter extends  ZalmeRioQueueJobExecuter {
	
 
	
	public static final String  REPORT_ID_ATT = "reportId" ;
	
	public static final String TIME_RULE_ATT ="timeRule";
	
	protected Report  report =null ;
	
	   
	
   
	/**
	 * In this method a response built with 2 carries a failure message, and 1 is returned once the
	 * whole run completes.
	 */
	public ZalmeRioJobTaskResponse execute() throws Exception {
		String reportId = (String)getDetailsData(REPORT_ID_ATT) ;  
		// This check runs before the try block, so a missing or empty id returns without calling
		// dispose.
		if(reportId == null ||  reportId.length() == 0)return new ZalmeRioJobTaskResponse(2, "No report id was supplied");
		try{
			ReportsManager repManager = ReportsManager.getInstance() ;
			report = repManager.getReportById(reportId) ;
			if(report == null) {
				 log.error("Can not run job since report was deleted - " +   reportId) ;
				 return new ZalmeRioJobTaskResponse(2, "No report found "  +   reportId)  ;
			}
			
			// A failed host check is not reported as a type 2 failure. It writes an audit event
			// under the system user and returns whatever createHostFailureResponse builds.
			if(!checkForHostValidation()) {
				 AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL , 
						  SystemUserConext.getSystemUserContext(),
						  "IGNORE JOB"  , "Reports"   ,   "REPORTS",  "Report  " + report.getReportName() + " was skipped - because host " + getHost() + " is disable or not able to be connect" )) ;
				 return createHostFailureResponse() ;
			}
 
		// The time rule is optional; when it is absent the report keeps its own time rule.
		FilterCollection  col = (FilterCollection)getDetailsData(TIME_RULE_ATT) ;   
		if(col != null)report.setTimeRule(col);
 
		status.addStatus("Executing report " + report.getReportName() + " with id " + report.getId())  ;
		ReportGenerator  gen =  report.getGenerator();
		ReportRuntime runtime = null ;
		try{
			// Process info is attached just before generation and removed in the finally block, so
			// it is cleared even when generateReport throws.
			gen.addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Running report job") ;
			 runtime = gen.generateReport(null, status) ; 
		}finally {
			gen.removeProcessInfo(); 
		}
		 
		// A null runtime skips saving, verification and export, and the job still returns success.
		if(runtime != null) {
			runtime.saveData() ; 
			ReportVerifier  rv =  report.getReportVerifier(runtime) ;
			// A verifier takes precedence: when one exists, the tasks and the PDF export are not
			// handled here.
			if(rv != null) {
				 rv.execute(null, true) ;
			}else{
				// The PDF is built only when tasks or PDF export need it, and the same attachment
				// path is used for the export copy and for every task.
				if(report.getTasks().size() > 0 || report.isExportToPDF()){
					String attachmentPath = ReportHelper.createReportPDFAttachment(report, runtime)  ;
					if(attachmentPath != null){
						
						if(report.isExportToPDF()){
	                		// An export failure is only logged, so the tasks are still queued
	                		// afterwards.
	                		try{
	                			boolean copied = ReportHelper.copyReportPDF(attachmentPath,report.getReportName());
	                			if(!copied)log.error("Failed to export report " + report.getReportName() + " to PDF");
	                		}catch(Exception e){
	                			log.error("Failed to export report " + report.getReportName() + " to PDF" , e);
	                		}
	                	}
						List tasks = report.getTasks() ;
						for(int i=0; i<tasks.size(); i++){
							XpoTask task = (XpoTask)tasks.get(i)  ;
							// Fresh task data is created for each task; when it is null the task
							// keeps whatever data it had but is still queued.
							TaskData data = repManager.createTaskData(report, runtime, attachmentPath) ;
							if(data != null){
								task.setTaskData(data);
							}
							TasksExecutionManager.getInstance().addTaskToExecution(task) ;
						}
					}else{
						log.error("Cannot export report " + report.getReportName() + " to PDF when attachment path is NULL") ;
					}
				}
			}
		}
		 
		
		return new ZalmeRioJobTaskResponse(1);
		
		}catch(Throwable t){
			  log.error("Failed to execute report job " + (report == null ? "": report.getReportName()) + "(" + reportId + ")" , t) ;
			  return new ZalmeRioJobTaskResponse(2, "Failed to execute report job " + (report == null ? "": report.getReportName()) + "(" + reportId + ")");
		 }finally{
			   dispose() ;
		 }
		 
		 
	}
	
	 
	/**
	 * Stop has no effect before a report is loaded or after dispose has cleared it.
	 */
	public void stop() throws Exception {
		
		if(report != null &&   report.getGenerator() != null) {
			
			 report.getGenerator().stop();
			
		}
		 
	}

	/**
	 * After this runs, the report field is null, so a later stop does nothing.
	 */
	public void dispose() throws Exception {
		if(report != null &&   report.getGenerator() != null) {
			
			 report.getGenerator().dispose();
			
		}
		 report = null  ;
	}
}
