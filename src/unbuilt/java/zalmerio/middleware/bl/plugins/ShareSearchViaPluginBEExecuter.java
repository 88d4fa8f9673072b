/*
 * Form executer that shares a search via a plugin. init checks and parses the plugin key string
 * and picks that plugin's share-search form path. setPluginKeyStr must therefore be called before
 * init. On save, a ShareSearchMessage is turned into a JSON request carrying a header, the
 * content, a link and the source module, and is sent through a sender created for the plugin and
 * account. A rejected or failed send becomes a MiddlewareException, and the sender is always
 * closed.
 */
package zalmerio.middleware.bl.plugins;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.ZalmerioSender;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.plugins.pojo.ShareSearchMessage;

public class ShareSearchViaPluginBEExecuter extends SaveFormBEExecuter {

	private String accountId;
	private String pluginKeyStr;

	private PluginKey pluginKey = null;

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		// A null, empty or non-key string stops init before the form path is set.
		if (pluginKeyStr == null || pluginKeyStr.isEmpty() || !PluginKey.isStringPluginKey(pluginKeyStr)) {
			throw new MiddlewareMissingArgumentException("Plugin Key must be supplied in order to preform this request");
		}
		pluginKey = PluginKey.createKeyFromJsonString(pluginKeyStr);
		// The form path is replaced only after the key has parsed, so a bad key never leaves a
		// partial path.
		this.path = getPluginFormPath(ZalmeRioModuleType.SHARE_SEARCH, pluginKey);

	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		// Objects other than ShareSearchMessage are ignored, and the method still returns true.
		if (obj != null && obj instanceof ShareSearchMessage) {
			ShareSearchMessage shareSearchMessage = (ShareSearchMessage) obj;
			ZalmerioSender sender = null;

			try {
				// The sender is created from the user data as JSON, before the extra fields are
				// added to the request below.
				sender = PluginManager.getInstance().createSenderInstance(
						shareSearchMessage.getUserData().toJSONString(), pluginKey, accountId, ZalmeRioModuleType.SHARE_SEARCH);
				JSONObject pluginRequest = shareSearchMessage.getUserData();
				pluginRequest.put("header", "ZalmeRio Search");
				pluginRequest.put("content", shareSearchMessage.getContent());
				pluginRequest.put("linkTitle", "Click to open link on ZalmeRio Search page");
				pluginRequest.put("link", shareSearchMessage.getSearchUrl());
				pluginRequest.put("sourceModule", ZalmeRioModuleType.SHARE_SEARCH);

				XplgResponse resp = sender.send(new XplgRequest(pluginRequest));
				// A null response or a failed validation counts as a failed share.
				if (resp == null || !resp.getValidation()) {
					log.error("unable to share search message to plugin: " + pluginKey);
					throw new MiddlewareException("Could not share search to plugin: " + pluginKey);
				}

			} catch (Exception e) {
				// The MiddlewareException thrown just above is also caught here, so it is logged a
				// second time and rethrown wrapped as the cause.
				log.error("unable to share search message to plugin: " + pluginKey);
				throw new MiddlewareException("Could not share search to plugin: " + pluginKey, e);

			} finally {
				// Runs on success and on failure, and closes the sender only if its creation got
				// that far.
				if (sender != null)
					sender.close();
			}
		}
		return true;
	}

	@Override
	protected Object getResultObject() {

		// A new, empty message of the type that saveResult acts on.
		return new ShareSearchMessage();
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getPluginKeyStr() {
		return pluginKeyStr;
	}

	public void setPluginKeyStr(String pluginKeyStr) {
		this.pluginKeyStr = pluginKeyStr;
	}

}
