package zalmerio.eye.reports;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * Success and failure are not stored in this result; both are computed again on each call from the
 * report runtime in ReportsManager, so they track later status changes.
 */
public class ReportVerifierResult extends VerifierResult 
{ 	
	private String reportId;
	
	private String reportRuntimeId;
	
	public ReportVerifierResult(){
		super();
	}

	public ReportVerifierResult(int status,Verifier source){
		super(status,source);
	}

	public boolean isSuccess() {
		if(reportId!=null){
			ReportsManager mgr = ReportsManager.getInstance();
			Report report = mgr.getReportById(reportId);
			
			if(report!=null && reportRuntimeId!=null){
				// The runtime may have been purged or never recorded; an unknown runtime id
				// is reported as not successful.
				ReportRuntime reportRuntime = report.getReportRuntimeById(reportRuntimeId);
				if(reportRuntime==null){
					return false;
				}
				
				int reportStatus = reportRuntime.getStatus();
				
				if(reportStatus==ReportsConstants.SUCCESS_STATUS ){
					return true;
				}
			}
		}
		return false;
	}

	public boolean isFailure() {
		if(reportId!=null){
			ReportsManager mgr = ReportsManager.getInstance();
			Report report = mgr.getReportById(reportId);

			if(report!=null && reportRuntimeId!=null){
				ReportRuntime reportRuntime = report.getReportRuntimeById(reportRuntimeId);
				if(reportRuntime==null){
					return false;
				}
				
				int reportStatus = reportRuntime.getStatus();
				
				// UNKNOWN counts as failure, so a runtime that is still unresolved reports
				// isFailure true and isSuccess false.
				if(reportStatus==ReportsConstants.FAILURE_STATUS ||
				reportStatus==ReportsConstants.UNKNOWN_STATUS){
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * @return Returns the reportId.
	 */
	public String getReportId() {
		return reportId;
	}
	/**
	 * @param reportId The reportId to set.
	 */
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	/**
	 * @return Returns the reportRuntimeId.
	 */
	public String getReportRuntimeId() {
		return reportRuntimeId;
	}
	/**
	 * @param reportRuntimeId The reportRuntimeId to set.
	 */
	public void setReportRuntimeId(String reportRuntimeId) {
		this.reportRuntimeId = reportRuntimeId;
	}

	
}
