/*
 * Adds two source-log switches, one disabling indexing and one disabling dashboard data, to the
 * base source policy and round-trips them through XML attributes. setConfiguration reads both
 * after the base attributes. getConfiguration writes both as "true" or "false" onto the element
 * that the base class builds.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.collection.SourcePolicy;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class LogSourcePolicy extends SourcePolicy implements Cloneable{
    public static final String DISABLE_INDEXING_OF_SOURCE_LOGS_ATT = "disableIndexingOfSourceLogs";
    public static final String DISABLE_DASHBOARD_DATA_GENERATION_FOR_SOURCE_LOGS = "disableDashboardForSourceLogs";

    protected boolean disableIndexingOfSourceLogs = false;
    protected boolean disableDashboardForSourceLogs = false;

    protected static final Logger log = Logger.getLogger(LogSourcePolicy.class);

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // A missing attribute falls back to false, so a configuration without these attributes
        // keeps both features enabled.
        setDisableIndexingOfSourceLogs(XMLUtil.getAttribute(elem, DISABLE_INDEXING_OF_SOURCE_LOGS_ATT, false));
        setDisableDashboardForSourceLogs(XMLUtil.getAttribute(elem,DISABLE_DASHBOARD_DATA_GENERATION_FOR_SOURCE_LOGS, false));
    }


    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);

        elem.setAttribute(DISABLE_INDEXING_OF_SOURCE_LOGS_ATT, String.valueOf(isDisableIndexingOfSourceLogs()));
        elem.setAttribute(DISABLE_DASHBOARD_DATA_GENERATION_FOR_SOURCE_LOGS, String.valueOf(isDisableDashboardForSourceLogs()));
        return elem;
    }

    @Override
    public Object clone() {
        LogSourcePolicy policy = null;
        try {
            // On CloneNotSupportedException the error is logged and null is returned, so callers
            // get null rather than an exception.
            policy = (LogSourcePolicy) super.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone LogSourcePolicy",e);
        }

        return policy;
    }


    public boolean isDisableIndexingOfSourceLogs() {
        return disableIndexingOfSourceLogs;
    }

    public void setDisableIndexingOfSourceLogs(boolean disableIndexingOfSourceLogs) {
        this.disableIndexingOfSourceLogs = disableIndexingOfSourceLogs;
    }

    public boolean isDisableDashboardForSourceLogs() {
        return disableDashboardForSourceLogs;
    }

    public void setDisableDashboardForSourceLogs(boolean disableDashboardForSourceLogs) {
        this.disableDashboardForSourceLogs = disableDashboardForSourceLogs;
    }

}
