/*
 * Returns one app template as JSON, with a free "editName" from
 * MarketplaceRequestsHelper.updateEditName and, if includeLicense is set, license details added by
 * the template. A missing template ID sets an error and returns an empty object. An unknown ID, or
 * a template whose JSON conversion is null, also returns an empty object, without an error.
 */
package zalmerio.middleware.bl.applications.marketplace.executers;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.middleware.bl.applications.marketplace.MarketplaceRequestsHelper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class AppTemplateExecuter extends BEExecuter{
	
	/**
	 * Defaults to true, so license data is added unless a caller turns it off.
	 */
	protected boolean includeLicense = true;
	
	protected String templateId = null;

	@Override
	protected Object executeProcess() throws Exception {
		
		JSONObject dataObj  = new JSONObject();
		
		try {
			AppsManager appsMgr  = AppsManager.getInstance();
			
			if(templateId != null && templateId.length() > 0)
			{
				AppTemplate template = appsMgr.getAppTemplate(templateId);
				
				if(template != null)
				{
					JSONObject templateObj = template.toTemplateJsonObject();
					
					if(templateObj != null)
					{
						MarketplaceRequestsHelper.getInstance().updateEditName(appsMgr, templateObj);
						
						// The template JSON becomes the reply object, so the license is written
						// into the object that is returned.
						dataObj = templateObj;
						
						if(includeLicense)
							template.updateLicense(dataObj);
					}
				}
				
			}
			else
			{
				setError("Missing template ID");
			}
			
		} catch (Exception e) {

			log.error("Failed to get application "+ templateId + " template data",e);
			throw new MiddlewareMissingResourceException("Failed to get application "+ templateId + " template data",e);
		}
		
		return dataObj;
	}

	public boolean isIncludeLicense() {
		return includeLicense;
	}

	public void setIncludeLicense(boolean includeLicense) {
		this.includeLicense = includeLicense;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View app template: "+ templateId,AuditActionType.VIEW,AuditActionContext.MARKETPLACE);
	}
}
