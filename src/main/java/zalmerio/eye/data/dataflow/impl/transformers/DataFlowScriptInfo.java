/*
 * Builds a script engine in a fixed order: the shared common script, then the user script, then an
 * innerTransform wrapper. The wrapper parses its JSON string argument, calls the script's
 * transform, and returns the output as a JSON string. Any failure is logged and reported as false.
 */
package zalmerio.eye.data.dataflow.impl.transformers;

import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class DataFlowScriptInfo extends ZalmerioScriptInfo {
	protected Object result;

	public boolean init(String script) {
		try {
			engine = createScriptEngine(null);
			
			String commonScript = ZalmerioScriptEngine.getInstance().getCommonScript();
			engine.eval(commonScript);
			engine.eval(script);
			
			engine.eval("function innerTransform(){return JSON.stringify(transform(JSON.parse(arguments[0])));}");
			return true;
		} catch (Exception e) {
			log.error("Could not create script to execute. script = " + script, e);
			return false;
		}
	}
	
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
}
