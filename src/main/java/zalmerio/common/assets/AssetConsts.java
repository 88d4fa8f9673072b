/*
 * Holds string constants that name the asset actions: add, update, duplicate, verify, remove and
 * get; each value is the action's camel-case name.
 */
package zalmerio.common.assets;

/**
 * Constants for different actions related to assets
 * 
 *
 */
public class AssetConsts {

	public static final String ADD_ASSET = "addAsset";
	public static final String UPDATE_ASSET = "updateAsset"; 
	
	public static final String DUPLICATE_ASSET = "duplicateAsset"; 

	public static final String VERIFY_ASSET = "verifyAsset";
	
	public static final String REMOVE_ASSET = "removeAsset"; 
	public static final String GET_ASSETS = "getAssets";
	
	
}
