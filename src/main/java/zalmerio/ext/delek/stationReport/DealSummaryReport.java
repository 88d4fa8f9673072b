package zalmerio.ext.delek.stationReport;

import zalmerio.eye.reports.Report;

/**
 * This class is responsible for holding info about the configuration of summary report.
 */
public class DealSummaryReport extends Report
{


    public DealSummaryReport()
    {

    }
}
