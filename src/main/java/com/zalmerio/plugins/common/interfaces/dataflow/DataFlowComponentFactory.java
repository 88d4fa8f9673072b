package com.zalmerio.plugins.common.interfaces.dataflow;

import org.json.simple.JSONObject;

/**
 * Creates the components of one name (for example "sourceId" or "rawData") from their configuration.
 */
public interface DataFlowComponentFactory {

	public DataFlowComponent createDataFlowComponent(JSONObject conf);

	public String getName();
}
