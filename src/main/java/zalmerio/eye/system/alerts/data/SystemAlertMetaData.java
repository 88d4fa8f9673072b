/*
 * Serializable summary for one alert key: the earliest and latest alert times and a running count.
 * The copy constructor and clone both copy every field, and that is enough because the fields are
 * a String and primitives.
 */
package zalmerio.eye.system.alerts.data;

import java.io.Serializable;

public class SystemAlertMetaData implements Serializable, Cloneable
{
	private static final long serialVersionUID = 6590912759538052444L;
	
	private String key;
	/**
	 * -1 means no alert time has been recorded; the same holds for maxAlertTimestamp.
	 */
	private long minAlertTimestamp = -1;
	private long maxAlertTimestamp = -1;
	/**
	 * Changes only through incrementAlertsCount, the copy constructor or clone, since there is no
	 * setter.
	 */
	private int alertsCount = 0;
	
	public SystemAlertMetaData()
	{
		
	}
	
	public SystemAlertMetaData(SystemAlertMetaData other)
	{
		this.key = other.getKey();
		this.minAlertTimestamp = other.getMinAlertTimestamp();
		this.maxAlertTimestamp = other.getMaxAlertTimestamp();
		this.alertsCount = other.getAlertsCount();		
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getMinAlertTimestamp() {
		return minAlertTimestamp;
	}

	public void setMinAlertTimestamp(long minAlertTimestamp) {
		this.minAlertTimestamp = minAlertTimestamp;
	}

	public long getMaxAlertTimestamp() {
		return maxAlertTimestamp;
	}

	public void setMaxAlertTimestamp(long maxAlertTimestamp) {
		this.maxAlertTimestamp = maxAlertTimestamp;
	}

	public int getAlertsCount() {
		return alertsCount;
	}

	public void incrementAlertsCount(int addition) {
		// Any int is added, negatives included; for example, a count of 4 with an addition of -1
		// becomes 3.
		this.alertsCount += addition;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		// The clone is a field-by-field copy made by Object.clone.
		SystemAlertMetaData result = (SystemAlertMetaData)super.clone();
		return result;
	}
}
