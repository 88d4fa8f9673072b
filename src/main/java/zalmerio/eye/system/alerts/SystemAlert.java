/*
 * Holds one alert: what it reports (type, key, level, source, message, subject and content), how
 * it is routed (policy and template ids plus send and log flags), whether it was sent, and an
 * occurrence count with the time span it covers. The seven-argument constructor reads the machine
 * identifier from Configuration. getAlertId and toString both use that identifier, so an alert
 * built with the no-argument constructor needs setMachineNameUid before getAlertId, or hashCode
 * throws a NullPointerException. Timestamps use -1 for unset. The first setCreatedTimestamp also
 * starts minTimestamp, and incrementCount moves maxTimestamp.
 */
package zalmerio.eye.system.alerts;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;

public class SystemAlert implements Serializable, Comparable<SystemAlert> {
	private static final long serialVersionUID = -1343578579002955983L;

	public static final String ALERT_EMAIL_ADDRESSES = "ALERT_EMAIL_ADDRESSES";
	public static final String ALERT_SUBJECT = "ALERT_SUBJECT";
	public static final String ALERT_CONTENT = "ALERT_CONTENT";
	public static final String ALERT_TIME = "ALERT_TIME";
	
	public static final String MACHINE_NAME_UID = "MACHINE_NAME_UID";
	public static final String MACHINE_NAME_FULL_UID = "MACHINE_NAME_FULL_UID";
	
	public static final String KNOWLEDGEBASE_LINK = "KNOWLEDGEBASE_LINK";
	
	protected boolean positive = false;
	/**
	 * -1 marks the creation time as unset; setCreatedTimestamp checks minTimestamp against the
	 * same marker.
	 */
	protected long createdTimestamp = -1;
	
	protected boolean sent = false;
	/**
	 * Stays -1 until setSentTimestamp is called; getDisplayString still formats it as a Date, an
	 * instant just before the epoch.
	 */
	protected long sentTimestamp = -1;
	
	protected long id;
	protected int type;
	protected String key;
	protected String alertsPolicyId;
	protected String alertsTemplateId;
	protected int level;
	protected String source;
	protected String message;
	protected String subject;
	protected String content;
	protected String basicContent;
	protected String machineNameUid;
	/**
	 * May be null; getDisplayString prints "-" in that case, and getAlertContentAsJson never
	 * includes it.
	 */
	protected HashMap<String, Object> extraData;
	
	/**
	 * Every one of these flags defaults to true except forceCreateAlert, which defaults to false.
	 */
	protected boolean sendAlert = true;
	protected boolean writeToLog = true;
	protected boolean forceCreateAlert = false;
	
	protected boolean sendEmail = true;
	protected boolean sendToAdmin = true;
	protected boolean sendSNMP = true;
	
	/**
	 * Occurrence counter and its span: incrementCount raises count and sets maxTimestamp, while
	 * minTimestamp is set by the first setCreatedTimestamp or by setMinTimestamp.
	 */
	protected int count = 0;
	protected long minTimestamp = -1;
	protected long maxTimestamp = -1;
	
	/**
	 * Leaves machineNameUid null and every id and text field unset, so callers must fill them in
	 * before getAlertId or the JSON output is useful.
	 */
	public SystemAlert() {
		
	}
	
	/**
	 * Reads the machine identifier once, at construction; id, subject, content and all timestamps
	 * keep their defaults until set.
	 */
	public SystemAlert(int type, String key, String alertsPolicyId, String alertsTemplateId, int level, String source, String message) {
		this.type = type;
		this.key = key;
		this.alertsPolicyId = alertsPolicyId;
		this.alertsTemplateId = alertsTemplateId;
		this.level = level;
		
		this.source = source;
		this.message = message;

		this.machineNameUid = Configuration.getMachineNameUid();
	}
	
	/**
	 * Puts only the identifying and text fields into the JSON object. Flags, timestamps, count and
	 * extraData are left out. Null fields are stored as null values rather than skipped.
	 */
	public JSONObject getAlertContentAsJson() {
		JSONObject json = new JSONObject();
		
		json.put("id", this.id);
		json.put("type", this.type);
		json.put("key", this.key);
		json.put("level", this.level);
		
		json.put("subject", this.subject);
		json.put("message", this.message);
		json.put("content", this.content);
		json.put("basicContent", this.basicContent);
		json.put("source", this.source);
		json.put("machineNameUid", this.machineNameUid);
		json.put("alertsPolicyId", this.alertsPolicyId);
		json.put("alertsTemplateId", this.alertsTemplateId);
			
		return json;
	}

	public boolean isPositive() {
		return positive;
	}

	public void setPositive(boolean positive) {
		this.positive = positive;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	/**
	 * Only a call made while minTimestamp is still -1 seeds it. For example,
	 * setCreatedTimestamp(1000) then setCreatedTimestamp(2000) leaves minTimestamp at 1000.
	 * Passing -1 leaves minTimestamp at -1, so the next call seeds it.
	 */
	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
		
		if (this.minTimestamp == -1) {
			this.minTimestamp = createdTimestamp;
		}
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public long getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(long sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}
	
	/**
	 * Joins the identifier's String.hashCode with the numeric id: a hash of 12345 and id 7 give
	 * "12345_7", and a negative hash gives "-12345_7". Two identifiers with the same hash give the
	 * same prefix.
	 */
	public String getAlertId() {
		int hashCode = this.machineNameUid.hashCode();
			
		return hashCode + "_" + this.id;
	}
	
	public String getBasicContent() {
		return basicContent;
	}

	public void setBasicContent(String basicContent) {
		this.basicContent = basicContent;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Joins type and key with a dash: type 3 and key "disk" give "3-disk"; a null key gives
	 * "3-null".
	 */
	public String getAlertKey() {
		return type + "-" + key;
	}

	public String getAlertsPolicyId() {
		return alertsPolicyId;
	}

	public void setAlertsPolicyId(String alertsPolicyId) {
		this.alertsPolicyId = alertsPolicyId;
	}
	
	public String getAlertsTemplateId() {
		return alertsTemplateId;
	}

	public void setAlertsTemplateId(String alertsTemplateId) {
		this.alertsTemplateId = alertsTemplateId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMachineNameUid() {
		return machineNameUid;
	}

	public void setMachineNameUid(String machineNameUid) {
		this.machineNameUid = machineNameUid;
	}

	public HashMap<String, Object> getExtraData() {
		return extraData;
	}

	public void setExtraData(HashMap<String, Object> extraData) {
		this.extraData = extraData;
	}
	
	public boolean isSendAlert() {
		return sendAlert;
	}

	public void setSendAlert(boolean sendAlert) {
		this.sendAlert = sendAlert;
	}

	public boolean isWriteToLog() {
		return writeToLog;
	}

	public void setWriteToLog(boolean writeToLog) {
		this.writeToLog = writeToLog;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public boolean isSendToAdmin() {
		return sendToAdmin;
	}

	public void setSendToAdmin(boolean sendToAdmin) {
		this.sendToAdmin = sendToAdmin;
	}
	
	public boolean isSendSNMP() {
		return sendSNMP;
	}

	public void setSendSNMP(boolean sendSNMP) {
		this.sendSNMP = sendSNMP;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Passes -1, which the overload below treats as "use the current time".
	 */
	public void incrementCount() {
		this.incrementCount(-1);
	}
	
	/**
	 * Synchronized so that count and maxTimestamp change together against other calls to this
	 * method. Only -1 is special. Any other value replaces maxTimestamp, even one earlier than the
	 * current maximum.
	 */
	public synchronized void incrementCount(long timestamp) {
		this.count++;
		
		if (timestamp == -1) {
			this.maxTimestamp = System.currentTimeMillis();
		} else {
			this.maxTimestamp = timestamp;
		}
	}

	public long getMinTimestamp() {
		return minTimestamp;
	}

	public void setMinTimestamp(long minTimestamp) {
		this.minTimestamp = minTimestamp;
	}

	public long getMaxTimestamp() {
		return maxTimestamp;
	}

	public void setMaxTimestamp(long maxTimestamp) {
		this.maxTimestamp = maxTimestamp;
	}

	/**
	 * Produces "[machine] [source] [-] message"; null fields print as "null".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("[");
		buffer.append(this.machineNameUid);
		buffer.append("] [");
		buffer.append(this.source);
		buffer.append("] [-] ");
		buffer.append(this.message);
		
		return buffer.toString();
	}
	
	/**
	 * Dumps most fields as key=value pairs. Timestamps go through Date.toString in the default
	 * time zone. content, basicContent, sendSNMP, forceCreateAlert, count and the min and max
	 * timestamps are not included.
	 */
	public String getDisplayString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("id=");
		buffer.append(this.id);
		buffer.append(", positive=");
		buffer.append(this.positive);
		buffer.append(", createdTimestamp=");
		buffer.append(new Date(this.createdTimestamp));
		buffer.append(", sent=");
		buffer.append(this.sent);
		buffer.append(", sentTimestamp=");
		buffer.append(new Date(this.sentTimestamp));
		buffer.append(", type=");
		buffer.append(this.type);
		buffer.append(", key=");
		buffer.append(this.key);
		buffer.append(", alertsPolicyId=");
		buffer.append(this.alertsPolicyId);
		buffer.append(", alertsTemplateId=");
		buffer.append(this.alertsTemplateId);
		buffer.append(", level=");
		buffer.append(this.level);
		buffer.append(", source=");
		buffer.append(this.source);
		buffer.append(", message=");
		buffer.append(this.message);
		buffer.append(", subject=");
		buffer.append(this.subject);
		buffer.append(", machineNameUid=");
		buffer.append(this.machineNameUid);
		buffer.append(", sendAlert=");
		buffer.append(this.sendAlert);
		buffer.append(", writeToLog=");
		buffer.append(this.writeToLog);
		buffer.append(", sendEmail=");
		buffer.append(this.sendEmail);
		buffer.append(", sendToAdmin=");
		buffer.append(this.sendToAdmin);
		
		buffer.append(", extraData=");
		if (extraData != null) {
			buffer.append(this.extraData);
		} else {
			buffer.append("-");
		}
		
		return buffer.toString();
	}
	
	/**
	 * Orders by createdTimestamp ascending but never returns 0. Equal timestamps give 1 in both
	 * directions, so a TreeSet or TreeMap never treats two alerts as the same key.
	 */
	public int compareTo(SystemAlert o) {
		return (this.getCreatedTimestamp()<o.getCreatedTimestamp() ? -1 : 1);
	}
	
	public boolean isForceCreateAlert() {
		return forceCreateAlert;
	}

	public void setForceCreateAlert(boolean forceCreateAlert) {
		this.forceCreateAlert = forceCreateAlert;
	}
}
