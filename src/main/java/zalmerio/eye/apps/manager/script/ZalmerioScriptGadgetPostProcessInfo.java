/*
 * Script info for gadget post-process scripts that also records a name the script reports through
 * its own getName function.
 */
package zalmerio.eye.apps.manager.script;

import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

import zalmerio.eye.util.script.ZalmerioScriptInfo;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;

public class ZalmerioScriptGadgetPostProcessInfo extends ZalmerioScriptInfo
{
	protected static Logger			log					= Logger.getLogger(ZalmerioScriptGadgetPostProcessInfo.class);
		
	protected String						postProcessName	= null;
	
	
	/**
	 * After the base update, asks the script for getName and stores the result trimmed; a null
	 * result or any error keeps the previous name, which starts as null.
	 */
	@Override
	public void update(ScriptEngine engine) throws Exception
	{
		super.update(engine);		
		try 
		{
			Object obj = invokeFunction("getName", (Object[]) null);
			if (obj != null)
			{
				postProcessName = obj.toString().trim();
			}
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Reuses the info already on the wrapper, or creates one and passes it to wrapper.init. Any
	 * failure, including a wrapper holding another info type, is logged and gives null.
	 */
	public static ZalmerioScriptGadgetPostProcessInfo createScriptFormat(ZalmerioScriptWrapper wrapper)
	{
		try
		{
			
			ZalmerioScriptGadgetPostProcessInfo gadgetPostProcessInfo = (ZalmerioScriptGadgetPostProcessInfo) wrapper.getInfo();
			if (gadgetPostProcessInfo == null)
			{
				gadgetPostProcessInfo = new ZalmerioScriptGadgetPostProcessInfo();
				wrapper.init(gadgetPostProcessInfo);
			}
			return gadgetPostProcessInfo;
		}
		catch (Exception err)
		{
			log.error("Failed to create gadget post process script " + wrapper.getFile(), err);
			return null;
		}
	}

	public String getName()
	{
		return postProcessName;
	}

	
}
