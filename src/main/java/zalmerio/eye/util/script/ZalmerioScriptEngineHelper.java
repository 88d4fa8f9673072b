/*
 * Static helpers that probe a script engine for functions and route JSON through utility scripts
 * held by the engine's "util" and "layouts" groups. Each lookup creates the script info on first
 * use and keeps it on the script wrapper. When the group or script is missing, every JSON helper
 * returns its input, or null for a null JSONObject.
 */
package zalmerio.eye.util.script;

import javax.script.ScriptEngine;

import org.json.simple.JSONObject;

public class ZalmerioScriptEngineHelper {

	/**
	 * Evaluates "typeof <func>" in the engine; true only when that yields "function", in any
	 * letter case, e.g. "typeof reformatJson" gives "function" once the script defining it is
	 * loaded.
	 */
	public static boolean testFunctionExists(ScriptEngine engine, String func) throws Exception{
		Object result = engine.eval("typeof " + func);
	    
	    return (result != null && result.toString().equalsIgnoreCase("function"));
	}

	public static boolean testFunctionMethod(ScriptEngine engine, String func) throws Exception{
		Object result = engine.eval("typeof " + func);
	    
	    return (result != null && result.toString().equalsIgnoreCase("function"));
	}

	/**
	 * The "util" script is looked up by the group key itself as its script name; the info is
	 * created and bound by wrapper.init only on the first call, later calls reuse it.
	 */
	public static ZalmerioScriptUtilInfo getUtilScriptInfo() {
		ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper(ZalmerioScriptEngine.UTIL_KEY);
		if (groupWrapper != null){
			ZalmerioScriptWrapper wrapper = groupWrapper.getScriptInfo(ZalmerioScriptEngine.UTIL_KEY);
			if (wrapper != null){
				ZalmerioScriptUtilInfo info = (ZalmerioScriptUtilInfo)wrapper.getInfo();
				if (info == null){
					info = new ZalmerioScriptUtilInfo();
					wrapper.init(info);
				}
				return info;
			}
		}
		return null;
	}

	/**
	 * Same lazy creation as getUtilScriptInfo, for the "widgetsUtil.js" script of the layouts
	 * group.
	 */
	public static ZalmerioScriptUtilInfo getWidgetsUtilScriptInfo() {
		ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper(ZalmerioScriptEngine.LAYOUTS_GROUP_KEY);
		if (groupWrapper != null){
			ZalmerioScriptWrapper wrapper = groupWrapper.getScriptInfo("widgetsUtil.js");
			if (wrapper != null){
				ZalmerioScriptUtilInfo info = (ZalmerioScriptUtilInfo)wrapper.getInfo();
				if (info == null){
					info = new ZalmerioScriptUtilInfo();
					wrapper.init(info);
				}
				return info;
			}
		}
		return null;
	}

	public static String reformatJson(String str){
		ZalmerioScriptUtilInfo info = getUtilScriptInfo();
		
		if (info != null){
			return info.reformatJsonString(str);
		}
		return str;
	}
	
	public static String invokeWidgetsJson(String method, String str){
		ZalmerioScriptUtilInfo info = getWidgetsUtilScriptInfo();
		
		if (info != null){
			return info.invokeJsonString(method, str);
		}
		return str;
	}

	public static JSONObject invokeWidgetsJson(String method, JSONObject json){
		if (json == null){
			return null;
		}
		
		ZalmerioScriptUtilInfo info = getWidgetsUtilScriptInfo();
		
		if (info != null){
			return info.invokeJson(method, json);
		}
		return json;
	}


}
