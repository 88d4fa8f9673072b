/*
 * Lets an attached script rewrite a JSON object, given together with a filter object, before it is
 * returned; without a script the object passes through unchanged.
 */
package zalmerio.eye.apps.manager.script;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ScriptSearchGadgetPostProcessContext 
{
	protected static Logger			log						= Logger.getLogger(ScriptSearchGadgetPostProcessContext.class);	
	
	protected ZalmerioScriptGadgetPostProcessInfo		scriptInfo = null;
	
	public ScriptSearchGadgetPostProcessContext()
	{
		
	}
	
	public ScriptSearchGadgetPostProcessContext(ZalmerioScriptGadgetPostProcessInfo scriptInfo)
	{
		this.scriptInfo = scriptInfo;
	}
	
	/**
	 * Converts data and filter to script objects with the script's stringToJSON, calls postProcess
	 * with them in that order, then turns the result back through JSONtoString and json-simple. A
	 * null argument leaves its slot null. A null script result, or a failed conversion back (which
	 * is logged), returns the original data, while errors in the earlier script calls propagate.
	 */
	public JSONObject postProcess(JSONObject data, JSONObject filter) throws Exception
	{
		JSONObject result = data;
		if (scriptInfo != null)
		{
			Object obj;
			Object[] params = new Object[2];
			if (data != null) {
				String str = data.toJSONString();
				obj = scriptInfo.invokeFunction("stringToJSON", str);
				params[0] = obj;
			}
			if (filter != null) {
				String str = filter.toJSONString();
				obj = scriptInfo.invokeFunction("stringToJSON", str);
				params[1] = obj;
			}
			obj = scriptInfo.invokeFunction("postProcess", params);
			if (obj != null) {
				try {
					obj = scriptInfo.invokeFunction("JSONtoString", obj);
					if (obj != null) {
						JSONParser parser=new JSONParser();
						result = (JSONObject) parser.parse(obj.toString());
					}
				} catch (Exception e) {
					log.error("postProcess failed to convert from script json to java json "+obj, e);
				}
			}
		}
		return result;
	}
}
