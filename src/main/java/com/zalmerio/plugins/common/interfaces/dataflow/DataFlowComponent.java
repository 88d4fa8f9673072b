package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

/**
 * One step of a data flow: it is initialized from its configuration, then applied to each event.
 */
public interface DataFlowComponent {

	public String getId();

	public void setId(String id);

	public String getName();

	public DataFlowComponentType getType();

	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest);

	public DataFlowApplyResponse apply(DataFlowApplyRequest request);

	public void close(DataFlowComponentCloseRequest closeRequest);
}
