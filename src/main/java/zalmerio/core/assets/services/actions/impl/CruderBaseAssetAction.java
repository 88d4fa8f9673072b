/*
 * Looks up the cruder for each asset's type through the request's assets manager and passes it to
 * the subclass hook. Assets with no matching cruder are skipped without any error.
 */
package zalmerio.core.assets.services.actions.impl;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public abstract class CruderBaseAssetAction<A extends Asset<?>> extends  BaseAssetAction<A> {


    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, A asset) {
        // Each asset must be non-null here, since type() is called on it before any check.
        String type = asset.type();
        AssetCruder<A> assetCruderByType = assetsManager(request).getAssetCruderByType(type);
        if(assetCruderByType!=null){
            execute(  request, response, assetCruderByType ,asset);
        }

    }

    protected abstract void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, AssetCruder<A> cruder, A asset);
}
