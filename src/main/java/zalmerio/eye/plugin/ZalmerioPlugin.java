/*
 * Holds a plugin subpart with its key and forwards data requests, the service manager, connection
 * checks and close to it. Both initialization paths build a JSON configuration from the account's
 * user data through PluginManagerHelper. They act only when the subpart reports it is not yet
 * initialized, and the actual initialization goes through the PluginManager singleton.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.plugins.PluginAccount;

/**
 * Represents a loaded plugin and delegates calls to its {@link PluginSubpart}.
 */
public class ZalmerioPlugin {

	public final static Logger log = Logger.getLogger(ZalmerioPlugin.class);
	private PluginSubpart pluginSubpart;
	protected PluginKey key;

	public ZalmerioPlugin(PluginSubpart pluginSubpart, PluginKey key) {
		this.pluginSubpart = pluginSubpart;
		this.key = key;
	}

	/**
	 * Stores only the key; the subpart stays null.
	 */
	protected ZalmerioPlugin(PluginKey key) {
		this.key = key;
	}

	public DataRequestResponse sendPluginDataRequest(DataRequest dataRequest) throws Exception {
		return pluginSubpart.sendDataRequest(dataRequest);
	}

	/**
	 * The account is cast to PluginAccount, and a null account gives null user data. Only an
	 * uninitialized subpart is initialized, with a VERIFICATION configuration, and then asked to
	 * verify the connection; that check is skipped if initialization returns false. An already
	 * initialized subpart, or any exception (which is logged), leaves the result false.
	 */
	public boolean verifyPlugin(Account account) {
		boolean result = false;
		PluginAccount pluginAccount = (PluginAccount) account;
		String userDataAsStr = pluginAccount != null ? pluginAccount.getUserData().toJSONString() : null;
		ConfigurationDetails configurationFile = PluginManagerHelper.createConfigurationFile(key, userDataAsStr, ConfigurationFileType.JSON, ZalmeRioModuleType.VERIFICATION);
		if (!pluginSubpart.isInitialized()) {
			try {
				boolean init = initialize(configurationFile);
				result = init && pluginSubpart.verifyConnection(configurationFile);
			} catch (Exception e) {
				log.error("Failed to initialize plugin: " + key, e);
			}
		}
		return result;
	}

	public boolean initialize(ConfigurationDetails confFile) throws Exception{
		return PluginManager.getInstance().initializePlugin(pluginSubpart, key, confFile);
	}

	/**
	 * Same flow as verifyPlugin, but with an INITIALIZE_ONLY configuration and no connection
	 * check. It returns false without further calls when the subpart is already initialized or
	 * initialization throws.
	 */
	public boolean initialize(PluginAccount account) {
		boolean result = false;
		String userDataAsStr = account != null ? account.getUserData().toJSONString() : null;
		ConfigurationDetails configurationFile = PluginManagerHelper.createConfigurationFile(key, userDataAsStr, ConfigurationFileType.JSON, ZalmeRioModuleType.INITIALIZE_ONLY);
		if (!pluginSubpart.isInitialized()) {
			try {
				result = initialize(configurationFile);
			} catch (Exception e) {
				log.error("Failed to initialize plugin: " + key, e);
			}
		}
		return result;
	}

	public boolean isInitialized() {
		return pluginSubpart.isInitialized();
	}

	public void setServiceManager(ServiceManager serviceManager) {
		pluginSubpart.setServiceManager(serviceManager);
	}

	public boolean stop() {
		return pluginSubpart.close();
	}
	
	public boolean isConnected(){
		return pluginSubpart.isConnected();
	}
}
