/*
 * Report generator for the deal summary report that only passes its constructors through to
 * ReportGenerator.
 */
package zalmerio.ext.delek.stationReport;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;

public class DealSummaryReportGenerator extends ReportGenerator
{

	public DealSummaryReportGenerator()
	{
		super();
	}

	public DealSummaryReportGenerator(Report report)
	{
		super(report);
	}
}
