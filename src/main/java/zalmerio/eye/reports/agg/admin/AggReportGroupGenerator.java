/*
 * Report group generator whose only change is to hand back a fresh AggReportGroupRuntime whenever
 * the base generator asks for a report runtime.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.reports.group.ReportGroupGenerator;

public class AggReportGroupGenerator extends ReportGroupGenerator 
{
	@Override
	protected ReportRuntime createReportRuntime()
	{
		return new AggReportGroupRuntime();
	}

	
}
