package zalmerio.eye.plugin.converters;

import zalmerio.eye.plugin.converters.v1.PluginMessageConverterV1;
import zalmerio.eye.plugin.datasources.PluginDataSourceMetadata;

/**
 * PluginDataSourceConverterFactory is responsible to create
 * a PluginMessagesConverter instance according to the data model version
 * @see PluginMessagesConverter
 */
public class PluginDataSourceConverterFactory {

	/**
	 * For creating the plugin messages converter that matches the data model version
	 * @param pluginDataSourceMetadata plugin data source metadata
	 * @return PluginMessagesConverter for plugin data version
	 * @throws NotSupportedDataModelVersionException when the data model version is not supported
	 */
	public static PluginMessagesConverter createPluginMessagesConverterByVersion(
			PluginDataSourceMetadata pluginDataSourceMetadata) throws NotSupportedDataModelVersionException {

		// Version 1 is the only data model with a converter; any other value, including the
		// default -1, reaches the throw below.
		if (pluginDataSourceMetadata.getDataModelVersion() == 1) {
			return new PluginMessageConverterV1();
		}

		// Checked, so callers must decide what to do with a plugin whose data model cannot be
		// read.
		throw new NotSupportedDataModelVersionException(pluginDataSourceMetadata.getDataModelVersion());
	}

}
