/*
 * Returns app template data. With a templateId it returns that template's full JSON object;
 * without one it returns the basic JSON of every template under "templates". Each object gets an
 * "editName" from updateEditName, and license data is added when includeLicense is true. When the
 * fixed-results property is set, a JSON file is returned instead.
 */
package zalmerio.eye.messaging.consumers.apps.store;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class GetAppsTemplatesHandler extends ZalmerioMessageConsumerHandler 
{
	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		
		if (!verify(message, "editDashboard"))
		{
			return;
		}
		
		String templateId = message.getProperties().getProperty("templateId");
		 
		try 
		{
            
			boolean dummy = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.store.server.apiResultsFromFiles", false);
	    	if (dummy)
			{
	    		if (templateId != null && templateId.length() > 0)
				{
	    			returnJsonToResponse("zalmerio/eye/messaging/consumers/apps/store/app.json");
				}
	    		else
				{
	    			returnJsonToResponse("zalmerio/eye/messaging/consumers/apps/store/apps.json");
				}
				return;
			}
	    	
        	// includeLicense defaults to false when the property is absent and matches "true"
        	// case-insensitively.
        	boolean includeLicense = message.getProperties().getProperty("includeLicense", "false").equalsIgnoreCase("true");
    	
        	AppsManager appsMgr = AppsManager.getInstance();
        	
        	JSONObject dataObj = new JSONObject();
    		
        	if (templateId != null && templateId.length() > 0)
        	{
				AppTemplate template = appsMgr.getAppTemplate(templateId);
				// An unknown template id, or a template whose JSON is null, leaves dataObj empty
				// with no error.
				if (template != null)
				{
					JSONObject templateObj = template.toTemplateJsonObject();
					if (templateObj != null)
					{
		        		updateEditName(appsMgr, templateObj);
		        		dataObj =  templateObj;
		        		if (includeLicense)
						{
		            		template.updateLicense(dataObj);

						}

		        		
					}
				}
        	}
        	else
        	{
				// Templates whose basic JSON is null are skipped, and a null template list gives
				// an empty templates array.
				List<AppTemplate> appTemplates = appsMgr.getAllAppTemplates();
				
	    		JSONArray arr = new JSONArray();
				
				if (appTemplates != null)
				{
					for (int i = 0; i < appTemplates.size(); i++)
					{
						AppTemplate template = appTemplates.get(i);

						JSONObject templateObj = template.toTemplateBasicJsonObject();
						if (templateObj != null)
						{
							updateEditName(appsMgr, templateObj);
							if (includeLicense)
							{
			            		template.updateLicense(templateObj);
							}
							
							arr.add(templateObj);
						}
					}
				}
				dataObj.put("templates", arr);
				
        	}
        	
            String resultType = message.getResultType();
			if (resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json"))
			{
				responseMessage.setData(dataObj);
			}
			
			//as default
			if (responseMessage.getData() == null)
			{
				responseMessage.setData(dataObj);
			}
			
		} 
		catch (Exception e) 
		{
			log.error("Failed to get apps templates for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to get apps templates for message " + getErrorProperties(message), e);
		}
	}
	
	/**
	 * Suggests a name for a new deployment. If a deployed app already has the template name, it
	 * uses the first free name from "name 1" to "name 100"; for example, with "Web" and "Web 1"
	 * deployed the result is "Web 2". Otherwise an editName already in the object is kept, and if
	 * there is none it falls back to the name, which may be null. The same fallback applies when
	 * all 100 numbered names are taken.
	 */
	protected void updateEditName(AppsManager appsMgr, JSONObject templateObj) {
		
		String name = (String) templateObj.get("name");
		if (name != null && name.length() > 0)
		{
			AppDeploy deploy = appsMgr.getAppDeployByName(name);
			if (deploy != null)
			{
				for (int i = 1; i <= 100; i++) 
				{
					String editName = name + " " + i;
					deploy = appsMgr.getAppDeployByName(editName);
					if (deploy == null)
					{
						templateObj.put("editName", editName);
						break;
					}
				}
			}
		}
		if (!templateObj.containsKey("editName"))
		{
			templateObj.put("editName", name);
		}

	}
}
