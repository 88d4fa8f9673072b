package zalmerio.eye.search.computation.function.monitors;

import java.io.Serializable;

/**
 * What the monitors function gathers for one monitor: its log, the number of executions and of
 * triggered ones, and the time and status of the newest execution.
 */
public class MonitorDataResult implements Serializable, Cloneable {

	private static final long serialVersionUID = -6318245297410651290L;

	protected String id;
	protected String log;
	protected String logId;
	protected int executions = 0;
	protected int triggers = 0;
	protected long lastUpdateTime = -1;
	protected int lastStatus = -1;

	public MonitorDataResult(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public int getExecutions() {
		return executions;
	}

	public void setExecutions(int executions) {
		this.executions = executions;
	}

	public int getTriggers() {
		return triggers;
	}

	public void setTriggers(int triggers) {
		this.triggers = triggers;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
