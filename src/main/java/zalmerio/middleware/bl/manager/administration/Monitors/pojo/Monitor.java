/*
 * Describes one monitor as a row in a UI tree. A node type is derived from the stored type string,
 * and status, schedule and scheduler state become display text and icon or colour keys looked up
 * through ModelConfigurationManager. setStatus also rewrites lastExecution, so the text shown
 * depends on the order in which lastExecution and status are set; the full constructor sets
 * lastExecution first for this reason. Equality and hashing use the superclass state plus
 * hasChildren, source, subMonitors and type, and ignore status and the display strings.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorStatus;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

public class Monitor extends PlainModel {

	/**
	 * Passed as the prefix to each UI mapping lookup below, so every colour and icon key for a
	 * monitor is read under one prefix.
	 */
	private static final String MAPPINGS_PREFIX = "monitor_";

	private static final long serialVersionUID = -3063437953344495584L;
	/**
	 * These three public values are the only results getNodeType gives here besides null;
	 * MonitorAlert returns the protected alert value instead.
	 */
	public static final String NODE_TYPE_MONITOR_GROUP = "monitorGroup";
	public static final String NODE_TYPE_SEARCH_MONITOR = "searchMonitor";
	public static final String NODE_TYPE_LOG_MONITOR = "logMonitor";
	protected static final String NODE_TYPE_MONITOR_ALERT = "alert";
	/**
	 * Mapping keys for the two schedule icons chosen in getScheduleIconKey.
	 */
	protected static final String PROP_SCHEDULE_ICON = "schedule";
	protected static final String PROP_SUSPENDED_ICON = "suspended";
	private String type;
	private String source;
	private boolean hasChildren;
	private String[] subMonitors;
	private String lastExecution;
	private String details = "";
	private String[] apptags;
	private MonitorStatus status;
	private String scheudleStr;
	private SchedulerState schedulerState = null;
	/**
	 * Kept out of Jackson JSON reading and writing.
	 */
	@JsonIgnore
	private String parentId;

	public Monitor(String id, String name, String description, String type) {
		super(id, name, description);
		this.type = type;
	}

	public Monitor(String id, String name, String description, String[] apptags, String schdueleStr, String type,
			String source, Date lastExectuion, MonitorStatus status) {
		super(id, name, description);
		this.type = type;
		this.source = source;
		// Stores the Date.toString text; a null date leaves lastExecution null.
		this.lastExecution = lastExectuion == null ? null : lastExectuion.toString();
		// Must run after lastExecution is set, because setStatus may prefix or replace it; a null
		// status is stored as EMPTY. For example, INITIALIZED with a date gives "Initialized - "
		// followed by the date text.
		this.setStatus(status == null ? MonitorStatus.EMPTY : status);
		this.scheudleStr = schdueleStr;
		this.apptags = apptags;
	}

	public Monitor(String id, String name, String description, String[] apptags, String schdueleStr, String type,
			Date lastExectuion, MonitorStatus status) {
		this(id, name, description, apptags, schdueleStr, type, null, lastExectuion, status);
	}

	/**
	 * The match here is case-sensitive, unlike the SearchVerifier check in setStatus, which
	 * ignores case; any non-null type other than the two names becomes logMonitor.
	 */
	public String getNodeType() {
		if (type == null)
			return null;
		if (type.equals("MultiVerifier"))
			return NODE_TYPE_MONITOR_GROUP;
		if (type.equals("SearchVerifier"))
			return NODE_TYPE_SEARCH_MONITOR;
		return NODE_TYPE_LOG_MONITOR;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * True only when the flag is set and subMonitors holds at least one entry, so
	 * setHasChildren(true) with a null or empty array still reports false.
	 */
	public boolean isHasChildren() {
		return hasChildren && subMonitors != null && subMonitors.length > 0;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public String[] getSubMonitors() {
		return subMonitors;
	}

	public void setSubMonitors(String[] subMonitors) {
		this.subMonitors = subMonitors;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(String lastExecution) {
		this.lastExecution = lastExecution;
	}

	/**
	 * Only INITIALIZED and EMPTY get schedule text; ERROR gets a hint, and every other status,
	 * null included, gets null. With EMPTY and a schedule string S the result is "Scheduled " plus
	 * S, and with a null or empty schedule it is "Not scheduled".
	 */
	public String getLastExecutionTooltip() {
		if (status != MonitorStatus.INITIALIZED && status != MonitorStatus.EMPTY) {
			if (status == MonitorStatus.ERROR)
				return "Check monitor settings";
			else
				return null;
		}
		if (StringUtil.isEmpty(scheudleStr))
			return "Not scheduled";
		return "Scheduled " + scheudleStr;
	}

	// The tooltip is derived from status and schedule, so setting it does nothing
	public void setLastExecutionTooltip(String lastExecution) {

	}

	/**
	 * Search monitors show their source instead of details; a null details value or the literal
	 * text "null" becomes a single space.
	 */
	public String getDetails() {
		if (getNodeType().equals(NODE_TYPE_SEARCH_MONITOR))
			return source;
		if (details == null || details.equals("null"))
			return " ";
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String[] getApptags() {
		return apptags;
	}

	public void setApptags(String[] apptagsIds) {
		this.apptags = apptagsIds;
	}

	public MonitorStatus getStatus() {
		return status;
	}

	/**
	 * Rewrites lastExecution as a side effect. INITIALIZED prefixes the current value, and each
	 * such call prefixes it again. ERROR replaces it with a fixed failure text. EMPTY fills in a
	 * pending text only for a SearchVerifier type, in any case, and only while lastExecution is
	 * still empty; other statuses leave it unchanged.
	 */
	public void setStatus(MonitorStatus status) {
		this.status = status;
		if (this.status == MonitorStatus.INITIALIZED)
			this.lastExecution = "Initialized - " + lastExecution;
		else if (this.status == MonitorStatus.ERROR)
			this.lastExecution = "!!! | Monitor failed to execute";
		else if (this.status == MonitorStatus.EMPTY && StringUtil.isEmpty(this.lastExecution) && type != null)
			if (type.equalsIgnoreCase("SearchVerifier"))
				this.lastExecution = "Pending Monitor Initialization";
	}

	/**
	 * Looks up the status name under the monitor prefix, and getBackgroundColor below makes the
	 * same lookup; a null status returns null without any lookup.
	 */
	public String getForegroundColor() {
		return status != null
				? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString())
				: null;
	}

	public String getBackgroundColor() {
		return status == null ? null
				: ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString());
	}

	public String getSchedulerAnimation() {
		return "";
	}

	public String getSchedule() {
		return scheudleStr;
	}

	/**
	 * The key comes from the node type; when type is null, getNodeType gives null and that null is
	 * what gets looked up.
	 */
	public String getNameIconKey() {
		return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, getNodeType());
	}

	/**
	 * A suspended scheduler (INACTIVE) takes precedence. Otherwise a non-empty schedule string
	 * gives the schedule icon, and anything else gives an empty string.
	 */
	public String getScheduleIconKey() {

		return schedulerState != null && schedulerState.equals(SchedulerState.INACTIVE)
				? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SUSPENDED_ICON)
				: (scheudleStr != null) && (scheudleStr.length() > 0)
						? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULE_ICON)
						: "";
	}

	public SchedulerState getSchedulerState() {
		return schedulerState;
	}

	public void setSchedulerState(SchedulerState schedulerState) {
		this.schedulerState = schedulerState;
	}

	/**
	 * This check and isMonitorSuspended both treat a null scheduler state as neither running nor
	 * suspended.
	 */
	public boolean isMonitorRunning() {
		return (this.schedulerState != null && this.schedulerState.equals(SchedulerState.ACTIVE));
	}

	public boolean isMonitorSuspended() {
		return (this.schedulerState != null && this.schedulerState.equals(SchedulerState.INACTIVE));
	}

	/**
	 * Uses 1231 and 1237 for the boolean, as Boolean.hashCode does; the fields used must stay in
	 * step with equals below.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (hasChildren ? 1231 : 1237);
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((subMonitors == null) ? 0 : subMonitors.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so a MonitorAlert never equals a Monitor holding the same
		// fields.
		if (getClass() != obj.getClass())
			return false;
		Monitor other = (Monitor) obj;
		if (hasChildren != other.hasChildren)
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		if (subMonitors == null) {
			if (other.subMonitors != null)
				return false;
		} else if (!subMonitors.equals(other.subMonitors))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

}
