/*
 * Deletes each selected asset through the cruder for its type and reports the removed asset in the
 * response.
 */
package zalmerio.core.assets.services.actions.impl;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public class RemoveAssetAction<A extends Asset<?>> extends CruderBaseAssetAction<A> {


    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, AssetCruder<A> cruder, A asset) {
        if(cruder!=null && asset!=null) {
            // Removal matches on the asset's id only, not on the object passed in.
            cruder.removeAsset(AssetFilter.builder().assetId(asset.id()).build());
            response.getUpdatedAssets().add(asset);
        }

    }
}
