/*
 * Holds an email alert: recipients, sender, subject and body. It also holds options to attach data
 * in a format, zip the attachment, attach a dashboard named by app and view ids, and send an event
 * summary. The option fields, without recipients, subject or body, round-trip as one map through
 * getFieldsMap and setFieldsMap. getDetails renders recipients and subject as a short summary
 * line.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailAlert extends Alert {

    private static final long serialVersionUID = 5984358436158119452L;
    public static final String ALERT_KEY = "email";

	private List<String> to;
	/**
	 * from defaults to an empty string rather than null, so getFieldsMap reports "" when no sender
	 * was set.
	 */
	private String from = "";
	private String subject;
	private String body;
	private String dataFormat = "";
	private String url;
	private boolean sendEventSummary;
	private boolean attachFileAsZip;
	private boolean attachDataFormat;
	private boolean attachDashboard;
	private String appId;
	private String viewId;

    public EmailAlert()
    {
        // The constructor runs after the field initializers, so "TAB" replaces the empty default
        // and a new alert reports "TAB".
        this.dataFormat = "TAB";
    }

	/**
	 * For example, to = [a, b] with subject "Down" gives "To: a;b , Subject: Down". No recipients
	 * gives just "Subject: Down", and neither gives "". A null recipient is appended as the text
	 * "null".
	 */
	@Override
	public String getDetails() {
		StringBuilder sb = new StringBuilder();
		if(to != null && to.size() > 0){
			sb.append("To: ");
			boolean isFirst = true;
			for (String str : to) {
				// Puts ";" before every recipient except the first.
				if(!isFirst){
					sb.append(";");
				}
				isFirst = false;
				sb.append(str);
			}
		}
		if(getSubject() != null){
			// The " , " separator is only needed when recipients were already written.
			if(sb.length() > 0){
				sb.append(" , ");
			}
			sb.append("Subject: " + getSubject());
		}
		return sb.toString();
	}
	
	public List<String> getTo() {
		return to;
	}
	/**
	 * The list itself is stored, so later changes the caller makes to it show up here and in
	 * getDetails.
	 */
	public void setTo(List<String> to) {
		this.to = to;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	public boolean isAttachDashboard() {
		return attachDashboard;
	}

	public void setAttachDashboard(boolean attachDashboard) {
		this.attachDashboard = attachDashboard;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isSendEventSummary() {
		return sendEventSummary;
	}

	/**
	 * Sets sendEventSummary despite the parameter's name.
	 */
	public void setSendEventSummary(boolean summarizeResults) {
		this.sendEventSummary = summarizeResults;
	}

	public boolean isAttachFileAsZip() {
		return attachFileAsZip;
	}

	public void setAttachFileAsZip(boolean attachFileAsZip) {
		this.attachFileAsZip = attachFileAsZip;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public boolean isAttachDataFormat() {
		return attachDataFormat;
	}

	public void setAttachDataFormat(boolean attachDataFormat) {
		this.attachDataFormat = attachDataFormat;
	}

	/**
	 * A new map is built on each call with eight option entries. Boolean options go in as Boolean,
	 * which is the type setFieldsMap casts them back to.
	 */
	public Map<Object , Object> getFieldsMap() {
		Map<Object, Object> fieldsMap = new HashMap<>();
		fieldsMap.put("sendEventSummary", this.isSendEventSummary());
		fieldsMap.put("attachDashboard", this.isAttachDashboard());
		fieldsMap.put("appId", this.getAppId());
		fieldsMap.put("viewId", this.getViewId());
		
		fieldsMap.put("dataFormat", this.getDataFormat());
		fieldsMap.put("attachDataFormat", this.isAttachDataFormat());
		fieldsMap.put("attachFileAsZip", this.isAttachFileAsZip());
		fieldsMap.put("from", this.getFrom());
		
		return fieldsMap;
	}

	/**
	 * Absent or null-valued keys leave the current field untouched, so a map can update just a
	 * subset. A Boolean option given as a string such as "true" throws ClassCastException.
	 */
	public void setFieldsMap(Map<Object , Object> fieldsMap) {
		
		if(fieldsMap != null)
		{
			if(fieldsMap.get("sendEventSummary") != null)
				this.setSendEventSummary((Boolean)fieldsMap.get("sendEventSummary"));
			if(fieldsMap.get("attachDashboard") != null)
				this.setAttachDashboard((Boolean)fieldsMap.get("attachDashboard"));
			if(fieldsMap.get("appId") != null)
				this.setAppId((String)fieldsMap.get("appId"));
			if(fieldsMap.get("viewId") != null)
				this.setViewId((String)fieldsMap.get("viewId"));
			if(fieldsMap.get("dataFormat") != null)
				this.setDataFormat((String)fieldsMap.get("dataFormat"));
			if(fieldsMap.get("attachDataFormat") != null)
				this.setAttachDataFormat((Boolean)fieldsMap.get("attachDataFormat"));
			if(fieldsMap.get("attachFileAsZip") != null)
				this.setAttachFileAsZip((Boolean)fieldsMap.get("attachFileAsZip"));
			if(fieldsMap.get("from") != null)
				this.setFrom((String)fieldsMap.get("from"));

		}
		
	}

	/**
	 * Matches the "email" subtype name that Alert's JSON mapping uses for this class.
	 */
	@Override
	public String getType() {
		return ALERT_KEY;
	}
	
}
