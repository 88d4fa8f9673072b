/*
 * Builds the group job for one log. The log must exist; its path-to-root, or else its name, labels
 * the group. Each child job comes from a single-forwarder builder, one per real-time forwarder the
 * manager returns for the log, and carries the group's job id. If no child is built, no group is
 * returned.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

/**
 * Builds one group job per log that wraps a child job for each real-time forwarder attached to
 * that log; setLogId must be called before createZalmeRioQueueJob.
 */
public class ZalmeRioExtendedLogDataForwardingMultiJobBuilder extends ZalmeRioMultiJobBuilder {
	
	/**
	 * Read by both job-creating paths; null or empty makes createZalmeRioQueueJob throw before any
	 * lookup.
	 */
	protected String logId = null;

	public ZalmeRioExtendedLogDataForwardingMultiJobBuilder() {
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		if (logId == null || logId.length() == 0) {
			throw new IllegalArgumentException("No log id was supplied");
		}		
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
		if (logInfo == null) {
			throw new IllegalArgumentException("Log doesn't exists for id " + logId);
		}	
		
		// The path-to-root replaces the name when it is non-empty; with an empty path-to-root, the
		// name is kept.
		String name = logInfo.getLbmName();
		String pathToRoot = logInfo.getPathToRoot();
		if (pathToRoot != null && pathToRoot.length() > 0) {
			name = pathToRoot;
		}
		
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding_" + logId + "_group",
				"dataForwarding", "Data forwarding for log " + name + " (" + logId + ")");
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setShortJobName(name);	
		// The group itself is parented under this builder's inherited group id, while its children
		// are parented under the new group job's id.
		details.setGroupJobId(getGroupId());
		
		String groupId = multiJob.getJobId();
		ArrayList<ZalmeRioQueueJob> list = createForwardersJobs0(groupId);
		
		// Callers must expect null when the log has no forwarder that yields a child job.
		if (list.size() == 0) {
			return null;
		}
		
		updateJobDefaults(multiJob);
		
		multiJob.setJobsList(list);
		
		return multiJob;
	}

	/**
	 * Builds the same child jobs with no group id, as stand-alone jobs.
	 */
	public ArrayList<ZalmeRioQueueJob> createForwardersJobs() throws Exception {
		return createForwardersJobs0(null);
	}
	
	protected ArrayList<ZalmeRioQueueJob> createForwardersJobs0(String groupId) throws Exception {
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		
		// The manager returns forwarders without a scheduler wrapper, plus enabled ones whose
		// wrapper is set to ASAP.
		Collection<ExtendedDataForwarder> extendedForwarders = ExtendedDataForwarderManager.getInstance().getExtendedForwardersByLogIdASAP(logId);
		for(ExtendedDataForwarder extendedForwarder: extendedForwarders) {
			ZalmeRioExtendedLogDataForwardingJobBuilder builder = new ZalmeRioExtendedLogDataForwardingJobBuilder();	
			builder.setLogId(logId);
			builder.setExtendedDataForwardingId(extendedForwarder.getId());
			if (groupId != null) {
				builder.setGroupId(groupId);
			}
			builder.setUser(getUser());	
			builder.setLevel(level);
					
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();	
			// The child builder may return null, and such forwarders are skipped.
			if (job != null) {
				list.add(job);
			}
		}
		
		return list;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
}
