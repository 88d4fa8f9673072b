/*
 * Carries the inputs for rendering one alert template: the template id, the alert, extra named
 * values, and the set of HTML style keys already used. The style set starts empty, so
 * addHtmlStyleUsed and isHtmlStyleUsed work without setup, and adding a key twice leaves one
 * entry.
 */
package zalmerio.eye.system.alerts.templates;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.system.alerts.SystemAlert;

public class SystemAlertsTemplateRequest {

	private String templateId;
	/**
	 * Null until setExtraData is called.
	 */
	private HashMap<String, Object> extraData;
	private HashSet<String> htmlStylesUsed;
	private SystemAlert systemAlert;
	
	public SystemAlertsTemplateRequest() {
		htmlStylesUsed = new HashSet<String>();
		this.systemAlert = null;
	}

	/**
	 * @return the templateId
	 */
	public String getTemplateId() {
		return templateId;
	}

	/**
	 * @param templateId the templateId to set
	 */
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	/**
	 * @return the extraData
	 */
	public HashMap<String, Object> getExtraData() {
		return extraData;
	}

	/**
	 * @param extraData the extraData to set
	 */
	public void setExtraData(HashMap<String, Object> extraData) {
		this.extraData = extraData;
	}

	/**
	 * @return the htmlStylesUsed
	 */
	public HashSet<String> getHtmlStylesUsed() {
		return htmlStylesUsed;
	}

	/**
	 * @param htmlStylesUsed the htmlStylesUsed to set
	 */
	public void setHtmlStylesUsed(HashSet<String> htmlStylesUsed) {
		// Replaces the set outright; after a null is passed here, isHtmlStyleUsed and
		// addHtmlStyleUsed throw NullPointerException.
		this.htmlStylesUsed = htmlStylesUsed;
	}

	public boolean isHtmlStyleUsed(String key) {
		return htmlStylesUsed.contains(key);
	}

	public void addHtmlStyleUsed(String key) {
		this.htmlStylesUsed.add(key);
	}

	public SystemAlert getSystemAlert() {
		return systemAlert;
	}

	public void setSystemAlert(SystemAlert systemAlert) {
		this.systemAlert = systemAlert;
	}

}
