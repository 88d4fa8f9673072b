/*
 * Wraps a text transformer chosen from configuration as one transform step in a data flow. init
 * turns the configured type name into a type code, obtains a transformer for that code from the
 * factory and passes it any optional extra settings. transform then runs that transformer on the
 * single search event carried by each flow event and stores the first output as the event's
 * result. init has to succeed before transform is called, because transform relies on the
 * transformer field that init sets.
 */
package zalmerio.eye.data.dataflow.impl.transformers.corewrapper;

import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.util.complex.SearchDataFlowEvent;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.util.TransformerUtils;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;

public class DataFlowCoreWrapperTransformer extends TransformDataFlowComponent {
	
	/**
	 * The string value under this key is the transformer name that TransformerUtils maps to an
	 * integer type code.
	 */
	public static final String TRANSFORM_TYPE_JSON_KEY = "transformerType";
	private static final String EXTRA_DATA_JSON_KEY = "extraData";
	
	/**
	 * Used whenever the configured name has no matching type code, so an unknown name still gives
	 * a CSV transformer.
	 */
	public static final int DEFAULT_TRANSFORM_TYPE_INT = TransformationFactory.TRAN_TYPE_CSV; 
	
	protected JSONObject meta  = new JSONObject();      
	/**
	 * Assigned only in init and then shared by every transform call on this instance.
	 */
	private TextTransformer transformer;
	
	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);

		boolean initOk = initResponse.isOK();
		// A failure from the base init is returned unchanged, so no local setup is attempted.
		if (!initOk) return initResponse;
		
		try {
			// A missing conf, or a type value that is not a string, returns the response still OK
			// without creating a transformer.
			if (initRequest.getConf() == null) return initResponse;
			
			Object transformerTypeValue = initRequest.getConf().get(TRANSFORM_TYPE_JSON_KEY);
			if (!(transformerTypeValue instanceof String)) return initResponse;
			
			String type = (String) transformerTypeValue;
			
			Integer tranTypeInt = TransformerUtils.getTextTypeStrToInt(type);
			if (tranTypeInt == null) tranTypeInt = DEFAULT_TRANSFORM_TYPE_INT;
			
			
			transformer = (TextTransformer)TransformationFactory.getTransformaerByType(tranTypeInt);
			
			if (transformer != null) {
				Object extraData = initRequest.getConf().get(EXTRA_DATA_JSON_KEY);
				if (extraData instanceof JSONObject) {
					JSONObject extraDataObj = (JSONObject) extraData;
					// The extra settings are merged into the transformer's own map first, and
					// updateWithExtraData is called only after the merge.
					transformer.getExtraData().putAll(extraDataObj);
					transformer.updateWithExtraData();	
				}
				
				return initResponse;
			}else {
				log("Could not invoke text transformer" , LoggingLevel.ERROR, null, initRequest.getContext());
			}
		
		}catch(Exception e) {
			log("Failed to init DataFlowCoreWrapperTransformer" , LoggingLevel.ERROR, e, initRequest.getContext());
		}

		// Reached when the factory returned no transformer or an exception was thrown, and both
		// cases mark init as failed.
		initResponse.setOK(false);
		return initResponse;
	}
	
	@Override
	public String getName() {
		return "coreWrapperTransformer";
	}

	@Override
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowEvent event = request.getEvent(); 
		
		try {
			// Only search events are transformed, so any other event type falls through to the
			// error response.
			if (event instanceof SearchDataFlowEvent) {
				SearchDataFlowEvent searchDataFlowEvent = (SearchDataFlowEvent) event;
				SearchDataModelEvent searchDataEvent = searchDataFlowEvent.getSearchDataEvent();
				SearchDataModelMeta searchDataEventMeta = searchDataEvent.getMeta();
				
				
				// The event is passed as a one-element array together with its own meta, so entry
				// 0 of the output belongs to this event.
				List<?> list = transformer.transformModel(new SearchDataModelEvent[] {searchDataEvent}, searchDataEventMeta);
				if (list != null && list.size()>0){
					// A null or empty output list skips this branch and also ends in the error
					// response.
					event.setResult(list.get(0));
					return DataFlowApplyResponse.continueWithCloning(event);
				}	
				
			}
		}catch(Exception e) {
			log("Could not invoke execute func. Event = " + event , LoggingLevel.ERROR, e, request.getContext());
		}
		
		return DataFlowApplyResponse.error();
	}
	
}
