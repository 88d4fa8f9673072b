package zalmerio.core.assets.cruder;

import java.util.Collection;
import java.util.Collections;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.definition.AssetDefinition;

/**
 * A simple asset cruder manager that delegates all to another manager and perhaps
 * contains the associated asset definition.
 *
 * @param <A> The managed asset type.
 */
public class SimpleAssetCruder<A extends Asset<?>> extends AbstractAssetCruder<A>  {

    //Another cruder where all requests are delegated.
    protected AssetCruder<A> assetCruder = null;

    public SimpleAssetCruder() {
    }

    /**
     * Creates an asset cruder that delegates all operations to another cruder.
     * @param assetCruder another cruder where all requests are delegated.
     */
    public SimpleAssetCruder(AssetCruder<A> assetCruder){
        this.assetCruder = assetCruder;
    }

    public SimpleAssetCruder(AssetCruder<A> assetCruder, AssetDefinition<A> assetDefinition){
        this.assetCruder = assetCruder;
        this.assetDefinition = assetDefinition;
    }

    public AssetCruder<A> getAssetCruder() {
        return assetCruder;
    }

    /**
     * Assigns an internal asset cruder to delegates all operations.
     * @param assetCruder the internal cruder to delegates all operations.
     */
    public void setAssetCruder(AssetCruder<A> assetCruder){
        this.assetCruder = assetCruder;
    }

    protected  void updateAssetCruder(){
        if(getAssetDefinition() != null && getAssetCruder() != null){

        }
    }

    @Override
    public void init(){
        // The delegate is initialized after this cruder, so a delegate set by a subclass's init is
        // included.
        super.init();
        updateAssetCruder();
        if(getAssetCruder() != null){
            getAssetCruder().init();
        }
    }

    @Override
    public Collection<A> assetsSearch(AssetFilter filter){
        AssetCruder<A> assetCruder = getAssetCruder();
        if(assetCruder != null){
            return assetCruder.assetsSearch(filter);
        }
        // Without a delegate, reads return empty or null and writes are silently dropped.
        return Collections.emptyList();
    }

    @Override
    public A assetSearch(String id){
        AssetCruder<A> assetCruder = getAssetCruder();
        if(assetCruder != null){
            return assetCruder.assetSearch(id);
        }
        return null;
    }

    @Override
    public void addAsset(A asset) {
        AssetCruder<A> assetCruder = getAssetCruder();
        if(assetCruder != null){
            assetCruder.addAsset(asset);
        }
    }

    @Override
    public void updateAsset(A asset) {
        AssetCruder<A> assetCruder = getAssetCruder();
        if(assetCruder != null){
            assetCruder.updateAsset(asset);
        }
    }

    @Override
    public boolean removeAsset(AssetFilter filter){
        AssetCruder<A> assetCruder = getAssetCruder();
        if(assetCruder != null){
            return assetCruder.removeAsset(filter);
        }
        // With no delegate, a removal reports success even though nothing was removed.
        return true;
    }
}
