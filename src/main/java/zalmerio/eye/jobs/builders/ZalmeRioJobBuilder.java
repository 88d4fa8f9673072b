/*
 * Supplies the shared steps that job builders use to turn their settings into a queued job. A
 * subclass's createZalmeRioQueueJob builds the job details and the job, then calls
 * updateJobDefaults. That call attaches an execution policy (priority, misfire policy and, for
 * misfire policy 3, a logic policy read from configuration), a statistics policy, the user and any
 * set level, then calls init. Reading the logic policy also reloads the updateJobWithStatics flag
 * from configuration. filterHeavyJobs later uses that flag to decide whether to refresh job
 * statistics before it splits heavy jobs from the rest.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.JobExecutionLogicPolicy;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.JobStatisticsPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Base for builders that turn their settings into an ZalmeRioQueueJob; subclasses set priority and
 * misfire policy in their constructors and call updateJobDefaults before returning a job.
 */
public abstract class ZalmeRioJobBuilder 
{
	protected Logger log = Logger.getLogger(getClass());
	
	protected String groupId = null;
	
	
	protected int priority = 2;
	
	
	protected int missFirePolicy = JobExecutionPolicy.LOGIC_FIRE;	
		
	
	protected ZalmerioUser user = null;
	
	/**
	 * -1 is the unset value; this class only stores it, and ZalmeRioLogSyncMultiJobBuilder passes
	 * it on to its child builders.
	 */
	protected double cpuLimit = -1d;	
	
	/**
	 * -1 means no level, so updateJobDefaults leaves the job's own level untouched.
	 */
	protected int level = -1;
	
	/**
	 * Reset from configuration each time getExecutionLogicPolicy runs, so filterHeavyJobs sees the
	 * configured value only after a default execution policy has been created.
	 */
	protected boolean updateJobWithStatics = false;
	

	public abstract ZalmeRioQueueJob createZalmeRioQueueJob() throws  Exception;
	
		
	protected JobExecutionPolicy createDefaultExecutionPolicy()
	{
		JobExecutionPolicy result = new JobExecutionPolicy();
		
		result.setPriority(getPriority());
		
		result.setMissFirePolicy(getMissFirePolicy());	
		
		result.setLogicPolicy(getExecutionLogicPolicy());
		
		return result;
	}
	
	
	protected JobExecutionLogicPolicy getExecutionLogicPolicy()
	{
		String builderType = getBuilderType();	
				
		// The global setting is read first, with the current field value as fallback; the per-type
		// key below then overrides it, e.g. type "x" reads "jobs.builder.updateJobWithStatics.x".
		this.updateJobWithStatics  = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.builder.updateJobWithStatics", this.updateJobWithStatics);
		
		if (builderType != null)
		{
			updateJobWithStatics  = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.builder.updateJobWithStatics." + builderType, this.updateJobWithStatics);	
		}	
		
		int policyType = getMissFirePolicy();
		
		// A logic policy is built only for misfire policy 3, and only when a subclass overrides
		// isUsingLogicPolicyInformation to return true; otherwise the execution policy gets null.
		if ((policyType == 3) &&
			(isUsingLogicPolicyInformation()))
		{
			// Each value defaults to -1 when its global key is missing, and a per-builder-type
			// key, if present, overrides the global value.
			long timeToIgnore = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.misfire.policy.logic.timeToIgnore", -1);
			double groupPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("jobs.misfire.policy.logic.groupPercent", -1);
			int ignoreCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.misfire.policy.logic.ignoreCount", -1);
			
			if ((builderType != null) && (builderType.length() > 0))
			{
				timeToIgnore = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.misfire.policy.logic.timeToIgnore." + builderType, timeToIgnore);
				groupPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("jobs.misfire.policy.logic.groupPercent." + builderType, groupPercent);
				ignoreCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.misfire.policy.logic.ignoreCount." + builderType, ignoreCount);
			}
			JobExecutionLogicPolicy logicPolicy = new JobExecutionLogicPolicy();
			logicPolicy.setTimeToIgnore(timeToIgnore);
			logicPolicy.setGroupPercent(groupPercent);
			logicPolicy.setIgnoreCount(ignoreCount);

			return logicPolicy;			
		}
		
		return null;
	}
	
	protected boolean isUsingLogicPolicyInformation()
	{
		return false;
	}
	
	
	protected String getBuilderType()
	{
		return null;
	}
	
	protected JobStatisticsPolicy createDefaultStatisticsPolicy()
	{
		return new JobStatisticsPolicy();
	}
	
	/**
	 * Must run after the job is constructed; init is called last so it sees the policies, user and
	 * level already set.
	 */
	protected void updateJobDefaults(ZalmeRioQueueJob job)
	{
		job.setExecutionPolicy(createDefaultExecutionPolicy());
		
		job.setStatisticsPolicy(createDefaultStatisticsPolicy());
		
		job.setUser(getUser());
		
		// -1 leaves whatever level the job already has.
		if (level != -1)
		{
			job.setJobLevel(level);
		}
		
		job.init();
	}
		
	protected void updateDetailsWithLog(ZalmeRioQueueJobDetails details, String logId)
	{			
		if (details != null)
		{
			// Only data store collection jobs take the host cached for their log; any other type,
			// or a null job type, gets "localhost". Null details are ignored.
			String host = "localhost";
			
			if ((details.getJobType() != null) && (details.getJobType().equals("dataStoreCollection")))
			{
				host = HostsManager.getInstance().getCachedHostForLog(logId);
			}
			
			details.setLogId(logId);
			
			details.setHost(host);				
		}
	}	

	/**
	 * Unlike updateDetailsWithLog, details must not be null here.
	 */
	protected void updateDetailsWithHost(ZalmeRioQueueJobDetails details, String host)
	{			
		details.setHost(host);				
	}	
	
		
	protected int getPriority() 
	{
		return priority;
	}


	public String getGroupId() 
	{
		return groupId;
	}


	public void setGroupId(String groupId) 
	{
		this.groupId = groupId;
	}


	public void setPriority(int priority) 
	{
		this.priority = priority;
	}


	public int getMissFirePolicy()
	{
		return missFirePolicy;
	}


	public void setMissFirePolicy(int missFirePolicy)
	{
		this.missFirePolicy = missFirePolicy;
	}
	
	

	public ZalmerioUser getUser() 
	{
		return user;
	}


	public void setUser(ZalmerioUser user) 
	{
		this.user = user;
	}
	
	

	public double getCpuLimit() 
	{
		return cpuLimit;
	}


	public void setCpuLimit(double cpuLimit) 
	{
		this.cpuLimit = cpuLimit;
	}
	
	
	public int getLevel() 
	{
		return level;
	}


	public void setLevel(int level) 
	{
		this.level = level;
	}	
	
	/**
	 * Splits jobsList into heavy jobs and the rest. When no job is heavy it returns null and
	 * leaves the list untouched. Otherwise it rewrites the list in place to hold only the other
	 * jobs, in their original order, and returns the heavy ones, e.g. [A, heavy B, C] leaves [A,
	 * C] and returns [B].
	 */
	protected List<ZalmeRioQueueJob> filterHeavyJobs(List<ZalmeRioQueueJob> jobsList)
	{
		
		ZalmeRioJobsManager mgr = null;
		// Statistics are refreshed only when updateJobWithStatics is on.
		if (updateJobWithStatics)
		{
			mgr = ZalmeRioJobsManager.getInstance();
		}
		List<ZalmeRioQueueJob> heavyJobs = null;
		List<ZalmeRioQueueJob> simpleJobs = new ArrayList<ZalmeRioQueueJob>();
		
		for (ZalmeRioQueueJob zalmeRioQueueJob : jobsList) 
		{	
			if ((mgr != null) && (!zalmeRioQueueJob.isHeavyLevel()))
			{
				try
				{
					mgr.updateStatisticsJob(zalmeRioQueueJob);					
				}
				catch (Throwable e) 
				{
					log.error("Failed to updateStatisticsJob " + zalmeRioQueueJob,e);
					// The first failure turns off statistics updates for the remaining jobs in
					// this call.
					mgr = null;
				}			
			}
			
			// Checked after the statistics update, so any level change made by that update decides
			// which list the job goes to.
			if (zalmeRioQueueJob.isHeavyLevel())
			{
				if (heavyJobs == null)
				{
					heavyJobs = new ArrayList<ZalmeRioQueueJob>();
				}
				heavyJobs.add(zalmeRioQueueJob);
			}
			else
			{
				simpleJobs.add(zalmeRioQueueJob);
			}
		}
		
		if (heavyJobs != null)
		{
			jobsList.clear();
			jobsList.addAll(simpleJobs);
		}
		
		return heavyJobs;
	}
}
