package com.zalmerio.plugins.common.interfaces.dataflow.tree;

import com.zalmerio.plugins.common.interfaces.dataflow.AbstractDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A node of a flow. Written as JSON it takes the form the flows are read from:
 * {"component": {...}, "dataflow": [children]}.
 */
public class DefaultDataFlowTreeComponent implements DataFlowTreeComponent {
	protected DataFlowComponent dataFlowComponent;
	protected List<DataFlowTreeComponent> childDataFlowTreeComponents;

	public DefaultDataFlowTreeComponent() {
	}

	public DefaultDataFlowTreeComponent(DataFlowComponent dataFlowComponent) {
		this.dataFlowComponent = dataFlowComponent;
	}

	@JsonIgnore
	@Override
	public DataFlowComponent getDataFlowComponent() {
		return dataFlowComponent;
	}

	@Override
	public void setDataFlowComponent(DataFlowComponent dataFlowComponent) {
		this.dataFlowComponent = dataFlowComponent;
	}

	@JsonIgnore
	@Override
	public List<DataFlowTreeComponent> getChildDataFlowTreeComponents() {
		return childDataFlowTreeComponents;
	}

	@Override
	public void setChildDataFlowTreeComponents(List<DataFlowTreeComponent> childDataFlowTreeComponents) {
		this.childDataFlowTreeComponents = childDataFlowTreeComponents;
	}

	/**
	 * The component's configuration with its type, name and id; a component that keeps no
	 * configuration is written with these three only.
	 */
	@SuppressWarnings("unchecked")
	@JsonProperty("component")
	public JSONObject getComponentConf() {
		JSONObject componentConf = new JSONObject();
		if (dataFlowComponent == null) {
			return componentConf;
		}
		if (dataFlowComponent instanceof AbstractDataFlowComponent) {
			JSONObject conf = ((AbstractDataFlowComponent) dataFlowComponent).getConf();
			if (conf != null) {
				componentConf.putAll(conf);
			}
		}
		if (dataFlowComponent.getType() != null) {
			componentConf.put("type", dataFlowComponent.getType().toString());
		}
		componentConf.put("name", dataFlowComponent.getName());
		if (dataFlowComponent.getId() != null) {
			componentConf.put("id", dataFlowComponent.getId());
		}
		return componentConf;
	}

	@SuppressWarnings("unchecked")
	@JsonProperty("dataflow")
	public JSONArray getChildrenConf() {
		if (childDataFlowTreeComponents == null || childDataFlowTreeComponents.isEmpty()) {
			return null;
		}
		JSONArray children = new JSONArray();
		children.addAll(childDataFlowTreeComponents);
		return children;
	}
}
