/*
 * Keeps assets in a concurrent map keyed by asset id and answers searches from that map alone,
 * while writes also go to the optional delegate cruder inherited from SimpleAssetCruder. Add,
 * update and remove each call the delegate first and only then change the map, so an exception
 * from the delegate leaves the cache as it was.
 */
package zalmerio.core.assets.cruder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetRuntimeException;

/**
 * An asset cruder that works with a cache.
 *
 * @param <A> The managed asset type.
 */
public class CacheAssetCruder<A extends Asset<?>> extends SimpleAssetCruder<A> {

    //The cache to keep the assets to manage.
    protected Map<String, A> cache = new ConcurrentHashMap<>();

    public CacheAssetCruder() {
    }

    @Override
    public void init(){
        super.init();
    }

    @Override
    public Collection<A> assetsSearch(AssetFilter filter){
        // An all-filter returns a new list of the cached values, so changing that list does not
        // change the cache.
        if(filter.isAll()){
            return new ArrayList<>(cache.values());
        }

        String id = filter.getAssetId();
        // An id filter is a direct map lookup; the filter's other criteria are not checked in this
        // case.
        if(id != null){
            A a = cache.get(id);
            if(a != null){
                return Collections.singletonList(a);
            }else{
                return Collections.emptyList();
            }
        }
        // Otherwise each cached asset is tested with accept, and the list is only allocated on the
        // first match.
        Collection<A> assets = null;
        for(A value : cache.values()){
            if(value.accept(filter)){
                if(assets == null){
                    assets = new ArrayList<>();
                }
                assets.add(value);
            }
        }
        return (assets != null) ? assets : Collections.emptyList();
    }

    @Override
    public A assetSearch(String id){
        return id == null ? null : cache.get(id);
    }

    @Override
    public void addAsset(A asset) {
        AssetCruder<A> delegateManager = getAssetCruder();
        if(delegateManager != null){
            delegateManager.addAsset(asset);
        }
        if(asset != null) {
            String id = asset.id();
            // The id is the cache key, so an asset without one is rejected here, after the
            // delegate has already received it.
            if(id == null){
                throw new AssetRuntimeException("Adding an asset without an id with type = " + asset.type() + ", name = " + asset.name());
            }
            cache.put(id, asset);
        }
    }

    @Override
    public void updateAsset(A asset) {
        AssetCruder<A> delegateManager = getAssetCruder();
        if(delegateManager != null){
            delegateManager.updateAsset(asset);
        }
        if(asset != null) {
            // Stored under the asset's id, so updating an asset that is not cached adds it.
            cache.put(asset.id(), asset);
        }
    }

    @Override
    public boolean removeAsset(AssetFilter filter){
        AssetCruder<A> delegateManager = getAssetCruder();
        if(delegateManager != null){
            delegateManager.removeAsset(filter);
        }
        // Matches are found by searching the cache itself, not the delegate, and removed by id;
        // the result is true even when nothing matched.
        Collection<A> assets = assetsSearch(filter);
        if(!assets.isEmpty()) {
            assets.forEach(asset -> {
                cache.remove(asset.id());
            });
        }
        return true;
    }
}
