/*
 * Reacts to a LogDataHandlerRequest for one log id. It can store the request's commit as the log's
 * last commit and, in a cluster, broadcast it to the other nodes. It then queues indexing,
 * dashboard and data-consumer jobs, each only when both the request and the log's settings allow
 * it. process is synchronized, so the firstTime flag and the logDataInfo updates are serialized
 * per handler instance. On the first request, with rerun set, earlier index, analytics or consumer
 * output is removed just before that kind of job is queued. The dashboard query is built once from
 * configuration when the class loads and shared by every dashboard job.
 */
package zalmerio.eye.data.store.log;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataHandler;
import zalmerio.eye.data.store.ZalmerioDataHandlerRequest;
import zalmerio.eye.data.store.ZalmerioDataHandlerResponse;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardJobLogBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogFileDataCommitWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogDataInfoProducerHandler;

/**
 * If there is a commit of the linearRecords then we will need:
 *  1. to index the data
 *  2. run dashboards 
 *  3. consume the data that was committed
 *
 */
public class LogDataHandler extends ZalmerioDataHandler {
    static protected final Logger log = Logger.getLogger(LogDataHandler.class);

	protected String lbmId;

	protected LogDataInfo logDataInfo;

	protected ZalmerioUser jobUser;

	protected int jobLevel;
	
	protected int jobPriority;

	//On the first run, remove the previous results of the indexing, analytics and data consumers before rerunning them
	protected boolean isRerunDataConsumers = false;

	//The job that runs the collection, passed to the indexing job
	protected ZalmeRioQueueJob collectionJob = null;

	/**
	 * Cleared once any LogDataHandlerRequest has been processed, whichever steps actually ran.
	 */
	protected boolean firstTime = true;

	/**
	 * Public and mutable; the static block fills it from createDashboardQuery.
	 */
	public static ComputationQuery COMPUTATION_QUERY;
	
	/**
	 * Read once at class load, default true; when false, the job priority never raises dashboard
	 * jobs to high priority.
	 */
	protected static boolean ALLOW_ANALYTICS_JOB_HIGH_PRIORITY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.allowAnalyticsJobHighPriority", true);

	static { 
		COMPUTATION_QUERY = createDashboardQuery();
	}

	public LogDataHandler(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * Requests of any other type are ignored, and the method always returns null. The commit is
	 * recorded before any job is queued.
	 */
	public synchronized ZalmerioDataHandlerResponse process(ZalmerioDataHandlerRequest request) {
		if(request instanceof LogDataHandlerRequest) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			LogDataHandlerRequest logDataHandlerRequest = (LogDataHandlerRequest)request;

			boolean updateLogDataInfo = logDataHandlerRequest.isUpdateLogDataInfo();
			boolean runIndexing = logDataHandlerRequest.isRunIndexing() && logInfo.isUseIndexing();
			// Analytics also runs when the site-wide dashboard flag is set, even if the log itself
			// has analytics turned off.
			boolean runAnalytics = logDataHandlerRequest.isRunAnalytics() && (logInfo.isUseAnalytics() || SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRun());
			boolean runDataConsumer = logDataHandlerRequest.isRunDataConsumer() && logInfo.isUseDataConsumer();
			
			if(updateLogDataInfo) {
				updateLogDataInfo(logDataHandlerRequest);
			}

			if(runIndexing) {
				// Old output is removed only if this kind of job runs on the first request. If
				// indexing is skipped then, the old index is not removed later, because firstTime
				// is already false.
				if(firstTime && isRerunDataConsumers()) { //Remove indexing only on the first time that this is running
					LogDataStoreHelper.removeLogIndex(getLbmId());
				}
				addIndexingJob();
			}

			if(runAnalytics) {
				if(firstTime && isRerunDataConsumers()) { //Remove analytics only on the first time that this is running
					LogDataStoreHelper.removeLogAnalytics(getLbmId());
				}
				addDashboardJob();
			}

			if(runDataConsumer) {
				if(firstTime && isRerunDataConsumers()) { //Remove data consumers only on the first time that this is running
					LogDataStoreHelper.removeLogDataConsumer(getLbmId());
					LogDataStoreHelper.removeDataForwardConsumer(getLbmId());
				}
				addDataConsumerJob();
			}


			firstTime = false;
		}

		return null;
	}

	/**
	 * A null commit returns before both the local update and the cluster message. With logDataInfo
	 * null, the commit is not stored locally but is still sent to the cluster.
	 */
	protected void updateLogDataInfo(LogDataHandlerRequest request) {
		DataCommit dataCommit = request.getDataCommit();
		DataCommit.DataCommitSaveResponse dataCommitSaveResponse = request.getDataCommitSaveResponse();
		
		if(dataCommit == null) {
			return;
		}
		
		if(logDataInfo != null) {
			// Has to run before setLastDataCommit, because it reads the previous last commit to
			// copy loaded block info from it.
			updateDataCommit(dataCommit);
			logDataInfo.setLastDataCommit(dataCommit);
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			LogInfo logInfo = logManager.getLogInfo();
			if(logInfo != null) {
				logInfo.updateLogDataInfo(logDataInfo);
			}
		}
		
		updateClusterActivity(dataCommit, dataCommitSaveResponse);
		
		
	}
	
	protected void updateClusterActivity(DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		// Only LogFileDataCommit instances are broadcast, and only when the configuration reports
		// cluster mode; the wrapper also carries logDataInfo, which may be null.
		if(Configuration.getInstance().isCluster() && dataCommit instanceof LogFileDataCommit) {
			LogFileDataCommit logFileDataCommit = (LogFileDataCommit)dataCommit;
			LogFileDataCommitWrapper dataCommitWrapper = new LogFileDataCommitWrapper(lbmId, logDataInfo, logFileDataCommit, dataCommitSaveResponse);
			UpdateLogDataInfoProducerHandler producerHandler = new UpdateLogDataInfoProducerHandler(dataCommitWrapper);
			ZalmeRioMessage message = producerHandler.getMessageRequest();
			ClusterMessagingManager.getInstance().sendMessage(message);
		}
	}

	
	/**
	 * Requires logDataInfo to be non-null. The commit's files info is replaced by a clone before
	 * its block info is changed. Each file with loaded, non-null block info calls
	 * replaceDetailedFileBlockInfos. Otherwise it borrows the block info of the file with the same
	 * name in the previous last commit, if storeFileInfoEquals holds and that file's info is
	 * loaded. Example: a new "a.log" without loaded blocks, matching a loaded "a.log" from the
	 * last commit, takes its blocks and is flagged as loaded.
	 */
	protected void updateDataCommit(DataCommit dataCommit ) {
		DataCommit logDataInfoDataCommit = logDataInfo.getLastDataCommit();
		StoreFilesInfo logDataInfoStoreFilesInfo = null;
		if(logDataInfoDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = logDataInfoDataCommit.getDataInfo();
			if(zalmerioDataInfo instanceof ZalmerioFilesInfo) {
				ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
				logDataInfoStoreFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			}
		}
			
		ZalmerioDataInfo zalmerioDataInfo = dataCommit.getDataInfo();
        if(zalmerioDataInfo instanceof ZalmerioFilesInfo) {
        	ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo.clone();
        	dataCommit.setDataInfo(zalmerioFilesInfo);
        	StoreFilesInfo  storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
        	if(storeFilesInfo != null) {
        		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
        		if(storeFileInfos != null) {
        			for(int i=0; i<storeFileInfos.length; i++) {
        				StoreFileInfo storeFileInfo = storeFileInfos[i];
        				if(storeFileInfo.isFilesBlocksInfoLoaded() && storeFileInfo.getFileBlocksInfo() != null) {
        					storeFileInfo.replaceDetailedFileBlockInfos();
        				} else if(logDataInfoStoreFilesInfo != null){ // We need to transfer the detailed file blocks info from the last commit of the log data info
        					StoreFileInfo logDataInfoStoreFileInfo = logDataInfoStoreFilesInfo.getStoreFileInfo(storeFileInfo.getFileName());
        					if(logDataInfoStoreFileInfo != null && storeFileInfo.storeFileInfoEquals(logDataInfoStoreFileInfo) && logDataInfoStoreFileInfo.isFilesBlocksInfoLoaded()) {
        						storeFileInfo.setFileBlocksInfo(logDataInfoStoreFileInfo.getFileBlocksInfo());
        						storeFileInfo.setFilesBlocksInfoLoaded(true);
        					}
        				}
        			}
        		}
        	}
        }
};

	protected void addIndexingJob() {
		// Only the indexing job receives the collection job; the data-consumer job gets null in
		// its place.
		DefaultIndexingHelper.addIndexingJob(getCollectionJob(), getLbmId(), getJobUser(), getJobLevel(), getJobPriority(), -2L);
	}

	/**
	 * A missing or failing module-member lookup is logged, and no dashboard job is created.
	 */
	protected void addDashboardJob() {
		ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(getLbmId());
		} catch(Exception e) {
			log.error("Failed to create dashboard job - failed to get module member form " + getLbmId() , e);
			return;
		}
		if(member == null) {
			log.error("Failed to create dashboard job - module member form " + getLbmId() + " is null");
			return;
		}
		
		ZalmeRioDashboardJobLogBuilder dashboardJobBuilder = new ZalmeRioDashboardJobLogBuilder();
		dashboardJobBuilder.setLogId(getLbmId());
		dashboardJobBuilder.setQuery(COMPUTATION_QUERY);
		dashboardJobBuilder.setUser(getJobUser());
		// A configured value of exactly -1 also counts as unset. Example: cpuLimit unset and
		// linearRecords.cpuLimit=0.5 gives 0.5; with neither set, -1 is passed on.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		if(cpuLimit == -1) {
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		dashboardJobBuilder.setCpuLimit(cpuLimit);
		try {
			ZalmeRioQueueJob dashboardJob = dashboardJobBuilder.createZalmeRioQueueJob();
			int jobLevel = getJobLevel();
			// Zero or negative levels keep whatever level the builder assigned.
			if(jobLevel > 0) {
				dashboardJob.setJobLevel(jobLevel);
			}
			
			if(ALLOW_ANALYTICS_JOB_HIGH_PRIORITY) {
				int dashboardPriority = getJobPriority();
				// Priority 0 is raised to HIGH_PRIORITY; any other value leaves the job's policy
				// untouched.
				if(dashboardPriority == 0) { //Set to high priority
					JobExecutionPolicy policy = dashboardJob.getExecutionPolicy();
					if(policy != null) {
						policy.setPriority(JobExecutionPolicy.HIGH_PRIORITY);
					}
				}
			}
			
			ZalmeRioJobsManager.getInstance().addJob(dashboardJob);
		} catch (Exception e) {
			log.error("Failed to add indexing job after store collection of log " + getLbmId() , e);
			return;
		}
	}

	protected void addDataConsumerJob() {	
		DataConsumerHelper.addDataConsumerJob(null, getLbmId(), getJobUser(), getJobLevel(), getJobPriority(), -2L);
	}

	/**
	 * Steps defaults to 5*60000 = 300000. The four run flags each default to true, and both merge
	 * flags come from the ComputationConfiguration singleton.
	 */
	protected static ComputationQuery createDashboardQuery() {
        PropertyManager propertyMgr  = Configuration.getInstance().getPropertiesManager();
        ComputationQuery query = new ComputationQuery();
        long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 5*60000L);
        query.setSteps(steps);
        query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
        query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
        query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
        query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
        ComputationConfiguration compConf = ComputationConfiguration.getInstance();
        query.setMergeHourResults(compConf.isMergeHourResults());
        query.setMergeDayResults(compConf.isMergeDayResults());
        return query;
 }


	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public LogDataInfo getLogDataInfo() {
		return logDataInfo;
	}

	public void setLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}

	public ZalmerioUser getJobUser() {
		return jobUser;
	}

	public void setJobUser(ZalmerioUser jobUser) {
		this.jobUser = jobUser;
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public int getJobPriority() {
		return jobPriority;
	}

	public void setJobPriority(int jobPriority) {
		this.jobPriority = jobPriority;
	}

	public boolean isRerunDataConsumers() {
		return isRerunDataConsumers;
	}

	public void setRerunDataConsumers(boolean isRerunDataConsumers) {
		this.isRerunDataConsumers = isRerunDataConsumers;
	}

	public ZalmeRioQueueJob getCollectionJob() {
		return collectionJob;
	}

	public void setCollectionJob(ZalmeRioQueueJob collectionJob) {
		this.collectionJob = collectionJob;
	}
}
