/*
 * Carries the monitors summary: up to three sorted monitor rows, the full monitor count and the
 * alert count, all filled in by MonitorsOverviewBEExecuter.
 */
package zalmerio.middleware.bl.manager.overview.pojo;

import java.util.List;

public class MonitorsOverviewResponse {

	/**
	 * May hold fewer entries than numberOfMonitors, because the executer trims the list to three.
	 */
	List<MonitorOverview> monitors;
	private int numberOfMonitors;
	private int numberOfAlerts;
	
	
	public MonitorsOverviewResponse() {
	}

	public List<MonitorOverview> getMonitors() {
		return monitors;
	}

	public void setMonitors(List<MonitorOverview> monitors) {
		this.monitors = monitors;
	}

	public int getNumberOfMonitors() {
		return numberOfMonitors;
	}

	public void setNumberOfMonitors(int numberOfMonitors) {
		this.numberOfMonitors = numberOfMonitors;
	}

	public int getNumberOfAlerts() {
		return numberOfAlerts;
	}

	public void setNumberOfAlerts(int numberOfAlerts) {
		this.numberOfAlerts = numberOfAlerts;
	}
	
	
	
}
