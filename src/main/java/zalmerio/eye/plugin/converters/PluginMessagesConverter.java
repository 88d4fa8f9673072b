package zalmerio.eye.plugin.converters;

import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;

import zalmerio.eye.data.log.LogDataSourceResult;

/**
 * PluginMessagesConverter is an abstract class that declares the conversion
 * of DataResult to LogDataSourceResult
 */
public abstract class PluginMessagesConverter {

	/**
	 * Implementations map one plugin DataResult to one LogDataSourceResult; the V1 version returns
	 * null for null input.
	 */
	public abstract LogDataSourceResult convert(DataResult pluginDataResult);
}
