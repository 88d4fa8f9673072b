/*
 * Base for actions that run once per asset. The public execute picks the assets, builds a response
 * with an empty updated list, and hands each asset to the subclass hook in order. Assets come from
 * the request itself or, when it carries none, from a search by its filter.
 */
package zalmerio.core.assets.services.actions.impl;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.actions.AbstractAssetAction;
import zalmerio.common.assets.services.basic.actions.AssetActionException;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;

public abstract class BaseAssetAction<A extends Asset<?>> extends AbstractAssetAction<A> {

    @Override
    public AssetActionResponse<A> execute( AssetActionRequest<A> request) throws AssetActionException {
        AssetActionResponse<A> response = new  AssetActionResponse<A>();
        // Preset to an empty list so that subclass hooks can call getUpdatedAssets().add without a
        // null check.
        response.setUpdatedAssets(new ArrayList<>());
        Collection<A> assets = getAssets(request);
        // Null when, for example, the request has neither assets nor a filter; the response then
        // comes back with the empty list.
        if(assets !=null)
            for(A asset: assets ){
                execute( request, response, asset);
            }
        return response;
    }

    protected Collection<A> getAssets(AssetActionRequest<A> request){
        Collection<A> assets = request.getAssets();
        // An explicit collection wins over the filter even when it is empty: only null falls back
        // to the search.
        if(assets==null)
            assets = getAssetsByFilter(request);
        return assets;
    }

    protected Collection<A> getAssetsByFilter(AssetActionRequest<A> request){
        if(request.getFilter()!=null) {
            return assetsManager(request).assetsSearch(request.getFilter());
        }
        return null;
    }

    protected abstract void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, A asset);

}
