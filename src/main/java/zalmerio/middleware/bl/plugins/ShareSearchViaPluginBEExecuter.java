/*
 * Sends a shared search to a plugin as a form save. init turns the pluginKeyStr set beforehand
 * into a PluginKey and picks the plugin's share-search form path. saveResult then opens a plugin
 * sender for that key and accountId, fills the message's user data with header, content, link
 * title, link and source module, sends it and checks the response. getResultObject supplies a
 * fresh ShareSearchMessage as the result object.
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

        // pluginKeyStr must be set through setPluginKeyStr before init; a null, empty or non-key
        // string fails the request with MiddlewareMissingArgumentException.
        if (pluginKeyStr == null || pluginKeyStr.isEmpty() || !PluginKey.isStringPluginKey(pluginKeyStr)) {
            throw new MiddlewareMissingArgumentException("Plugin Key must be supplied in order to preform this request");
        }

        pluginKey = PluginKey.createKeyFromJsonString(pluginKeyStr);

        this.path = getPluginFormPath(ZalmeRioModuleType.SHARE_SEARCH, pluginKey);
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        // A null or non-ShareSearchMessage object skips sending and still returns true.
        if (obj != null && obj instanceof ShareSearchMessage) {
            //Make a call to the plugin sender and send the data
            ShareSearchMessage shareSearchMessage = (ShareSearchMessage)obj;
            ZalmerioSender sender = null;
            try {
                // The sender gets the user data serialized here, before the header, content and
                // link fields are added below.
                sender = PluginManager.getInstance().createSenderInstance(
                        shareSearchMessage.getUserData().toJSONString(),
                        pluginKey, accountId,
                        ZalmeRioModuleType.SHARE_SEARCH);

                JSONObject pluginRequest = shareSearchMessage.getUserData();
                pluginRequest.put("header", "ZalmeRio Search");
                pluginRequest.put("content", shareSearchMessage.getContent());
                pluginRequest.put("linkTitle", "Click to open link on ZalmeRio Search page");
                pluginRequest.put("link", shareSearchMessage.getSearchUrl());
                pluginRequest.put("sourceModule", ZalmeRioModuleType.SHARE_SEARCH);

                XplgResponse resp = sender.send(new XplgRequest(pluginRequest));

                // A null response, or one whose validation is false, counts as a failure and is
                // raised as a MiddlewareException carrying the response message.
                if (resp == null || !resp.getValidation()) {
                    log.error("unable to share search message to plugin: " + (resp == null ? "" : resp.getMessage()));
                    throw new MiddlewareException("Could not share search to plugin : " + (resp == null ? "" : resp.getMessage()));
                }
            } catch (MiddlewareException e) {
                log.error("unable to share search message to plugin: " + e);
                throw e;
            } catch (Exception e) {
                log.error("unable to share search message to plugin");
                throw new MiddlewareException("Could not share search to plugin");
            } finally {
                // The sender is closed on both success and failure, but only if
                // createSenderInstance returned one.
                if (sender != null) {
                    sender.close();
                }
            }
        }

        return true;
    }

    @Override
    protected Object getResultObject() {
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
