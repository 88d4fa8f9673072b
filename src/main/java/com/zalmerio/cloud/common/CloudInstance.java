package com.zalmerio.cloud.common;

import java.io.Serializable;
import java.util.Properties;

/**
 * A machine in a cloud (such as an EC2 instance): its id, name, status and further information
 * ("publicIP", "privateIP", "platform", "region", "type" ...).
 */
public class CloudInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_DEPLOYED = 2;
	public static final int STATUS_PENDING = 21;
	public static final int STATUS_RUNNING = 22;
	public static final int STATUS_SHUTTING_DOWN = 23;
	public static final int STATUS_TERMINATED = 24;
	public static final int STATUS_STOPPING = 25;
	public static final int STATUS_STOPPED = 26;

	private String id;
	private String name;
	private int status = STATUS_UNKNOWN;
	private Properties informations = new Properties();

	public CloudInstance() {
	}

	public CloudInstance(String id, String name, int status) {
		this.id = id;
		this.name = name;
		this.status = status;
	}

	public static String getStatusDisplayString(int status) {
		switch (status) {
		case STATUS_DEPLOYED:
			return "Deployed";
		case STATUS_PENDING:
			return "Pending";
		case STATUS_RUNNING:
			return "Running";
		case STATUS_SHUTTING_DOWN:
			return "Shutting down";
		case STATUS_TERMINATED:
			return "Terminated";
		case STATUS_STOPPING:
			return "Stopping";
		case STATUS_STOPPED:
			return "Stopped";
		default:
			return "Unknown";
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Properties getInformations() {
		return informations;
	}

	public void setInformations(Properties informations) {
		this.informations = informations;
	}

	@Override
	public String toString() {
		return "CloudInstance [id=" + id + ", name=" + name + ", status=" + getStatusDisplayString(status) + "]";
	}
}
