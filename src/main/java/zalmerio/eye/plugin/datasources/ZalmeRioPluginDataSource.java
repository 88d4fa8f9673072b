package zalmerio.eye.plugin.datasources;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.plugins.PluginDataReference;
import zalmerio.eye.plugin.PluginInitializeFailedException;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.converters.PluginMessagesConverter;

/**
 * For plugin implementation of data source. 
 * This class wraps the plugin DataSource and converts its results
 * to the zalmerio LogDataSourceResult type.
 */
public class ZalmeRioPluginDataSource {
	private DataSource pluginDS;

	private PluginMessagesConverter pluginMessagesConverter;

	private PluginKey pluginKey;

	/**
	 * @param pluginKey A key that identifies the plugin
	 * @param dataSource The plugin DataSource that is called by ZalmeRioPluginDataSource
	 * @param pluginMessagesConverter An instance of PluginMessagesConverter to convert plugin DataResult 
	 * 										to zalmerio LogDataSourceResult
	 * @see PluginMessagesConverter
	 */
	public ZalmeRioPluginDataSource (PluginKey pluginKey, DataSource dataSource,
								   PluginMessagesConverter pluginMessagesConverter) {
		// Both collaborators are required; failing early keeps every later method free of null
		// checks on them. The plugin id may be null in the message when no key was given.
		if (dataSource == null || pluginMessagesConverter == null) {
			String pluginId = null;
			if (pluginKey != null){
				pluginId = pluginKey.getPluginId();
			}
			throw new RuntimeException("Could not create plugin data source instance - " + pluginId);
		}
		this.pluginKey = pluginKey;
		this.pluginDS = dataSource;
		this.pluginMessagesConverter = pluginMessagesConverter;
	}

	/**
	 * To initialize the data source plugin
	 * @param userData JSON string that describes the plugin related parameters to initialize the plugin with.
	 * @throws PluginInitializeFailedException class specific exception when an error occurs during the initialization.
	 */
	public void initialize(String userData) throws PluginInitializeFailedException{
		// The user data is wrapped as a JSON configuration limited to initialization before it
		// reaches the plugin.
		ConfigurationDetails configurationFile = PluginManagerHelper.createConfigurationFile(pluginKey, userData,
				ConfigurationFileType.JSON, ZalmeRioModuleType.INITIALIZE_ONLY);

		// Initialization goes through the PluginManager rather than calling the plugin directly.
		PluginManager.getInstance().initializePlugin(pluginDS, pluginKey, configurationFile);
	}

	/**
	 * Returns the text of the last error reported by the plugin data source.
	 * @return Error message, or null if there is none
	 */
	public String getLastErrorMessage(){
		// getLastErrorMessage is called twice, so the plugin must return the same error both times
		// for the check to hold.
		if (pluginDS.getLastErrorMessage() != null) {
			return pluginDS.getLastErrorMessage().getMessage();
		}
		return null;
	}

	/**
	 * Fetches the next Data from the plugin and converts it to the zalmerio LogDataSourceResult type.
	 * @return The next result from the data source, or null if there is none.
	 * @throws Exception
	 * @see LogDataSourceResult
	 */
	public LogDataSourceResult getNext() throws Exception{
		DataResult next = pluginDS.getNext();
		// A null from the plugin means no more data and is passed through without conversion.
		return (next == null) ? null : pluginMessagesConverter.convert(next); 
	}

	/**
	 * Fetches the previous Data from the plugin and converts it to the zalmerio LogDataSourceResult type.
	 * @return The previous result from the data source, or null if there is none.
	 * @throws Exception
	 * @see LogDataSourceResult
	 */
	public LogDataSourceResult getPrev() throws Exception{
		DataResult prev = pluginDS.getPrev();
		// Same null rule as getNext, reading backwards.
		return (prev == null) ? null : pluginMessagesConverter.convert(prev);
	}

	/**
	 * Move the data connection read pointer to the end of the data.
	 * @throws Exception
	 */
	public void goToEnd() throws Exception{
		pluginDS.goToEnd();
	}

	/**
	 * Move the data connection read pointer to the start of the data.
	 * @throws Exception
	 */
	public void goToStart() throws Exception{
		pluginDS.goToStart();
	}

	/**
	 * To perform the disconnection from the data source
	 */
	public void close(){
		pluginDS.close();
	}

	/***
	 * Moves the read pointer of the plugin data source to specific reference.
	 * References that are not PluginDataReference are ignored.
	 * @param dataReference An instance of PluginDataReference
	 * @throws Exception
	 * @see PluginDataReference
	 */
	public void goToRef(DataReference dataReference) throws Exception {
		// Any other DataReference, and null, is ignored and the read pointer stays where it was.
		if(dataReference instanceof PluginDataReference){
			pluginDS.gotoRef(((PluginDataReference) dataReference).getDataSourceReference());
		}
	}

	/**
	 * Returns the plugin data reference median between two references
	 * The references are references of the plugin.
	 * @param start Plugin DataReference for start reference
	 * @param end Plugin DataReference for end reference
	 * @return PluginDataReference that is in a generic median position between two references
	 * @see PluginDataReference
	 */
	public PluginDataReference getMedianRef(DataReference start, DataReference end) {
		// Both ends must be plugin references; otherwise no median is asked for and null is
		// returned.
		if(start instanceof PluginDataReference && end instanceof PluginDataReference){
			DataSourceReference strt = ((PluginDataReference)start).getDataSourceReference();
			DataSourceReference nd = ((PluginDataReference)end).getDataSourceReference();
			// Whatever the plugin returns is wrapped, even null, so the result may hold a null
			// inner reference.
			return new PluginDataReference(pluginDS.getMedianRef(strt, nd));
		}
		return null;
	}

	/**
	 * Gets the data connection read pointer reference.
	 * @return PluginDataReference
	 * @see PluginDataReference
	 */
	public PluginDataReference getRef() {
		// A null plugin reference gives null rather than a wrapper around null.
		DataSourceReference pluginRef = (pluginDS == null) ? null : pluginDS.getRef();

		if(pluginRef != null) {
			return new PluginDataReference(pluginRef);
		}
		return null;
	}

	/**
	 * To see if the data source connection was established successfully
	 * @return true if the data source was connected
	 */
	public boolean isConnected() {
		if(pluginDS != null){
			return pluginDS.isConnected();
		}
		return false;
	}

	public DataSource getPluginDS() {
		return pluginDS;
	}
}
