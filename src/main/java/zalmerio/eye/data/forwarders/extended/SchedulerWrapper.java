/*
 * Reads and writes the Scheduler element of a forwarder. It holds a UseASAP flag and an optional
 * scheduled operation, which XpoScheduledOperation itself parses and serializes.
 */
package zalmerio.eye.data.forwarders.extended;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;

public class SchedulerWrapper implements XmlCofingFile {

    public static final String SCHEDULER_TAG = "Scheduler";
    public static final String USE_ASAP_ATT = "UseASAP";

    protected boolean useASAP;
    protected XpoScheduledOperation schedOp;

    public SchedulerWrapper() {
    }

    @Override
    public void setConfiguration(Element elem) {
        Element jobElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");
        // The operation is built only when a ScheduleOp element exists, the configuration is not
        // in agent mode and data volume is not disabled. Otherwise schedOp keeps its prior value,
        // which is null on a new instance.
        if (jobElem != null && !Configuration.getInstance().isAgentMode()
                && !SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()) {
            schedOp = new XpoScheduledOperation();
            schedOp.setConfiguration(jobElem);
            schedOp.setExternal(true);
        }
        // A missing attribute counts as true; any other text, even "TRUE", gives false.
        useASAP = "true".equals(XMLUtil.getAttribute(elem, USE_ASAP_ATT, "true"));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element schedulerWrapper = doc.createElement(SCHEDULER_TAG);
        // The flag is always written, so a round trip turns a missing attribute into
        // UseASAP="true".
        schedulerWrapper.setAttribute(USE_ASAP_ATT, String.valueOf(useASAP));
        if (schedOp != null) {
            Element schedOpElem = schedOp.getConfiguration(doc);
            schedulerWrapper.appendChild(schedOpElem);
        }
        return schedulerWrapper;
    }

    public boolean isUseASAP() {
        return useASAP;
    }

    public void setUseASAP(boolean useASAP) {
        this.useASAP = useASAP;
    }

    public XpoScheduledOperation getSchedOp() {
        return schedOp;
    }

    public void setSchedOp(XpoScheduledOperation schedOp) {
        this.schedOp = schedOp;
    }
}
