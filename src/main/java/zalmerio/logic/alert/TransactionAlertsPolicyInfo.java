/*
 * Holds one transaction's alert policy: a time frame stored in milliseconds, a maximum alert
 * count, a sleep count and an active flag. It is filled either from the constructor's numbers or
 * from XML attributes through parseAlertInfoStr. Both paths turn the unit code into milliseconds
 * the same way, and any unit code other than DAYS or HOURS is treated as minutes.
 */
package zalmerio.logic.alert;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * This class represents the alerts policy of a specific transaction
 *
 *
 */
public class TransactionAlertsPolicyInfo {

	public static int MINUTES = 0;
	public static int HOURS = 1;
	public static int DAYS = 2;
	
	protected long tranTimeFramPolicy;
	
	protected int timeUnit;
	
	protected int maxAlertsPolicy;
	protected int sleepAlertsPolicy;
	
	protected boolean isActive = false;
	
	public TransactionAlertsPolicyInfo (long tranTimeFramPolicy,int timeUnit, int maxAlertsPolicy ,int sleepAlertsPolicy) {
		// The long parameter keeps the product in long arithmetic. For example, 2 with HOURS gives
		// 2*3,600,000 = 7,200,000 ms.
		if (timeUnit == DAYS)
			this.tranTimeFramPolicy = tranTimeFramPolicy* 1000*60*60*24;
		else if(timeUnit == HOURS)
			this.tranTimeFramPolicy = tranTimeFramPolicy* 1000*60*60;
		else
			this.tranTimeFramPolicy = tranTimeFramPolicy* 1000*60;
		this.timeUnit = timeUnit;
		this.maxAlertsPolicy = maxAlertsPolicy;
		this.sleepAlertsPolicy = sleepAlertsPolicy;
		
		// The policy is active only if one limit is positive, so (5, MINUTES, 0, 0) is inactive.
		isActive = (maxAlertsPolicy > 0 || sleepAlertsPolicy > 0);
	}
	/**
	 * Leaves every value at 0, so the unit is MINUTES and the policy is inactive.
	 */
	public TransactionAlertsPolicyInfo () {
		
	}
	public int getSleepAlertsPolicy() {
		return sleepAlertsPolicy;
	}
	
	public void setSleepAlertsPolicy(int sleepAlertsPolicy) {
		this.sleepAlertsPolicy = sleepAlertsPolicy;
	}
	public int getMaxAlertsPolicy() {
		return maxAlertsPolicy;
	}
	public void setMaxAlertsPolicy(int maxAlertsPolicy) {
		this.maxAlertsPolicy = maxAlertsPolicy;
	}
	public long getTranTimeFramPolicy() {
		return tranTimeFramPolicy;
	}
	public void setTranTimeFramPolicy(long tranTimeFramPolicy) {
		this.tranTimeFramPolicy = tranTimeFramPolicy;
	}
	
	// <Alerts AlertsMaxLimit='0' AlertsTimeFrame='5' alertsCntr='0' alertsTimeUnit='0'/>
	// reads the policy from the XML attributes; a limit or counter makes it active
	public void parseAlertInfoStr(String alertInfoStr) {
		// Null or empty input leaves every field unchanged.
		if (alertInfoStr == null || alertInfoStr.length() == 0)
			return;
		
		Element alertsPolicyElem = XMLUtil.parseString(alertInfoStr);
		
		if (alertsPolicyElem !=null) {
			String alertsTimeFrameStr = alertsPolicyElem.getAttribute("AlertsTimeFrame");
			String alertsMaxLimitStr = alertsPolicyElem.getAttribute("AlertsMaxLimit");
			String alertsCntrStr = alertsPolicyElem.getAttribute("alertsCntr");
			String alertstimeUnitStr = alertsPolicyElem.getAttribute("alertsTimeUnit");
			
			// DOM getAttribute returns "" for a missing attribute, so a missing unit falls back to
			// MINUTES. A non-numeric value throws NumberFormatException out of this method.
			timeUnit = alertstimeUnitStr == null || alertstimeUnitStr.length()==0? MINUTES: Integer.parseInt(alertstimeUnitStr);
			
			
			if (alertsTimeFrameStr!= null && alertsTimeFrameStr.length()>0) {
				// The long literals keep large frames from overflowing int. For example, 30 days
				// gives 30*86,400,000 = 2,592,000,000 ms, which is above the int maximum.
				int alertsTimeFrame = Integer.parseInt(alertsTimeFrameStr);
				if (timeUnit == DAYS)
					tranTimeFramPolicy = alertsTimeFrame* 1000L*60L*60L*24L;
				else if(timeUnit == HOURS)
					tranTimeFramPolicy = alertsTimeFrame* 1000L*60L*60L;
				else
					tranTimeFramPolicy = alertsTimeFrame* 1000L*60L;
			}
			
			// Unlike the constructor, the attribute's presence alone activates the policy, even
			// with the value "0". Nothing in this method sets isActive back to false.
			if (alertsMaxLimitStr!= null && alertsMaxLimitStr.length()>0) {
				maxAlertsPolicy = Integer.parseInt(alertsMaxLimitStr);
				isActive = true;
			}
			
			if (alertsCntrStr!= null && alertsCntrStr.length()>0) {
				sleepAlertsPolicy = Integer.parseInt(alertsCntrStr);
				isActive = true;
			}
			
		}
		
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
}
