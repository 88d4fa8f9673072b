/*
 * Extends the search data link with the monitor figures that the detailed executer reads to build
 * its summary.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetSearchDataLink;

public class GadgetMonitorSearchLink extends GadgetSearchDataLink {
	protected String monitorId;
	/**
	 * Passed through as is to the summary's "currentStatus.status".
	 */
	protected int monitorStatus;
	/**
	 * Together with executions this gives the trigger rate; an executions value of 0 or less
	 * leaves the rate empty.
	 */
	protected int triggers;
	protected int executions;
	
	/**
	 * A time in milliseconds; 0 or less is shown as no execution.
	 */
	protected long lastExecution;
	/**
	 * A null schedule is shown as an empty string.
	 */
	protected String sched;
	
	public String getMonitorId() {
		return monitorId;
	}
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}
	public int getMonitorStatus() {
		return monitorStatus;
	}
	public void setMonitorStatus(int monitorStatus) {
		this.monitorStatus = monitorStatus;
	}
	public int getTriggers() {
		return triggers;
	}
	public void setTriggers(int triggers) {
		this.triggers = triggers;
	}
	public int getExecutions() {
		return executions;
	}
	public void setExecutions(int executions) {
		this.executions = executions;
	}
	public long getLastExecution() {
		return lastExecution;
	}
	public void setLastExecution(long lastExecution) {
		this.lastExecution = lastExecution;
	}
	public String getSched() {
		return sched;
	}
	public void setSched(String sched) {
		this.sched = sched;
	}
	
	
}
