/*
 * Builds plugin-backed alert handlers and keeps their settings as XML attributes. setConfiguration
 * reads user data, plugin key and account id from an element, and getConfiguration writes them
 * back together with a fixed class key. createSystemAlertsHandler passes those three values to the
 * PluginManager singleton to get a sender. It wraps that sender in a SystemAlertPluginHandler
 * whose user data is the same text parsed as JSON. A null sender, or any exception while creating
 * it, yields a null handler, and both task-creation methods also return null.
 */
package zalmerio.eye.system.alerts.plugins;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.alertshandler.AlertsHandlerTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.ZalmerioSender;
import zalmerio.eye.system.alerts.SystemAlertsHandler;
import zalmerio.eye.system.alerts.SystemAlertsHandlerFactory;
import zalmerio.eye.util.XMLUtil;

public class SystemAlertPluginHandlerFactory extends SystemAlertsHandlerFactory{

	private static final Logger log = Logger.getLogger(SystemAlertPluginHandlerFactory.class);

	/**
	 * These attribute names are also used by SystemAlertPluginSaver when it looks for existing
	 * entries in the configuration file.
	 */
	public static final String PLUGIN_KEY_ATT = "pluginKey";
	public static final String PLUGIN_USER_DATA_ATT = "pluginUserData";
	public static final String PLUGIN_ACCOUNT_ID_ATT = "accountId";

	protected String handlerClass;
	/**
	 * Raw JSON text, handed unchanged to the plugin manager and parsed into a JSONObject for the
	 * handler.
	 */
	protected String userData;
	protected PluginKey pluginKey;
	protected String accountId;
	
	public SystemAlertPluginHandlerFactory(){
		
	}
	
	@Override
	public boolean isSaveable() {
		return true;
	}

	@Override
	public SystemAlertsHandler createSystemAlertsHandler() {
		PluginManager pluginManager = PluginManager.getInstance();
		SystemAlertPluginHandler systemAlertPluginHandler = null;
		try {
			// The sender is created before the user data is parsed, so a parse failure still ends
			// in the generic catch and a null result.
			ZalmerioSender sender = pluginManager.createSenderInstance(userData, getPluginKey(),accountId, ZalmeRioModuleType.SYSTEM_ALERT);
		
			if(sender != null) {
				systemAlertPluginHandler = new SystemAlertPluginHandler(sender);
				// User data that does not parse, or is not a JSON object, throws here; the
				// exception is logged below and the method returns null.
				systemAlertPluginHandler.setUserData((JSONObject) new JSONParser().parse(userData));
			}
		} catch (PluginNotFoundException e) {
			// A missing plugin is logged separately from other failures; in both cases the method
			// returns null.
			log.error("SystemAlertHandler could not retrive PluginSender", e);
		
		} catch(Exception e) {
			log.error("Can not create System Alert for plugin: "+getPluginKey().toString(), e);
		}
		
		return systemAlertPluginHandler;
	}
	
	/** restore info for SystemAlertPluginHandlerFactory from Configuration Element */
	@Override
	public void setConfiguration(Element elem) {
		// The base factory restores its own fields first, then the plugin attributes are read; a
		// missing user data or account id attribute leaves that field null.
		super.setConfiguration(elem);
		setUserData(XMLUtil.getAttribute(elem, PLUGIN_USER_DATA_ATT, null));
		setPluginKey(PluginKey.createKeyFromJsonString(XMLUtil.getAttribute(elem, PLUGIN_KEY_ATT, "")));
		setAccountId(XMLUtil.getAttribute(elem, PLUGIN_ACCOUNT_ID_ATT, null));
	}
	
	@Override
	public Element getConfiguration(Element elem) {
		super.getConfiguration(elem);
		// The class name is written as a literal, so it must be edited by hand if this class is
		// moved or renamed.
		elem.setAttribute("classKey", 
				"zalmerio.eye.system.alerts.plugins.SystemAlertPluginHandlerFactory");
		// Null user data is stored as an empty attribute value.
		elem.setAttribute(PLUGIN_USER_DATA_ATT, userData!=null ? userData : "");
		// The key's JSON form is also used as the factory id by SystemAlertPluginSaver, which
		// delete matches on.
		elem.setAttribute(PLUGIN_KEY_ATT, pluginKey.toJsonString());
		elem.setAttribute(PLUGIN_ACCOUNT_ID_ATT, accountId);
		return elem;
	}
	
	
	@Override
	public AlertsHandlerTask createAlertsHandlerTask() {
		// No alerts handler task is built for this factory, whatever the arguments.
		return null;
	}

	@Override
	public AlertsHandlerTask createAlertsHandlerTask(
			HttpServletRequest request, ErrorModel errModel, boolean generateTaskId) {
		return null;
	}
	
	public String getHandlerClass() {
		return handlerClass;
	}
	
	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}
	
	public String getUserData() {
		return userData;
	}
	
	public void setUserData(String userData) {
		this.userData = userData;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
