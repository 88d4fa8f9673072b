/*
 * Adapts a script-side service object to Java for the JSON bridge: each method checks that
 * serviceObject is set and that the script defines the named method, then calls it through the
 * script info. Values going into the script are first run through the script function
 * stringToJSON, and repository data coming out may be run through JSONtoString. Most failures are
 * logged and swallowed, so callers get null, false or no effect rather than an exception.
 */
package zalmerio.eye.enhancements.bridge.computations.json;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.enhancements.bridge.computations.script.ComputationBridgeServiceScriptContext;
import zalmerio.eye.enhancements.bridge.computations.script.ZalmerioScriptComputationBridgeServiceInfo;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ComputationBridgeJsonServiceScriptContext extends ComputationBridgeServiceScriptContext{
	
	protected static Logger log = Logger.getLogger(ComputationBridgeJsonServiceScriptContext.class);
	
	public ComputationBridgeJsonServiceScriptContext() {
		super();
	}

	public ComputationBridgeJsonServiceScriptContext(ZalmerioScriptComputationBridgeServiceInfo scriptInfo) {
		super(scriptInfo);
	}
	
	/**
	 * Does nothing when the service object or the template is null, or when the script lacks
	 * initDataTemplate.
	 */
	public void initDataTemplate(Object temapleObject) {
		if(serviceObject == null || temapleObject == null){
			return;
		}
		
		try {
			if(getScriptInfo().isMethodExists(serviceObject, "initDataTemplate")) {	
				Object obj = getScriptInfo().invokeFunction("stringToJSON", temapleObject);
				getScriptInfo().invokeMethod(serviceObject, "initDataTemplate", obj);
			}
		} catch(Exception e) {
			log.error("Failed to initDataTemplate script for " + getScriptInfo().getOperationName(), e);				
		}
		
	}
	
	/**
	 * Only reports whether the script defines getViewResult; lookup errors count as unsupported.
	 */
	public boolean isViewResultSupport() {
		if(serviceObject != null) {
			try {
				return getScriptInfo().isMethodExists(serviceObject, "getViewResult");	
			} catch(Exception e) {
				log.error("Failed to getViewResult script for " + getScriptInfo().getOperationName(), e);		
				return false;
			}		
		}
		return false;
	}
	
	public void initViewTemplate(Object temapleObject) {
		if(serviceObject == null || temapleObject == null){
			return;
		}
		
		try {
			if(getScriptInfo().isMethodExists(serviceObject, "initViewTemplate")) {	
				Object obj = getScriptInfo().invokeFunction("stringToJSON", temapleObject);
				getScriptInfo().invokeMethod(serviceObject, "initViewTemplate", obj);
			}
		} catch(Exception e) {
			log.error("Failed to initDataTemplate script for " + getScriptInfo().getOperationName(), e);				
		}
		
	}
	
	public Object getViewResult() {
		if(serviceObject != null) {
			try {
				if(!getScriptInfo().isMethodExists(serviceObject, "getViewResult")) {
					return null;
				}
				// The cast passes a null argument array rather than a one-element array holding
				// null; the raw script value is then handed to updateData before being returned.
				return getScriptInfo().updateData(getScriptInfo().invokeMethod(serviceObject, "getViewResult", (Object[])null));				
			} catch(Exception e) {
				e.printStackTrace();
				log.error("Failed to getViewData script for " + getScriptInfo().getOperationName(), e);		
				return null;
			}		
		}
		return null;
	}
	
	/**
	 * True only when the script defines mergeData; updateFromRepositoryData checks this before its
	 * fallback merge.
	 */
	public boolean isMergeData() {
		if(serviceObject != null) {
			try {
				return getScriptInfo().isMethodExists(serviceObject, "mergeData");	
			} catch(Exception e) {
				log.error("Failed to mergeFunction script for " + getScriptInfo().getOperationName(), e);		
				return false;
			}		
		}
		return false;		
	}
	
	public void mergeData(Object functionObject) {
		if(serviceObject == null || functionObject == null){
			return;
		}
		
		try {	
			if(getScriptInfo().isMethodExists(serviceObject, "mergeData")) {	
				Object obj = getScriptInfo().invokeFunction("stringToJSON", functionObject);
				getScriptInfo().invokeMethod(serviceObject, "mergeData", obj);
			}
		} catch(Exception e) {
			log.error("Failed to mergeData script for " + getScriptInfo().getOperationName(), e);				
		}
		
	}
	
	/**
	 * A JSONObject is returned as is; any other non-null value is parsed from its toString, so a
	 * script returning a JSON string yields a parsed object, and null stays null.
	 */
	public JSONObject getRepositoryDataJson() throws Exception {
		Serializable repositoryData = getRepositoryData();
		if(repositoryData instanceof JSONObject) {
			return (JSONObject)repositoryData;
		} else if(repositoryData != null) {
			return ZalmerioUtil.parseJson(repositoryData.toString());
		}
		return null;
	}
	
	public Serializable getRepositoryData() throws Exception {
		Serializable result = null;

		if(serviceObject != null) {
			try {
				if(getScriptInfo().isMethodExists(serviceObject, "getRepositoryData")) {	
					Object obj = getScriptInfo().invokeMethod(serviceObject, "getRepositoryData", (Object[])null);	
					
					// A value that is already Serializable, such as a Java string, is used
					// directly; otherwise the value goes through JSONtoString and is kept only if
					// that result is Serializable, else null is returned.
					if(obj instanceof Serializable) {
						result = (Serializable)obj;
					}
					if(result == null && obj != null) {
						obj = getScriptInfo().invokeFunction("JSONtoString", obj);
						if(obj instanceof Serializable) {
							result = (Serializable)obj;
						}
					}
				}
			} catch(Exception e) {
				log.error("Failed to getRepositoryData script", e);
			}		
		}
		
		return result;
	}

	/**
	 * If the script defines updateFromRepositoryData it handles the data alone; otherwise the data
	 * is converted and passed to mergeData when supported.
	 */
	public void updateFromRepositoryData(Serializable ser) throws Exception{
		if(ser == null){
			return;
		}		

		boolean doGeneralUpdate = true;
		if(serviceObject != null) {
			try {
				if(getScriptInfo().isMethodExists(serviceObject, "updateFromRepositoryData")) {	
					Object obj = getScriptInfo().invokeFunction("stringToJSON", ser);
					// The flag is cleared only after the conversion succeeds, so a failed
					// stringToJSON still falls through to the general merge, while a failure
					// inside the script method does not.
					doGeneralUpdate = false;
					getScriptInfo().invokeMethod(serviceObject, "updateFromRepositoryData", obj);
				}
			} catch(Exception e) {
				log.error("Failed to updateFromRepositoryData script for " + getScriptInfo().getOperationName(), e);				
			}		
		}		
		
		if(doGeneralUpdate) {
			// Unlike the script path, errors here are not caught and reach the caller.
			Object functionObjectTmp = getScriptInfo().invokeFunction("stringToJSON", ser);
			if(isMergeData()) {
				mergeData(functionObjectTmp);
			}
		}
	}
	

	/**
	 * The filter is stringified and converted for the script only when it defines filterData; a
	 * null stringify result is skipped and any error is only logged.
	 */
	public void filterData(JsonBridgeServiceFilter filter) throws Exception {
		if(filter == null){
			return;
		}
		
		boolean doGeneralUpdate = true;

		if(serviceObject != null) {
			try {
				if(getScriptInfo().isMethodExists(serviceObject, "filterData")) {
					String stringify = JSONUtil.stringify(filter, false);
					if(stringify != null) {
						Object obj = getScriptInfo().invokeFunction("stringToJSON", stringify);
						getScriptInfo().invokeMethod(serviceObject, "filterData", obj);
					}
				}
			} catch(Exception e) {
				log.error("Failed to updateFromRepositoryData script for " + getScriptInfo().getOperationName(), e);				
			}		
		}		
		
	}	

}
