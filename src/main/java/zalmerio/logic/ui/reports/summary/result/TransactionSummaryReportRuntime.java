/*
 * Supplies the frame-key strings that the chart helper compares against the runtime's default
 * frame key, and typed access to sub-reports: slot 0 as the transaction summary and slot 1 as
 * alerts, each null when the array lacks that slot.
 */
package zalmerio.logic.ui.reports.summary.result;

import zalmerio.eye.reports.ReportRuntime;

public class TransactionSummaryReportRuntime extends ReportRuntime {
    public static final String MINUTE_FRAME_KEY = "minute";
    public static final String HOUR_FRAME_KEY = "hour";
    public static final String DAY_FRAME_KEY = "day";

    public TransactionSummarySubReportRuntime getTransactionSummarySubReportRuntime() {
        return (subReports == null || subReports.length == 0) ? null : (TransactionSummarySubReportRuntime)subReports[0];
    }

    public AlertsSummarySubReportRuntime getAlertsSummarySubReportRuntime() {
        return (subReports == null || subReports.length <= 1) ? null : (AlertsSummarySubReportRuntime)subReports[1];
    }
}
