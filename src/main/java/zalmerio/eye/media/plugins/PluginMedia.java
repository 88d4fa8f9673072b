/*
 * Checks whether a plugin account can connect. It merges the stored copy of the account's user
 * data with the supplied one, builds a plugin data source from the result and asks that source to
 * verify the connection. Every other member returns a fixed empty, false or null value, and setId
 * does nothing.
 */
package zalmerio.eye.media.plugins;

import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;

import java.io.File;

import org.json.simple.JSONObject;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;

public class PluginMedia extends AbstractMedia {

	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean connect(Account account) {
		try {

			PluginAccount pluginAccount = (PluginAccount) account;
			JSONObject userData = pluginAccount.getUserData();

			// The stored account with the same id, when found, replaces the supplied one as the
			// source of the plugin key and type. Its user data is copied first, so the supplied
			// values put next win on matching keys.
			PluginAccount pluginAccountTemp = (PluginAccount) AddressBook.getInstance()
					.getAccountById(account.getId());
			JSONObject userDataTemp = new JSONObject();
			if (pluginAccountTemp != null) {
				pluginAccount = pluginAccountTemp;
				userDataTemp.putAll(pluginAccountTemp.getUserData());
			}
			userDataTemp.putAll(userData);

			// Plugins whose metadata is not verifiable and whose id starts with "dataforwarder"
			// count as connected without any check.
			if (PluginManager.getInstance()
					.getSubpartMetadataByKey(pluginAccount.getPluginKey())
					.isNotVerifiable()
					&& pluginAccount.getPluginKey().getPluginId()
							.startsWith("dataforwarder")) {
				return true;
			}
			// Any plugin type other than a data source fails here.
			if (pluginAccount.getPluginType() != PluginSubtypes.DataSource) {
				return false;
			}

			userDataTemp.put("XPLG_LOAD_ALL_LOG_TYPES", "XPLG_LOAD_ALL_LOG_TYPES");

			// The merged map, including the added entry, is serialized to JSON text and handed to
			// the data source as its configuration.
			String userDataAsString = userDataTemp.toJSONString();
			PluginDataSource pluginDataSource = new PluginDataSource(
					pluginAccount.getPluginKey(), userDataAsString);

			pluginDataSource.init();

			ZalmeRioPluginDataSource zalmeRioPluginDataSource = pluginDataSource
					.getZalmeRioPluginDataSource();
			AbstractDataSource pluginDS = (AbstractDataSource) zalmeRioPluginDataSource
					.getPluginDS();
			boolean isVerifyOK = pluginDS.verifyConnection(null);
			userData.remove("XPLG_LOAD_ALL_LOG_TYPES");
			return isVerifyOK;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public XFileInfo[] getFileList(String source) {
		return new XFileInfo[0];
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile,
			FilterCollection filterCol, long dataToFetch) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}

	@Override
	public void setId(String id) {
	}

	@Override
	public String getId() {
		return null;
	}
}
