/*
 * Returns the selected assets as they are: each non-null asset taken from the request's list or
 * found by its filter is added to the updated list, so the response serves as the query result.
 */
package zalmerio.core.assets.services.actions.impl;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public class GetAssetsAction<A extends Asset<?>> extends BaseAssetAction<A> {


    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, A asset) {
        if(asset!=null){
            response.getUpdatedAssets().add(asset);
        }
    }
}
