package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads events laid out as the data flow builds them: data {"origData": {...}, "eventData":
 * {column: value}} and meta {"lbmId": ..., "columns": [{"name", "type", "index"}], "exts": {...}}.
 * Missing parts give null (an empty list for the column names); an empty origData object is
 * given for an event without one, so callers can read keys from it.
 */
public class DefaultDataFlowEventExtractor implements DataFlowEventDataExtractor {

	@Override
	public JSONObject getOrigData(DataFlowEvent event) {
		JSONObject origData = getDataPart(event, "origData");
		return origData != null ? origData : new JSONObject();
	}

	@Override
	public JSONObject getEventData(DataFlowEvent event) {
		return getDataPart(event, "eventData");
	}

	@Override
	public JSONObject getExts(DataFlowEvent event) {
		Object exts = getMetaPart(event, "exts");
		return exts instanceof JSONObject ? (JSONObject) exts : null;
	}

	@Override
	public String getLbmId(DataFlowEvent event) {
		Object lbmId = getMetaPart(event, "lbmId");
		return lbmId == null ? null : lbmId.toString();
	}

	/**
	 * The columns of the meta in their order; the event data keys that the meta does not name
	 * follow.
	 */
	@Override
	public List<String> getAllColumnNames(DataFlowEvent event) {
		List<String> names = new ArrayList<String>();
		Object columns = getMetaPart(event, "columns");
		if (columns instanceof JSONArray) {
			for (Object columnObj : (JSONArray) columns) {
				if (columnObj instanceof JSONObject) {
					Object name = ((JSONObject) columnObj).get("name");
					if (name != null && !names.contains(name.toString())) {
						names.add(name.toString());
					}
				}
			}
		}
		JSONObject eventData = getEventData(event);
		if (eventData != null) {
			for (Object key : eventData.keySet()) {
				if (key != null && !names.contains(key.toString())) {
					names.add(key.toString());
				}
			}
		}
		return names;
	}

	@Override
	public Object getDataByColumnName(DataFlowEvent event, String columnName) {
		JSONObject eventData = getEventData(event);
		if (eventData == null || columnName == null) {
			return null;
		}
		return eventData.get(columnName);
	}

	protected JSONObject getDataPart(DataFlowEvent event, String key) {
		if (event == null || event.getData() == null) {
			return null;
		}
		Object part = event.getData().get(key);
		return part instanceof JSONObject ? (JSONObject) part : null;
	}

	protected Object getMetaPart(DataFlowEvent event, String key) {
		if (event == null || event.getMeta() == null) {
			return null;
		}
		return event.getMeta().get(key);
	}
}
