/*
 * Turns the attributes of a queued job's details into a collection wrapper for one log, then hands
 * it to the store collection manager to run. execute reads the log id first and looks up its log
 * info and collection policy. It parses flag attributes and casts object attributes, then either
 * creates a wrapper from a class name found in the details or builds a default one. The same
 * shared settings go onto both kinds of wrapper. Response 2 with a message comes back when the id
 * is missing, the log is unknown or setup throws. Response 1 comes back once the wrapper is
 * submitted, and dispose runs in a finally around that setup.
 */
package zalmerio.eye.jobs.executers;

import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.util.Configurator;

public class ZalmeRioDataStoreCollectionJobExecuter extends ZalmeRioQueueJobExecuter {
	public static final String SYSTEM_COLLECTION_TYPE = "system";
	public static final String MANUAL_COLLECTION_TYPE = "manual";
	/**
	 * The value is a class name passed to Configurator.createInstance. When it is absent, empty or
	 * yields null, a default StoreCollectionAdapterExecutionWrapper is built instead.
	 */
	public static final String STORE_COLLECTION_ADAPTER_EXECUTION_WRAPPER_CLASS_ATT = "storeCollectionAdapterExecutionWrapper";
	public static final String DATA_STORE_COLLECTION_LBM_ID_ATT = "dataStoreCollectionLbmId";
	
	public static final String DATA_FILTER_QUERY_ATT = "dataFilterQuery";
	public static final String DATA_DATE_FILTER_ATT = "dataDateFilter";
	
	public static final String DATA_STORE_ACTION_ATT = "dataStoreAction";
	
	public static final String RUN_DATA_CONSUMERS_ATT = "runDataConsumers";
	public static final String FORCE_DATA_CONSUMERS_ATT = "forceDataConsumers";
	public static final String IS_USER_PRIORITY_ATT = "isUserPriority";
	
	public static final String LBM_ATT = "lbm";
	public static final String LIMIT_REF_ATT = "limitRef";
	public static final String LAST_COMMIT_ATT = "lastCommit";
	public static final String COLLECT_ALL_ATT = "collectAll";
	public static final String RESTRUCTURE_ATT = "restructure";
	public static final String IS_LIVE_ATT = "isLive";
	/**
	 * Values are looked up by this exact key string, so writers of job details must use this
	 * constant rather than retyping the key.
	 */
	public static final String SOURCE_FILES_HANDLING_CONFIGURATION_ATT = "sourceFilesHandlingConfiguraiton";

	/**
	 * stop and dispose act on this adapter only when it is non-null, and dispose resets it to
	 * null.
	 */
	protected StoreCollectionAdapter ca = null;
	/**
	 * These three values are set by the caller before execute and are copied onto whichever
	 * wrapper is built.
	 */
	protected ZalmeRioJobExecutersUnit jobExecutersUnit = null;
	protected JobStatus origStatus;
	protected int jobLevel = 0;
	

	public ZalmeRioDataStoreCollectionJobExecuter() {
		
	}

	
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		// A value that is not a String throws ClassCastException here, outside the try, so it
		// escapes execute instead of becoming response 2.
		String lbmId = (String) getDetailsData(DATA_STORE_COLLECTION_LBM_ID_ATT);

		if ((lbmId != null) && (lbmId.length() != 0)) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			if (logInfo == null)
			{
				return new ZalmeRioJobTaskResponse(2, "Log with id " + lbmId + " does not exist");
			}
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			// A missing policy counts as not forward-only.
			boolean forwardDataOnly = ((logCollectionPolicy != null) && (logCollectionPolicy.isForwardDataOnly()));
			String runDataConsumersStr = (String) getDetailsData(RUN_DATA_CONSUMERS_ATT);
			// Each string flag is true only for the exact lowercase "true". Null, "TRUE" or "yes"
			// all give false.
			boolean runDataConsumers = (runDataConsumersStr != null && runDataConsumersStr.equals("true"));
			String forceDataConsumersStr = (String) getDetailsData(FORCE_DATA_CONSUMERS_ATT);
			boolean forceDataConsumers = (forceDataConsumersStr != null && forceDataConsumersStr.equals("true"));
			String dataFilterQuery = (String) getDetailsData(DATA_FILTER_QUERY_ATT);
			
			boolean startFromBeginning = true;
			
			// The placeholder filter replaces any dataFilterQuery from the details only when the
			// log is not collect-all and its store data directory does not exist yet. In every
			// other case the supplied filter is kept and startFromBeginning stays true.
			if (!logInfo.isCollectAllData())
			{
				String collectionInfoDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
				File directory = new File(collectionInfoDir);
				if (!directory.exists())
				{
					// no stored data yet: use a placeholder filter and do not collect from the beginning
					char[] c = new char[1];
					c[0] = 1;
					
					dataFilterQuery = new String(c);
					startFromBeginning = false;
				}
			}
			// These casts run before the try, so a value of the wrong type throws
			// ClassCastException without reaching dispose.
			DateFilter dataDateFilter = (DateFilter) getDetailsData(DATA_DATE_FILTER_ATT);
			String isUserPriorityStr = (String) getDetailsData(IS_USER_PRIORITY_ATT);
			boolean isUserPriority = (isUserPriorityStr != null && isUserPriorityStr.equals("true"));
			String isLiveStr = (String) getDetailsData(IS_LIVE_ATT);
			boolean isLive = (isLiveStr != null && isLiveStr.equals("true"));
			LogBrowsingManager externalLbm = (LogBrowsingManager) getDetailsData(LBM_ATT);
			DataReference limitRef = (DataReference) getDetailsData(LIMIT_REF_ATT);
			DataCommit lastCommit = (DataCommit) getDetailsData(LAST_COMMIT_ATT);
			String collectAll = (String) getDetailsData(COLLECT_ALL_ATT);
			
			String executerWrapperClass = (String) getDetailsData(STORE_COLLECTION_ADAPTER_EXECUTION_WRAPPER_CLASS_ATT);
			
			String restructureStr = (String) getDetailsData(RESTRUCTURE_ATT);
			boolean restructure = (restructureStr != null && restructureStr.equals("true"));
			
			SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = (SourceFilesHandlingConfiguration) getDetailsData(SOURCE_FILES_HANDLING_CONFIGURATION_ATT);
			
			try {
				StoreCollectionAdapterExecutionWrapper storeCollectionAdapterExecutionWrapper = null;
				
				if (executerWrapperClass != null && executerWrapperClass.length() > 0)
				{
					storeCollectionAdapterExecutionWrapper = (StoreCollectionAdapterExecutionWrapper) Configurator.createInstance(executerWrapperClass);
				}
				if (storeCollectionAdapterExecutionWrapper != null)
				{
					storeCollectionAdapterExecutionWrapper.setLbmId(lbmId);
					String lbmName = logInfo.getLbmName();
					storeCollectionAdapterExecutionWrapper.setLbmName(lbmName);
					storeCollectionAdapterExecutionWrapper.setDataFilterQuery(dataFilterQuery);
					storeCollectionAdapterExecutionWrapper.setDataDateFilter(dataDateFilter);
					storeCollectionAdapterExecutionWrapper.setJob(getJob());
					// Extra details are applied after the five values set above. The shared
					// settings after the if/else are then set on top for both branches.
					ZalmeRioQueueJobDetails details = getJobDetails();
					HashMap extraDetails = (details != null ? details.getExtraDetails() : null);
					if (extraDetails != null)
					{
						storeCollectionAdapterExecutionWrapper.updateFromExtraDetails(extraDetails);
					}
				} else {
					// The default wrapper gets no lbm name and no extra details, only the id,
					// filter, job and date filter.
					storeCollectionAdapterExecutionWrapper = new StoreCollectionAdapterExecutionWrapper(lbmId, dataFilterQuery, getJob());
					storeCollectionAdapterExecutionWrapper.setDataDateFilter(dataDateFilter);
				}
				storeCollectionAdapterExecutionWrapper.setJobExecutersUnit(getJobExecutersUnit());
				storeCollectionAdapterExecutionWrapper.setOrigStatus(getOrigStatus());
				storeCollectionAdapterExecutionWrapper.setJobLevel(getJobLevel());
				storeCollectionAdapterExecutionWrapper.setInitiateDataConsumers(runDataConsumers);
				storeCollectionAdapterExecutionWrapper.setForceDataConsumers(forceDataConsumers);
				// Collection is always requested as asynchronous.
				storeCollectionAdapterExecutionWrapper.setRunSynchroniously(false);
				storeCollectionAdapterExecutionWrapper.setUserPriority(isUserPriority);
				storeCollectionAdapterExecutionWrapper.setLive(isLive);
				// restructure only ever turns recollect on. When it is false the wrapper keeps its
				// own default.
				if (restructure)
				{
					storeCollectionAdapterExecutionWrapper.setRecollect(true);
				}
				// The optional values below are set only when present, so absent attributes leave
				// the wrapper's defaults untouched.
				if (externalLbm != null)
				{
					storeCollectionAdapterExecutionWrapper.setExternalLbm(externalLbm);
				}
				if (limitRef != null)
				{
					storeCollectionAdapterExecutionWrapper.setLimitRef(limitRef);
				}
				if (lastCommit != null)
				{
					storeCollectionAdapterExecutionWrapper.setExternalDataCommit(lastCommit);
				}
				if (collectAll != null && collectAll.equals("true"))
				{
					storeCollectionAdapterExecutionWrapper.setCollectAll(true);
				}
				// setStartFromBeginning is called only with false, and only in the
				// no-data-directory case found above.
				if (!startFromBeginning)
				{
					storeCollectionAdapterExecutionWrapper.setStartFromBeginning(false);
				}
				storeCollectionAdapterExecutionWrapper.setSourceFilesHandlingConfiguration(sourceFilesHandlingConfiguration);
				storeCollectionAdapterExecutionWrapper.setForwardDataOnly(forwardDataOnly);
				StoreCollectionManager.getInstance().runCollectionAdapterJob(storeCollectionAdapterExecutionWrapper);
				// Response 1 is returned as soon as runCollectionAdapterJob returns.
				return new ZalmeRioJobTaskResponse(1);
			} catch (Throwable e) {
				log.error("Failed to execute collection job " + logInfo.getLbmName() + "(" + lbmId + ")", e);
				return new ZalmeRioJobTaskResponse(2, "Failed to execute data store collection job " + logInfo.getLbmName() + "(" + lbmId + ")");
			} finally {
				dispose();
			}
		} else {
			return new ZalmeRioJobTaskResponse(2, "No collection lbm id was supplied");
		}
	}
	
	@Override
	public void stop() throws Exception {
		// Stops the held adapter. Nothing happens when none is set.
		if (ca != null)
		{
			ca.stop();
		}
	}
	
	@Override
	public void dispose() throws Exception {
		if (ca != null)
		{
			ca.close();
		}
		ca = null;
	}
		
	public ZalmeRioJobExecutersUnit getJobExecutersUnit() {
		return jobExecutersUnit;
	}

	public void setJobExecutersUnit(ZalmeRioJobExecutersUnit jobExecutersUnit) {
		this.jobExecutersUnit = jobExecutersUnit;
	}
	
	public JobStatus getOrigStatus() {
		return origStatus;
	}
	public void setOrigStatus(JobStatus origStatus) {
		this.origStatus = origStatus;
	}

	public int getJobLevel() {
		return jobLevel;
	}
	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}	
	
}
