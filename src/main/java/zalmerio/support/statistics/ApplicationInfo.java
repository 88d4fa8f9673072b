/*
 * Holds the counts of folders, logs, reports, monitors and dashboards for one application, along
 * with a set of hosts and three log-volume figures. It is a plain mutable bean built on
 * SupportInfo. Its only override is getTagName, which returns APPLICATION_INFO_TAG.
 * ApplicationsInfoResultData stores instances of it keyed by their inherited getId().
 */
package zalmerio.support.statistics;

import java.util.Set;

import zalmerio.support.SupportInfo;

public class ApplicationInfo extends SupportInfo {

	private static final long serialVersionUID = -2493029181766743297L;
	/**
	 * This is the element name that getTagName returns for every instance.
	 */
	public static final String APPLICATION_INFO_TAG="ApplicationInfo";
	public static final String APPLICATION_ID_ATT="appId";
	public static final String APPLICATION_NAME_ATT="appName";

	/**
	 * These are attribute-name constants that the shown code of this class never reads.
	 * NUM_HOSTS_ATT has no counter field of its own, since hosts are kept as a set.
	 */
	public static final String NUM_FOLDERS_ATT="numFolders";
	public static final String NUM_LOGS_ATT="numLogs";
	public static final String NUM_REPORTS_ATT="numReports";
	public static final String NUM_MONITORS_ATT="numMonitors";
	public static final String NUM_DASHBOARDS_ATT="numDashboards";
	public static final String NUM_HOSTS_ATT="numHosts";

	public static final String TOTAL_LOGS_VOLUME_ATT="totalLogsVolume";
	public static final String AVG_DAILY_TOTAL_LOGS_VOLUME_ATT="avgDailyotalLogsVolume";	
	public static final String MAX_DAILY_TOTAL_LOGS_VOLUME_ATT="maxDailyotalLogsVolume";	
	
	/**
	 * The counts are ints and the volumes below are longs. No setter checks its value, so zero or
	 * negative numbers are stored unchanged.
	 */
	protected int numFolders;
	protected int numLogs;
	protected int numReports;
	protected int numMonitors;
	protected int numDashboards;
	
	/**
	 * This is a raw Set with no element type, so any object can be placed in it.
	 */
	protected Set hosts;
	protected long totalLogsVolume;
	protected long avgDailyTotalLogsVolume;	
	protected long maxDailyTotalLogsVolume;	

	@Override
	public String getTagName() {
		return APPLICATION_INFO_TAG;
	}

	public int getNumFolders() {
		return numFolders;
	}

	public void setNumFolders(int numFolders) {
		this.numFolders = numFolders;
	}

	public int getNumLogs() {
		return numLogs;
	}

	public void setNumLogs(int numLogs) {
		this.numLogs = numLogs;
	}

	public int getNumReports() {
		return numReports;
	}

	public void setNumReports(int numReports) {
		this.numReports = numReports;
	}

	public int getNumMonitors() {
		return numMonitors;
	}

	public void setNumMonitors(int numMonitors) {
		this.numMonitors = numMonitors;
	}

	public int getNumDashboards() {
		return numDashboards;
	}

	public void setNumDashboards(int numDashboards) {
		this.numDashboards = numDashboards;
	}

	public Set getHosts() {
		return hosts;
	}

	/**
	 * Keeps the caller's set reference rather than a copy, so later changes to that set show
	 * through getHosts. Null is accepted.
	 */
	public void setHosts(Set hosts) {
		this.hosts = hosts;
	}

	public long getTotalLogsVolume() {
		return totalLogsVolume;
	}

	public void setTotalLogsVolume(long totalLogsVolume) {
		this.totalLogsVolume = totalLogsVolume;
	}
	
	public long getAvgDailyTotalLogsVolume() {
		return avgDailyTotalLogsVolume;
	}

	public void setAvgDailyTotalLogsVolume(long avgDailyTotalLogsVolume) {
		this.avgDailyTotalLogsVolume = avgDailyTotalLogsVolume;
	}

	public long getMaxDailyTotalLogsVolume() {
		return maxDailyTotalLogsVolume;
	}

	public void setMaxDailyTotalLogsVolume(long maxDailyTotalLogsVolume) {
		this.maxDailyTotalLogsVolume = maxDailyTotalLogsVolume;
	}



}
