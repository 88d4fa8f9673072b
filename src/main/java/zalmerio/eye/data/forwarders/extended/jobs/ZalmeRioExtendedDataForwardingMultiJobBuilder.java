/*
 * Builds one group job that forwards the data of every log attached to an extended data forwarder,
 * with one child job per log. createZalmeRioQueueJob looks up the forwarder by the configured id
 * and creates a group job whose key and name come from that id. It then asks the manager for the
 * forwarder's log ids and runs a ZalmeRioExtendedLogDataForwardingJobBuilder for each log, passing
 * down the group job's own id, the user, the level and the force-reload flag. For ad hoc
 * forwarders, logs whose recorded status is DONE are skipped, and if no child job results the
 * method returns null instead of an empty group.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.managers.status.ExtendedDataForwarderStatusManager;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.CommonForwardingStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedDataForwardingMultiJobBuilder extends ZalmeRioMultiJobBuilder {

    /**
     * Must be set through the constructor or setter before building; null or empty makes
     * createZalmeRioQueueJob throw IllegalArgumentException.
     */
    protected String extendedDataForwardingId = null;
    /**
     * Not used by the group itself; it is handed unchanged to every per-log builder.
     */
    protected boolean forceReload = false;

    // the id is then given through setExtendedDataForwardingId
    public ZalmeRioExtendedDataForwardingMultiJobBuilder() {
    }

    public ZalmeRioExtendedDataForwardingMultiJobBuilder(String extendedDataForwardingId) {
        this.extendedDataForwardingId = extendedDataForwardingId;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * Throws IllegalArgumentException for a missing id or an unknown forwarder. Any exception from
     * a per-log builder propagates and aborts the whole group, so no partial group is returned.
     */
    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws  Exception {
        if (extendedDataForwardingId == null || extendedDataForwardingId.length() == 0) {
            throw new IllegalArgumentException("No data forwarding id was supplied");
        }

        //get extended forwarder
        ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwardingId);
        if (extendedForwarder == null) {
            throw new IllegalArgumentException("ExtendedForwarder doesn't exist for id " + extendedDataForwardingId);
        }
        String name = extendedForwarder.getName();

        //build multi job
        String jobKey = "dataForwarding" + "_" + extendedDataForwardingId ;
        String jobName = "Data forwarding " + name + " (" + extendedDataForwardingId + ")";

        // Example: a forwarder named "Nightly" with id "f7" gives the key "dataForwarding_f7" and
        // the name "Data forwarding Nightly (f7)", so there is one key per forwarder.
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(jobKey, "dataForwarding", jobName);

        ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);

        //set values and build single jobs
        details.setShortJobName(name);
        // This builder's group id makes the new job a member of an outer group, while the new
        // job's own id, read next, becomes the group id of every child it creates.
        details.setGroupJobId(getGroupId());
        String groupId = multiJob.getJobId();

        ArrayList<ZalmeRioQueueJob> list = new ArrayList<>();
        //build single jobs
        Collection<String> logIds = ExtendedDataForwarderManager.getInstance().getLogIdsByExtendedForwarderId(extendedDataForwardingId);
        // A null collection is treated like an empty one: no children are built and the method
        // returns null.
        if (logIds != null) {
            for (String logId: logIds) {

                //check if log already forwarded
                if (extendedForwarder.isAdHoc()) {
                    // The status check is only made for ad hoc forwarders, so other forwarders
                    // rebuild a job for every log whatever its recorded status.
                    CommonForwardingStatusWrapper statusForLogId = ExtendedDataForwarderStatusManager.getInstance().getStatusForForwarderForLog(extendedForwarder.getId(), logId);
                    if (statusForLogId != null && statusForLogId.getStatus() == ForwardingStatus.DONE) {
                        continue;
                    }
                }


                ZalmeRioExtendedLogDataForwardingJobBuilder builder = new ZalmeRioExtendedLogDataForwardingJobBuilder();
                builder.setLogId(logId);
                builder.setExtendedDataForwardingId(extendedForwarder.getId());
                builder.setGroupId(groupId);
                builder.setUser(getUser());
                builder.setLevel(level);
                builder.setForceReload(forceReload);

                ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
                // A null child is dropped rather than added, so the list only holds real jobs.
                if (job != null) {
                    list.add(job);
                }
            }
        }

        // Callers must handle null, which means there was nothing to forward, including when every
        // ad hoc log was already DONE.
        if (list.size() == 0) {
            return null;
        }

        //create multi job
        updateJobDefaults(multiJob);
        // Defaults are applied just above, and the children are attached only once the group is
        // known to be non-empty.
        multiJob.setJobsList(list);

        return multiJob;
    }




	/**
	 * Get the extended data forwarding id to forward.
	 * 
	 * @return the extended data forwarding id to forward
	 */
	public String getExtendedDataForwardingId()
	{
		return extendedDataForwardingId;
	}

	/**
	 * Set the extended data forwarding id to forward.
	 * 
	 * @param extendedDataForwardingId
	 *            the extended data forwarding id to forward
	 */
	public void setExtendedDataForwardingId(String extendedDataForwardingId)
	{
		this.extendedDataForwardingId = extendedDataForwardingId;
	}
}
