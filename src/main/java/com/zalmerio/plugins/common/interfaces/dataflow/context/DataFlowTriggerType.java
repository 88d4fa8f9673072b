package com.zalmerio.plugins.common.interfaces.dataflow.context;

/**
 * The happenings of a flow run that listeners can subscribe to.
 * <ul>
 * <li>Error: a component failed on an event</li>
 * <li>Finished: an event reached its end</li>
 * <li>Filtered: a filter dropped an event</li>
 * </ul>
 */
public enum DataFlowTriggerType {
	Error,
	Finished,
	Filtered
}
