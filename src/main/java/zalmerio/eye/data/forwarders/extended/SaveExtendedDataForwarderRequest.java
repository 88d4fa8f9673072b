/*
 * Pairs a forwarder to be saved with a flag that forces its data-forwarding job to be triggered.
 */
package zalmerio.eye.data.forwarders.extended;

public class SaveExtendedDataForwarderRequest {

    /**
     * Held by reference, so changes made to the forwarder after the request is built are seen
     * through this request.
     */
    protected ExtendedDataForwarder extendedDataForwarder;
    protected boolean forceTriggerDataForwardingJob = false;

    public SaveExtendedDataForwarderRequest(ExtendedDataForwarder extendedDataForwarder, boolean forceTriggerDataForwardingJob){
        this.extendedDataForwarder = extendedDataForwarder;
        this.forceTriggerDataForwardingJob = forceTriggerDataForwardingJob;
    }

    /**
     * Leaves forceTriggerDataForwardingJob at false.
     */
    public SaveExtendedDataForwarderRequest(ExtendedDataForwarder extendedDataForwarder){
        this.extendedDataForwarder = extendedDataForwarder;
    }

    public ExtendedDataForwarder getExtendedDataForwarder()
    {
        return extendedDataForwarder;
    }

    public void setExtendedDataForwarder(ExtendedDataForwarder extendedDataForwarder)
    {
        this.extendedDataForwarder = extendedDataForwarder;
    }

    public boolean isForceTriggerDataForwardingJob()
    {
        return forceTriggerDataForwardingJob;
    }

    public void setForceTriggerDataForwardingJob(boolean forceTriggerDataForwardingJob)
    {
        this.forceTriggerDataForwardingJob = forceTriggerDataForwardingJob;
    }

}
