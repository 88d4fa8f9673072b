/*
 * Holds the report, monitor, dashboard and collector counts for one log, as a mutable bean built
 * on SupportInfo. Its only override is getTagName, which returns LOG_STATISTICS_INFO_TAG.
 * Instances are collected by LogsStatisticsInfoResultData under their getId().
 */
package zalmerio.support.statistics;

import zalmerio.support.SupportInfo;

public class LogStatisticsInfo extends SupportInfo {

	private static final long serialVersionUID = 4905960440311464555L;
	public static final String LOG_STATISTICS_INFO_TAG="LogStatisticsInfo";
	public static final String NUM_REPORTS_ATT="numReports";
	public static final String NUM_MONITORS_ATT="numMonitors";
	public static final String NUM_DASHBOARDS_ATT="numDashboards";
	public static final String NUM_COLLECTORS_ATT="numCollectors";
	
	
	protected int numReports;
	protected int numMonitors;
	protected int numDashboards;
	protected int numCollectors;

	/**
	 * Writes the inherited id and name fields directly. That id becomes the map key once the
	 * object is added to LogsStatisticsInfoResultData.
	 */
	public LogStatisticsInfo(String id, String name, int numReports,
			int numMonitors, int numDashboards, int numCollectors) {
		// The supertype runs first, so the assignments below overwrite any id or name it sets.
		super();
		this.id = id;
		this.name = name;
		this.numReports = numReports;
		this.numMonitors = numMonitors;
		this.numDashboards = numDashboards;
		this.numCollectors = numCollectors;
	}

	
	/**
	 * This form leaves all four counts at 0 until their setters are called.
	 */
	public LogStatisticsInfo() {
		super();
	}

	@Override
	public String getTagName() {
		return LOG_STATISTICS_INFO_TAG;
	}
	
	public int getNumReports() {
		return numReports;
	}

	/**
	 * None of these setters checks its value, so negative counts are stored as given.
	 */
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

	public int getNumCollectors() {
		return numCollectors;
	}

	public void setNumCollectors(int numCollectors) {
		this.numCollectors = numCollectors;
	}
}
