package zalmerio.eye.assets.plugins;

import com.zalmerio.plugins.common.AbstractSubpart;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

import org.json.simple.JSONObject;

import zalmerio.common.assets.Asset;

public class PluginAssetFactory extends AbstractSubpart implements AssetFactory {
	
	/** The template plug-in file prefix */
	private static final String TEMPLATE_JSON_FILE_PREFIX = "/template-message-";
	
	/** The keys configuration plug-in file name */
	private static final String KEYS_CONFIGURATION_FILE_NAME = "/keys-configuration.json";
	
	/** The separator between two elements forming a json path */
	private static final String JSON_PATH_SEPARATOR = "->";
	
	/**
	 * Operator-facing name returned by getName; null until set.
	 */
	protected String name;
	/** The name of the class to grab */
	protected String className;
	
	/** The Asset class if existing */
	protected Class<Asset> clazz;
	   
    /**
     * Constructor
     *
     */
    public PluginAssetFactory() {}

	/**
	 * Tries the preloaded class first, then falls back to loading className by name; returns null
	 * when both fail.
	 */
	@Override
	public Asset createAsset(JSONObject conf) {
		Asset asset = null;
		if (clazz!=null) {
			try {
				// Requires a public no-argument constructor; any throwable, including linkage
				// errors, is caught.
				asset=clazz.newInstance();
			} catch (Throwable t) {
				log.error("Could not crate a data forwarder",t);
				asset = null;
			}
		}
		if (asset==null) {
			// Try to instantiate the object
			try {
				// A null or unknown className, or a class that is not an Asset, ends here and
				// yields null without logging.
				asset=(Asset)Class.forName(className).newInstance();
			} catch (Throwable t) {
				asset=null;
			}
		}
		return asset;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @see com.zalmerio.plugins.common.AbstractSubpart#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// No real connection exists, so the subpart always reports itself as connected.
		return true;
	}

	/**
	 * Always reports a successful connection
	 */
	public boolean connect() {
		return true;
	}

	/**
	 * @see com.zalmerio.plugins.common.AbstractSubpart#close()
	 */
	@Override
	public boolean close() {
		// Reports that nothing was closed, since there is no connection to release.
		return false;
	}

	/**
	 * @see com.zalmerio.plugins.common.AbstractSubpart#sendDataRequest(com.zalmerio.plugins.common.interfaces.DataRequest)
	 */
	@Override
	public DataRequestResponse sendDataRequest(DataRequest dataRequest) throws Exception {
		// This factory serves no data requests; callers always receive null.
		return null;
	}

	/**
	 * @see com.zalmerio.plugins.common.AbstractSubpart#verifyConnection(com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails)
	 */
	@Override
	public boolean verifyConnection(ConfigurationDetails configurationDetails) {
		// Any configuration passes verification because nothing is connected.
		return true;
	}
	
	
	
	
}
