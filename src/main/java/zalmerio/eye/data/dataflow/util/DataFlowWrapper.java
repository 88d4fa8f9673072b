/*
 * Holds a data flow, its data flow context and a JSON configuration object in three protected
 * fields.
 */
package zalmerio.eye.data.dataflow.util;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

import org.json.simple.JSONObject;

public class DataFlowWrapper {
	protected DataFlow dataFlow;
	protected DataFlowContext dataFlowContext;
	protected JSONObject conf;

	public void init() {

	}

}
