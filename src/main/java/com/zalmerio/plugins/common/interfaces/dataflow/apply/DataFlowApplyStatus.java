package com.zalmerio.plugins.common.interfaces.dataflow.apply;

/**
 * What became of an event in a component or a flow.
 * <ul>
 * <li>Continue: the event goes on to the next components</li>
 * <li>Finished: the event reached its end (it was sent)</li>
 * <li>Filtered: a filter dropped the event</li>
 * <li>Error: the component failed on the event</li>
 * </ul>
 */
public enum DataFlowApplyStatus {
	Continue,
	Finished,
	Filtered,
	Error
}
