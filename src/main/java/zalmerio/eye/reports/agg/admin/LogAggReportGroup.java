/*
 * A report group whose runtime is a new AggReportGroupRuntime on each call.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.reports.group.ReportGroup;

public class LogAggReportGroup extends ReportGroup {

	public ReportRuntime createReportRuntime(){
		return new AggReportGroupRuntime();
	}
	
}
