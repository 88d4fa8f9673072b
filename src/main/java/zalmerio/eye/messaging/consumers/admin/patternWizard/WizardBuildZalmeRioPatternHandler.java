/*
 * Builds a pattern with a chosen wizard. It checks that wizardUID and logTypeUID are not blank and
 * that pattern is present, optionally reloads scripts and wizards, then looks up the wizard
 * wrapper and calls buildPattern with the log type and the pattern. The result is returned as a
 * JSON object echoing the wizard id and the request pattern, or as a plain string, and a null
 * result becomes "".
 */
package zalmerio.eye.messaging.consumers.admin.patternWizard;

import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.admin.patternWizard.PatternWizardScriptWrapper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.util.script.ZalmerioScriptEngine;

public class WizardBuildZalmeRioPatternHandler extends ZalmerioMessageConsumerHandler 
{  
	
	public void messageArrived(ZalmeRioMessage message) 
	{
		if (!verify(message, null))
			return;
		
		String wizard_uid = message.getProperties().getProperty("wizardUID");
		String log_type_uid = message.getProperties().getProperty("logTypeUID");
		String pattern = message.getProperties().getProperty("pattern");
		
		// The uids are rejected when blank after trimming, but pattern is rejected only when null,
		// so an empty pattern is accepted.
		if (wizard_uid == null || wizard_uid.trim().length() == 0) {
			responseMessage.setError("No wizard uid supplied");
			return;
		}
		else if (log_type_uid == null || log_type_uid.trim().length() == 0) {
			responseMessage.setError("No log type uid supplied");
			return;
		}
		else if (pattern == null) {
			responseMessage.setError("No pattern supplied");
			return;
		}
		
		String forceUpdateStr = message.getProperties().getProperty("forceUpdate");
		boolean forceUpdate = (forceUpdateStr != null && forceUpdateStr.equalsIgnoreCase("true"));
		
		try
		{
			
			PatternWizardManager mgr = PatternWizardManager.getInstance();
			// The script engine checks for changed scripts before the manager refreshes its
			// wizards.
			if (forceUpdate) {
				ZalmerioScriptEngine.getInstance().checkForChanged();
				mgr.forceUpdate();
			}
			
			
			PatternWizardScriptWrapper wrapper = mgr.getPatternWizardWrapper(wizard_uid);
			// An unknown wizard uid ends the request with an error and no data.
			if (wrapper == null) {
				responseMessage.setError("No wizard was found for " + wizard_uid);
				return;
			}
			String zalmerioPattern = wrapper.buildPattern(log_type_uid, pattern);
			
			String resultType = message.getResultType();
			
			if(resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json"))
			{
				JSONObject dataObj = new JSONObject();
				dataObj.put("wizardUid",wizard_uid);
				dataObj.put("requestPattern",pattern);
				dataObj.put("zalmerioPattern",(zalmerioPattern==null) ? "" : zalmerioPattern);
				
				responseMessage.setData(dataObj); 
			}
			
			if(responseMessage.getData() == null)
			{
				responseMessage.setData((zalmerioPattern==null) ? "" : zalmerioPattern);
			}
			
			
		}
		catch (Exception e) {
			// This catches exceptions thrown by the reload steps or by buildPattern.
			log.error("Failed to build pattern wizard for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to build pattern wizard for message " + getErrorProperties(message), e);
		}			
	}
}
