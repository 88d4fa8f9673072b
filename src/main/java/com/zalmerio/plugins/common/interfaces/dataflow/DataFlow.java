package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A named tree of components. Each event is applied to every root and passed down to the children
 * of each component that lets it continue.
 */
public interface DataFlow {

	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	/**
	 * The configuration the flow was initialized with ({"id", "name", "dataflow": [...]}), null
	 * before init.
	 */
	public JSONObject getJsonConf();

	public List<DataFlowTreeComponent> getFlowTreeComponents();

	public void setFlowTreeComponents(List<DataFlowTreeComponent> flowTreeComponents);

	public void addFlowTreeComponent(DataFlowTreeComponent flowTreeComponent);

	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest);

	public DataFlowApplyResponse apply(DataFlowApplyRequest request);

	public void close(DataFlowComponentCloseRequest closeRequest);
}
