/*
 * Scheduled job that, once the license and assignment checks pass, builds a queue job for one
 * extended data forwarder and hands it to the jobs manager. Its only configuration is the
 * forwarder id, which is added as an attribute on top of the element the XpoJob base produces. The
 * forwarder looked up by id serves as an existence check and supplies its name for error messages.
 * The builder receives only the id.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderJob extends XpoJob {

    public static final String EXTENDED_DATA_FORWARDER_ID_ATT = "extendedDataForwarderId";

    protected String extendedDataForwarderId;

    protected List<String> lbmIds;

    protected static final Logger log = Logger.getLogger(ExtendedDataForwarderJob.class);


    @Override
    public void execute() {
        // If either check fails, the method returns without logging anything.
        if (!shouldBeExecutedByLicense()) {
            return;
        }

        if (!isAllowToExecuteAssignedJob()) {
            return;
        }
        // Nothing is queued when no id is set or when the manager has no forwarder with that id.
        if (extendedDataForwarderId != null) {
            ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwarderId);
            if (extendedForwarder != null) {
                try {
                    ZalmeRioExtendedDataForwardingMultiJobBuilder builder = new ZalmeRioExtendedDataForwardingMultiJobBuilder();
                    builder.setExtendedDataForwardingId(extendedDataForwarderId);
                    ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
                    // A null job from the builder is skipped silently.
                    if (job != null) {
                        ZalmeRioJobsManager.getInstance().addJob(job);
                    }
                } catch (Exception e) {
                    log.error("Failed to add extended data forwarding job " + extendedForwarder.getName() + " (" + extendedDataForwarderId + ")", e);
                }
            }
        }
    }

    @Override
    public void setConfiguration(Element elem) {
        // The id is replaced on every call, and execute does nothing while it is null.
        setExtendedDataForwarderId(XMLUtil.getAttribute(elem, EXTENDED_DATA_FORWARDER_ID_ATT, null));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The attribute is left out when no id is set.
        if (extendedDataForwarderId != null) {
            elem.setAttribute(EXTENDED_DATA_FORWARDER_ID_ATT, extendedDataForwarderId);
        }
        return elem;
    }

    public String getExtendedDataForwarderId() {
        return extendedDataForwarderId;
    }

    public void setExtendedDataForwarderId(String extendedDataForwarderId) {
        this.extendedDataForwarderId = extendedDataForwarderId;
    }

}
