package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A component that changes events. When the event it gets is shared with other branches of the
 * flow, it works on a copy; which parts are copied is set by updateCloneRequest.
 *
 * The optional "metaInfo" configuration asks for exts to be added to the result:
 * {"metaInfo": {"exts": ["host", {"name": "logpath", "displayName": "path"}]}}.
 */
public abstract class TransformDataFlowComponent extends AbstractDataFlowComponent {

	public static final String META_INFO_JSON_KEY = "metaInfo";
	public static final String EXTS_JSON_KEY = "exts";
	public static final String EXT_KEY_PREFIX = "ext.";

	/**
	 * The meta information asked for in the configuration, null when none was asked for.
	 */
	protected JSONObject metaInfoRequest = null;

	public abstract DataFlowApplyResponse transform(DataFlowApplyRequest request);

	@Override
	public DataFlowComponentType getType() {
		return DataFlowComponentType.transform;
	}

	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		if (conf != null) {
			Object metaInfo = conf.get(META_INFO_JSON_KEY);
			if (metaInfo instanceof JSONObject) {
				this.metaInfoRequest = (JSONObject) metaInfo;
			}
		}
		return initResponse;
	}

	@Override
	public DataFlowApplyResponse apply(DataFlowApplyRequest request) {
		if (request == null || request.getEvent() == null) {
			return DataFlowApplyResponse.error();
		}
		DataFlowApplyRequest transformRequest = request;
		DataFlowContext context = request.getContext();
		if (request.isCloneNeeded() && context != null && context.getEventCloner() != null) {
			DataFlowEventCloner cloner = context.getEventCloner();
			DataFlowComponentCloneRequest cloneRequest = new DataFlowComponentCloneRequest(request.getEvent(), context);
			updateCloneRequest(cloneRequest);
			DataFlowComponentCloneResponse cloneResponse = cloner.cloneEvent(cloneRequest);
			if (cloneResponse != null && cloneResponse.getClonedEvent() != null) {
				transformRequest = new DataFlowApplyRequest(cloneResponse.getClonedEvent(), context, false);
			}
		}
		return transform(transformRequest);
	}

	/**
	 * Sets which parts of the event are copied before this component changes it. By default only
	 * the result is.
	 */
	protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
		request.setCloneResult(true);
	}

	/**
	 * Adds the exts asked for in the meta info request to obj, under their display names. An ext
	 * the event does not carry is left out.
	 */
	protected void updateWithExtsIfNeeded(DataFlowEventDataExtractor dataExtractor, DataFlowEvent event, Object obj) {
		if (metaInfoRequest == null || dataExtractor == null || event == null || obj == null) {
			return;
		}
		Object requestedExts = metaInfoRequest.get(EXTS_JSON_KEY);
		if (!(requestedExts instanceof JSONArray)) {
			return;
		}
		JSONObject exts = dataExtractor.getExts(event);
		if (exts == null) {
			return;
		}
		for (Object requestedExt : (JSONArray) requestedExts) {
			String extName = null;
			String extDisplayName = null;
			if (requestedExt instanceof String) {
				extName = (String) requestedExt;
			} else if (requestedExt instanceof JSONObject) {
				Object nameObj = ((JSONObject) requestedExt).get("name");
				Object displayNameObj = ((JSONObject) requestedExt).get("displayName");
				extName = nameObj != null ? nameObj.toString() : null;
				extDisplayName = displayNameObj != null ? displayNameObj.toString() : null;
			}
			if (extName == null || extName.isEmpty()) {
				continue;
			}
			if (extDisplayName == null || extDisplayName.isEmpty()) {
				extDisplayName = extName;
			}
			String key = extName.toLowerCase();
			Object extValue = exts.get(EXT_KEY_PREFIX + key);
			if (extValue == null) {
				extValue = exts.get(key);
			}
			if (extValue != null) {
				updateWithExt(obj, extDisplayName, extValue.toString());
			}
		}
	}

	/**
	 * Puts one ext into obj when obj is a map; subclasses that build other results override it.
	 */
	@SuppressWarnings("unchecked")
	protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
		if (obj instanceof Map) {
			((Map<Object, Object>) obj).put(extDisplayName, extValue);
		}
	}
}
