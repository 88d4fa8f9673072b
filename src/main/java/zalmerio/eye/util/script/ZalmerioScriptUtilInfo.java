/*
 * Script info for utility scripts that exposes JSON-rewriting functions to Java. Each method
 * passes one JSON value to a named script function and falls back to returning its own input when
 * the call throws or yields anything other than a string.
 */
package zalmerio.eye.util.script;

import org.json.simple.JSONObject;

import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class ZalmerioScriptUtilInfo extends ZalmerioScriptInfo {
	
	
	/**
	 * Calls the script function "reformatJson" with the string as its only argument.
	 */
	public String reformatJsonString(String str){
		
		Object[] data = new Object[]{str};
		try {
			Object result = invokeFunction("reformatJson", data);
			if (result !=  null && result instanceof String){
				return (String)result;
			}
		} catch (Exception e) {
			log.error("Failed to parse json string " + str);
		}
		return str;
	}


	public String invokeJsonString(String method, String str){
		
		Object[] data = new Object[]{str};
		try {
			Object result = invokeFunction(method, data);
			if (result !=  null && result instanceof String){
				return (String)result;
			}
		} catch (Exception e) {
			log.error(method + " failed to parse json  " + str);
		}
		return str;
	}

	/**
	 * Serialises the object, runs the named function on the text and parses the result; an empty
	 * result or one that parses to anything but a JSON object returns the original object
	 * unchanged.
	 */
	public JSONObject invokeJson(String method, JSONObject json) {
		try {
			
			String result = invokeJsonString(method, json.toJSONString());
			if (result !=  null && result instanceof String && StringUtil.isNotEmpty(result)){
				Object objectify = JSONUtil.objectify(result);
				if (objectify instanceof JSONObject){
					return (JSONObject)objectify;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(method + " failed to parse json  " + json);
		}
		return json;
		
	}
	
	
	
	
	

}
