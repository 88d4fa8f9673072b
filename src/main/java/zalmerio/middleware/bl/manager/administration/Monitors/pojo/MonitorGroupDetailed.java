/*
 * Detailed settings for a group of monitors, selected under the monitorGroup type name. It holds
 * the member monitor ids, a failure meaning that starts at AT_LEAST_ONE, a data source string that
 * starts empty, and an optional variable list.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorGroupFailureMeaning;

public class MonitorGroupDetailed extends MonitorDetailed {

	private static final long serialVersionUID = -666778115789355685L;

	public static final String CLASS_KEY = "monitorGroup";

	private String dataSources = "";

	private MonitorGroupFailureMeaning failureMeaning;
	private String[] monitorIds;
	/**
	 * Null until setVariables is called or addVariable is called for the first time.
	 */
	private List<GroupMonitorVariable> variables = null;

	public MonitorGroupDetailed() {
		super();
		this.failureMeaning = MonitorGroupFailureMeaning.AT_LEAST_ONE;
	}

	public MonitorGroupFailureMeaning getFailureMeaning() {
		return failureMeaning;
	}

	public void setFailureMeaning(MonitorGroupFailureMeaning failureMeaning) {
		this.failureMeaning = failureMeaning;
	}

	public String[] getMonitorIds() {
		return monitorIds;
	}

	public void setMonitorIds(String[] monitorIds) {
		this.monitorIds = monitorIds;
	}

	public String getDataSources() {
		return dataSources;
	}

	public void setDataSources(String dataSources) {

		this.dataSources = dataSources;
	}

	public List<GroupMonitorVariable> getVariables() {
		return variables;
	}

	public void setVariables(List<GroupMonitorVariable> variables) {
		this.variables = variables;
	}

	/**
	 * Skips null, creates the list on first use and appends to it. It is kept out of JSON
	 * handling, so variables travel only through the list getter and setter.
	 */
	@JsonIgnore
	public void addVariable(GroupMonitorVariable variable) {
		if (variable == null)
			return;
		if (variables == null)
			variables = new ArrayList<GroupMonitorVariable>();
		this.variables.add(variable);
	}

}
