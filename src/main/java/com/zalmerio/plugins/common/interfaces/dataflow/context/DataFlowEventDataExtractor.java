package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * Reads the parts of an event that components need, so they don't depend on its layout.
 */
public interface DataFlowEventDataExtractor {

	public JSONObject getOrigData(DataFlowEvent event);

	public JSONObject getEventData(DataFlowEvent event);

	public JSONObject getExts(DataFlowEvent event);

	public String getLbmId(DataFlowEvent event);

	public List<String> getAllColumnNames(DataFlowEvent event);

	public Object getDataByColumnName(DataFlowEvent event, String columnName);
}
