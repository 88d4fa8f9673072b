/*
 * Puts a renamed copy of each selected asset into the response, without storing that copy
 * anywhere.
 */
package zalmerio.core.assets.services.actions.impl;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public class DuplicateAssetAction<A extends Asset<?>> extends BaseAssetAction<A> {


    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, A asset) {
        if(asset!=null){
            A dupAsset = (A) asset.copy();
            // For example, a copy of an asset named "pump" is named "pump_duplicate".
            dupAsset.setName(asset.name()+"_duplicate");
            response.getUpdatedAssets().add(dupAsset);
        }
    }
}
