package com.zalmerio.logcollection.collection.adapters.services.syslog;

/**
 * A syslog facility as configured in the syslog properties: its name and its numeric code.
 */
public class Facility {

	protected String name;
	protected int value;

	public Facility(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return name + "(" + value + ")";
	}
}
