/*
 * Produces anomaly sub report runtimes: it supplies AnomalySubReportRuntime as the runtime type,
 * tells the base class not to create a directory and runs the report tasks one after another.
 */
package zalmerio.eye.reports.anomaly.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.reports.anomaly.result.AnomalySubReportRuntime;
import zalmerio.eye.reports.tasks.ReportTask;

public class AnomalySubReportGenerator extends SubReportGenerator {
	
	public AnomalySubReportGenerator(){
		
	}
	
	public AnomalySubReportGenerator(SubReport subReport){
		super(subReport);
	}
	
	protected SubReportRuntime createEmprtySubReportRuntime(){
		return new AnomalySubReportRuntime();
	}
	
	protected boolean isCreateDirectory(){
		return false;
	}

	protected SubReportRuntime createSubReportRuntime(ReportRuntime reportRuntime) {
		AnomalySubReportRuntime runtime = (AnomalySubReportRuntime) super.createSubReportRuntime(reportRuntime);
		return runtime;
	}

	/**
	 * Casts the base result to AnomalySubReportRuntime, so a runtime of another type fails here; a
	 * null result is passed through.
	 */
	public SubReportRuntime generateSubReport(ReportRuntime reportRuntime,JobStatus jobStatus) {
		AnomalySubReportRuntime runtime = (AnomalySubReportRuntime) super.generateSubReport(reportRuntime,jobStatus);
		if(runtime==null){
			return null;
		}
		return runtime;
	}

	/**
	 * The cancel flag is checked before each task, so a cancellation stops the remaining tasks but
	 * not the one already running.
	 */
	protected void runTasks(SubReportRuntime subReportRuntime,JobStatus jobStatus) {
		ReportTask[] tasks = reportTask;
		for(int i=0;  !isCanceled &&  i<tasks.length; i++){
			runTasks(subReportRuntime, jobStatus, tasks[i]);
		}
	}
	
	
}
