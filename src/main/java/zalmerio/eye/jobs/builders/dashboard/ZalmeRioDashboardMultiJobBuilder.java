/*
 * Builds one group dashboard job holding a child job per log and per host. createZalmeRioQueueJob
 * resolves the requested logs from membersOnly, gathers hosts through HostsManager, adds localhost
 * when it is missing, and adds any hostsOnly entries. It then builds one shared ComputationQuery
 * from the time range and configuration. The group job is created first so that its job id becomes
 * the group id of every child. Log jobs come from ZalmeRioDashboardJobLogBuilder only when the
 * data store is disabled. Host jobs come from ZalmeRioDashboardJobHostBuilder for hosts that
 * HostsManager marks for dashboard use.
 */
package zalmerio.eye.jobs.builders.dashboard;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ZalmeRioDashboardMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Epoch milliseconds; any value not above zero shows as NA in the job name, while the raw
	 * value still goes into the query.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	/**
	 * Null means no filter; membersOnly holds strings like Log-42, parsed by getLogsFromMembers,
	 * and hostsOnly holds host ids.
	 */
	protected Set membersOnly = null;
	protected Set hostsOnly = null;
	
	public ZalmeRioDashboardMultiJobBuilder()
	{
		
	}
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		
		ArrayList list = new ArrayList();
		
		boolean useDataStore = ZalmerioDataStoreManager.getInstance().isEnabled();
		
		// Hosts
		HostsManager hostsMgr = HostsManager.getInstance();
		
		// get the requested logs
		ModuleMember[] members = null;
		if (membersOnly != null)
		{
			members = getLogsFromMembers(membersOnly);
		}
		
		// isAll is true only when neither filter is set, and it then asks HostsManager to include
		// empty hosts; an empty membersOnly set skips host discovery altogether.
		boolean isAll = membersOnly == null && hostsOnly == null;
		HashMap hosts = (membersOnly != null && membersOnly.size() == 0)? null : getHosts(hostsMgr, members, isAll);
		
		HashMap map = new HashMap();
		if (hosts != null)
		{
			map.putAll(hosts);
		}
		
		// add local host if missing
		if (!map.containsKey("localhost"))
		{
			HostInfo hf = hostsMgr.getHostInfo("localhost");
			map.put("localhost", hf);
		}
		
		// Explicit host ids are added on top of the discovered ones, and ids HostsManager does not
		// know are dropped.
		if (hostsOnly != null)
		{
			Iterator iterator = hostsOnly.iterator();
			while (iterator.hasNext())
			{
				String st = (String)iterator.next();
				HostInfo hf = hostsMgr.getHostInfo(st);
				if (hf != null)
				{
					map.put(st, hf);
				}
			}
		}
		
		// With no member filter, every log browser id becomes a member; with a filter, members
		// stays as resolved above.
		if (membersOnly == null)
		{
			members = SiteManagment.getInstance().getAllLogBrowsersIds();
		}
		
		String startStr = "NA";
		String endStr = "NA";
		// The format comes from htmlInputDateFormat, defaulting to MM/dd/yyyy HH:mm:ss, and it
		// only feeds the job labels.
		SimpleDateFormat sdf = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
		if (startTime > 0)
		{
			startStr = sdf.format(new Date(startTime));
		}
		if (endTime > 0)
		{
			endStr = sdf.format(new Date(endTime));
		}
		
		ComputationQuery query = createDashboardQuery();
		
		String type = "Monitor";
		
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dashboard_" + type + "Group", "dashboard", type + " Dashboard Group " + startStr + " - " + endStr);
		details.setShortJobName(startStr + " - " + endStr);
		details.setExtraData("query", query);
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(getGroupId());
		
		// The group job's id is read after construction and handed to each child builder, which
		// links the children to this group.
		String groupId = multiJob.getJobId();
		
		if (!useDataStore)
		{
			// When this flag is set, logs join the dashboard even if their own isUseInDashboard is
			// false.
			boolean forcerun = SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRunOnLogDisabled();
			
			// create jobs for members
			for (int i = 0 ; members != null && i < members.length ; i++)
			{
				if (forcerun || members[i].isUseInDashboard())
				{
					ZalmeRioDashboardJobLogBuilder builder = new ZalmeRioDashboardJobLogBuilder();
					builder.setLogId(members[i].getId());
					builder.setQuery(query);
					builder.setGroupId(groupId);
					builder.setUser(getUser());
					
					ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
					if (job != null)
					{
						list.add(job);
					}
				}
			}
		}
		
		// create jobs for hosts
		Iterator it = (map != null)? map.entrySet().iterator() : null;
		while (it != null && it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String hostId = (String)entry.getKey();
			HostInfo hf = (HostInfo)entry.getValue();
			
			if (hostsMgr.isUseInDashboard(hf))
			{
				ZalmeRioDashboardJobHostBuilder builder = new ZalmeRioDashboardJobHostBuilder();
				builder.setHostId(hostId);
				builder.setHostInfo(hf);
				builder.setQuery(query);
				builder.setGroupId(groupId);
				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null)
				{
					list.add(job);
				}
			}
		}
		
		this.updateJobDefaults(multiJob);
		
		//set the list and return
		multiJob.setJobsList(list);
		
		return multiJob;
	}

	protected ComputationQuery createDashboardQuery() 
	{
		// read default computation configuration
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		
		ComputationQuery query = new ComputationQuery();
		
		// The step defaults to 1000*60*5 = 300000, five minutes in milliseconds, unless
		// dashboard.defaultSteps overrides it.
		long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 1000 * 60 * 5);
		query.setSteps(steps);
		query.setStartTime(startTime);
		query.setEndTime(endTime);
		query.setMembersOnly(membersOnly);
		query.setHostsOnly(hostsOnly);
		// The member count is the sum of both filter sizes, with null counting as zero; e.g. 3
		// logs and 2 hosts give 5, and no filters give 0.
		int membersCount = (membersOnly!= null)? membersOnly.size() : 0;
		membersCount+= (hostsOnly != null)? hostsOnly.size() : 0;
		query.setNumMembers(membersCount);
		query.setBaseFile(null);
		// read the run flags from the properties
		query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
		query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
		query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
		query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
		
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();
		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());
		
		return query;
	}
	
	protected ModuleMember[] getLogsFromMembers(Set aMembers)
	{
		if (aMembers == null)
		{
			return null;
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		HashSet set = new HashSet();
		Iterator it = aMembers.iterator();
		ModuleMember m = null;
		while (it.hasNext())
		{
			String s = (String)it.next();
			// Each entry is split at its first hyphen into type and id; e.g. Log-12 gives type Log
			// and id 12, while Host-3, Log- and entries without a hyphen are ignored.
			int ind = s.indexOf("-");
			if (ind != -1 && ind < s.length() - 1)
			{
				String type = s.substring(0, ind);
				String id = s.substring(ind+1);
				if (type != null && type.equals("Log"))
				{
					try
					{
						m = mgmt.getModuleMember(id);
					}catch (IOException e)
					{
						log.error("Failed to get log " + id, e);
					}
					if (m != null)
					{
						set.add(m);
					}
				}
			}
		}
		
		// The HashSet drops duplicate members, so the array order need not match the input order.
		return (ModuleMember[]) set.toArray(new ModuleMember[set.size()]);
	}
	
	/**
	 * Delegates to the member-aware HostsManager lookup when members were resolved and to the
	 * all-hosts lookup otherwise, passing includeEmty through either way.
	 */
	protected HashMap getHosts(HostsManager hostsMgr, ModuleMember[] members, boolean includeEmty)
	{
		if (members != null)
		{
			return hostsMgr.getHosts(members, includeEmty);
		}
		else
			return hostsMgr.getHosts(includeEmty);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Set getMembersOnly() {
		return membersOnly;
	}

	public void setMembersOnly(Set membersOnly) {
		this.membersOnly = membersOnly;
	}

	public Set getHostsOnly() {
		return hostsOnly;
	}

	public void setHostsOnly(Set hostsOnly) {
		this.hostsOnly = hostsOnly;
	}
	
	@Override
	protected boolean isUsingLogicPolicyInformation()
	{
		return true;
	}
	
	@Override
	protected String getBuilderType()
	{
		return "analytics";
	}
	
}
