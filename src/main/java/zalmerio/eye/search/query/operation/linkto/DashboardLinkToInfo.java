/*
 * A serializable description of a link target dashboard. It holds the application and dashboard
 * names, input values passed to it, a from/to time range and how the time frame is chosen.
 * LinkToSearchComputationOperation creates one while parsing a dashboard link and fills in the
 * time-frame type and, for a fixed frame, its key. Apart from the lazily created inputs map, every
 * field is plain state set through its setter.
 */
package zalmerio.eye.search.query.operation.linkto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DashboardLinkToInfo implements Serializable{
	private static final long serialVersionUID = -2301669273152963888L;

	protected String appName;

	protected String dashName;

	/**
	 * Null until addInput or setInputs is called; addInput creates a HashMap on first use, and a
	 * repeated key replaces the earlier value.
	 */
	protected Map<String, String> inputs = null;

	protected String timeFrom = null;
	protected String timeTo = null;
	/**
	 * The link parser sets TargetDashboard when no frame or the target name is given, Source for
	 * the source name, and Fixed otherwise; it never picks Default.
	 */
	protected DashboardLinkTimeFrameType timeFrameType = null;
	/**
	 * Starts as an empty string, not null; the parser stores the raw third part of the link here
	 * only for a Fixed frame.
	 */
	protected String timeFrameKey = "";

	protected Properties inputsProp = null;
	
	
	public enum DashboardLinkTimeFrameType{
		TargetDashboard,
		Fixed,
		Source,
		Default,
	}
	
	public DashboardLinkToInfo() {
	}

	public DashboardLinkToInfo(String appName, String dashName) {
		this.appName = appName;
		this.dashName = dashName;
	}

	public void addInput(String key, String value) {
		if (inputs == null) {
			inputs = new HashMap<>();
		}

		inputs.put(key, value);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDashName() {
		return dashName;
	}

	public void setDashName(String dashName) {
		this.dashName = dashName;
	}

	/**
	 * Returns the stored map itself, or null when no input was ever added or set.
	 */
	public Map<String, String> getInputs() {
		return inputs;
	}

	public void setInputs(Map<String, String> inputs) {
		this.inputs = inputs;
	}

	public String getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(String timeFrom) {
		this.timeFrom = timeFrom;
	}

	public String getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(String timeTo) {
		this.timeTo = timeTo;
	}

	public DashboardLinkTimeFrameType getTimeFrameType() {
		return timeFrameType;
	}

	public void setTimeFrameType(DashboardLinkTimeFrameType timeFrameType) {
		this.timeFrameType = timeFrameType;
	}

	public String getTimeFrameKey() {
		return timeFrameKey;
	}

	public void setTimeFrameKey(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}

	public Properties getInputsProp() {
		return inputsProp;
	}

	public void setInputsProp(Properties inputsProp) {
		this.inputsProp = inputsProp;
	}

	

}
