/*
 * Sends a data request to a plugin on behalf of a plugin account and turns the reply into rows for
 * the list view. The plugin key, account id and data request are set through accessors before
 * execution, and a missing plugin key is rejected at once. A list result is returned as is, any
 * other non-null result becomes a one-element list, and a null result gives null. Problems inside
 * the request are logged, passed to setError and lead to a null result instead of an exception.
 */
package zalmerio.middleware.bl.plugins;

import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class PluginsMessagesBEExecuter extends ListViewBEExecuter {
    private PluginKey pluginKey;
    private String accountId;
    private DataRequest dataRequest;

    @Override
    protected List<Object> getListModel() throws Exception {
        if (pluginKey==null) {
            throw new MiddlewareMissingArgumentException("Could not send plugin message. mandatory arguments are missing");
        }
        Account account = AddressBook.getInstance().getAccountById(accountId);
        // The cast sits outside the try, so an account of another type fails with a
        // ClassCastException that this method does not catch.
        PluginAccount pluginAccount = (PluginAccount) account;
        DataRequestResponse dataRequestResponse = null;
        List<Object> result=null;
        try {
        dataRequestResponse = PluginManager.sendPluginDataRequest(pluginKey, dataRequest, pluginAccount);
        // A reply counts as failed when it is missing, its status is false or it has no body. The
        // exception thrown here is caught below, so its message only reaches setError.
        if (dataRequestResponse == null || !dataRequestResponse.isStatus() || !dataRequestResponse.isContainBody() ) {
                    log.error("Could not preform data request from plugin: "+ pluginKey +  (dataRequestResponse != null ? dataRequestResponse.getErrorMessage() : ""));
                    throw new MiddlewareMissingResourceException(dataRequestResponse != null ? dataRequestResponse.getErrorMessage() : "Could not preform request");
        } 
		Object dataResult = dataRequestResponse.getResult();
		if (dataResult != null) {
			// A list result is used directly as the rows; for example, a single string result
			// becomes a list holding that one string.
			if (dataResult instanceof List) {
				result = (List<Object>)dataResult;
			}
			else {
				result = new ArrayList<>();
				result.add(dataResult);
			}
		}
        }
        catch (Throwable t) {
            // Catching Throwable covers both the exception thrown above and any failure inside
            // sendPluginDataRequest; in those cases result is still null when returned.
            log.error("Could not send plugin data request: " + t.getMessage(), t);
            setError(t.getMessage());
        }
        return result;
    }

    public PluginKey getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(PluginKey pluginKey) {
        this.pluginKey = pluginKey;
    }

    public DataRequest getDataRequest() {
        return dataRequest;
    }

    public void setDataRequest(DataRequest dataRequest) {
        this.dataRequest = dataRequest;
    }

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
