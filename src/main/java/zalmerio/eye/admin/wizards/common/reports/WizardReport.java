/*
 * Holds one report entry chosen in an admin wizard (an id, a name, an optional config path and a
 * report-logs flag) and converts it to and from a WizardReport XML element. setConfiguration reads
 * every field from the element's attributes, and getConfiguration writes them back under the same
 * attribute names. The constants shared by both methods must stay in step for a saved element to
 * load again.
 */
package zalmerio.eye.admin.wizards.common.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.util.XMLUtil;

public class WizardReport {

    public static final String WIZARD_REPORT_TAG = "WizardReport";

    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String REPORT_CONFIG_PATH_ATT = "reportConfigPath";

    public static final String USE_REPORT_LOGS_ATT = "useReportLogs";

    protected String reportId;
    protected String reportName;

    protected String reportPath;  // the path of the report config xml

    protected boolean useReportLogs;

    public WizardReport() {
    }

    public WizardReport(String reportId, String reportName, boolean useReportLogs) {
        this.reportId = reportId;
        this.reportName = reportName;
        this.useReportLogs = useReportLogs;
    }

    /**
     * Copies only the id and name from the report, so the path stays null and useReportLogs stays
     * false. A null report leaves every field at those defaults.
     */
    public WizardReport(Report report) {
        if (report != null) {
            this.reportId = report.getId();
            this.reportName = report.getReportName();
        }
    }

    // ===========================================================================================
    // <WizardReport id="9520" name="Mobile" reportConfigPath="config/Investigator/Reports/Mobile/Sybase.xml" useReportLogs="false"/>

    public void setConfiguration(Element elem) {
        // Missing id, name or path attributes become null, and a missing useReportLogs attribute
        // reads as false through the default argument.
        this.reportId = XMLUtil.getAttribute(elem, ID_ATT, null);
        this.reportName = XMLUtil.getAttribute(elem, NAME_ATT, null);
        this.reportPath = XMLUtil.getAttribute(elem, REPORT_CONFIG_PATH_ATT, null);

        this.useReportLogs = XMLUtil.getAttribute(elem, USE_REPORT_LOGS_ATT, false);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(WIZARD_REPORT_TAG);
        elem.setAttribute(ID_ATT, this.reportId);
        elem.setAttribute(NAME_ATT, this.reportName);
        // The path attribute is written only when a path is set, so an entry built from a Report
        // round-trips without a reportConfigPath attribute.
        if (this.reportPath != null)
            elem.setAttribute(REPORT_CONFIG_PATH_ATT, this.reportPath);
        // The flag is stored as the text true or false, which setConfiguration reads back as a
        // boolean.
        elem.setAttribute(USE_REPORT_LOGS_ATT, String.valueOf(this.useReportLogs));
        return elem;
    }

    // ===========================================================================================
    // Accessors

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public boolean isUseReportLogs() {
        return this.useReportLogs;
    }

    public void setUseReportLogs(boolean useReportLogs) {
        this.useReportLogs = useReportLogs;
    }

}
