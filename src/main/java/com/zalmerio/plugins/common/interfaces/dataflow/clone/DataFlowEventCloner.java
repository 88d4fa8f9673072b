package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

/**
 * Copies events for components that change them while other branches of the flow still use them.
 */
public interface DataFlowEventCloner {

	public DataFlowComponentCloneResponse cloneEvent(DataFlowComponentCloneRequest request);

	/**
	 * Whether events of this flow can be changed by one branch while another branch uses them.
	 */
	public boolean isCloneNeeded(DataFlow dataFlow);
}
