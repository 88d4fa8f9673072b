/*
 * Base of the detailed monitor settings, serialized polymorphically by Jackson: the "type"
 * property picks one of four subclasses, and the CLASS_KEY constants shown match those names. The
 * constructor fills in defaults so a new instance is usable before any setter runs: a fresh
 * scheduler, MINUTES for both time units, alerts per monitor on, empty permissions, risk NONE, an
 * empty app link, and an analytics flag from VerifierManager. The two nullable Integer values have
 * int views that map null to 0.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import zalmerio.eye.verifiers.MonitorRisk;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.ModelPermissions;
import zalmerio.middleware.bl.commons.ModelPermissionsSupport;
import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums.MonitorTimeUnit;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

/**
 * With visible = true, the type property is also passed to the bean on deserialization rather than
 * only being used to pick the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = MonitorGroupDetailed.class, name = "monitorGroup"),
		@JsonSubTypes.Type(value = SimpleMonitorDetailed.class, name = "simpleMonitor"),
		@JsonSubTypes.Type(value = SearchMonitorDetailed.class, name = "searchMonitor"),
		@JsonSubTypes.Type(value = SaveSearchMonitorDetailed.class, name = "monitor") })
public class MonitorDetailed extends PlainModelType implements ModelPermissionsSupport {

	private static final long serialVersionUID = -2359884537361501574L;
	public static final String MONITOR_CACHE_KEY = "monitorCacheKey";
	private SchedulerComponent scheduler;
	private MonitorTimeUnit dontSendAlertsForIndicator;
	// Nullable; getDontSendAlertsForValInt reads null as 0.
	private Integer dontSendAlertsForVal;
	private boolean triggerAlertsPerMonitor;
	private MonitorTimeUnit executePositiveAfter;
	private Integer executePositiveAfterVal;
	// apptagIds, writer and the two Integer values get no default and stay null until set.
	private List<String> apptagIds;
	private ModelPermissions permissions;
	private MonitorWriter writer;
	private int risk;
	private MonitorAppLink monitorAppLink;
	private boolean includeInAnalytics;

	public MonitorDetailed() {
		super();
		scheduler = new SchedulerComponent();
		dontSendAlertsForIndicator = MonitorTimeUnit.MINUTES;
		triggerAlertsPerMonitor = true;
		executePositiveAfter = MonitorTimeUnit.MINUTES;
		permissions = new ModelPermissions();
		// Risk is held as the int value of a MonitorRisk, starting at the value of NONE.
		risk = MonitorRisk.NONE.getValue();
		monitorAppLink = new MonitorAppLink();
		// Read from VerifierManager each time an instance is constructed, not fixed in this class.
		includeInAnalytics = VerifierManager.monitorUseInAnalyticsDefaultValue();
	}

	public SchedulerComponent getScheduler() {
		return scheduler;
	}

	public void setScheduler(SchedulerComponent scheduler) {
		this.scheduler = scheduler;
	}

	public MonitorTimeUnit getDontSendAlertsForIndicator() {
		return dontSendAlertsForIndicator;
	}

	public void setDontSendAlertsForIndicator(MonitorTimeUnit dontSendAlertsForIndicator) {
		this.dontSendAlertsForIndicator = dontSendAlertsForIndicator;
	}

	// Primitive view kept out of JSON, so only the nullable value is serialized; because null
	// gives 0, an unset value and an explicit 0 look the same here.
	@JsonIgnore
	public int getDontSendAlertsForValInt() {
		return this.dontSendAlertsForVal == null ? 0 : this.dontSendAlertsForVal.intValue();
	}

	public Integer getDontSendAlertsForVal() {
		return dontSendAlertsForVal;
	}

	public void setDontSendAlertsForVal(Integer dontSendAlertsForVal) {
		this.dontSendAlertsForVal = dontSendAlertsForVal;
	}

	public boolean isTriggerAlertsPerMonitor() {
		return triggerAlertsPerMonitor;
	}

	public void setTriggerAlertsPerMonitor(boolean triggerAlertsPerMonitor) {
		this.triggerAlertsPerMonitor = triggerAlertsPerMonitor;
	}

	public MonitorTimeUnit getExecutePositiveAfter() {
		return executePositiveAfter;
	}

	public void setExecutePositiveAfter(MonitorTimeUnit executePositiveAfter) {
		this.executePositiveAfter = executePositiveAfter;
	}

	// Follows the same null-to-0 rule as getDontSendAlertsForValInt.
	@JsonIgnore
	public int getExecutePositiveAfterValInt() {
		return this.executePositiveAfterVal == null ? 0 : this.executePositiveAfterVal.intValue();
	}

	public Integer getExecutePositiveAfterVal() {
		return executePositiveAfterVal;
	}

	public void setExecutePositiveAfterVal(Integer executePositiveAfterVal) {
		this.executePositiveAfterVal = executePositiveAfterVal;
	}

	public List<String> getApptagIds() {
		return apptagIds;
	}

	public void setApptagIds(List<String> apptagIds) {
		this.apptagIds = apptagIds;
	}

	// Returns the stored object itself, so changes made through it affect this monitor.
	@Override
	public ModelPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(ModelPermissions permissions) {
		this.permissions = permissions;
	}

	public MonitorWriter getWriter() {
		return writer;
	}

	public void setWriter(MonitorWriter writer) {
		this.writer = writer;
	}

	public int getRisk() {
		return risk;
	}

	public void setRisk(int risk) {
		this.risk = risk;
	}

	public MonitorAppLink getMonitorAppLink() {
		return monitorAppLink;
	}

	public void setMonitorAppLink(MonitorAppLink monitorAppLink) {
		this.monitorAppLink = monitorAppLink;
	}

	public boolean isIncludeInAnalytics() {
		return includeInAnalytics;
	}

	public void setIncludeInAnalytics(boolean includeInAnalytics) {
		this.includeInAnalytics = includeInAnalytics;
	}

}
