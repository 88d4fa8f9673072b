/*
 * Builds one dashboard queue job for a single host. The setters must be called before
 * createZalmeRioQueueJob, which rejects a missing or empty host id and a missing query. It then
 * picks Monitor or Manual mode from the inherited user-mode flag and fills job details with the
 * host id, the query and an optional measurement type as extra data. It names
 * ZalmeRioDashboardHostJobExecuter as executor and wraps the details in a queue job with the
 * builder defaults applied.
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDashboardHostJobExecuter;
import zalmerio.eye.util.hosts.HostInfo;

public class ZalmeRioDashboardJobHostBuilder extends ZalmeRioDashboardJobBuilder
{
	protected String hostId = null;
	protected HostInfo hostInfo = null;
	protected String measurmentType = null;
	
	public ZalmeRioDashboardJobHostBuilder()
	{
		
	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		if (hostId == null || hostId.length() == 0)
		{
			throw new IllegalArgumentException("No host id was supplied");
		}
		if (query == null)
		{
			throw new IllegalArgumentException("No dashboard query was supplied");
		}
		
		// Scheduled runs are Monitor and user mode switches to Manual, which also changes the job
		// id; e.g. host h1 gives dashboard_Monitor_h1 or dashboard_Manual_h1.
		String type = "Monitor";
		if (isUserMode)
		{
			setMissFirePolicy(1);
			setPriority(JobExecutionPolicy.USER_PRIORITY);
			
			type = "Manual";
		}
		
		String name = hostId;
	
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dashboard_" + type + "_" + hostId, "dashboard", type + " Dashboard for log " + name);
		details.setShortJobName(name);
		details.setObjectId(hostId);
		details.setObjectType("Host");
		this.updateDetailsWithHost(details, hostId);
		
		details.setExtraData("hostId", hostId);
		if (measurmentType != null)
		{
			details.setExtraData("measurmentType", measurmentType);
		}
		details.setExtraData("query", query);
	
		details.setExecuterClass(ZalmeRioDashboardHostJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
	
		this.updateJobDefaults(job);
		
		return job;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public HostInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(HostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
	
}
