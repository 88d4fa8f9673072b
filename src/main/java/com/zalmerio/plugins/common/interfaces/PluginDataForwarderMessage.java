package com.zalmerio.plugins.common.interfaces;

/**
 * A message a listener plug-in received. A custom message is taken as it is; the others are
 * prefixed with their time, host, application and extra info.
 */
public class PluginDataForwarderMessage {
	private long timestamp;
	private String host;
	private String applicationName;
	private String extraInfo;
	private String message;
	private boolean customMessage = false;

	public PluginDataForwarderMessage() {
	}

	public PluginDataForwarderMessage(long timestamp, String host, String applicationName, String extraInfo, String message) {
		this.timestamp = timestamp;
		this.host = host;
		this.applicationName = applicationName;
		this.extraInfo = extraInfo;
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(boolean customMessage) {
		this.customMessage = customMessage;
	}
}
