package zalmerio.eye.reports.agg.result;

import zalmerio.eye.reports.ReportRuntime;

/**
 * contains info about groups created by Agg Report
 */
public class AggReportRuntime extends ReportRuntime {

	/**
	 * Null when there are no sub-reports; otherwise it assumes the first sub-report is an
	 * AggSubReportRuntime.
	 */
	public AggSubReportRuntime getAggSubReportRuntime() {
		return (subReports==null || subReports.length==0) ? null : (AggSubReportRuntime)subReports[0];
	}

}
