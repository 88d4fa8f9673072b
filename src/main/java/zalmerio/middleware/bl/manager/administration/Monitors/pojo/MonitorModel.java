/*
 * Groups a detailed monitor with its failure and positive alert lists, a parent id and a duplicate
 * flag. Before appending, the add methods remove an equal entry, so adding an alert never leaves
 * two copies of it from these calls.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class MonitorModel {

	private MonitorDetailed monitorDetailed;

	/**
	 * Typed as Object, so the setters can install lists of any elements even though the add
	 * methods take Alert.
	 */
	private List<Object> failureAlerts = new ArrayList<Object>();

	private List<Object> positiveAlerts = new ArrayList<Object>();

	private String parentId;

	private boolean duplicate;

	/**
	 * An equal alert is moved to the end rather than repeated: with [a, b], adding an alert equal
	 * to a leaves [b, a]. remove drops only the first equal entry; addFailureAlert behaves the
	 * same way.
	 */
	public void addPositiveAlert(Alert alert) {
		if (this.positiveAlerts.contains(alert))
			this.positiveAlerts.remove(alert);
		this.positiveAlerts.add(alert);
	}

	public void addFailureAlert(Alert alert) {
		if (this.failureAlerts.contains(alert))
			this.failureAlerts.remove(alert);
		this.failureAlerts.add(alert);
	}

	public MonitorDetailed getMonitorDetailed() {
		return monitorDetailed;
	}

	public void setMonitorDetailed(MonitorDetailed monitorDetailed) {
		this.monitorDetailed = monitorDetailed;
	}

	public List<Object> getFailureAlerts() {
		return failureAlerts;
	}

	public void setFailureAlerts(List<Object> failureAlerts) {
		this.failureAlerts = failureAlerts;
	}

	public List<Object> getPositiveAlerts() {
		return positiveAlerts;
	}

	public void setPositiveAlerts(List<Object> positiveAlerts) {
		this.positiveAlerts = positiveAlerts;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

}
