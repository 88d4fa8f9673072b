package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

/**
 * Base of the event cloners: copies every part of the event the request names. Without a flow to
 * judge, a clone is taken to be needed.
 */
public abstract class AbstractDataFlowEventCloner implements DataFlowEventCloner {

	@Override
	public boolean isCloneNeeded(DataFlow dataFlow) {
		return true;
	}
}
