/*
 * Lists the log types a plugin account can access, as LogTypeDesc objects for a list view.
 * getListModel looks up the account by accountId, builds a plugin data source from the account's
 * plugin key and a JSON user-data string, initializes it, and asks the underlying
 * AbstractDataSource for all accessible logs. Entries whose isAccessible is false are dropped and
 * the rest are converted.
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
        // The cast assumes the account with this id is a PluginAccount, whose getPluginKey is read
        // two steps later.
        PluginAccount pluginAccount = (PluginAccount) AddressBook.getInstance().getAccountById(accountId);
        JSONObject userData = new JSONObject();

        userData.put("pluginAccountId", accountId);
        userData.put("XPLG_LOAD_ALL_LOG_TYPES", "XPLG_LOAD_ALL_LOG_TYPES");

        String userDataAsString = userData.toJSONString();

        PluginDataSource pluginDataSource = new PluginDataSource(pluginAccount.getPluginKey(), userDataAsString);
        // init must run before getZalmeRioPluginDataSource, which the next step reads.
        pluginDataSource.init();

        ZalmeRioPluginDataSource zalmeRioPluginDataSource = pluginDataSource.getZalmeRioPluginDataSource();
        AbstractDataSource pluginDS = (AbstractDataSource) zalmeRioPluginDataSource.getPluginDS();
        List<DataSourceLogType> allAccessibleLogs = pluginDS.getAllAccessibleLogs();

        // Filtering on isAccessible can make the result shorter than the list returned by
        // getAllAccessibleLogs; an empty list yields an empty result.
        List<Object> result = allAccessibleLogs.stream()
                .filter(DataSourceLogType::isAccessible)
                .map(this::convertLogType)
                .collect(Collectors.toList());

        userData.remove("XPLG_LOAD_ALL_LOG_TYPES");

        return result;
    }

    /**
     * Copies id, name and the accessible flag; since only accessible entries reach here, the flag
     * is true for every converted item.
     */
    private LogTypeDesc convertLogType(DataSourceLogType dataSourceLogType) {
        LogTypeDesc logTypeDesc = new LogTypeDesc();
        logTypeDesc.setId(dataSourceLogType.getId());
        logTypeDesc.setName(dataSourceLogType.getName());
        logTypeDesc.setAccessible(dataSourceLogType.isAccessible());
        return logTypeDesc;
    }
}
