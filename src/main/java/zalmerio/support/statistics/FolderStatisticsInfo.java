/*
 * Holds the counts of folders, logs, reports, monitors and dashboards for one folder, along with a
 * set of hosts and three log-volume figures. It also holds a list of applications. It is a plain
 * mutable bean built on SupportInfo. Its only override is getTagName, which returns
 * FOLDER_INFO_TAG. FoldersStatisticsInfoResultData stores instances of it keyed by their inherited
 * getId().
 */
package zalmerio.support.statistics;

import java.util.List;
import java.util.Set;

import zalmerio.support.SupportInfo;

public class FolderStatisticsInfo extends SupportInfo {

	private static final long serialVersionUID = -2493029181766743297L;
	/**
	 * This is the element name that getTagName returns for every instance.
	 */
	public static final String FOLDER_INFO_TAG="FolderStatisticsInfo";
	/**
	 * The id and name constants carry the same strings as ApplicationInfo's appId and appName. No
	 * shown code in this class reads any of these attribute constants.
	 */
	public static final String FOLDER_ID_ATT="appId";
	public static final String FOLDER_NAME_ATT="appName";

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
	 * None of these numbers is checked on set, so zero or negative values are kept as given.
	 */
	protected int numFolders;
	protected int numLogs;
	protected int numReports;
	protected int numMonitors;
	protected int numDashboards;
	
	/**
	 * This is a raw Set with no element type. setHosts keeps the caller's reference, so outside
	 * changes show through getHosts.
	 */
	protected Set hosts;
	protected long totalLogsVolume;
	protected long avgDailyTotalLogsVolume;
	protected long maxDailyTotalLogsVolume;

	
	/**
	 * This is a raw List with no element type, so nothing limits what it may hold. setApplications
	 * stores the caller's list itself, not a copy, and null is accepted.
	 */
	protected List applications;

	@Override
	public String getTagName() {
		return FOLDER_INFO_TAG;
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

	public List getApplications() {
		return applications;
	}

	public void setApplications(List applications) {
		this.applications = applications;
	}

}
