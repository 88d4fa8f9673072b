/*
 * Serves the form definition for a forwarder type. sourceType is first parsed as a plugin key.
 * When it parses and the plugin manager returns a path, that resource path is used. Otherwise the
 * local JSON form under the forwarders form folder is used. The path is then handed to the
 * inherited form executer, and the plugin key is recorded for the audit message.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;

public class ForwarderFormBEExecuter extends FormBEExecuter {

	protected String sourceType;
	private String plugin;

	public ForwarderFormBEExecuter(String sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	public Object executeProcess() throws Exception {
		// path must be resolved before super.executeProcess, which loads the form from it.
		path = getFormPathByType();
		// The local form is the fallback when sourceType is null, does not parse as a plugin key,
		// the lookup returns null, or the lookup throws.
		if (path == null) {
			path = ForwardersHandler.getForwarderFormPath(sourceType);
		}
		return super.executeProcess();
	}

	protected String getFormPathByType() {
		String result = null;
		if (sourceType != null) {
			PluginKey pluginKey = PluginKey.createKeyFromJsonString(sourceType);
			if (pluginKey != null) {
				try {
					isResourcePath = true;
					plugin = pluginKey.toString();
					return PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.FORWARDER, pluginKey);
				} catch (Exception e) {
					// The failure is logged and swallowed, and null is returned so that
					// executeProcess falls back to the local form.
					log.error("Could not load plugin form (plugin key: " + pluginKey + ")", e);
				}
			}
		}
		return result;
	}

	@Override
	public AuditMessage getAuditMessage() {
		// The plugin is empty when sourceType was not resolved as a plugin key.
		return new AuditMessage("View forwarder form: pluginKey: " + (plugin != null ? plugin : ""),
				AuditActionType.VIEW, AuditActionContext.FORMS);
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		// The data executer, when one is present, is initialised with the same request as this
		// form executer.
		if (dataExecuter != null) {
			dataExecuter.init(request);
		}
	}

}
