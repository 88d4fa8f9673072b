/*
 * Base for factories that build alert handlers and their automation tasks, and that carry
 * descriptive metadata: id, name, description, settings URL and task-definition URL.
 * setConfiguration reads those five attributes from an XML element and getConfiguration writes
 * them back, so the metadata round-trips through XML. isSaveable returns false unless a subclass
 * overrides it.
 */
package zalmerio.eye.system.alerts;

import jakarta.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.alertshandler.AlertsHandlerTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.util.XMLUtil;

public abstract class SystemAlertsHandlerFactory {
	public static final String ALERTS_HANDLER_FACTORY_MAIN_TAG = "Zalmerio";
	public static final String ALERTS_HANDLER_FACTORY_TAG = "AlertsHandlerFactory";

	protected static final String ID_ATT = "id";
	protected static final String NAME_ATT = "name";
	protected static final String DESC_ATT = "desc";
	protected static final String SETTINGS_URL_ATT = "settingsUrl";
	protected static final String TASK_DEFINITION_URL_ATT = "taskDefinitionUrl";
	
	protected String id;
	protected String name;
	protected String desc;
	
	protected String settingsUrl;
	protected String taskDefinitionUrl;
	
	public boolean isSaveable() {
		return false;
	}
	
	public String getTaskDefinitionUrl() {
		return taskDefinitionUrl;
	}

	public void setTaskDefinitionUrl(String taskDefinitionUrl) {
		this.taskDefinitionUrl = taskDefinitionUrl;
	}

	public abstract SystemAlertsHandler createSystemAlertsHandler();

	public abstract AlertsHandlerTask createAlertsHandlerTask();
	
	public abstract AlertsHandlerTask createAlertsHandlerTask(HttpServletRequest request, ErrorModel errorModel, boolean applyChanges);
	
	/**
	 * Defaults to the factory name; subclasses can override it to report a different label.
	 */
	public String getAlertName() {
		return getName();
	}

	/**
	 * Passes null as the default for each attribute, and all five fields are assigned on every
	 * call.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, null));
		setSettingsUrl(XMLUtil.getAttribute(elem, SETTINGS_URL_ATT, null));
		setTaskDefinitionUrl(XMLUtil.getAttribute(elem, TASK_DEFINITION_URL_ATT, null));
	}
	
	/**
	 * Writes into the given element and returns that same element. Null name, description and URLs
	 * are written as "", so reading them back yields "" instead of null. The id is written without
	 * that null check.
	 */
	public Element getConfiguration(Element elem) {
		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(NAME_ATT, (getName() != null ? getName() : ""));
		elem.setAttribute(DESC_ATT, (getDesc() != null ? getDesc() : ""));
		elem.setAttribute(SETTINGS_URL_ATT, (getSettingsUrl() != null ? getSettingsUrl() : ""));
		elem.setAttribute(TASK_DEFINITION_URL_ATT, (getTaskDefinitionUrl() != null ? getTaskDefinitionUrl() : ""));
		
		return elem;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSettingsUrl() {
		return settingsUrl;
	}

	public void setSettingsUrl(String settingsUrl) {
		this.settingsUrl = settingsUrl;
	}
	
	
}
