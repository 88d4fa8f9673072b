/*
 * A Monitor shown as an alert node: its node type is always alert, and it adds a positive flag, an
 * alert key and a display type. Both constructors call setStatus while the type is still
 * "monitorAlert", so the SearchVerifier pending text from setStatus does not apply there. The
 * seven-argument constructor then replaces the type with the given value and copies that value
 * into alertDisplayType.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorStatus;

public class MonitorAlert extends Monitor {

	private static final long serialVersionUID = -5121222648889205923L;
	protected boolean isPositive;
	protected String alertKey;
	protected String alertDisplayType;

	public MonitorAlert(String id, String name, String description, String details, MonitorStatus status,
			String alertKey) {
		super(id, name, description, "monitorAlert");
		super.setDetails(details);
		super.setStatus(status);
		this.setAlertKey(alertKey);
	}

	public MonitorAlert(String id, String name, String description, String details, MonitorStatus status, String type,
			String alertKey) {
		super(id, name, description, "monitorAlert");
		super.setDetails(details);
		super.setStatus(status);
		super.setType(type);
		this.setAlertDisplayType(type);
		this.setAlertKey(alertKey);
	}

	/**
	 * The fixed node type also makes the inherited getDetails return details rather than source.
	 */
	@Override
	public String getNodeType() {
		return NODE_TYPE_MONITOR_ALERT;
	}

	/**
	 * Gives a case-insensitive label for the three known verifier types; any other type, an empty
	 * one or null gives an empty string. Not serialized by Jackson.
	 */
	@JsonIgnore
	public String getDisplayType() {
		String type = getType();
		if (type == null || type.isEmpty())
			return "";

		if (type.equalsIgnoreCase("SearchVerifier"))
			return "Search Monitor";

		if (type.equalsIgnoreCase("LogVerifier"))
			return "Log Monitor";

		if (type.equalsIgnoreCase("MultiVerifier"))
			return "Group Monitor";

		return "";
	}

	public boolean isPositive() {
		return isPositive;
	}

	public void setPositive(boolean isPositive) {
		this.isPositive = isPositive;
	}

	public String isAlertKey() {
		return alertKey;
	}

	public void setAlertKey(String alertKey) {
		this.alertKey = alertKey;
	}

	public String getAlertDisplayType() {
		return alertDisplayType;
	}

	public void setAlertDisplayType(String alertDisplayType) {
		this.alertDisplayType = alertDisplayType;
	}

}
