/*
 * Builds the queued job that forwards one log through one extended forwarder;
 * ExtendedDataForwarderJobExecuter runs it. The log id and the forwarder id must both be set and
 * known, otherwise IllegalArgumentException is thrown. The job carries an
 * ExtendedDataForwarderExecuterRequest under REQUEST_ATT holding the log id, the forwarder id as
 * the meta directory name, and the forwarder's outputs resolved to their wrappers when the job is
 * built.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedLogDataForwardingJobBuilder extends ZalmeRioJobBuilder
{
	protected String logId = null;
	protected String extendedDataForwardingId;

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// A null or empty log id is rejected before any lookup.
		if (this.logId == null || this.logId.length() == 0)
			throw new IllegalArgumentException("No log id was supplied");

		LogInfo logInfo = LogsManager.getInstance().getLogInfo(this.logId);
		if (logInfo == null)
			throw new IllegalArgumentException("Log doesn't exists for id " + logId);

		ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(this.extendedDataForwardingId);
		if (extendedForwarder == null)
			throw new IllegalArgumentException("ExtendedForwarder exists for id " + extendedDataForwardingId);

		String name = logInfo.getLbmName();
		String pathToRoot = logInfo.getPathToRoot();

		// A non-empty path to root replaces the log name in the description and short name; for
		// example, a log named web with path p shows as p.
		if (pathToRoot != null && pathToRoot.length() > 0)
			name = pathToRoot;

		// The job id joins the log id and the forwarder id; for example, log 7 and forwarder f2
		// give dataForwarding_7_f2.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding_" + this.logId + "_" + this.extendedDataForwardingId, "dataForwarding", "Data forwarding: " + extendedForwarder.getName() + " (" + this.extendedDataForwardingId + ") for log " + name + " (" + this.logId + ")");
		details.setShortJobName(name);
		details.setObjectId(this.logId);
		details.setObjectType("Log");

		updateDetailsWithLog(details, this.logId);
		ExtendedDataForwarderExecuterRequest request = new ExtendedDataForwarderExecuterRequest();
		request.setLogId(this.logId);
		request.setMetaDirName(this.extendedDataForwardingId);

		List<DataForwarderWrapper> forwarderProtocols = new ArrayList<>();
		// Outputs are captured now as wrappers. Since this list is never null, the executer does
		// not rebuild it from the forwarder at run time.
		if (extendedForwarder.getOutputs() != null)
			forwarderProtocols = extendedForwarder.getOutputs().stream().map(output -> ((ExtendedDataForwarderOutputDataForwarderWrapper) output).getDataForwarderWrapper()).collect(Collectors.toList());

		request.setProtocols(forwarderProtocols);
		details.setExtraData(ExtendedDataForwarderJobExecuter.REQUEST_ATT, request);
		// The executer class name selects ExtendedDataForwarderJobExecuter to run the job, and
		// that executer reads the request back under the same key.
		details.setExecuterClass(ExtendedDataForwarderJobExecuter.class.getName());
		// The group id is the one set by ZalmeRioExtendedDataForwardingMultiJobBuilder when the
		// job belongs to a group.
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		return job;
	}

	/**
	 * Get the log id to forward.
	 * 
	 * @return the log id to forward
	 */
	public String getLogId()
	{
		return logId;
	}

	/**
	 * Set the log id to forward.
	 * 
	 * @param logId
	 *            the log id to forward
	 */
	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	public String getExtendedDataForwardingId()
	{
		return extendedDataForwardingId;
	}

	public void setExtendedDataForwardingId(String extendedDataForwardingId)
	{
		this.extendedDataForwardingId = extendedDataForwardingId;
	}
}
