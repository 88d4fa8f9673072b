package com.zalmerio.plugins.common.interfaces.dataflow.tree;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;

import java.util.List;

/**
 * A node of a flow: a component and the nodes its events go on to.
 */
public interface DataFlowTreeComponent {

	public DataFlowComponent getDataFlowComponent();

	public void setDataFlowComponent(DataFlowComponent dataFlowComponent);

	public List<DataFlowTreeComponent> getChildDataFlowTreeComponents();

	public void setChildDataFlowTreeComponents(List<DataFlowTreeComponent> childDataFlowTreeComponents);
}
