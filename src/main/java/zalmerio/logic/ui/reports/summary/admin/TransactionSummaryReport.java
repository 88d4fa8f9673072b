/*
 * Report holding a time rule and two sub reports: the transaction summary at index 0 and the
 * alerts summary at index 1. Its unit constants are the frame sizes in milliseconds. The time rule
 * is saved as a FilterCollection element and read back with a one-column date mask.
 */
package zalmerio.logic.ui.reports.summary.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.reports.summary.result.TransactionSummaryReportRuntime;

public class TransactionSummaryReport extends Report {

    /**
     * Milliseconds: 60,000 per minute, 3,600,000 per hour and 86,400,000 per day, compared exactly
     * by TransactionSummaryGeneratorHelper.
     */
    public static final long MINUTE_UNIT = 60 * 1000;
    public static final long HOUR_UNIT = MINUTE_UNIT * 60;
    public static final long DAY_UNIT = HOUR_UNIT * 24;

    public TransactionSummaryReport() {
    }

    public ReportRuntime createReportRuntime() {
        return new TransactionSummaryReportRuntime();
    }


    /**
     * Returns null when there are no sub reports; the cast expects the first slot to hold a
     * TransactionSummarySubReport.
     */
    public TransactionSummarySubReport getTransactionSummarySubReport() {
        return subReports != null && subReports.length > 0 ?
            (TransactionSummarySubReport)subReports[0] : null;
    }

    /**
     * Needs at least two sub reports, and the second must be an AlertsSummarySubReport for the
     * cast to hold.
     */
    public AlertsSummarySubReport getAlertsSummarySubReport() {
        return subReports != null && subReports.length > 1 ?
            (AlertsSummarySubReport)subReports[1] : null;
    }

    /**
     * Appends nothing without a time rule, so a later load finds no FilterCollection element and
     * sets no rule.
     */
    public void updateFilterCollectionConfiguration(Document doc, Element elem) {
        if (timeRule != null) {
            elem.appendChild(timeRule.getConfiguration(doc));
        }
    }

    /**
     * Reads only the first FilterCollection element, giving it a single date column in pattern
     * MM/dd/yyyy HH:mm:ss and a new FilterManager.
     */
    protected void setFilterCollectionConfiguration(Element elem) {
        Element fe = XMLUtil.getFirstElementByTagName(elem,
            "FilterCollection");
        if (fe != null) {
            FilterCollection fc = new FilterCollection();
            RecordMask mask = new RecordMask();
            DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
            MaskColumn[] cols =
                new MaskColumn[] {dateMask};
            mask.setColumns(cols);
            FilterManager fman = new FilterManager();
            fc.setConfiguration(fe, mask, fman);
            setTimeRule(fc);
        }
    }
}
