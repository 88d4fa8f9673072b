/*
 * Mutable holder for one transaction's runtime alert state: an alert counter and three time-frame
 * values. It has only getters and setters and no logic, so any rules about when these change
 * belong to the callers.
 */
package zalmerio.logic.alert;

/**
 * This class represents run time transactions alerts info
 *
 *
 */
public class TransactionAlertRunTimeInfo {

	/**
	 * Starts at 0, and nothing in this class increments or resets it.
	 */
	protected int currentAlertCntr;
	protected long tranTimeFramPolicy;
	protected long tranStartTimeFramPolicy;
	protected long tranEndTimeFramPolicy;
	

	public int getCurrentAlertCntr() {
		return currentAlertCntr;
	}
	public void setCurrentAlertCntr(int currentAlertCntr) {
		this.currentAlertCntr = currentAlertCntr;
	}
	public long getTranEndTimeFramPolicy() {
		return tranEndTimeFramPolicy;
	}
	public void setTranEndTimeFramPolicy(long tranEndTimeFramPolicy) {
		this.tranEndTimeFramPolicy = tranEndTimeFramPolicy;
	}
	public long getTranStartTimeFramPolicy() {
		return tranStartTimeFramPolicy;
	}
	public void setTranStartTimeFramPolicy(long tranStartTimeFramPolicy) {
		this.tranStartTimeFramPolicy = tranStartTimeFramPolicy;
	}
	public long getTranTimeFramPolicy() {
		return tranTimeFramPolicy;
	}
	public void setTranTimeFramPolicy(long tranTimeFramPolicy) {
		this.tranTimeFramPolicy = tranTimeFramPolicy;
	}
	
	
}
