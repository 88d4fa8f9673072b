/*
 * Extends the search data link with a monitor id, a log id and a ref string, all optional and null
 * until set.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

import zalmerio.middleware.bl.applications.gadgets.common.pojo.GadgetSearchDataLink;

public class GadgetMonitorAlertLink extends GadgetSearchDataLink {
	protected String monitorId;
	protected String logId;
	protected String ref;

	
	public String getMonitorId() {
		return monitorId;
	}
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public String getRef() {
		return ref;
	}
	public void setRef(String ref) {
		this.ref = ref;
	}

}
