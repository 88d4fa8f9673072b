/*
 * Records, for each alerts policy id, the time of its latest run and the id of its latest alert.
 * Each getter returns -1 when nothing is stored for that id.
 */
package zalmerio.eye.system.alerts.policies;

import java.io.Serializable;
import java.util.HashMap;

public class SystemAlertsPoliciesMetaData implements Serializable{
	
	private static final long serialVersionUID = -8425231828476772878L;
	
	protected HashMap<String, Long> latestAlertsPoliciesExecutionTimestamps = new HashMap<String, Long>();
	protected HashMap<String, Long> latestAlertsPoliciesAlertIds = new HashMap<String, Long>();
	
	/**
	 * The timestamp is always replaced, but an alertId of -1 leaves the stored alert id in place,
	 * so a run that raised no alert keeps the earlier id.
	 */
	public synchronized void updateLatestAlertsPolicyMetaData(String alertsPolicyId, long timestamp, long alertId){
		latestAlertsPoliciesExecutionTimestamps.put(alertsPolicyId, new Long(timestamp));
		if (alertId != -1){
			latestAlertsPoliciesAlertIds.put(alertsPolicyId, new Long(alertId));
		}
	}
	
	/**
	 * The getters are synchronized, like the update method.
	 */
	public synchronized long getLatestAlertsPolicyExecutionTimestamp(String alertsPolicyId) {
		Long timestamp = latestAlertsPoliciesExecutionTimestamps.get(alertsPolicyId);
		if (timestamp == null) {
			return -1;
		}
		return timestamp;
	}

	/**
	 * Returns -1 for an unknown policy id, or for one that has only ever been updated with an
	 * alertId of -1.
	 */
	public synchronized long getLatestAlertsPolicyAlertId(String alertsPolicyId) {
		Long timestamp = latestAlertsPoliciesAlertIds.get(alertsPolicyId);
		if (timestamp == null) {
			return -1;
		}
		return timestamp;
	}
}
