/*
 * Holds an alerts policy's run interval and its resend delta as text attributes. It turns each
 * into a long period through DateUtil, and both periods are compared with differences of
 * System.currentTimeMillis. setConfiguration reads the four attributes and then recomputes both
 * periods. getConfiguration writes back only the text values that are not null. The interval
 * drives scheduling: updateLatestExecutionTimestamp sets the earliest next run, and
 * shouldGenerateAlerts compares the clock with it, both synchronized on the policy. The delta
 * decides whether an alert already sent may be sent again.
 */
package zalmerio.eye.system.alerts.policies;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class DefaultSystemAlertsPolicy extends SystemAlertsPolicy implements Cloneable {
	
	private static final Logger log = Logger.getLogger(DefaultSystemAlertsPolicy.class);
	
	public static final String ATT_INTERVAL_VALUE = "intervalValue";
	public static final String ATT_INTERVAL_UNIT = "intervalUnit";
	public static final String ATT_DELTA_VALUE = "deltaValue";
	public static final String ATT_DELTA_UNIT = "deltaUnit";
	
	protected String intervalValue;
	protected String intervalUnit;
	/**
	 * -1 means not scheduled. Only updateInterval changes it, and it keeps the previous value when
	 * the text is invalid or not positive.
	 */
	protected long interval = -1;
	
	protected String deltaValue;
	protected String deltaUnit;
	protected long delta = -1; // if not defined, we don't want to send the same alert more than once
	
	/**
	 * Earliest time a run may start. It stays -1 until updateLatestExecutionTimestamp runs with an
	 * interval set, so shouldGenerateAlerts returns false until then.
	 */
	protected long nextExecutionMinTimestamp = -1;
	
	public DefaultSystemAlertsPolicy(){
		super();
	}
	
	public String getIntervalValue() {
		return intervalValue;
	}
	
	public void setIntervalValue(String intervalValue) {
		this.intervalValue = intervalValue;
	}
	
	public String getIntervalUnit() {
		return intervalUnit;
	}
	
	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}
	
	/**
	 * Clears only the text. The interval keeps its computed value until updateInterval is called.
	 */
	public void clearInterval(){
		setIntervalValue(null);
		setIntervalUnit(null);
	}
	
	public String getDeltaValue() {
		return deltaValue;
	}

	public void setDeltaValue(String deltaValue) {
		this.deltaValue = deltaValue;
	}

	public String getDeltaUnit() {
		return deltaUnit;
	}

	public void setDeltaUnit(String deltaUnit) {
		this.deltaUnit = deltaUnit;
	}

	/**
	 * Clears only the text. The delta keeps its computed value until updateDelta is called.
	 */
	public void clearDelta(){
		setDeltaValue(null);
		setDeltaUnit(null);
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		setIntervalValue(XMLUtil.getAttribute(elem, ATT_INTERVAL_VALUE, null));
		setIntervalUnit(XMLUtil.getAttribute(elem, ATT_INTERVAL_UNIT, null));
		setDeltaValue(XMLUtil.getAttribute(elem, ATT_DELTA_VALUE, null));
		setDeltaUnit(XMLUtil.getAttribute(elem, ATT_DELTA_UNIT, null));
		// The two recomputations must follow the setters because they read the text fields just
		// set.
		updateInterval();
		updateDelta();
	}
	
	/**
	 * Example: if DateUtil maps intervalUnit to 1000 and intervalValue is "5", interval becomes
	 * 5000. A value of 0, a negative value, an unknown unit (-1), or null or unparsable text
	 * (caught and logged) all leave interval unchanged. Only a null or empty unit resets it to -1.
	 */
	public void updateInterval(){
		if ((intervalUnit != null) && (intervalUnit.length() > 0)){
			long timeUnit = DateUtil.getTimeUnitByDesc(intervalUnit);
			if (timeUnit != -1){
				// quantity
				try{
					int value = Integer.parseInt(intervalValue);
					if (value > 0){
						interval = value * timeUnit;
					}
				}
				catch(Throwable t){
					log.error("Failed to update interval of DefaultSystemAlertsPolicy, intervalValue="+intervalValue+", intervalUnit="+intervalUnit, t);
				}
			}
		}
		else{
			// clear interval
			interval = -1;
		}
	}
	
	/**
	 * Same steps as updateInterval, except that zero is accepted. A delta of 0 lets an alert be
	 * resent as soon as any time has passed since the latest one.
	 */
	public void updateDelta(){
		if ((deltaUnit != null) && (deltaUnit.length() > 0)){
			long timeUnit = DateUtil.getTimeUnitByDesc(deltaUnit);
			if (timeUnit != -1){
				// quantity
				try{
					int value = Integer.parseInt(deltaValue);
					if (value >= 0){
						delta = value * timeUnit;
					}
				}
				catch(Throwable t){
					log.error("Failed to update delta of DefaultSystemAlertsPolicy, deltaValue="+deltaValue+", deltaUnit="+deltaUnit, t);
				}
			}
		}
		else{
			// clear delta
			delta = -1;
		}
	}
	
	public Element getConfiguration(Document doc){
		Element e = super.getConfiguration(doc);

		if (intervalValue != null){
			e.setAttribute(ATT_INTERVAL_VALUE, this.intervalValue);
		}
		if (intervalUnit != null){
			e.setAttribute(ATT_INTERVAL_UNIT, this.intervalUnit);
		}
		if (deltaValue != null){
			e.setAttribute(ATT_DELTA_VALUE, this.deltaValue);
		}
		if (deltaUnit != null){
			e.setAttribute(ATT_DELTA_UNIT, this.deltaUnit);
		}
		return e;
	}
	
	public boolean isScheduled(){
		return interval != -1;
	}
	
	public boolean isAllowResendAlert(){
		return delta != -1;
	}
	
	/**
	 * Example: with delta 5000, the latest alert at 4000 and now at 10000, 6000 > 5000, so it
	 * returns true. At exactly 5000 elapsed it returns false.
	 */
	public boolean shouldSendAlert(long latestAlertTimestamp){
		if (delta == -1)
			return false;
		
		return (System.currentTimeMillis() - latestAlertTimestamp > delta);
	}
	
	public synchronized boolean shouldGenerateAlerts(){
		
		if (!isScheduled())
			return false;
		
		if (nextExecutionMinTimestamp == -1)
			return false;
		
		return System.currentTimeMillis() > nextExecutionMinTimestamp;
	}
	
	/**
	 * A timestamp of -1 means no earlier run, so the base is now. Example: interval 500 and
	 * getStartTimeByStep returning 1000 give a candidate of 1500. If now is 2000 the candidate has
	 * already passed, so runs are allowed from now. Otherwise they are allowed from 1500.
	 */
	public synchronized void updateLatestExecutionTimestamp(long latestAlertsExecutionTimestamp){
		
		if (interval == -1){
			nextExecutionMinTimestamp = -1;
			return;
		}
		
		long now = System.currentTimeMillis();
		
		if (latestAlertsExecutionTimestamp == -1){
			long startTime = DateUtil.getStartTimeByStep(now, interval);
			nextExecutionMinTimestamp = startTime + interval;
		}
		else{
			long startTime = DateUtil.getStartTimeByStep(latestAlertsExecutionTimestamp, interval);
			long tmp = startTime + interval;
			if (tmp < now){
				nextExecutionMinTimestamp = now;
			}
			else{
				nextExecutionMinTimestamp = tmp;
			}
		}
	}
	
	/**
	 * Shallow copy through Object.clone. The result is null if the superclass throws
	 * CloneNotSupportedException, because that exception is caught.
	 */
	public Object clone() throws CloneNotSupportedException {
		DefaultSystemAlertsPolicy result = null;
		try{
			result = (DefaultSystemAlertsPolicy)super.clone();
		}
		catch(CloneNotSupportedException exc){
			
		}
		return result;
	}
}
