/*
 * Holds the criteria for a system alerts list in the UI: date filter, level, positive type,
 * subject, exclusion flags, sort direction and a set of alert types. Apart from plain accessors,
 * it lazily creates the alert type set and renders the criteria as text with SystemAlertsManager
 * display strings.
 */
package zalmerio.eye.system.health.ui.alerts;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlertsManager;

public class SystemHealthSystemAlertsUIRequestFilter
{
	/**
	 * Read from configuration each time a filter is constructed, defaulting to "7_day".
	 */
	private String dateFilterStr = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.ui.defaultDateFilter", "7_day");
	/**
	 * level and positiveType start at -1 and are passed as is to the display helpers in toString.
	 */
	private int level = -1;
	private int positiveType = -1;
	private String subject = "";
	
	private boolean excludeClosedAlerts = false;
	private boolean excludeIgnoredAlerts = false;
	/**
	 * Starts true, unlike the exclusion flags, which start false.
	 */
	private boolean reverse = true;
	
	/**
	 * Null until setAlertTypes or addAlertType, so getAlertTypes can return null.
	 */
	private HashSet<Integer> alertTypes = null;
	
	//--------------------------------------------------------------------------
	public SystemHealthSystemAlertsUIRequestFilter()
	{
	}
	//--------------------------------------------------------------------------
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

	/**
	 * Keeps the caller's set itself, so a later addAlertType or clearAlertTypes changes that same
	 * set.
	 */
	public void setAlertTypes(HashSet<Integer> alertTypes) {
		this.alertTypes = alertTypes;
	}
	
	/**
	 * Creates the set on first use; adding a type already present has no effect.
	 */
	public void addAlertType(int alertType)
	{
		if (alertTypes == null)
			alertTypes = new HashSet<Integer>();
		
		alertTypes.add(alertType);
	}
	
	public void clearAlertTypes()
	{
		// Empties the set but keeps it, so after a clear getAlertTypes returns an empty set, not
		// null.
		if (alertTypes != null)
			alertTypes.clear();
	}
	//--------------------------------------------------------------------------
	@Override
	public String toString()
	{
		// Produces text like "dateFilterStr=7_day, level=..., positiveType=..., subject=...,
		// alertTypes=[...]", using display strings for the numeric fields.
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
		// A null or empty set prints nothing after "alertTypes=", with no brackets; the type order
		// follows the HashSet and is not fixed.
		if (alertTypes != null && alertTypes.size() > 0)
		{
			for (Iterator<Integer> it = alertTypes.iterator(); it.hasNext();)
			{
				int alertType = it.next();
				// The separator goes only between names, so two types give "[X, Y]".
				if (alertTypesStr.length() > 0)
					alertTypesStr += ", ";
				
				alertTypesStr += SystemAlertsManager.getAlertTypeDisplayString(alertType);
			}
			alertTypesStr = "[" + alertTypesStr + "]";
		}
		buffer.append(alertTypesStr);
		return buffer.toString();
	}
	//--------------------------------------------------------------------------
}
