/*
 * Report runtime for anomaly reports that exposes its first sub-report as an
 * AnomalySubReportRuntime, or null when there are none.
 */
package zalmerio.eye.reports.anomaly.result;

import zalmerio.eye.reports.ReportRuntime;

public class AnomalyReportRuntime extends ReportRuntime{
	
	
	public AnomalyReportRuntime(){
		super();
	}
	
	public AnomalySubReportRuntime getAnomalySubReportRuntime(){
		if(subReports==null || subReports.length==0) return null;
		// Only the first element is cast and returned, so any further sub-reports are not reached
		// through this method.
		return (AnomalySubReportRuntime)subReports[0];
	}
	
}
