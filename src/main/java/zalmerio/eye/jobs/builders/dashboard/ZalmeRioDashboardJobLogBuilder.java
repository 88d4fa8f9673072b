/*
 * Builds one dashboard queue job for a single log. createZalmeRioQueueJob requires a log id and a
 * query, and looks the log up through LogsManager, failing if it is unknown. It then builds
 * details tagged with object type Log, with the log id and query as extra data and
 * ZalmeRioDashboardLogJobExecuter as executor. The inherited user-mode flag picks Monitor or
 * Manual naming and priority.
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDashboardLogJobExecuter;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioDashboardJobLogBuilder extends ZalmeRioDashboardJobBuilder
{
	protected String logId = null;
	
	public ZalmeRioDashboardJobLogBuilder(){
		
	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		if (logId == null || logId.length() == 0)
		{
			throw new IllegalArgumentException("No log id was supplied");
		}
		if (query == null)
		{
			throw new IllegalArgumentException("No dashboard query was supplied");
		}
		
		// The lookup happens before anything is built, so an unknown log id ends in
		// IllegalArgumentException rather than a job.
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
		if (logInfo == null)
		{
			throw new IllegalArgumentException("Member doesn't exists  for log " + logId);
		}
		
		boolean isCollecting = ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK();
		if (!isCollecting)
		{
			LogInfo lg = LogsManager.getInstance().getLogInfo(logId);
			if (lg != null  && lg.getLogCollectionPolicyId() != null)
			{
				
			}
		}
		
		String type = "Monitor";
		if (isUserMode)
		{
			setMissFirePolicy(1);
			setPriority(JobExecutionPolicy.USER_PRIORITY);
			
			type = "Manual";
		}
		
		// The display name prefers the log's non-empty path to root over the getLbmName value;
		// e.g. path a/b with id 7 gives the description "Monitor Dashboard for log a/b (7)".
		String name = logInfo.getLbmName();
		String pathToRoot = logInfo.getPathToRoot();
		if (pathToRoot != null && pathToRoot.length() > 0)
		{
			name = pathToRoot;
		}
	
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dashboard_" + type + "_" + logId, "dashboard", type + " Dashboard for log " + name + " (" + logId + ")");
		details.setShortJobName(name);
		details.setObjectId(logId);
		details.setObjectType("Log");
		this.updateDetailsWithLog(details, logId);
		
		details.setExtraData("logId", logId);
		details.setExtraData("query", query);
		details.setExecuterClass(ZalmeRioDashboardLogJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		this.updateJobDefaults(job);
		
		return job;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	
}
