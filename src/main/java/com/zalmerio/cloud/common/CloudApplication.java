package com.zalmerio.cloud.common;

import java.io.Serializable;
import java.util.HashSet;

/**
 * An application deployed in a cloud (such as an App Engine application): its id, name, version
 * and the log sources it has.
 */
public class CloudApplication implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String version;
	private HashSet<String> sources = new HashSet<String>();

	public CloudApplication() {
	}

	public CloudApplication(String id, String name, String version) {
		this.id = id;
		this.name = name;
		this.version = version;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public HashSet<String> getSources() {
		return sources;
	}

	public void setSources(HashSet<String> sources) {
		this.sources = sources;
	}

	public void addSource(String source) {
		sources.add(source);
	}

	@Override
	public String toString() {
		return "CloudApplication [id=" + id + ", name=" + name + ", version=" + version + "]";
	}
}
