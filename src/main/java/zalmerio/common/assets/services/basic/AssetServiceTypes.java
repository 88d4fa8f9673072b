/*
 * String keys for service types. AssetDefinition passes CLIENT_ACTION_TYPE to createAssetService
 * to get its action factory.
 */
package zalmerio.common.assets.services.basic;

public class AssetServiceTypes {
    public static final String CRUDER_TYPE = "cruderService";
    public static final String CREATOR_TYPE = "creatorService";
    public static final String CLIENT_ACTION_TYPE = "actionService";
    public static final String ASSETS_LOADER_TYPE = "loaderService";

}
