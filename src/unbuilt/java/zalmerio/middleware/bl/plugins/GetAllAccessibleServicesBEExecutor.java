/*
 * Lists the log types a plugin account can reach. It first puts a load-all marker into the user
 * data of the account given at construction. It then builds and initialises a PluginDataSource
 * from the account's plugin key and that data as JSON, and asks the underlying plugin data source
 * for all accessible logs. Only log types flagged accessible are kept, each converted to a
 * LogTypeDesc, and the marker is removed from the user data afterwards.
 */
package zalmerio.middleware.bl.plugins;

import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;
import com.zalmerio.plugins.common.interfaces.datasources.impl.DataSourceLogType;

import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.plugins.pojo.LogTypeDesc;

public class GetAllAccessibleServicesBEExecutor extends ListViewBEExecuter {

    private String accountId;
    public GetAllAccessibleServicesBEExecutor(String accountId) {
        this.accountId = accountId;
    }
    @Override
    protected List<Object> getListModel() throws Exception {
    	PluginAccount account = (PluginAccount) AddressBook.getInstance().getAccountById(accountId);
    	JSONObject userData = account.getUserData();
    	// The marker is added before the data is turned into JSON, so the string passed to the
    	// plugin data source carries it.
    	userData.put("XPLG_LOAD_ALL_LOG_TYPES", "XPLG_LOAD_ALL_LOG_TYPES");
        String userDataAsString = userData.toJSONString();
    	PluginDataSource pluginDataSource = new PluginDataSource(account.getPluginKey(), userDataAsString);
		pluginDataSource.init();
		ZalmeRioPluginDataSource zalmeRioPluginDataSource = pluginDataSource.getZalmeRioPluginDataSource();
		// The cast requires the plugin's data source to extend AbstractDataSource, which provides
		// getAllAccessibleLogs.
		AbstractDataSource pluginDS = (AbstractDataSource) zalmeRioPluginDataSource.getPluginDS();
		List<DataSourceLogType> allAccessibleLogs = pluginDS.getAllAccessibleLogs();
		// Because the filter keeps only accessible log types, every LogTypeDesc returned has its
		// accessible flag set to true.
		List<Object> result = allAccessibleLogs.stream().filter(logType -> logType.isAccessible()).map(logType -> convertLogType(logType)).collect(Collectors.toList());
		// The marker is removed only on the normal path; if a step above throws, it stays in the
		// user data object.
		userData.remove("XPLG_LOAD_ALL_LOG_TYPES");
		return result;
    }

	private LogTypeDesc convertLogType(DataSourceLogType dataSourceLogType) {
		LogTypeDesc logTypeDesc = new LogTypeDesc();
		logTypeDesc.setId(dataSourceLogType.getId());
		logTypeDesc.setName(dataSourceLogType.getName());
		logTypeDesc.setAccessible(dataSourceLogType.isAccessible());
		return logTypeDesc;
	}

}
