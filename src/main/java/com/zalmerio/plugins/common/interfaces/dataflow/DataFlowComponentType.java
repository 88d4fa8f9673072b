package com.zalmerio.plugins.common.interfaces.dataflow;

/**
 * The kinds of data flow components; the names are the "type" values of a component configuration.
 */
public enum DataFlowComponentType {
	filter,
	transform,
	send
}
