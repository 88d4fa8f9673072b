/*
 * Extends XpoAlert with the monitored object's type, id and display name, plus a start and end
 * time. The full constructor passes the alert type, time and text to the superclass and stores the
 * other values. The no-argument constructor leaves the strings null and both times 0, to be filled
 * in through the setters.
 */
package zalmerio.eye.computation.conf.monitoring;

import zalmerio.eye.alerts.XpoAlert;

public class DashboardMonitorAlert extends XpoAlert {
	protected String xplgObjectType;
	protected String xplgObjectId;	
	protected String xplgObjectName;	
	protected long startTime = 0;
	protected long endTime = 0;
	
	public DashboardMonitorAlert(){
		super();
	}
	
	/**
	 * startTime and endTime are stored separately from alertTime, exactly as given, and their
	 * order is not checked.
	 */
	public DashboardMonitorAlert(long alertType, long alertTime, String alertText, String xplgObjectType, String xplgObjectId, String xplgObjectName, long startTime, long endTime) {
		super(alertType, alertTime, alertText);
		this.xplgObjectType = xplgObjectType;
		this.xplgObjectId = xplgObjectId;
		this.xplgObjectName = xplgObjectName;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getXplgObjectId() {
		return xplgObjectId;
	}

	public void setXplgObjectId(String xplgObjectId) {
		this.xplgObjectId = xplgObjectId;
	}

	public String getXplgObjectName() {
		return xplgObjectName;
	}

	public void setXplgObjectName(String xplgObjectName) {
		this.xplgObjectName = xplgObjectName;
	}

	public String getXplgObjectType() {
		return xplgObjectType;
	}

	public void setXplgObjectType(String xplgObjectType) {
		this.xplgObjectType = xplgObjectType;
	}


	
	
	

}
