package com.zalmerio.graph.enums;

/**
 * Names of properties that a graph service puts on the entities it returns. COUNT ("cnt") is the
 * number of events that an aggregated node or edge stands for.
 */
public enum EntityType {
	COUNT("cnt");

	private final String value;

	EntityType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
