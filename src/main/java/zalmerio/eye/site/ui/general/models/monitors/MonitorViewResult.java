/*
 * Carries the summary of one monitor for display: identity, schedule description, risk, status,
 * tags, query and period, counts of executions and triggers, the last execution and a link for an
 * over-time gadget. It is a plain bean with one getter and setter per field and no logic of its
 * own.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetLink;

public class MonitorViewResult {

	/**
	 * Fields have package access, so other classes in this package can read or write them without
	 * the setters; no field is initialized, so strings and the link start null and numbers start
	 * at 0.
	 */
	String id;
	String name;
	String schedDesc;
	int riskLevel;
	int status;
	long lastExecution;
	String tags;
	String query;
	String period;
	int executions;
	int triggers;
	GadgetLink overtimeLink;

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
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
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
