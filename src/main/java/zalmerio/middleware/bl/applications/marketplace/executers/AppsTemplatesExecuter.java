/*
 * Lists every app template in basic JSON form under "templates", sorted by name. Each entry gets a
 * free "editName" and, unless includeLicense is off, its license details. Templates whose basic
 * JSON is null are left out, and a null template list gives an empty array. Any failure is logged
 * and wrapped as a missing-resource error.
 */
package zalmerio.middleware.bl.applications.marketplace.executers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.middleware.bl.applications.marketplace.MarketplaceRequestsHelper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class AppsTemplatesExecuter extends BEExecuter{
	
	protected boolean includeLicense = true;
	
	/**
	 * Orders template objects by their "name" strings. If either value is not a JSON object or
	 * lacks a String name, the cast or comparison throws and the pair is treated as equal.
	 */
	protected static Comparator<Object> JSON_TEMPLATE_COMPARATOR = (o1,o2) -> {
		
		try
		{
			JSONObject j1 = (JSONObject)o1;
			JSONObject j2 = (JSONObject)o2;
			
			return ((String)j1.get("name")).compareTo((String)j2.get("name"));
		}
		catch(Exception ee)
		{
			return 0;
		}
	};

	@Override
	protected Object executeProcess() throws Exception {
		
		JSONObject dataObj  = new JSONObject();
		
		try {
			AppsManager appsMgr  = AppsManager.getInstance();
			List<AppTemplate> appTemplates = appsMgr.getAllAppTemplates();
			
			final JSONArray arr  = new JSONArray();
			
			if(appTemplates != null)
			{
				for(int i = 0; i < appTemplates.size();i++)
				{
					AppTemplate template = appTemplates.get(i);
					JSONObject templateObj = template.toTemplateBasicJsonObject();
					
					if(templateObj != null)
					{
						MarketplaceRequestsHelper.getInstance().updateEditName(appsMgr, templateObj);
						
						if(includeLicense)
							template.updateLicense(templateObj);
						
						arr.add(templateObj);
					}
				}
			}
			
			// Sorting runs after every entry is built, so the reply follows name order rather than
			// the order the manager lists them.
			Collections.sort(arr, JSON_TEMPLATE_COMPARATOR);
			
			dataObj.put("templates", arr);
			
		} catch (Exception e) {
			
			log.error("Failed to get apps templates",e);
			throw new MiddlewareMissingResourceException("Failed to get apps templates",e);
		}
		
		return dataObj;
	}

	public boolean isIncludeLicense() {
		return includeLicense;
	}

	public void setIncludeLicense(boolean includeLicense) {
		this.includeLicense = includeLicense;
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View applications templates",AuditActionType.VIEW,AuditActionContext.MARKETPLACE);
	}
}
