/*
 * Deploys a new app from a stored app template. After the permission check it reads the template
 * id from the message properties and loads the template through AppsManager. It then copies
 * optional overrides from the message's JSON body onto a DeployAppRequest: name, description,
 * image file, interval, default dashboard, time frame, sources and per-dashboard settings. The
 * request goes to AppsManager.deployNewApp, the outcome is written to the audit log, and the new
 * app id is returned under "appId". The sources override is flattened into one query string
 * through appendSources, and an image path is accepted only when isUnderSiteRoot confirms it
 * resolves inside the site root.
 */
package zalmerio.eye.messaging.consumers.apps.store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.config.deploy.DeployDashboardRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

/**
 * Message consumer whose only entry point is messageArrived; results and errors are written to the
 * inherited responseMessage rather than returned.
 */
public class DeployAppTemplateHandler extends ZalmerioMessageConsumerHandler  {
   
	
    @Override
	public void messageArrived(ZalmeRioMessage message)
	{
		
		// verify is given the "editDashboard" argument; when it returns false the handler stops
		// without touching the response here.
		if (!verify(message, "editDashboard"))
		{
			return;
		}
    	
    	String templateId = message.getProperties().getProperty("templateId");
		
    	// A missing or empty templateId is reported as an error and nothing else is done.
    	if (templateId == null || templateId.length() == 0)
		{
    		responseMessage.setError("No template id was supplied.");
		}
    	else
		{
            try {
            	
            	UserContext userContext = getUserContext(message);
            	
            	
		    	// Read on every message and defaulting to false; when true the handler answers
		    	// from a fixed JSON file and returns before any template lookup or deployment
		    	// happens.
		    	boolean dummy = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("apps.store.server.apiResultsFromFiles", false);
		    	if (dummy)
				{
		    		if (templateId != null && templateId.length() > 0)
					{
		    			returnJsonToResponse("zalmerio/eye/messaging/consumers/apps/store/deployTemplate.json");
					}
					return;
				}
            	
		    	// Stays empty if the template id matches no template, so an unknown id yields an
		    	// empty data object and no error.
		    	JSONObject dataObj = new JSONObject();
		    	
		    	if (templateId != null && templateId.length() > 0)
				{
		    		AppTemplate template = AppsManager.getInstance().getAppTemplate(templateId);
		    		if (template != null)
					{
		    			DeployAppRequest req = new DeployAppRequest();
		    			req.setSource(template);
		    			
		    			// The body is cast to JSONObject, so a null or differently typed body
		    			// throws and the outer catch turns it into an error response. Each
		    			// override below is applied only when present and non-empty; omitted
		    			// fields leave the request's own values in place.
		    			JSONObject reqJson = (JSONObject) message.getData();
		    			
		    			String name = (String) reqJson.get("name");
		    			if (name != null && name.length() > 0)
						{
		    				req.setName(name);
						}

		    			String desc = (String) reqJson.get("desc");
		    			if (desc != null && desc.length() > 0)
						{
		    				req.setDesc(desc);
						}
		    			
		    			req.setUserContext(userContext);

		    			String editAppImageFilePath = (String) reqJson.get("editAppImageFilePath");
		    			if (editAppImageFilePath != null && editAppImageFilePath.length() > 0)
						{
		    				// The relative path is appended to the site root string as given. The
		    				// file is used only if its canonical form lies under the site root and
		    				// it is an existing regular file; otherwise the path is silently
		    				// ignored.
		    				File imageFile = new File(Configuration.ZALMERIO_SITE_ROOT + editAppImageFilePath);
		    				if (isUnderSiteRoot(imageFile) && imageFile.exists() && imageFile.isFile())
							{
		    					req.setAppImageFile(imageFile);
							}
						}

		    			String interval = (String) reqJson.get("interval");
		    			if (interval != null && interval.length() > 0)
						{
		    				req.setDataGenerationInterval(interval);
						}
		    			
						String defaultDashboard = (String) reqJson.get("defaultDashboard");
		    			if (defaultDashboard != null && defaultDashboard.length() > 0)
						{
		    				req.setDefaultDashboard(defaultDashboard);
						}
		    			
		    			// The time frame is nested as timeFrame.state.key; a missing level at any
		    			// depth leaves the time frame unset.
		    			JSONObject obj = (JSONObject) reqJson.get("timeFrame");
		    			if (obj != null)
						{
		    				obj = (JSONObject) obj.get("state");
		    				if (obj != null)
							{
		    					String timeFrame = (String) obj.get("key");
					    		if (timeFrame != null && timeFrame.length() > 0)
								{
					    			req.setTimeFrame(timeFrame);
								}
							}
							
						}
		    			
		    			obj = (JSONObject) reqJson.get("sources");
		    			if (obj != null)
						{

		    				// Builds a sources query of the form logtype.<types> in
		    				// <src>,<src>,... For example, log types apache with tags [web] and
		    				// folderPaths ["a,b"] gives "logtype.apache in
		    				// apptag.web,folder.a->b".
		    				StringBuilder buffer = new StringBuilder();
		    				
		    				//data sources
		    				ZalmerioDataSources dataSources = template.getConfig() == null ? null : template.getConfig().getDataSources();
		    				String logTypes = dataSources != null ? dataSources.getLogTypes() : null;
		    				if (logTypes != null && logTypes.length() > 0)
							{
		    					buffer.append("logtype.").append(logTypes);
							}
		    				
		    				// appendSources always fills the first inner list, so this outer list
		    				// holds at most one group and the loop below emits at most one " in "
		    				// clause.
		    				ArrayList<List<String>> list = new ArrayList<List<String>>();
		    				appendSources(list, obj, "tags", "apptag", false);
		    				appendSources(list, obj, "servers", "server", false);
		    				appendSources(list, obj, "folderPaths", "folder", true);
		    				appendSources(list, obj, "logIds", "log", true);
		    				
		    				for (int i = 0; i < list.size(); i++)
							{
		    					List<String> list2 = list.get(i);
		    					if (list2 != null && !list2.isEmpty())
								{
		    						// The " in " joiner is added only after a log type prefix, so
		    						// without log types the string starts directly with the first
		    						// source.
		    						if (buffer.length() > 0)
									{
		    							buffer.append(" in ");
									}
		    						
		    						for (int j = 0; j < list2.size(); j++)
									{
		    							if (j > 0)
										{
		    								buffer.append(",");
										}
		    							String string = list2.get(j);
		    							buffer.append(string);
									}
								}
							}
		    				
		    				
			    			// Set even when empty, so a sources object with no recognised entries
			    			// and no template log types produces an empty sources string.
			    			req.setSources(buffer.toString());
						}
		    			
		    			//dashboards
		    			JSONArray arr = (JSONArray) reqJson.get("dashboards");
		    			if (arr != null && arr.size() > 0)
						{
		    				// The per-dashboard requests are prepared from the template source
		    				// before they are looked up by id below; ids that match no dashboard
		    				// request are skipped.
		    				req.updateDashboardsRequestWithSource();
		    				
		    				@SuppressWarnings("unchecked")
							Iterator<JSONObject> iterator = arr.iterator();
				    		while (iterator.hasNext()) 
							{
				    			JSONObject dashJson = iterator.next();
				    			
			    				String id = (String) dashJson.get("id");
			    				if (id != null && id.length() > 0)
								{
			    					DeployDashboardRequest dashReq = req.getDashboardRequest(id);
				    				if (dashReq != null)
									{
				    					Boolean activeStr = (Boolean) dashJson.get("active");
				    					if (activeStr != null)
										{
				    						// The enable flag simply follows the boolean value of
				    						// active.
				    						dashReq.setEnable(activeStr.toString().equalsIgnoreCase("false") ? false : true);
										}
				    					
				    					String dashName = (String) dashJson.get("name");
				    					if (dashName != null && dashName.length() > 0)
										{
				    						dashReq.setName(dashName);
										}
				    					
				    					String dashDesc = (String) dashJson.get("desc");
				    					if (dashDesc != null && dashDesc.length() > 0)
										{
				    						dashReq.setDesc(dashDesc);
										}
									}
								}
							}
						}

		    			
		    			// A null result and an exception both end with the same "Failed to deploy
		    			// app" error and return before response data is set. Only the null result
		    			// is audited; an exception is only logged.
		    			try
						{
		    				AppDeploy deploy = AppsManager.getInstance().deployNewApp(req);
		    				if (deploy == null)
							{
					    		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "setup new app", "APPS", "failed to setup new app " + req.getSource().getName() + " from template " + template.getName());
								responseMessage.setError("Failed to deploy app");
								return;
							}
				    		
				    		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "setup new app", "APPS", "setup new app " + req.getSource().getName() + " [id:" + deploy.getId() + "] from template " + template.getName());
							dataObj.put("appId", deploy.getId());
						} 
		    			catch (Exception e1)
						{
							log.error("Failed to deploy app from template " + templateId, e1);
							responseMessage.setError("Failed to deploy app");
							return;
						}
					}
				}
		    	
            	// Either branch leaves dataObj as the payload unless data was already set; it
            	// carries appId after a successful deploy.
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
	}

    
	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links, so a
	 * relative path such as ../x cannot leave the root. The separator-terminated prefix stops a
	 * sibling such as /site2 from matching /site, and it also means the root directory itself does
	 * not count as under it. Any IOException during resolution rejects the file.
	 */
	private boolean isUnderSiteRoot(File file)
	{
		try
		{
			String basePath = new File(Configuration.ZALMERIO_SITE_ROOT).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Appends one entry per element of obj[sourceKey], written as type.value, to the first inner
	 * list of list, creating that inner list if list is empty. For path sources, commas are
	 * rewritten to "->" so they cannot be read as the comma separator of the final query; for
	 * example folder "a,b" becomes folder.a->b. Elements must be strings, or the cast throws.
	 */
	protected void appendSources(List<List<String>> list, JSONObject obj, String sourceKey, String type, boolean isPath)
	{
		JSONArray arr = (JSONArray) obj.get(sourceKey);
		if (arr != null && arr.size() > 0)
		{
			for (int i = 0; i < arr.size(); i++)
			{
				
				String arrName = (String) arr.get(i);
				if (isPath)
				{
					arrName = arrName.replaceAll(",", "->");
				}
				if (list.size() == 0)
				{
					list.add(new ArrayList<String>());
				}
				List<String> cellList = list.get(0);
				cellList.add(type + "." + arrName);
			}
		}
	}	
}
