package zalmerio.eye.reports;

import zalmerio.eye.common.JobStatus;

/**
 * Carries the parent runtime and job status that run() uses when the generator is started as a
 * resource consumer.
 */
public class ReportGenerationRequest { 
	protected ReportRuntime parentReportRuntime;
	protected JobStatus jobStatus;
	
	/**
	 * @return the parentReportRuntime
	 */
	public ReportRuntime getParentReportRuntime() {
		return parentReportRuntime;
	}
	/**
	 * @param parentReportRuntime the parentReportRuntime to set
	 */
	public void setParentReportRuntime(ReportRuntime parentReportRuntime) {
		this.parentReportRuntime = parentReportRuntime;
	}
	/**
	 * @return the jobStatus
	 */
	public JobStatus getJobStatus() {
		return jobStatus;
	}
	/**
	 * @param jobStatus the jobStatus to set
	 */
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	
	
	
}
