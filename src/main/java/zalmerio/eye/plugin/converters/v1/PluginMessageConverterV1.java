/*
 * Maps a plugin DataResult onto a LogDataSourceResult for data model version 1. Data, length and
 * read time are copied one field at a time, and the plugin's own reference is wrapped in a
 * PluginDataReference so it can be given back to the plugin later.
 */
package zalmerio.eye.plugin.converters.v1;

import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.plugins.PluginDataReference;
import zalmerio.eye.plugin.converters.PluginMessagesConverter;

/**
 * PluginMessageConverterV1 is the implementation for plugin data model version 1
 */
public class PluginMessageConverterV1 extends PluginMessagesConverter {

	@Override
	public LogDataSourceResult convert(DataResult pluginDataResult) {
		// Null in gives null out, matching the null checks in ZalmeRioPluginDataSource.
		if (pluginDataResult == null) {
			return null;
		}
		LogDataSourceResult logDataSourceResult = new LogDataSourceResult();

		logDataSourceResult.setValue(pluginDataResult.getData());
		logDataSourceResult.setLength(pluginDataResult.getDataLength());
		logDataSourceResult.setReadTime(pluginDataResult.getReadTimestamp());

		// ZalmeRioPluginDataSource.goToRef and getMedianRef act only on PluginDataReference
		// instances and unwrap this object, so other DataReference types would be ignored there.
		PluginDataReference pluginDataReference = new PluginDataReference();
		pluginDataReference.setDataSourceReference(pluginDataResult.getReference());

		logDataSourceResult.setDataReference(pluginDataReference);
		
		return logDataSourceResult;
	}
}
