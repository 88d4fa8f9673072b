/*
 * Turns the live logs of one collection policy into queued collection jobs that run on this node.
 * The polling thread calls createCollectionJob, which skips the run when collection health for
 * this policy has failed. It then builds one prioritized live job per current log. Job keys held
 * in jobsMap stop a second job for a key from being queued; stateChanged, which this wrapper
 * registers for on each job, frees the key once that job completes.
 */
package zalmerio.eye.data.store.collection.live;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreCollectionJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class UILiveCollectionPolicyWrapper extends LiveCollectionPolicyWrapper implements ZalmeRioJobStateListener{
	/**
	 * Synchronized because the polling thread adds keys while job-state callbacks remove them.
	 */
	protected Set<String> jobsMap = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Time of the last consumer run request in milliseconds; -1 until the first call that has
	 * logs.
	 */
	protected long lastConsumersUpdated = -1;
	
	public UILiveCollectionPolicyWrapper(String logCollectionPolicyId) {
		super(logCollectionPolicyId);
	}

	public void createCollectionJob() {
		if (!cancel) {
			// Collection health is checked only when the overall status is not OK, and then only
			// for disk space, collections and this policy.
			if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK()) {
				String[] keys = new String[3];
				keys[0] = "monitor_diskspace";
				keys[1] = "collections";
				keys[2] = "collection_policy_" + logCollectionPolicyId;
				SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys(keys );
				if (data.isStatusFail()) {
					return;
				}
			}
			List<String> currLbmIds = updateLiveLogs();
			if (currLbmIds.size() > 0) {
				
					boolean runConsumers = false;
					// The first call just starts the clock, so consumers never run on it. For
					// example, with the 30000 ms default and a stamp at 0, a call at 31000 sets
					// runConsumers and restamps.
					if (lastConsumersUpdated == -1) {
						lastConsumersUpdated = System.currentTimeMillis();
					}
					else {
						long runConsumersInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.collection.runConsumersInterval", 30000);
						// A zero or negative interval, or sticky job allocation, disables consumer
						// runs.
						if (runConsumersInterval > 0 && !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.useStickyJobAllocation", false)) {
							long now = System.currentTimeMillis();
							long diff = now - lastConsumersUpdated;
							if (diff > runConsumersInterval) {
								runConsumers = true;
								lastConsumersUpdated = now;
							}
						}
					}
				
			
				
				
				String uid = Configuration.getUid();
				
				for (String currLbmId : currLbmIds) {
					
					
					
					ZalmeRioDataStoreCollectionJobBuilder builder = new ZalmeRioDataStoreCollectionJobBuilder();
					builder.setLbmId(currLbmId);
					builder.setRunDataConsumers(runConsumers);
					builder.setUserPriority(true);
					builder.setLive(true);
					ZalmeRioQueueJob zalmeRioQueueJob = null;
					try {
						
						
						zalmeRioQueueJob = builder.createZalmeRioQueueJob();
						String jobKey = zalmeRioQueueJob.getJobKey();
						
						// only one pending live job per key
						if (!jobsMap.contains(jobKey)) {
							// Listener, worker id and key are set before the job is queued, so a
							// fast completion still frees the key.
							zalmeRioQueueJob.addZalmeRioJobStateListener(this);
							zalmeRioQueueJob.setWorkerId(uid);
							jobsMap.add(jobKey);
		
							ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
						}
					}
					catch (Exception e) {
						// Frees the key so that a later pass can retry this log.
						if (zalmeRioQueueJob != null) {
							jobsMap.remove(zalmeRioQueueJob.getJobKey());
						}
						log.error("Failed to create live job for " + zalmeRioQueueJob, e);
					}
					
					
					
					
					
				}
				
			}
		}
		
		
	}

	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		// Only completion frees the key; other state changes leave the job counted as pending.
		ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();
		if (job != null) {
			if (job.isJobCompleted()) {
				jobsMap.remove(job.getJobKey());
			}
		}
	}
	
	
}
