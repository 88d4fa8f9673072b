package zalmerio.eye.util.data.models.transformers;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

/**
 * Transforms a data model (a JSON object) with a script: either a script of the
 * "dataModelTransformers" group, named by its key, or a script given as text, run in a safe engine.
 * The script defines transform(dataJson, paramsJson), which returns the transformed model as JSON
 * text.
 */
public class ScriptDataModelTransformerUtil {

	static Logger log = Logger.getLogger(ScriptDataModelTransformerUtil.class);

	public static final String TRANSFORM_FUNCTION_NAME = "transform";

	/**
	 * Transforms the data with the script of the transformers group whose name is the key (".js"
	 * may be left out). Returns null when there is no such script or it fails.
	 */
	public static JSONObject transform(String transformerKey, JSONObject data, Map<String, Object> params) {
		ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper(ZalmerioScriptEngine.DATA_MODEL_TRANSFORMERS_GROUP_KEY);
		if (groupWrapper == null || transformerKey == null) {
			log.error("No data model transformers scripts, transformer " + transformerKey + " was not applied");
			return null;
		}
		String name = transformerKey.trim();
		ZalmerioScriptWrapper wrapper = groupWrapper.getScriptInfo(name.endsWith(".js") ? name : name + ".js");
		if (wrapper == null) {
			log.error("No data model transformer script " + transformerKey);
			return null;
		}
		ZalmerioScriptInfo info = wrapper.getInfo();
		if (info == null) {
			info = wrapper.init();
		}
		return invokeTransform(info, data, params, transformerKey);
	}

	/**
	 * Transforms the data with the given script text. Returns null when the script fails.
	 */
	public static JSONObject transformScript(String script, JSONObject data, Map<String, Object> params) {
		ZalmerioScriptInfo info = new ZalmerioScriptInfo();
		ZalmerioScriptEngine.getInstance().initDynamicSafeScript(script, info, null);
		return invokeTransform(info, data, params, "dynamic script");
	}

	protected static JSONObject invokeTransform(ZalmerioScriptInfo info, JSONObject data, Map<String, Object> params, String scriptName) {
		if (info == null || info.isError()) {
			log.error("Data model transformer " + scriptName + " could not be loaded" + (info == null ? "" : ": " + info.getErrorMessage()));
			return null;
		}
		try {
			String dataJson = data == null ? "{}" : data.toJSONString();
			String paramsJson = params == null ? "{}" : JSONValue.toJSONString(params);
			Object result = info.invokeFunction(TRANSFORM_FUNCTION_NAME, dataJson, paramsJson);
			if (result == null) {
				log.error("Data model transformer " + scriptName + " has no " + TRANSFORM_FUNCTION_NAME + " function result");
				return null;
			}
			Object parsed = new JSONParser().parse(result.toString());
			if (parsed instanceof JSONObject) {
				return (JSONObject) parsed;
			}
			log.error("Data model transformer " + scriptName + " did not return a JSON object");
		} catch (Exception e) {
			log.error("Data model transformer " + scriptName + " failed", e);
		}
		return null;
	}
}
