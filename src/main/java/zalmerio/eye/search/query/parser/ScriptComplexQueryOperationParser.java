/*
 * Parser whose operation is backed by a script. init reads or creates the script's info and takes
 * its operation name, lowercased, as the constant. createObject then builds a
 * ScriptSearchComputationOperation with a new ScriptOperationContext over that info for each
 * parsed term, so init must run first.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.script.ScriptOperationContext;
import zalmerio.eye.search.query.operation.script.ScriptSearchComputationOperation;
import zalmerio.eye.search.query.operation.script.ZalmerioScriptSearchOperationInfo;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;

public class ScriptComplexQueryOperationParser extends DefaultComplexQueryOperationParser{

	
	protected ZalmerioScriptWrapper scriptWrapper = null;	
	
	protected ZalmerioScriptSearchOperationInfo  scriptInfo = null;
	
	public ScriptComplexQueryOperationParser() {
		
	}
	
	public ScriptComplexQueryOperationParser(	ZalmerioScriptWrapper scriptWrapper) {
		
		setScriptWrapper( scriptWrapper);
	}

	
	
	public ZalmerioScriptWrapper getScriptWrapper() {
		return scriptWrapper;
	}

	public void setScriptWrapper(ZalmerioScriptWrapper scriptWrapper) {
		this.scriptWrapper = scriptWrapper;
	}
	
	 public boolean init() {
		
		boolean result = false;
		
		if (scriptWrapper != null) {
			
			// A wrapper with no info yet is initialised with a fresh one; otherwise its existing
			// info is reused, and the cast assumes it is a ZalmerioScriptSearchOperationInfo.
			if (scriptWrapper.getInfo() == null) {
				scriptInfo = new ZalmerioScriptSearchOperationInfo();
			    scriptWrapper.init(scriptInfo);
			}else {
				scriptInfo = (ZalmerioScriptSearchOperationInfo) scriptWrapper.getInfo();
			}
			
			// A script reporting an error, or one with no name, leaves the constant unchanged and
			// returns false.
			if (scriptInfo != null && !scriptInfo.isError()) {
				operationConstant = scriptInfo.getOperationName();
				if (operationConstant!=null && operationConstant.length() > 0) {
					operationConstant = operationConstant.toLowerCase();
					result = true;
				}
			}
		}
		
		return result;
	}
	
	
	@Override
	protected SearchComputationOperation createObject(String classKey) {
		ScriptSearchComputationOperation result =  new ScriptSearchComputationOperation();
		ScriptOperationContext context = new ScriptOperationContext(scriptInfo);
		// A context that fails to initialise yields null, so parseOperation reports no operation
		// for the term.
		if (!context.init()) {
			return null;
		}
		
		result.setScriptContext(context);
		return result;
	}
	
}
