package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A sand box in memory. A null area counts as DEFAULT; null keys and values are not kept.
 */
public class DefaultDataFlowSandBoxContext implements DataFlowSandBoxContext {

	protected Map<SandBoxContextDataInfo, Map<String, Object>> data = new EnumMap<SandBoxContextDataInfo, Map<String, Object>>(SandBoxContextDataInfo.class);

	protected synchronized Map<String, Object> getArea(SandBoxContextDataInfo dataInfo, boolean create) {
		SandBoxContextDataInfo info = dataInfo == null ? SandBoxContextDataInfo.DEFAULT : dataInfo;
		Map<String, Object> area = data.get(info);
		if (area == null && create) {
			area = new ConcurrentHashMap<String, Object>();
			data.put(info, area);
		}
		return area;
	}

	@Override
	public Object addData(SandBoxContextDataInfo dataInfo, String key, Object value) {
		if (key == null) {
			return null;
		}
		Map<String, Object> area = getArea(dataInfo, true);
		if (value == null) {
			return area.remove(key);
		}
		return area.put(key, value);
	}

	@Override
	public Object getData(SandBoxContextDataInfo dataInfo, String key) {
		if (key == null) {
			return null;
		}
		Map<String, Object> area = getArea(dataInfo, false);
		return area == null ? null : area.get(key);
	}

	@Override
	public Object removeData(SandBoxContextDataInfo dataInfo, String key) {
		if (key == null) {
			return null;
		}
		Map<String, Object> area = getArea(dataInfo, false);
		return area == null ? null : area.remove(key);
	}

	@Override
	public synchronized void close() {
		data.clear();
	}
}
