/*
 * Builds one group job for a log collection policy, holding one child job per log or per
 * collection unit. createZalmeRioQueueJob first checks that collection jobs may run, that a policy
 * id is set and resolves, and that system health allows collection. It then picks a path: when the
 * data store is enabled and used for user collection, it makes one data store collection child per
 * LBM id; otherwise it makes one collection child per collection unit. Each child builder receives
 * this builder's user and the group job's id as its group id, while the group job's own parent
 * group is this builder's groupId. Either path returns null when no child job is produced.
 */
package zalmerio.eye.jobs.builders;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioLogCollectionPolicyJobBuilder extends ZalmeRioMultiJobBuilder
{
	
	protected String logCollectionPolicyId = null;
	
	protected LogCollectionPolicy logCollectionPolicy = null;

	/**
	 * Optional preset ids; when null or empty, they are looked up from the policy id.
	 */
	protected List<String>  lbmIds;
	
	protected boolean runDataConsumers = true;
	protected boolean forceDataConsumers = false;
	protected boolean isUserPriority = false;
	/**
	 * When false, logs that the store collection manager reports as live for this policy are
	 * skipped.
	 */
	protected boolean isLive = false;

	
	public ZalmeRioLogCollectionPolicyJobBuilder()
	{
		setPriority(2);
		
		// With misfire policy 1 rather than 3, no logic policy is attached to these group jobs.
		setMissFirePolicy(1);
	}
	
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		// Returns null, without checking the policy id, when the configuration does not allow
		// collection jobs to run.
		if(!Configuration.canRunCollectionJobs())
		{
			return null;
		}
		else if ((logCollectionPolicyId == null) || (logCollectionPolicyId.length() == 0))
		{
			throw new IllegalArgumentException("No log collection policy id was supplied");
			
		}
		
		// A policy object set on the builder wins over the lookup, but a policy id is still
		// required above and is what the LBM and collection unit lookups use.
		LogCollectionPolicy policy =  (logCollectionPolicy != null) ? logCollectionPolicy : LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			
		if (policy == null)
		{
			throw new IllegalArgumentException("No log collection policy exists for  id " + logCollectionPolicyId);
		}
		
		
		// Detailed health data is checked only when overall collection status is not OK. A failing
		// status across disk space, collections and this policy's own entry then blocks the job;
		// e.g. policy "p1" adds the key "collection_policy_p1".
		boolean isOK = ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK();
		
		if (!isOK)
		{
			String policyId = policy.getId();
			
			String[] keys = {
								"monitor_diskspace"    ,
								
								"collections"          ,
								"collection_policy_" + policyId
							};
			
			SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys(keys);
			
			if (data.isStatusFail())
			{				
				throw new SystemHealthStatusException("System Health Error: Collection is not allowed to run for policy " + policy.getName() );
			}
		}
		
		boolean useDataStoreCollection = ZalmerioDataStoreManager.getInstance().isEnabled() && ZalmerioDataStoreManager.getInstance().isUseForUserCollection();
		
		if (useDataStoreCollection)
		{
			return createZalmeRioQueueJobByLbms(policy);
		}
		else
		{
			return createZalmeRioQueueJobByCollectionUnits(policy);
		}
	}
	
	public ZalmeRioQueueJob createZalmeRioQueueJobByLbms(LogCollectionPolicy policy) throws Exception
	{
		List<String>  lbmIds = this.lbmIds; 
		
		if ( (lbmIds == null) || (lbmIds.size() == 0) )
		{
			// Preset ids win; this lookup runs only when none were set.
			lbmIds =  ZalmerioCollectionAdminHelper.getLbmsByLogCollectionPolicy(logCollectionPolicyId,null);
		}
		
		if ( (lbmIds == null) || (lbmIds.size() == 0 ))
		{
			return null;
		}
		
		String name = policy.getName();
		String customHost = policy.getJobsCustomHost();
		
		ZalmeRioQueueJobDetails details = null;
		
		// Changes this builder's own priority, so updateJobDefaults later gives the group job the
		// store collection priority.
		setPriority(JobExecutionPolicy.STORE_COLLECTION_PRIORITY);
		// The default level is 1. It is remapped from the policy's priority only when the
		// allowSetCollectionPriority property is on and that priority is valid; e.g. policy
		// priority 3 gives level 0.
		int level = 1;		
		
		boolean allowSetCollectionPriority = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.priority.allowSetCollectionPriority", false);
		if (allowSetCollectionPriority)
		{
			int jobPriority = policy.getJobPriority();
			boolean isValidPriority = JobExecutionPolicy.isValidPriority(jobPriority);
		
			if (isValidPriority)
			{
				// map the policy priority (1 = highest) to a job level (2 = heaviest)
				if (jobPriority == 1)
				{
					level = 2;
				}
				else if (jobPriority == 2)
				{
					level = 1;
				}
				else if (jobPriority == 3)
				{
					level = 0;
				}			
			}
		}
		
		// Stored on the builder so that updateJobDefaults gives the group job the same level as
		// each child.
		setLevel(level);
		
		details = new ZalmeRioQueueJobDetails("dataStoreCollection_Group", "dataStoreCollection", "Data store collection group of policy " + name);
		details.setShortJobName(name);		
		
		
		ZalmeRioQueueGroupJob multiJob	= new ZalmeRioQueueGroupJob(details);
		
		details.setGroupJobId(getGroupId());
		
		// Children are tied to the group through this id, while the group itself points to the
		// builder's groupId.
		String groupId = multiJob.getJobId(); 
	
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		
		String lbmId = null;
		
		ZalmeRioDataStoreCollectionJobBuilder builder = null;
		
		ZalmeRioQueueJob job = null;
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		StoreCollectionManager storeCollectionMgr = StoreCollectionManager.getInstance();
		
		// An id is skipped when it is empty, when its log is live and this builder is not in live
		// mode, when it has no log manager or collection is disallowed, when it has no module
		// member, or when LogDataStoreHelper refuses it. A failed module member lookup is logged
		// and then skipped.
		for (int i = 0; i < lbmIds.size(); i++)
		{
			lbmId = lbmIds.get(i);			
			
			if ((lbmId == null) || (lbmId.length() == 0) )
			{
				continue;
			}
			
			if ((!isLive()) && (storeCollectionMgr.isLiveLog(logCollectionPolicyId,lbmId) ))
			{
				continue;
			}
			
			LogManager logMgr = LogsManager.getInstance().getLogManager(lbmId);			
			
			if ((logMgr == null) || (!logMgr.isCollectionAllowed()))
			{
				continue;
			}
			
			ModuleMember mm = null;
			
			try 
			{
				mm = mgmt.getModuleMember(lbmId);
			} 
			catch (Exception e) 
			{
				log.error("Failed to get collector log from id " + lbmId,e);
			}
			
			if (mm == null)
			{
				continue;
			}
			
			String dataFilterQuery = null;
			DateFilter dataDateFilter = null;
			
			LogInfo logInfo = logMgr.getLogInfo();
			
			if (!LogDataStoreHelper.isCollectionAllowed(logInfo))
			{
				continue;
			}
			
			if (logInfo != null)
			{
				LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
				
				if (lbmPersistencyInfo != null)
				{
					dataFilterQuery  = lbmPersistencyInfo.getDataFilterQuery();
					
					// A date filter is used only for DATA_STORE_LOG_TYPE logs, while the data
					// filter query applies to any log that has persistency info.
					if ((logInfo.getLbmType() != null)  && (logInfo.getLbmType().equals("DATA_STORE_LOG_TYPE")) )
					{
						dataDateFilter = lbmPersistencyInfo.getDataDateFilter();
						
						if (dataDateFilter != null)
						{
							// Cloned so the child builder works on its own copy rather than on the
							// filter held by the log's persistency info.
							dataDateFilter = (DateFilter)dataDateFilter.clone();
						}
					}
				}
			}
			
			
			builder = new ZalmeRioDataStoreCollectionJobBuilder();
			
			builder.setLbmId(lbmId);				
			builder.setDataFilterQuery(dataFilterQuery);
			builder.setDataDateFilter(dataDateFilter);
			builder.setLogCollectionPolicyId(logCollectionPolicyId);
			builder.setRunDataConsumers(isRunDataConsumers());
			builder.setForceDataConsumers(isForceDataConsumers());
			builder.setUserPriority(isUserPriority());
			builder.setLive(isLive());
			
			builder.setGroupId(groupId);
			builder.setUser(getUser());
			builder.setLevel(level);
			builder.setCustomHost(customHost);	
			builder.setSourceFilesHandlingConfiguration(policy.getSourceFilesHandlingConfiguration());
			
			// A null child job is dropped without failing the group.
			job  = builder.createZalmeRioQueueJob();
			
			if (job != null)
			{
				list.add(job);
			}			
		}
		
		// With no usable child, no group job is returned.
		if (list.size() == 0)
		{
			return null;
		}
		
		// The defaults, including init, are set before the child list is attached.
		updateJobDefaults(multiJob);	

		multiJob.setJobsList(list);
		
		return multiJob;
		
	}


	public ZalmeRioQueueJob createZalmeRioQueueJobByCollectionUnits(LogCollectionPolicy policy) throws Exception
	{
		// Read once and applied to each child only when valid; otherwise children keep their own
		// default priority.
		int jobPriority = policy.getJobPriority();
		boolean isValidPriority = JobExecutionPolicy.isValidPriority(jobPriority);
		
		// Each entry of this untyped list is cast to CollectionUnit below.
		List collectionUnitsList = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnitsByLogCollectionPolicy(logCollectionPolicyId,null);
		if ((collectionUnitsList == null) || (collectionUnitsList.size() == 0) )
		{
			return null;
		}
		
		String name = policy.getName();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("collection_Group", "collection", "Collection group of policy " + name);
		details.setShortJobName(name);		
		
		ZalmeRioQueueGroupJob multiJob	= new ZalmeRioQueueGroupJob(details);
		
		details.setGroupJobId(getGroupId());
		
		String groupId = multiJob.getJobId(); 
	
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		
		CollectionUnit cu = null;
		
		ZalmeRioCollectionJobBuilder builder = null;
		
		ZalmeRioQueueJob job = null;
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		for (int i = 0; i < collectionUnitsList.size(); i++)
		{
			cu = (CollectionUnit)collectionUnitsList.get(i);			
			
			CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(cu);
			
			
			LocationInfo locationInfo = ca.getLocationInfo();
			
			// Only units whose location is an ZALMERIO log are checked for a usable module member;
			// other units always go on to the builder.
			if (locationInfo instanceof ZalmerioLogLocationInfo)
			{	
				
				String lbmId = ((ZalmerioLogLocationInfo)locationInfo).getLbmId();
				
				if ((lbmId == null) || (lbmId.length() == 0) )
				{
					continue;
				}
				
				ModuleMember mm = null;
				
				try 
				{
					mm = mgmt.getModuleMember(lbmId);
				} 
				catch (Exception e) 
				{
					log.error("Failed to get collector log from id " + lbmId,e);
				}
				
				if (mm == null)
				{
					continue;
				}
			}			
			
			// These children get no level, live, force or host settings, unlike the data store
			// path.
			builder = new ZalmeRioCollectionJobBuilder();
			
			if (isValidPriority)
			{
				builder.setPriority(jobPriority);
			}			
			
			builder.setCollectionId(cu.getId());
			builder.setCollectionUnit(cu);
			builder.setRunDataConsumers(isRunDataConsumers());
			
			builder.setGroupId(groupId);
			builder.setUser(getUser());
			
			job  = builder.createZalmeRioQueueJob();
			
			if (job != null)
			{
				list.add(job);
			}			
		}
		
		if (list.size() == 0)
		{
			return null;
		}
		
		updateJobDefaults(multiJob);	

		multiJob.setJobsList(list);
		
		return multiJob;
		
	}
	
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}

	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}

	public List<String> getLbmIds() {
		return lbmIds;
	}


	public void setLbmIds(List<String> lbmIds) {
		this.lbmIds = lbmIds;
	}


	public boolean isRunDataConsumers() {
		return runDataConsumers;
	}


	public void setRunDataConsumers(boolean runDataConsumers) {
		this.runDataConsumers = runDataConsumers;
	}


	public boolean isForceDataConsumers() {
		return forceDataConsumers;
	}


	public void setForceDataConsumers(boolean forceDataConsumers) {
		this.forceDataConsumers = forceDataConsumers;
	}


	public boolean isUserPriority() {
		return isUserPriority;
	}


	public void setUserPriority(boolean isUserPriority) {
		this.isUserPriority = isUserPriority;
	}


	public boolean isLive() {
		return isLive;
	}


	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}
	
}
