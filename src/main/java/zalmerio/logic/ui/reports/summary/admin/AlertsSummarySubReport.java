/*
 * Sub report settings holding the cap on how many alerts the alerts summary writes out, saved as
 * and read from the maxAlerts XML attribute.
 */
package zalmerio.logic.ui.reports.summary.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class AlertsSummarySubReport extends SubReport {

    public static final String MAX_ALERTS_ATT = "maxAlerts";

    /**
     * Passed by AlertSummaryTask.createAlerts as the limit for the detailed alert query.
     */
    protected long maxAlerts = 1000;

    public AlertsSummarySubReport() {}

    public AlertsSummarySubReport(Report report) {
        super(report);
    }


    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(MAX_ALERTS_ATT, String.valueOf(getMaxAlerts()));
        return elem;
    }


    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // 1000L is given as the fallback for a missing attribute, matching the field's initial
        // value.
        setMaxAlerts(XMLUtil.getAttribute(elem, MAX_ALERTS_ATT, 1000L));
    }

    public long getMaxAlerts() {
        return maxAlerts;
    }

    public void setMaxAlerts(long maxAlerts) {
        this.maxAlerts = maxAlerts;
    }

}
