/*
 * Carries a monitor's detail fields: integer status and type codes, and text for last update,
 * schedule, triggered text, period and query.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

public class GadgetMonitorDetailedData {

	/**
	 * Integer codes with no meaning checked here; an unset int reads as 0, not as missing.
	 */
	protected int monitorStatus;
	protected String lastUpdate;
	
	protected int monitorType;
	protected String sched;
	
	/**
	 * The text fields stay null until set, so readers must handle null values.
	 */
	protected String triggeredText;
	protected String period;
	protected String query;
	public int getMonitorStatus() {
		return monitorStatus;
	}
	public void setMonitorStatus(int monitorStatus) {
		this.monitorStatus = monitorStatus;
	}
	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public int getMonitorType() {
		return monitorType;
	}
	public void setMonitorType(int monitorType) {
		this.monitorType = monitorType;
	}
	public String getSched() {
		return sched;
	}
	public void setSched(String sched) {
		this.sched = sched;
	}
	public String getTriggeredText() {
		return triggeredText;
	}
	public void setTriggeredText(String triggeredText) {
		this.triggeredText = triggeredText;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	
	
}
