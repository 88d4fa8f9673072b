/*
 * Runs another data flow as one transform step. init looks up the target flow through the
 * DataFlowManager singleton, first by the configured id and then by name. transform forwards each
 * apply request to that flow. If neither lookup finds a flow, init is not OK and transform returns
 * an error response. Clone requests are widened so that every event part is copied.
 */
package zalmerio.eye.data.dataflow.impl.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.util.StringUtil;

/*

{

"type": "dataflow",
	"conf": {
		"flowId": "fl43",
		"flowName": "flow4"
	}
}

*/

public class DataFlowMultiComponentTransformer extends TransformDataFlowComponent {
	public static final String FLOW_ID = "flowId";
	public static final String FLOW_NAME = "flowName";
	
	/**
	 * The current values serve as defaults for the config lookups in init, so a key missing from
	 * conf keeps the earlier value instead of clearing it.
	 */
	protected String flowName = null;
	protected String flowId = null;
	protected String flowPath = null;
	protected DataFlow dataFlow = null;

	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		boolean initOk = initResponse.isOK();
		if ( ! initOk) {
			return initResponse;
		}
		
		JSONObject conf = initRequest.getConf();
		JsonConfHandler confHandler = new JsonConfHandler(conf);
		this.flowId = confHandler.get(FLOW_ID, this.flowId);
		
		// An id that resolves wins: with the sample conf above, if "fl43" finds a flow, "flow4" is
		// never read.
		if (StringUtil.isNotEmpty(this.flowId)) {
			this.dataFlow = DataFlowManager.getInstance().getDataFlowById(this.flowId);
		}				
				
		// Reached when the id is empty or unknown. Only then does the name decide success, and a
		// name that matches nothing also fails init.
		if (dataFlow == null) {
			this.flowName = confHandler.get(FLOW_NAME, this.flowName);
			if (StringUtil.isNotEmpty(this.flowName)) {
				this.dataFlow = DataFlowManager.getInstance().getDataFlowByName(this.flowName);
				initOk = dataFlow != null;
			}
			else {
				//failed to init since no flow was found by id and no flow name was provided
				initOk = false;
			}
		} 
		
		initResponse.setOK(initOk);
		return initResponse;
	}

	public String getName() {
		return "dataflow";
	}

	/**
	 * Returns the nested flow's response unchanged. A missing flow, or any exception it throws,
	 * becomes an error response instead of reaching the caller.
	 */
	public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
		DataFlowApplyResponse applyResponse;
		
		if (this.dataFlow != null) {
			try {
				applyResponse = this.dataFlow.apply(request);
			} catch (Exception e) {
				applyResponse = DataFlowApplyResponse.error();
			}
		}
		else {
			applyResponse = DataFlowApplyResponse.error();
		}
		
		return applyResponse;
	}

	/**
	 * Runs after the base class fills the request, so all four flags end up true whatever the base
	 * chose.
	 */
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
