/*
 * Holds a monitor's over-time chart output, kept untyped as an Object, together with its detail
 * data.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

public class GadgetMonitorDetailed {
	/**
	 * Typed as Object so it can hold either a JSON object or other chart output.
	 */
	protected Object overtimeJson;
	protected GadgetMonitorDetailedData data;
	
	public Object getOvertimeJson() {
		return overtimeJson;
	}
	public void setOvertimeJson(Object overtimeJson) {
		this.overtimeJson = overtimeJson;
	}
	public GadgetMonitorDetailedData getData() {
		return data;
	}
	public void setData(GadgetMonitorDetailedData data) {
		this.data = data;
	}
	
}
