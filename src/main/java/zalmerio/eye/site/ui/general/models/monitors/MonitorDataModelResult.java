package zalmerio.eye.site.ui.general.models.monitors;

import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetLink;

/**
 * One monitor row of the monitors view, as built by MonitorsSearchDataModel: the
 * monitor's definition (name, group, schedule, risk, tags, query) and its execution
 * state (status, executions, triggers, last execution).
 */
public class MonitorDataModelResult {

	protected String id;
	protected String name;
	protected String monitorDesc;
	protected String groupId;
	protected String groupName;
	protected String schedDesc;
	protected int riskLevel;
	protected String riskName;
	/**
	 * 1 is an alert, 0 is ok
	 */
	protected int status;
	protected String statusMessage;
	protected long lastExecution;
	protected String tags;
	protected String query;
	protected String period;
	protected int executions;
	protected int triggers;
	protected GadgetLink overtimeLink;

	public MonitorDataModelResult() {
		super();
	}

	public MonitorDataModelResult(String id) {
		super();
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMonitorDesc() {
		return monitorDesc;
	}

	public void setMonitorDesc(String monitorDesc) {
		this.monitorDesc = monitorDesc;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSchedDesc() {
		return schedDesc;
	}

	public void setSchedDesc(String schedDesc) {
		this.schedDesc = schedDesc;
	}

	public int getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	public String getRiskName() {
		return riskName;
	}

	public void setRiskName(String riskName) {
		this.riskName = riskName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public long getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(long lastExecution) {
		this.lastExecution = lastExecution;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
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

	public GadgetLink getOvertimeLink() {
		return overtimeLink;
	}

	public void setOvertimeLink(GadgetLink overtimeLink) {
		this.overtimeLink = overtimeLink;
	}
}
