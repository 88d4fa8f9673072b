/*
 * Holds the choices used to filter the system alerts list: a date range key, a level, a positive
 * type, subject text, flags to leave out closed or ignored alerts, a reverse-order flag and a set
 * of alert type codes. The values are only stored here. toString turns them into a readable
 * summary, using SystemAlertsManager to convert the numeric codes into display strings.
 */
package zalmerio.eye.system.health.ui.alerts;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlertsManager;

public class SystemHealthSystemAlertsUIRequestFilter {

	/**
	 * Read once per instance from the configuration property, with "7_day" passed as the value to
	 * use when the property is unset.
	 */
	private String	dateFilterStr	= Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.ui.defaultDateFilter", "7_day");
	/**
	 * level and positiveType start at -1 and keep that value until set; toString passes -1 to the
	 * display helpers as it is.
	 */
	private int		level			= -1;
	private int		positiveType	= -1;
	private String	subject			= "";
	private boolean	excludeClosedAlerts	= false;
	private boolean	excludeIgnoredAlerts	= false;
	private boolean	reverse			= true;
	/**
	 * Stays null until addAlertType or setAlertTypes is called. clearAlertTypes empties the set
	 * but keeps it non-null, and toString treats null and empty the same way.
	 */
	private HashSet<Integer>	alertTypes			= null;

	public SystemHealthSystemAlertsUIRequestFilter() {
	}

	public String getDateFilterStr() {
		return dateFilterStr;
	}

	public void setDateFilterStr(String dateFilterStr) {
		this.dateFilterStr = dateFilterStr;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPositiveType() {
		return positiveType;
	}

	public void setPositiveType(int positiveType) {
		this.positiveType = positiveType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isExcludeClosedAlerts() {
		return excludeClosedAlerts;
	}

	public void setExcludeClosedAlerts(boolean excludeClosedAlerts) {
		this.excludeClosedAlerts = excludeClosedAlerts;
	}

	public boolean isExcludeIgnoredAlerts() {
		return excludeIgnoredAlerts;
	}

	public void setExcludeIgnoredAlerts(boolean excludeIgnoredAlerts) {
		this.excludeIgnoredAlerts = excludeIgnoredAlerts;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public HashSet<Integer> getAlertTypes() {
		return alertTypes;
	}

	public void setAlertTypes(HashSet<Integer> alertTypes) {
		this.alertTypes = alertTypes;
	}
	
	public void addAlertType(int alertType) {
		if (alertTypes == null) {
			alertTypes = new HashSet<Integer>();
		}
		alertTypes.add(new Integer(alertType));
	}
	
	public void clearAlertTypes() {
		if (alertTypes != null) {
			alertTypes.clear();
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("dateFilterStr=");
		buffer.append(dateFilterStr);

		buffer.append(", level=");
		buffer.append(SystemAlertsManager.getAlertLevelDisplayString(level));
		
		buffer.append(", positiveType=");
		buffer.append(SystemAlertsManager.getAlertPositiveTypeDisplayString(positiveType));
		
		buffer.append(", subject=");
		buffer.append(subject == null ? "" : subject);
		
		buffer.append(", alertTypes=");
		String alertTypesStr = "";
		// With no types, nothing follows "alertTypes=". With two types, it reads like "[A, B]" in
		// the set's iteration order, which is not sorted.
		if (alertTypes != null && alertTypes.size() > 0) {
			Integer alertTypeObj;
			int alertType;
			Iterator<Integer> it = alertTypes.iterator();
			while (it.hasNext()) {
				alertTypeObj = it.next();
				alertType = alertTypeObj.intValue();

				if (alertTypesStr.length() > 0) {
					alertTypesStr += ", ";
				}
				alertTypesStr += SystemAlertsManager.getAlertTypeDisplayString(alertType);
			}
			alertTypesStr = "[" + alertTypesStr + "]";
		}
		buffer.append(alertTypesStr);
		
		return buffer.toString();
	}
}
