/*
 * Holds one monitor alert as a mutable bean: the monitor's id, name, description and risk, when
 * the alert fired, how many events and triggers it carried, and the entities it names.
 * MonitorsAlertsSearchDataModel fills one per alert row, and MonitorsAlertsGadgetGridTableModel
 * reads it back into a table row.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.util.Map;
import java.util.Set;

public class MonitorAlertDataModelResult {

	protected String resultId;
	protected String monitorId;
	protected String monitorName;
	protected String monitorDesc;
	protected String riskName;
	protected int riskLevel;
	/**
	 * Milliseconds passed to java.util.Date by the grid; a value of 0 or less is shown as an empty
	 * cell.
	 */
	protected long time;
	protected int events;
	protected int triggers;
	/**
	 * Set by the search model when the reported event count exceeds 100 or the configured maximum,
	 * so events then holds a capped value.
	 */
	protected boolean overflow;
	/**
	 * Maps a key to a set of values; the grid turns it into text with
	 * MonitorAlertsUtil.prettyPrintEntities.
	 */
	protected Map<String, Set<String>> entities;

	public MonitorAlertDataModelResult() {
		super();
	}

	public MonitorAlertDataModelResult(String monitorId) {
		super();
		this.monitorId = monitorId;
	}

	public String getMonitorId() {
		return monitorId;
	}
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}
	public String getMonitorName() {
		return monitorName;
	}

	public String getMonitorDesc() {
		return monitorDesc;
	}

	public void setMonitorDesc(String monitorDesc) {
		this.monitorDesc = monitorDesc;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}
	public String getRiskName() {
		return riskName;
	}
	public void setRiskName(String riskName) {
		this.riskName = riskName;
	}
	public int getRiskLevel() {
		return riskLevel;
	}
	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getEvents() {
		return events;
	}
	public void setEvents(int events) {
		this.events = events;
	}
	public boolean isOverflow() {
		return overflow;
	}
	public void setOverflow(boolean overflow) {
		this.overflow = overflow;
	}
	public int getTriggers() {
		return triggers;
	}
	public void setTriggers(int triggers) {
		this.triggers = triggers;
	}

	public Map<String, Set<String>> getEntities() {
		return entities;
	}

	public void setEntities(Map<String, Set<String>> entities) {
		this.entities = entities;
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}


}
