/*
 * Extends the base script info so that each engine update asks the script's getGadgetType function
 * for its type and keeps the trimmed text.
 */
package zalmerio.eye.site.widgets.view.export.scripts;

import javax.script.ScriptEngine;

import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class ScriptWidgetsViewGadgetExportInfo extends ZalmerioScriptInfo
{
	protected String gadgetType = null;

	@Override
	public void update(ScriptEngine engine) throws Exception
	{
		super.update(engine);
		
		try
		{
			// A script without getGadgetType throws here; the exception is ignored and gadgetType
			// keeps its previous value, null on a new instance.
			Object result = this.invokeFunction("getGadgetType", (Object[])null);
			if(result != null)
			{
				gadgetType = result.toString().trim();
			}
			
		}
		catch(Exception e)
		{
			//no export 
		}
		
	}
	
	public String getGadgetType()
	{
		return gadgetType;
	}

	public void setGadgetType(String gadgetType)
	{
		this.gadgetType = gadgetType;
	}
	
	
	
}
