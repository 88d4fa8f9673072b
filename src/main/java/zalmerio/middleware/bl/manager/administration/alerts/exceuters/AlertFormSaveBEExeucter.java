/*
 * Runs the form save flow for one alert type. The constructor resolves the form path and creates
 * an AlertsHandler. getResultObject supplies the starting alert object, and saveResult returns the
 * object it is given as is. Plugin types yield a PluginAlert built from the plugin key's ids. All
 * other types come from AlertsHandler.getAlertByType.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;

public class AlertFormSaveBEExeucter extends SaveFormBEExecuter {
	
	private static final String RELATIVE_FORM_PATH = "administration/tasks/";
	protected String type;
	protected AlertsHandler handler;
	protected String taskId;

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Save alert form, type:  " + type + "monitor: " + taskId,AuditActionType.CHANGE,AuditActionContext.MONITORS);
	}
	
	public AlertFormSaveBEExeucter(String type) {
		this.type = type;
		// A failed path lookup is only logged, so construction still succeeds and path keeps
		// whatever value it had before.
		try{
			this.path = getFormPath(ZalmeRioModuleType.MONITOR_ALERT,RELATIVE_FORM_PATH,type);
		}catch (Exception e) {
			log.error("Could not get alert form path (type: " + type + ")",e);
		}
		handler = new AlertsHandler();
	}
	
	@Override
	protected Object saveResult(Object obj) throws Exception {
		return obj;
	}
	
	@Override
	protected Object getResultObject()
	{
		if(type != null)
		{
			try {
				// The plugin check comes first. A non-null key means the type names a plugin
				// subpart. The new PluginAlert keeps that key's plugin and subpart ids, from which
				// getAlertKey and getDisplayType rebuild the key.
				PluginKey pluginKey = checkIsPluginType(type);
				if(pluginKey != null)
				{
					PluginAlert alert = new PluginAlert();
					alert.setPluginId(pluginKey.getPluginId());
					alert.setSubpartId(pluginKey.getSubpartId());
					return alert;
				}

				return handler.getAlertByType(type);
			} catch (Exception e) {
				log.error("Failed to create defaults task for type " + type, e);
			}
		}
		return null;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
