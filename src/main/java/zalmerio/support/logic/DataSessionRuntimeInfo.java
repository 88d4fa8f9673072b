/*
 * Records one run of a data session: start, end and creation times as epoch milliseconds, plus a
 * numeric system state. getAsXml writes all four values as raw numeric attributes, while toString
 * renders the times with a date pattern taken from configuration.
 */
package zalmerio.support.logic;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public class DataSessionRuntimeInfo extends LogicInfo {
	private static final long serialVersionUID = 5646049752696943762L;
	
	public static final String DATA_SESSION_RUNTIME_INFO_TAG = "DataSessionRutimeInfo";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String CREATED_TIME_ATT = "createdTime"; 
	public static final String SYSTEM_STATE_ATT = "systemState";
	
	/**
	 * Milliseconds since the epoch, as passed to new Date(long) in toString.
	 */
	protected long startTime;
	protected long endTime;
	protected long createdTime;
	protected int systemState;
	
	public DataSessionRuntimeInfo() {
		type = LogicInfo.DATA_SESSION_RUNTIME_TYPE;
	}
	
	public DataSessionRuntimeInfo(String id, long startTime, long endTime, long createdTime, String name, int systemState) {
		this();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.createdTime = createdTime;
		this.name = name;
		this.systemState = systemState;
	}

	/**
	 * Times stay as raw longs in the XML, e.g. startTime="0", with no date pattern or time zone
	 * applied.
	 */
	public Element getAsXml(Document doc) {
		Element elem = super.getAsXml(doc);
		elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
		elem.setAttribute(CREATED_TIME_ATT, String.valueOf(createdTime));
		elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(systemState));
		return elem;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();		
		sb.append("id: " + id + ", name: " + name + ", type: " + type);
		// The htmlInputDateFormat property is looked up on every call, falling back to MM/dd/yyyy
		// HH:mm:ss, and a new SimpleDateFormat is built each time, so no formatter instance is
		// shared between calls or threads.
		String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String startTimeStr = sdf.format(new Date(startTime));
		String endTimeStr = sdf.format(new Date(endTime));
		String createdTimeStr = sdf.format(new Date(createdTime));
		sb.append(", startTime: " + startTimeStr);
		sb.append(", endTime: " + endTimeStr);
		sb.append(", createdTime: " + createdTimeStr);
		// system state 1 means archived
		sb.append(", system state: " + (systemState == 1 ? "Archived" : "OK"));
		return sb.toString();
	}
	
	public String getTagName() {
		return DATA_SESSION_RUNTIME_INFO_TAG;
	}
}
