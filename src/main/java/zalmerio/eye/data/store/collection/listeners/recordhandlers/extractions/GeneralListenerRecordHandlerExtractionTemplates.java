/*
 * Maps the incoming text to the name of a known template, falling back to a default. On the first
 * extraction, initTemplates() fills a lookup from the template manager's list, either all
 * templates or only user templates. Keys are template names, lower-cased unless caseSensitive is
 * set. A match returns the template's stored name. No match, or empty input, returns
 * defaultTemplate when it is set, and otherwise the input unchanged.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.template.Template;
import zalmerio.eye.util.StringUtil;

public class GeneralListenerRecordHandlerExtractionTemplates extends GeneralListenerRecordHandlerExtractionInfo {
	
	protected Map<String, String> templates;
	
	protected String defaultTemplate;
	
	protected boolean userOnly = false;
	
	protected boolean caseSensitive = false;
	

	@Override
	public void init() {
		super.init();
	}

	
	/**
	 * Loads only once: any non-null map, including one supplied through setTemplates, skips
	 * loading. If the manager call fails, the map stays empty, so only the default can ever be
	 * returned.
	 */
	protected void initTemplates() {
		if (templates != null)
			return;

		templates = new HashMap<String, String>();
		
		try {
			Template[] templates = isUserOnly() ? SiteManagment.getInstance().getTemplateManager().getAllUserTemplates() : 
					SiteManagment.getInstance().getTemplateManager().getAllTemplates();
		
			if (templates != null) {
				for (Template t : templates) {
					// Example: with caseSensitive false, a template named "Daily" is stored under
					// "daily", so the input "DAILY" returns "Daily".
					this.templates.put(caseSensitive ? t.getName() :t.getName().toLowerCase(), t.getName());
				}
			}
		}catch (Exception e){
			log.error("Failed to load templates list");
		}
		
	}
	
	public String getDefaultTemplate() {
		return defaultTemplate;
	}

	public void setDefaultTemplate(String defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}
	
	

	public boolean isUserOnly() {
		return userOnly;
	}

	public void setUserOnly(boolean userOnly) {
		this.userOnly = userOnly;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public Map<String, String> getTemplates() {
		return templates;
	}


	public void setTemplates(Map<String, String> templates) {
		this.templates = templates;
	}

	@Override
	public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
		
		initTemplates();
		
		boolean found = false;
		
		if (StringUtil.isNotEmpty(extractedData)) {
				String template = null;
				
				if (isCaseSensitive()) {
					template = templates.get(extractedData);
				}else {
					template = templates.get(extractedData.toLowerCase());
				}
					
				if (StringUtil.isEmpty(template) && StringUtil.isNotEmpty(getDefaultTemplate()))
					template = getDefaultTemplate();
				
				if (StringUtil.isNotEmpty(template)) {
					return template; 
				}
		} else {
			if (StringUtil.isNotEmpty(getDefaultTemplate())) {
				return getDefaultTemplate();
			}
		}
		
		return extractedData;
	}

}
