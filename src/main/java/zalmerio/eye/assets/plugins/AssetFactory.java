package zalmerio.eye.assets.plugins;

import org.json.simple.JSONObject;

import zalmerio.common.assets.Asset;

/**
 * Builds assets from a JSON configuration; callers must handle a null result as a failed creation.
 */
public interface AssetFactory {
	/**
	 * Create the asset
	 * @param conf the configuration
	 * @return the asset itself or {@code null} if there is a problem.
	 */
	Asset createAsset(JSONObject conf);
	
	/**
	 * Return the name of the factory.
	 * The name is an opaque string that should be meaning full to the operator.
	 * 
	 * @return The name of the factory
	 */
	String getName();
}
