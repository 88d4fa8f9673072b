/*
 * Static helpers around script engines: two probes that evaluate "typeof" on a name and report
 * whether the result is a function, and access to the util script's info, which is used to
 * reformat JSON text.
 */
package zalmerio.eye.util.script;

import javax.script.ScriptEngine;

public class ZalmerioScriptEngineHelper 
{
	public static boolean testFunctionExists(ScriptEngine engine,String func)throws Exception
	{
		// The name is concatenated into evaluated code, so it must form a valid expression;
		// evaluation errors propagate to the caller.
		Object result = engine.eval("typeof "+func);
		if(result!=null&&result.toString().equalsIgnoreCase("function"))
		{
			return true;
		}
		return false;
	}
	
	public static boolean testFunctionMethod(ScriptEngine engine,String func)throws Exception
	{
		Object result = engine.eval("typeof "+func);
		if(result!=null&&result.toString().equalsIgnoreCase("function"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the util group or script is absent. A stored info must be a
	 * ZalmerioScriptUtilInfo or the cast fails; when none is stored, one is created and loaded on
	 * first use.
	 */
	public static ZalmerioScriptUtilInfo getUtilScriptInfo()
	{
		ZalmerioScriptsGroupWrapper groupWrapper = 
			ZalmerioScriptEngine.getInstance().getGroupWrapper(ZalmerioScriptEngine.UTIL_KEY);
		if(groupWrapper!=null)
		{
			ZalmerioScriptWrapper wrapper = groupWrapper.getScriptInfo(ZalmerioScriptEngine.UTIL_KEY);
			if(wrapper!=null)
			{
				ZalmerioScriptUtilInfo info = (ZalmerioScriptUtilInfo) wrapper.getInfo();
				if(info==null)
				{
					info = new ZalmerioScriptUtilInfo();
					wrapper.init(info);
				}
				return info;
			}
		}
		return null;
	}
	
	public static String reformatJson(String str)
	{
		ZalmerioScriptUtilInfo info = getUtilScriptInfo();
		if(info!=null)
		{
			return info.reformatJsonString(str);
		}
		// Without a util script, the input comes back unchanged.
		return str;
	}
}
