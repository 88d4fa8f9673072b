package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

/**
 * Is told of the happenings of a flow run it subscribed to.
 */
public interface DataFlowListener {

	public void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException;
}
