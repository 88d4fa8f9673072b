/*
 * Data type for AssetCruderCreator assets, adding only a serialization version to LegacyAssetData.
 */
package zalmerio.core.assets.cruder;

import zalmerio.core.assets.legacy.LegacyAssetData;

/**
 * The cruder execution data.
 */
public class AssetCruderCreatorData extends LegacyAssetData {

    private static final long serialVersionUID = 5237500768869045646L;

    public AssetCruderCreatorData(){
        super();
    }
}
