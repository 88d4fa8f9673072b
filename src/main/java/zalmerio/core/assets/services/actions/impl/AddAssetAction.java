/*
 * Stores each selected asset through the cruder found for its type, then lists that asset in the
 * response's updated assets.
 */
package zalmerio.core.assets.services.actions.impl;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public class AddAssetAction<A extends Asset<?>> extends  CruderBaseAssetAction<A> {


    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, AssetCruder<A> cruder, A asset) {
        if(cruder!=null) {
            cruder.addAsset(asset);
            // This runs only after addAsset returns, so an asset whose add throws is not reported.
            response.getUpdatedAssets().add(asset);
        }
    }
}
