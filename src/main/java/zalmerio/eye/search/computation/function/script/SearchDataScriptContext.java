/*
 * Wraps one script-defined function object and calls its optional hooks by name through the
 * operation's script info. The operation context builds the function in init, and until init runs
 * each hook sees a null function and returns quietly. A typical sequence is processEventData for
 * each event, then doFinal, then getFinalData and getFinalUIPrefs. clone, mergeFunction and the
 * serialize pair let copies of the work be split and recombined. A hook is skipped when the script
 * lacks the named method, and script errors are logged rather than thrown, except in the two
 * generic serialize fallbacks.
 */
package zalmerio.eye.search.computation.function.script;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.operation.script.ScriptOperationContext;
import zalmerio.eye.search.query.operation.script.ZalmerioScriptSearchOperationInfo;

public class SearchDataScriptContext implements Cloneable {

	protected static Logger log = Logger.getLogger(SearchDataScriptContext.class.getName());

	protected ScriptOperationContext operationContext = null;
	protected Object functionObject = null;
	/**
	 * Set after the first processEventData failure, so a script that fails on every event logs
	 * only once per instance; clone copies its current value.
	 */
	protected boolean loggedException = false;
	
	public SearchDataScriptContext() {
		
	}

	public SearchDataScriptContext(ScriptOperationContext operationContext) {
		this.operationContext = operationContext;
	}

	/**
	 * Replaces any existing function object with a fresh one from the operation context; with no
	 * operation context set this throws a NullPointerException.
	 */
	public void init() throws Exception {
		this.functionObject = this.operationContext.createFunction();
	}

	public ZalmerioScriptSearchOperationInfo getScriptInfo() {
		return operationContext.getScriptInfo();
	}
	
	public Object getFunctionObject() {
		return functionObject;
	}

	public void setFunctionObject(Object functionObject) {
		this.functionObject = functionObject;
	}

	public SearchComputationColumnInfo[] getOuputColumns() {
		if(functionObject != null) {
			try {
				if(getScriptInfo().isMethodExists(functionObject, "getOuputColumns")) {
					getScriptInfo().invokeMethod(functionObject, "getOuputColumns", (Object[])null);
				}
							
			} catch(Exception err) {
				log.error("Failed to getOutputColumns script for " + getScriptInfo().getOperationName(), err);
			}
		}
		return null;
	}
	
	public void processEventData(Object[] data) {
		if(functionObject != null) {
			try {
				if(getScriptInfo().isMethodExists(functionObject, "processEventData")) {
					getScriptInfo().invokeMethod(functionObject, "processEventData", data);
				}
			} catch(Exception err) {
				if(!this.loggedException) {
					this.loggedException = true;
					log.error("Failed to processEventData script for " + getScriptInfo().getOperationName(), err);
				}
			}
		}
	}
	
	public void doFinal() {
		if(functionObject != null) {
			try {
				if(getScriptInfo().isMethodExists(functionObject, "doFinal")) {
					getScriptInfo().invokeMethod(functionObject, "doFinal", (Object[])null);
				}
			} catch(Exception err) {
				log.error("Failed to doFinal script for " + getScriptInfo().getOperationName(), err);
			}
		}
	}
	
	public Object getFinalData() {
		if(functionObject != null) {
			try {
				if(!getScriptInfo().isMethodExists(functionObject, "getFinalData")) {
					return null;
				}
				// The script's return value passes through updateData before it is returned; a
				// missing method, a null function or a failure all yield null.
				return getScriptInfo().updateData(getScriptInfo().invokeMethod(functionObject, "getFinalData", (Object[])null));				
			} catch(Exception err) {
				log.error("Failed to getFinalData script for " + getScriptInfo().getOperationName(), err);
			}
		}
		return null;
	}
	
	
	public Object getFinalUIPrefs() {
		if(functionObject != null) {
			try {
				if(!getScriptInfo().isMethodExists(functionObject, "getFinalUIPrefs")) {
					return null;
				}
				return getScriptInfo().updateData(getScriptInfo().invokeMethod(functionObject, "getFinalUIPrefs", (Object[])null));				
			} catch(Exception err) {
				log.error("Failed to getFinalData script for " + getScriptInfo().getOperationName(), err);
			}
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy still points at this instance's function object. init then gives the
		// copy its own fresh one, and if the script defines merge, this instance's accumulated
		// state is merged into it, so the copy starts with the same data but separate state. If
		// init fails, the error is logged and the copy is returned still sharing this instance's
		// function object.
		SearchDataScriptContext result = (SearchDataScriptContext)super.clone();
		try {
			result.init();
			if(result.isMerge()) {
				result.mergeFunction(this.functionObject);
			}

		} catch(Exception err) {
			log.error("Failed to init script context", err);
		}
		return result;
	}
	
	/**
	 * Checks the current function object only; it returns false when there is no function or the
	 * check throws.
	 */
	public boolean isMerge() {
		if(functionObject != null) {
			try {
				return getScriptInfo().isMethodExists(functionObject, "merge");
			} catch(Exception err) {
				log.error("Failed to mergeFunction script for " + getScriptInfo().getOperationName(), err);
			}
		}
		return false;
	}
	
	public void mergeFunction(Object functionObject) {
		// Merging needs both sides; a null on either side leaves this function untouched.
		if(this.functionObject == null || functionObject == null) {
			return;
		}
		try {
			if(getScriptInfo().isMethodExists(this.functionObject, "merge")) {
				getScriptInfo().invokeMethod(this.functionObject, "merge", functionObject);
			}
		} catch(Exception err) {
			log.error("Failed to mergeFunction script for " + getScriptInfo().getOperationName(), err);
		}
	}

	public Serializable getFunctionSerialiaze() throws Exception {
		Serializable result = null;
		Object obj;
		if(functionObject != null) {
			try {
				// A script-supplied serializer wins when it returns something Serializable. If it
				// fails or returns a non-serializable value, control falls to the generic
				// JSONtoString conversion.
				if(getScriptInfo().isMethodExists(this.functionObject, "getFunctionSerialiaze")) {
					obj = getScriptInfo().invokeMethod(this.functionObject, "getFunctionSerialiaze", (Object[])null);
					if(obj instanceof Serializable) {
						result = (Serializable)obj;
					}
				}
			} catch(Exception err) {
				log.error("Failed to getFunctionSerialiaze script", err);
			}
		}
		if(result == null) {
			// This fallback is outside the try block, so its exceptions propagate to the caller.
			obj = getScriptInfo().invokeFunction("JSONtoString", this.functionObject);
			if(obj instanceof Serializable) {
				result = (Serializable)obj;
			}
		}
		return result;
	}
	
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if(ser == null) {
			return;
		}
		// Cleared as soon as the script-specific method is found, so if that method then throws,
		// no generic update follows.
		boolean doGeneralUpdate = true;
		if(functionObject != null) {
			try {
				if(getScriptInfo().isMethodExists(this.functionObject, "updateFromFunctionSerialiaze")) {
					doGeneralUpdate = false;
					getScriptInfo().invokeMethod(this.functionObject, "updateFromFunctionSerialiaze", ser);
				}
			} catch(Exception err) {
				log.error("Failed to getFunctionSerialiaze script for " + getScriptInfo().getOperationName(), err);
			}
		}
		if(doGeneralUpdate) {
			// Generic path: a temporary function object is rebuilt from the serialized form and
			// merged into the current one; without a merge method the parsed state is dropped.
			Object functionObjectTmp = getScriptInfo().invokeFunction("stringToJSON", ser);
			if(isMerge()) {
				mergeFunction(functionObjectTmp);
			}
		}
		
	}

	public ScriptOperationContext getOperationContext() {
		return operationContext;
	}

	public void setOperationContext(ScriptOperationContext operationContext) {
		this.operationContext = operationContext;
	}

}
