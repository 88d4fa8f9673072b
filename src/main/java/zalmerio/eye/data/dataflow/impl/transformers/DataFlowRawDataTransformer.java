/*
 * Replaces an event's result with the original message it came from. With no metaInfoRequest set,
 * the raw "origMessage" object becomes the result. Otherwise the message is wrapped in a JSON
 * object under "message", passed to the inherited updateWithExtsIfNeeded hook, and stored as a
 * JSON string. Both paths continue with cloning.
 */
package zalmerio.eye.data.dataflow.impl.transformers;

import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import org.json.simple.JSONObject;

public class DataFlowRawDataTransformer extends TransformDataFlowComponent {
	
	/**
	 * Rebuilt on each transform call that has a metaInfoRequest, so it holds only the latest
	 * event's object and is shared by all calls on this instance.
	 */
	protected JSONObject jsonResult = null;
	
	public String getName() {
		return "rawData";
	}
	
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEvent event = request.getEvent();
		DataFlowEventDataExtractor dataExtractor = request.getContext().getDataExtractor();
		
		Object origMessage = dataExtractor.getOrigData(event).get("origMessage");
		if (this.metaInfoRequest == null) {
			//just set the orig message and return 
			event.setResult(origMessage);
			
			return DataFlowApplyResponse.continueWithCloning(event);
		}
		
		/////////////////////////////////////
		//Lets create a new json object which will contain the orig message and the exts
		this.jsonResult = new JSONObject();
		this.jsonResult.put("message", origMessage);
		
		updateWithExtsIfNeeded(dataExtractor, event, this.jsonResult);		
		
		event.setResult(this.jsonResult.toJSONString());
		
		return DataFlowApplyResponse.continueWithCloning(event);
	}

	/**
	 * Only a JSONObject target receives the entry; any other object is left untouched.
	 */
	protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
		if (obj instanceof JSONObject) {
			((JSONObject)obj).put(extDisplayName, extValue);
		}
	}

}
