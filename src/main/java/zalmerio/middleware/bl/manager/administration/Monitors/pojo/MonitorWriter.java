/*
 * Mutable settings bag for a monitor writer. It holds enable flags for the monitor and its alerts,
 * a data path, an alert risk and message, column lists, tag strings, log types and a collection
 * policy id. It has no logic: both flags start false, alertRisk starts at -1, and the lists and
 * strings start null, so readers must handle unset values.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import java.util.List;

public class MonitorWriter {

	protected boolean monitorEnabled = false;

	protected boolean alertsEnabled = false;

	protected String dataPath = null;
	/**
	 * Starts at -1, not at the int default of 0.
	 */
	protected int alertRisk = -1;
	protected String alertMessage = null;
	/**
	 * Both column lists are stored and returned as given with no copy, so callers share the same
	 * list object.
	 */
	protected List<String> alertColumns = null;
	protected List<String> entitiesColumns = null;
	protected String tags;
	protected String alertTags;
	/**
	 * Null until set, like tags, alertTags and collectionPolicyId.
	 */
	protected String[] logTypes;
	protected String collectionPolicyId;

	public boolean isMonitorEnabled() {
		return monitorEnabled;
	}

	public void setMonitorEnabled(boolean monitorEnabled) {
		this.monitorEnabled = monitorEnabled;
	}

	public boolean isAlertsEnabled() {
		return alertsEnabled;
	}

	public void setAlertsEnabled(boolean alertsEnabled) {
		this.alertsEnabled = alertsEnabled;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public int getAlertRisk() {
		return alertRisk;
	}

	public void setAlertRisk(int alertRisk) {
		this.alertRisk = alertRisk;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	public List<String> getAlertColumns() {
		return alertColumns;
	}

	public void setAlertColumns(List<String> alertColumns) {
		this.alertColumns = alertColumns;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getAlertTags() {
		return alertTags;
	}

	public void setAlertTags(String alertTags) {
		this.alertTags = alertTags;
	}

	public String[] getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(String[] logTypes) {
		this.logTypes = logTypes;
	}

	public String getCollectionPolicyId() {
		return collectionPolicyId;
	}

	public void setCollectionPolicyId(String collectionPolicyId) {
		this.collectionPolicyId = collectionPolicyId;
	}

	public List<String> getEntitiesColumns() {
		return entitiesColumns;
	}

	public void setEntitiesColumns(List<String> entitiesColumns) {
		this.entitiesColumns = entitiesColumns;
	}

}
