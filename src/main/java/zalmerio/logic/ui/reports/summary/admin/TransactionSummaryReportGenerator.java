/*
 * Report generator for TransactionSummaryReport that creates its runtime and fills in the
 * runtime's start and end times.
 */
package zalmerio.logic.ui.reports.summary.admin;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.logic.ui.reports.summary.result.TransactionSummaryReportRuntime;
import zalmerio.logic.ui.reports.summary.result.TransactionSummarySubReportRuntime;

public class TransactionSummaryReportGenerator extends ReportGenerator {

    public TransactionSummaryReportGenerator() {
    }

    public TransactionSummaryReportGenerator(Report report) {
        super(report);
    }


    protected ReportRuntime createReportRuntime() {
        return new TransactionSummaryReportRuntime();
    }


    /**
     * With a time rule, the dates come from the inherited overload. Without one, they are copied
     * from the transaction summary sub report runtime, each only when positive, so an unset 0 does
     * not overwrite the report runtime's value.
     */
    protected void updateReportRuntimeDates(ReportRuntime reportRuntime) {
        FilterCollection col = ((TransactionSummaryReport)report).getTimeRule();
        if(col != null)
            updateReportRuntimeDates(reportRuntime, col);
        else {
            TransactionSummaryReportRuntime tranSummaryRuntime = (TransactionSummaryReportRuntime)reportRuntime;
            TransactionSummarySubReportRuntime subRuntime = tranSummaryRuntime.
                getTransactionSummarySubReportRuntime();
            if(subRuntime != null) {
                if(subRuntime.getStartTime() > 0)
                    reportRuntime.setStartTime(subRuntime.getStartTime());
                if(subRuntime.getEndTime() > 0)
                    reportRuntime.setEndTime(subRuntime.getEndTime());
            }
        }
    }
}
