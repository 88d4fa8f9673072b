/*
 * Builds one group job that forwards data for every log assigned to an extended forwarder.
 * createZalmeRioQueueJob checks the forwarder id and creates the group job. It then uses
 * ZalmeRioExtendedLogDataForwardingJobBuilder for each log id, tying each child to the group
 * through the group's job id and passing on the user and level. setExtendedDataForwardingId must
 * be called before building.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedDataForwardingMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected String extendedDataForwardingId = null;

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// A null or empty id fails with IllegalArgumentException, and so does an id the manager
		// does not know.
		if (this.extendedDataForwardingId == null || this.extendedDataForwardingId.length() == 0)
			throw new IllegalArgumentException("No data forwarding id was supplied");

		ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(this.extendedDataForwardingId);
		if (extendedForwarder == null)
			throw new IllegalArgumentException("ExtendedForwarder exists for id " + extendedDataForwardingId);

		String name = extendedForwarder.getName();

		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding_" + this.extendedDataForwardingId, "dataForwarding", "Data forwarding " + name + " (" + this.extendedDataForwardingId + ")");
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setShortJobName(name);
		details.setGroupJobId(getGroupId());
		// Children take the group job's own id as their group id, while the group itself gets this
		// builder's group id.
		String groupId = multiJob.getJobId();
		ArrayList list = new ArrayList<ZalmeRioQueueJob>();
		Collection<String> logIds = ExtendedDataForwarderManager.getInstance().getLogIdsByExtendedForwarderId(this.extendedDataForwardingId);
		if (logIds != null)
		{
			for (String logId : logIds)
			{
				ZalmeRioExtendedLogDataForwardingJobBuilder builder = new ZalmeRioExtendedLogDataForwardingJobBuilder();
				builder.setLogId(logId);
				builder.setExtendedDataForwardingId(extendedForwarder.getId());
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				builder.setLevel(this.level);
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				// A child builder that returns null is skipped. One that throws, for example for a
				// log id the logs manager no longer knows, aborts the whole group.
				if (job != null)
					list.add(job);
			}
		}

		// With no logs or no child jobs there is nothing to queue, so null is returned before
		// updateJobDefaults is applied.
		if (list.size() == 0)
			return null;
		updateJobDefaults(multiJob);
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
