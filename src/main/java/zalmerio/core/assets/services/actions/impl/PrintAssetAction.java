/*
 * Prints each asset's id and name, and the request's JSON if set, to standard output. The parent
 * skips assets that have no registered cruder, and the response's updated list stays empty.
 */
package zalmerio.core.assets.services.actions.impl;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public class PrintAssetAction<A extends Asset<?>> extends  CruderBaseAssetAction<A> {


    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, AssetCruder<A> cruder, A asset) {
        System.out.println("Asset " + asset.id()+ " - "+ asset.name());
        if(request.getJson()!=null)
            System.out.println("json "+ request.getJson());
    }
}
