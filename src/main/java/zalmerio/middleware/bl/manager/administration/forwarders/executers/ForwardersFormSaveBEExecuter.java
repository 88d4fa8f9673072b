/*
 * Saves a forwarder submitted through its form into the forwarder list of the cached model. The
 * constructor resolves the form path and the forwarder type. A plugin key in sourceType gives the
 * plugin's form and its subpart id; otherwise the local JSON form is used and sourceType itself is
 * the type. getResultObject seeds the bound model with that type, and saveResult assigns an id,
 * sets the status and adds the model to the cache.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ForwardersFormSaveBEExecuter extends SaveFormBEExecuter {

	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";

	private String sourceType;
	private String type;
	private String id;
	private String plugin;

	public ForwardersFormSaveBEExecuter(String sourceType) {
		this.sourceType = sourceType;
		// Both are reset before init so that a null path afterwards reliably means no plugin form
		// was found.
		path = null;
		type = null;
		init();
		if (path == null) {
			path = ForwardersHandler.getForwarderFormPath(sourceType);
			type = sourceType;
		}
	}

	protected void init() {
		if (sourceType != null) {
			PluginKey pluginKey = PluginKey.createKeyFromJsonString(sourceType);
			if (pluginKey != null) {
				try {
					isResourcePath = true;
					plugin = pluginKey.toString();
					// If this call throws, type is never assigned and the fallback below sets both
					// values. If it returns null, type briefly holds the subpart id and is then
					// overwritten with sourceType.
					path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.FORWARDER, pluginKey);
					type = pluginKey.getSubpartId();
				} catch (Exception e) {
					log.error("Could not load plugin form (plugin key: " + pluginKey + ")", e);
				}
			}
		}
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		
		if (obj != null && (obj instanceof ForwarderModel)) {
			ForwarderModel forwarderModel = (ForwarderModel) obj;

			// An id set through setId is kept, so editing an existing forwarder preserves it.
			// Otherwise a new id is the cleaned name plus "_" and the current milliseconds.
			if (id != null && !id.isEmpty()) {
				forwarderModel.setId(id);
			} else {
				String newId = ZalmerioUtil.replaceSpecialCharectersFromId(forwarderModel.getName());
				forwarderModel.setId(newId + "_" + System.currentTimeMillis());
			}
			// The status string mirrors the enabled flag, using the constants above.
			forwarderModel.setStatus(forwarderModel.isEnabled() ? ENABLED : DISABLED);

			Object objectFromCache = getCachedData(ExtendedForwarderBEExecuter.EXTENDED_FORWARDER_CACHE_KEY);

			// The model goes into whichever forwarder list is cached. If neither model type is
			// cached, or obj is not a ForwarderModel, it returns false and nothing is stored.
			if (objectFromCache instanceof CollectionPolicyCachedModel) {

				CollectionPolicyCachedModel collectionPolicyCachedModel = (CollectionPolicyCachedModel) objectFromCache;
				collectionPolicyCachedModel.addForwarder(forwarderModel);
				return true;
			}
			if (objectFromCache instanceof DataForwardingModel) {
				((DataForwardingModel)objectFromCache).addForwarder(forwarderModel);
				return true;
			}
		}

		return false;
	}



	@Override
	protected Object getResultObject() {
		ForwarderModel result = new ForwarderModel();
		result.setType(type);
		return result;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Save forwarder form: pluginKey: " + (plugin != null ? plugin : ""),
				AuditActionType.CHANGE, AuditActionContext.FORMS);
	}

	/**
	 * These accessors read and write sourceType, not the type field. Changing it after
	 * construction does not re-resolve path or type.
	 */
	public String getType() {
		return sourceType;
	}

	public void setType(String type) {
		this.sourceType = type;
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
