/*
 * Static helpers that queue data consumer jobs on ZalmeRioJobsManager after a log has been
 * collected or needs maintenance. addDataConsumerJob is the entry point. It honours a global
 * enable flag, and it expands an internal listener log id into one job for each listener log whose
 * consumer data is missing. Any other log id goes to addDataConsumerJob0, which sets the CPU
 * limit, job level and priority before it submits the job. Submission failures are logged, not
 * thrown. getLogTypes splits a manager's comma-separated source types.
 */
package zalmerio.eye.data.consumers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataConsumerJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.StringUtil;

public class DataConsumerHelper {

	protected static Logger log = Logger.getLogger(DataConsumerHelper.class);

	/**
	 * Read once when the class loads and never reassigned here, so addDataConsumerJob does not see
	 * later changes to the property.
	 */
	private static boolean dataConsumerEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.enabled", true);
	
	/**
	 * Does nothing unless the log uses a data consumer. It writes the maintenance marker file
	 * before it queues a maintenance job for the same log id, and unlike addDataConsumerJob it
	 * does not check dataConsumerEnabled.
	 */
	public static void updatedDataConsumerMaintenance(LogInfo logInfo) {
		if (logInfo != null && logInfo.isUseDataConsumer()) {
			DataConsumerManager.getInstance().createMaintenanceFile(logInfo.getLbmId());
			ZalmeRioDataConsumerJobBuilder dataConsumerJobBuilder = new ZalmeRioDataConsumerJobBuilder();
			dataConsumerJobBuilder.setLogId(logInfo.getLbmId());
			dataConsumerJobBuilder.setMaintenance(true);
			try {
				ZalmeRioJobsManager.getInstance().addJob(dataConsumerJobBuilder.createZalmeRioQueueJob());
			}
			catch(Exception e) {
				log.error("Failed to add data consumer job after store collection of log " + logInfo.getLbmId(), e);
			}
		}
	}
	
	public static void addDataConsumerJob(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		
		if (!dataConsumerEnabled) {
			return;
		}
		
		// An internal listener log gets no job of its own. Instead, each log of the same listener
		// account that uses a consumer and is flagged missing gets its own job, and that job
		// starts from the log's store last commit id rather than the given dataLastId.
		if (lbmId.startsWith("*internal") && lbmId.contains("listener")) {
			if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingLogsDataConsumers", true)) {
				return;
			}
			
			ListenersManager listenersManager = ListenersManager.getInstance();
			ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			if (listenerAccountLogInfo != null) {
				String listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
				if (listenerAccountInfoId != null) {
					HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);
					if (listenerLogs != null) {
						Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
						Iterator<ListenerLogInfo> it = listenerLogsIds.iterator();
						LogsManager logsManager = LogsManager.getInstance();
						while (it.hasNext()) {
							ListenerLogInfo listenerLogInfo = it.next();
							String listenerLbmId = listenerLogInfo.getLogId();
							LogInfo logInfo = logsManager.getLogInfo(listenerLbmId);
							if (logInfo.isUseDataConsumer() && logInfo.isDataConsumerMissing()) {
								dataLastId = logInfo.getStoreLastCommitId();
								addDataConsumerJob0(collectionJob, listenerLbmId, user, jobLevel, jobPriority, dataLastId);
							}
						}
					}
				}
			}

			// Returning here keeps the internal listener id from ever reaching
			// addDataConsumerJob0.
			return;
		}
		

		addDataConsumerJob0(collectionJob, lbmId, user, jobLevel, jobPriority, dataLastId);
	}
	
	protected static void addDataConsumerJob0(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		ZalmeRioDataConsumerJobBuilder dataConsumerJobBuilder = new ZalmeRioDataConsumerJobBuilder();
		dataConsumerJobBuilder.setLogId(lbmId);
		dataConsumerJobBuilder.setUser(user);

		// The cpuLimit property wins. A value of -1.0 means unset and falls back to
		// linearRecords.cpuLimit, which may also stay -1.0.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1.0);
		if (cpuLimit == -1.0) cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1.0);
		dataConsumerJobBuilder.setCpuLimit(cpuLimit);
		
		try {
			ZalmeRioQueueJob dataConsumerJob = dataConsumerJobBuilder.createZalmeRioQueueJob();
			//use the given job level when one is set
			if (jobLevel > 0) {
				dataConsumerJob.setJobLevel(jobLevel);
			}
			
			//if the collection job has priority 0, run the data consumer with priority 3
			if (collectionJob != null && collectionJob.getPriority() == 0) {
				JobExecutionPolicy policy = dataConsumerJob.getExecutionPolicy();
				if (policy != null) { 
					policy.setPriority(JobExecutionPolicy.HIGH_PRIORITY);
				}
			}
			ZalmeRioJobsManager.getInstance().addJob(dataConsumerJob);
		}
		catch(Exception e) {
			log.error("Failed to add data consumer job after store collection of log " + lbmId, e);
		}
	}
	
	/**
	 * Returns null, not an empty list, when lbm is null or has no source types. Otherwise "a,b"
	 * yields [a, b] as a fixed-size list, and spaces around the commas are kept.
	 */
	public static List<String> getLogTypes(LogBrowsingManager lbm) {
		if (lbm == null) {
			return null;
		}
		
		String sourceTypesStr = lbm.getSourceTypes();
		if (StringUtil.isEmpty(sourceTypesStr)) {
			return null;
		}
		
		return Arrays.asList(sourceTypesStr.split(","));
	}
	
	
}
