/*
 * Returns pattern wizard info from PatternWizardManager, after forcing the manager to update when
 * forceUpdate is "true". For the json result type, the info string is parsed and placed under
 * "wizards", and an empty array is used when the string is null or empty. Otherwise the raw string
 * becomes the data.
 */
package zalmerio.eye.messaging.consumers.admin.patternWizard;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class GetPatternWizardsInfoHandler extends ZalmerioMessageConsumerHandler 
{ 
	
	public void messageArrived(ZalmeRioMessage message) 
	{
		if (!verify(message, null))
			return;
		
		String forceUpdateStr = message.getProperties().getProperty("forceUpdate");
		boolean forceUpdate = (forceUpdateStr != null && forceUpdateStr.equalsIgnoreCase("true"));
		
		try
		{
			
			PatternWizardManager mgr = PatternWizardManager.getInstance();
			if (forceUpdate)
				mgr.forceUpdate();
			String patternsInfoStr = mgr.getPatternsInfoString();
			
			String resultType = message.getResultType();
			
			if(resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json"))
			{
				JSONObject dataObj = new JSONObject();
				JSONParser parser = new JSONParser();
				Object obj = null;
				if (patternsInfoStr != null && patternsInfoStr.length() > 0) {
					// Malformed info text throws here, and the catch below reports it as an error.
					obj = parser.parse(patternsInfoStr);
				}
				if (obj != null) {
					dataObj.put("wizards",obj);
				}	
				else {
					dataObj.put("wizards",new JSONArray());
				}
				responseMessage.setData(dataObj); 
			}
			
			// Only reached with null data when the result type is not json, so the unparsed string
			// is sent as it is.
			if(responseMessage.getData() == null)
			{
				responseMessage.setData(patternsInfoStr);
			}
			
			
		}
		catch (Exception e) {
			log.error("Failed to get pattern wizards info for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to pattern wizards info for message " + getErrorProperties(message), e);
		}			
	}
}
