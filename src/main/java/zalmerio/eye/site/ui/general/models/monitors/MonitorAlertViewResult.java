package zalmerio.eye.site.ui.general.models.monitors;

/**
 * View copy of one monitor alert row (see MonitorAlertDataModelResult).
 */
public class MonitorAlertViewResult {

	protected String resultId;
	protected String monitorId;
	protected String monitorName;
	protected String monitorDesc;
	protected String riskName;
	protected int riskLevel;
	protected long time;
	protected int events;
	protected int triggers;
	protected boolean overflow;

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getMonitorDesc() {
		return monitorDesc;
	}

	public void setMonitorDesc(String monitorDesc) {
		this.monitorDesc = monitorDesc;
	}

	public String getRiskName() {
		return riskName;
	}

	public void setRiskName(String riskName) {
		this.riskName = riskName;
	}

	public int getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getEvents() {
		return events;
	}

	public void setEvents(int events) {
		this.events = events;
	}

	public int getTriggers() {
		return triggers;
	}

	public void setTriggers(int triggers) {
		this.triggers = triggers;
	}

	public boolean isOverflow() {
		return overflow;
	}

	public void setOverflow(boolean overflow) {
		this.overflow = overflow;
	}
}
