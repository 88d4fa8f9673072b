/*
 * Runs a user-supplied JavaScript transform over each event. init takes the "script" string from
 * conf and prepares a DataFlowScriptInfo. transform serializes the event to JSON, calls the
 * innerTransform wrapper, and copies the returned object's meta, data and result back onto the
 * same event. A configuration property read at construction switches on debug logging. Clone
 * requests ask for every event part to be copied.
 */
package zalmerio.eye.data.dataflow.impl.transformers;

import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;

public class DataFlowScriptTransformer extends TransformDataFlowComponent {
	public static final String TRANSFORM_FUNC_NAME = "innerTransform";
	
	protected DataFlowScriptInfo dataFlowScriptInfo;
	/**
	 * Off unless the property is set; the extra messages it enables are logged at ERROR level.
	 */
	protected boolean printToDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.scriptTransformer.printToDebug", false);
	
	public String getName() {
		return "javascript";
	}
	
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		if ( ! initResponse.isOK()) {
			return initResponse;
		}
		
		JSONObject conf = initRequest.getConf();
		
		Object scriptObj = conf.get("script");
		// A missing or non-string script fails init before any script info is created.
		if ( ! (scriptObj instanceof String)) {
			return DataFlowComponentInitResponse.notOk();
		}
		String script = (String) scriptObj;
		
		this.dataFlowScriptInfo = new DataFlowScriptInfo();
		boolean scriptInitOk = this.dataFlowScriptInfo.init(script);
		initResponse.setOK(scriptInitOk);
		
		return initResponse;
	}
	
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEvent event = request.getEvent();
		
		// If init failed, dataFlowScriptInfo is null, so the resulting exception lands in the
		// outer catch and yields an error response. A script without innerTransform leaves the
		// event unchanged.
		try {
			if (this.dataFlowScriptInfo.isFuncExists(TRANSFORM_FUNC_NAME)) {
				String eventAsJsonStr = JSONUtil.stringify(event, false);
				if (printToDebug) {
					log("Event to be applied by script: " + eventAsJsonStr, LoggingLevel.ERROR, null, request.getContext());
				}
				
				Object resultObj = this.dataFlowScriptInfo.invokeFunction(TRANSFORM_FUNC_NAME, eventAsJsonStr);
				// A non-string return value leaves the event unchanged.
				if (resultObj instanceof String) {
					try {
						// Keys missing from the returned object set the matching event part to
						// null, e.g. a returned {"result":5} clears meta and data.
						JSONObject result = (JSONObject) new JSONParser().parse((String)resultObj);
						
						JSONObject meta = (JSONObject) result.get("meta"); 
						if (printToDebug && meta == null) {
							log("no event meta returned from script execution", LoggingLevel.ERROR, null, request.getContext());
						}
						event.setMeta(meta);
						
						JSONObject data = (JSONObject) result.get("data");
						if (printToDebug && data == null) {
							log("No data returned from script execution", LoggingLevel.ERROR, null, request.getContext());
						}
						
						event.setData(data);
						
						Object newResult = result.get("result");
						if (printToDebug && newResult == null) {
							log("No new result returned from script execution", LoggingLevel.ERROR, null, request.getContext());
						}
						
						event.setResult(newResult);
					}
					catch (Exception e) {
						if (printToDebug) {
							log("Could not parse the event after js script transformation. " + resultObj, LoggingLevel.ERROR, e, request.getContext());
						}
						event.setResult(resultObj);
					}
				}				
			}
		} catch (Exception e) {
			log("Could not invoke execute func. Event = " + event, LoggingLevel.ERROR, e, request.getContext());
			return DataFlowApplyResponse.error();
		}
		
		return DataFlowApplyResponse.continueWithCloning(event);
	}
	
	@Override
	protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
		super.updateCloneRequest(request);
		//clone everything by default
		request.setCloneMeta(true);
		request.setCloneOrigData(true);
		request.setCloneEventData(true);
		request.setCloneResult(true);
	}

}
