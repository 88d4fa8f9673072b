/*
 * Wraps a script-driven gadget exporter. The factory reads the script's info, rejects scripts that
 * report no gadget type, and binds a new context to that info. On the first export call the
 * context runs once to create the script's export object. After that, each call hands the JSON
 * inputs to the context and turns the result into a string. A missing context, a failed init, an
 * exception or a null result all yield an empty string instead of an error.
 */
package zalmerio.eye.site.widgets.view.export.scripts;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.util.script.ZalmerioScriptWrapper;

public class ScriptWidgetsViewGadgetExport
{
	public static final Logger	                             log							= Logger.getLogger(ScriptWidgetsViewGadgetExport.class);

	protected String gadgetType = null;
	/**
	 * Transient, so Java serialization skips it; a deserialized instance has a null context and
	 * export returns an empty string until setContext is called.
	 */
	protected transient ScriptWidgetsViewGadgetExportContext	                 context							= null;
	/**
	 * Set before the first init attempt so init runs at most once per instance; a failed init also
	 * clears context, so every later export returns an empty string.
	 */
	protected boolean isSerInitalized = false;
	
	public ScriptWidgetsViewGadgetExport()
	{
		
	}
	
	public ScriptWidgetsViewGadgetExport(String gadgetType,ScriptWidgetsViewGadgetExportContext context)
	{
		this.gadgetType = gadgetType;
		this.context = context;
	}
	
	/**
	 * Returns null rather than throwing, both for scripts without a gadget type and for any
	 * exception, so callers can skip scripts that are not exporters.
	 */
	public static ScriptWidgetsViewGadgetExport createScriptGadgetExport(ZalmerioScriptWrapper wrapper)
	{
		try
		{
			// The cast throws when the wrapper holds a different info type; the catch below turns
			// that into a null result.
			ScriptWidgetsViewGadgetExportInfo info = (ScriptWidgetsViewGadgetExportInfo)wrapper.getInfo();
			if(info == null)
			{
				info = new ScriptWidgetsViewGadgetExportInfo();
				wrapper.init(info);
			}
			
			String name = info.getGadgetType();
			// A null or empty gadget type marks the script as not an exporter.
			if(name == null || name.length() <= 0)
			{
				return null;
			}
			ScriptWidgetsViewGadgetExportContext context = new ScriptWidgetsViewGadgetExportContext();
			context.setScriptInfo(info);
			return new ScriptWidgetsViewGadgetExport(name,context);
		}
		catch(Exception e)
		{
			log.error("Failed to createScriptGadgetExport " + wrapper.getFile(),e);
			
			return null;
		}
	}
	
	public void init() throws Exception
	{
		// Runs the context's init with no arguments.
		context.init(new Object[0]);	
		
	}


	public String  export(JSONObject jsonObject, JSONObject gadgetObject, JSONObject externalParams)
	{
		if(context == null)
		{
			return "";
		}
		
		if(!isSerInitalized)
		{
			try
			{
				isSerInitalized = true;
				init();
			}
			catch(Exception e)
			{
				log.error("Failed to initialize export gadget from type " + gadgetType ,e);
				context = null;
				return "";
			}
			
		}
		
		// Starts as empty so an exception from the script still yields an empty string.
		Object result = "";
		try
		{
			result = context.export( jsonObject,gadgetObject,externalParams);
		}
		catch(Exception e)
		{
			log.error("Failed to export gadget with json object " + jsonObject ,e);
		}
		
		return result == null ? "" : result.toString();
	}


	public ScriptWidgetsViewGadgetExportContext getContext() {
		return context;
	}


	public void setContext(ScriptWidgetsViewGadgetExportContext context) {
		this.context = context;
	}


	public String getGadgetType() {
		return gadgetType;
	}

	public void setGadgetType(String gadgetType) {
		this.gadgetType = gadgetType;
	}

	
	

}
