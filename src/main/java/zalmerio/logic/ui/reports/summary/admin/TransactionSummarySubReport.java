/*
 * Settings of the transaction summary sub report: a data session runtime id, a project id and
 * name, and parallel arrays of transaction ids and names. getConfiguration writes the three values
 * as attributes plus one Transaction child per id. setConfiguration reads them back, replacing
 * both arrays with new ones sized to the Transaction elements found.
 */
package zalmerio.logic.ui.reports.summary.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class TransactionSummarySubReport extends SubReport {

    public static final String DSR_ID_ATT = "dsrId";
    public static final String PROJECT_ID_ATT = "projectId";
    public static final String PROJECT_NAME_ATT = "projectName";

    public static final String TRANSACTION_ELE = "Transaction";

    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";

    /**
     * Parallel to transNames: index i of both describes one transaction. getConfiguration walks
     * transIds and reads transNames at the same index, so transNames must be at least as long.
     */
    protected String[] transIds = new String[0];

    protected String[] transNames = new String[0];

    /**
     * These strings start empty, and setConfiguration passes empty as the fallback, so a missing
     * attribute loads as an empty string.
     */
    protected String dsrId = "";

    protected String projectId = "";

    protected String projectName = "";

    public TransactionSummarySubReport() {}

    public TransactionSummarySubReport(Report report) {
        super(report);
    }

    /**
     *  Saves report configuration.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(DSR_ID_ATT, getDsrId());
        elem.setAttribute(PROJECT_ID_ATT, getProjectId());
        elem.setAttribute(PROJECT_NAME_ATT, getProjectName());
        // Writes one Transaction element per id, so the number of transactions saved follows
        // transIds alone.
        for(int i = 0; i < transIds.length; i++) {
            Element e = doc.createElement(TRANSACTION_ELE);
            // Null ids or names are written as empty attributes, so after a reload they come back
            // as empty strings, not null.
            e.setAttribute(ID_ATT, (transIds[i] == null) ? "" : transIds[i]);
            e.setAttribute(NAME_ATT, (transNames[i] == null) ? "" :
                transNames[i]);
            elem.appendChild(e);
        }
        return elem;
    }


    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setDsrId(XMLUtil.getAttribute(elem, DSR_ID_ATT, ""));
        setProjectId(XMLUtil.getAttribute(elem, PROJECT_ID_ATT, ""));
        setProjectName(XMLUtil.getAttribute(elem, PROJECT_NAME_ATT, ""));
        // Both arrays are rebuilt on every load, so earlier entries do not carry over; with no
        // Transaction elements both become empty.
        List list = XMLUtil.getElementsByTagName(elem, TRANSACTION_ELE);
        transIds = new String[list.size()];
        transNames = new String[list.size()];
        for(int i = 0; i < list.size(); i++) {
            Element e = (Element)list.get(i);
            transIds[i] = XMLUtil.getAttribute(e, ID_ATT, "");
            transNames[i] = XMLUtil.getAttribute(e, NAME_ATT, "");
        }
    }


    public String[] getTransIds() {
        return transIds;
    }

    /**
     * Keeps the given array itself; it must stay index-aligned with transNames and be no longer
     * than it for getConfiguration to work.
     */
    public void setTransIds(String[] transIds) {
        this.transIds = transIds;
    }


    public String[] getTransNames() {
        return transNames;
    }

    public void setTransNames(String[] transNames) {
        this.transNames = transNames;
    }

    public String getDsrId() {
        return dsrId;
    }

    public void setDsrId(String dsrId) {
        this.dsrId = dsrId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
