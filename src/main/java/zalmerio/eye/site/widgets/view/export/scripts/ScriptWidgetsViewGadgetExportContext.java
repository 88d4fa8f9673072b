/*
 * Runs a gadget export through a script, in one of two forms. Init asks the script's createExport
 * function for an export object. When that object exists, export calls its exportGadget method;
 * otherwise it falls back to a global exportGadget function. Either way the arguments are built
 * the same way: the data as script JSON, the gadget id, and the external parameters as script
 * JSON.
 */
package zalmerio.eye.site.widgets.view.export.scripts;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ScriptWidgetsViewGadgetExportContext
{
	protected static Logger log = Logger.getLogger(ScriptWidgetsViewGadgetExportContext.class);
	
	protected ScriptWidgetsViewGadgetExportInfo scriptInfo = null;
	protected Object exportObject = null;

	public ScriptWidgetsViewGadgetExportContext()
	{
		
	}
	
	public ScriptWidgetsViewGadgetExportContext(ScriptWidgetsViewGadgetExportInfo scriptInfo)
	{
		this.scriptInfo = scriptInfo;
	}
	
	public boolean init(Object[] args)
	{
		try
		{
			// Failures are logged and reported as false, leaving exportObject null so export uses
			// the global-function path.
			exportObject = scriptInfo.invokeFunction("createExport",args);
			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to call create export in script " + scriptInfo,e);
		}
		
		return false;
	}

	public Object export(JSONObject data, JSONObject gadgetObject, JSONObject externalParams) throws Exception
	{
		if(exportObject != null)
		{
			// With an export object present, only its method is tried; a missing method gives null
			// without checking the global function.
			if(scriptInfo.isMethodExists(exportObject, "exportGadget"))
			{
				return scriptInfo.invokeMethod(exportObject, "exportGadget", updateEventData(data, gadgetObject, externalParams));
			}
			
			return  null;
		}
		
		if(scriptInfo.isFuncExists("exportGadget"))
		{
			return scriptInfo.invokeFunction("exportGadget", updateEventData(data, gadgetObject, externalParams));
		}
		
		return null;
		
	}

	/**
	 * Returns [parsed data, gadget id or empty string, parsed external params or null], each JSON
	 * value converted by the script's stringToJSON; null or empty data gives an empty array, so
	 * the script receives no arguments.
	 */
	protected Object[]  updateEventData( JSONObject data, JSONObject gadgetObject, JSONObject externalParams) throws Exception
	{
		if(data == null)
		{
			return new Object[0];
		}
		Object[] tmpData = new Object[3];
		
		String str = data == null ? null : data.toJSONString();
		if(str == null || str.length() <= 0)
		{
			return new Object[0];
		}
		tmpData[0] = scriptInfo.invokeFunction("stringToJSON", str);
		
		str = externalParams == null ? null : externalParams.toJSONString();
		
		
		// The cast throws when the id is not a String; export passes that exception on to its
		// caller.
		String gadgetId = gadgetObject == null ? null : (String)gadgetObject.get("id");
		
		tmpData[1] = gadgetId == null ? "" : gadgetId;
		
		tmpData[2] = (str == null || str.length() <= 0) ? null : scriptInfo.invokeFunction("stringToJSON", str);
		
		return tmpData;
	}


	public void setScriptInfo(ScriptWidgetsViewGadgetExportInfo scriptInfo) {
		this.scriptInfo = scriptInfo;
	}
	
	
	
}
