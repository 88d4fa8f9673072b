package zalmerio.core.assets.cruder;

import java.util.Collection;
import java.util.List;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.util.AssetUtil;
import zalmerio.core.assets.util.AssetsStreamLoader;

/**
 * An asset cruder that is associated with a set of files. Loads the assets from files
 * and keep them as it is.
 *
 * @param <A> The asset type that is managed by the cruder.
 */
public class BasicFilesAssetCruder<A extends Asset<?>> extends SimpleAssetCruder<A> {

    //The paths where the assets could be found.
    protected List<String> paths = null;

    //Indicates whether we need to verify the asset against the definition
    protected boolean instanceVerify = true;

    public BasicFilesAssetCruder() {
    }

    /**
     * Creates an asset cruder with the assigned asset cruder manager.
     * @param assetCruder The asset cruder manager to process the actual operations.
     */
    public BasicFilesAssetCruder(AssetCruder<A> assetCruder){
        super(assetCruder);
    }

    /**
     * Creates an asset cruder with an asset cruder manager and an assigned asset definition.
     * @param assetCruder The asset cruder manager to process the actual operations.
     * @param assetDefinition The asset definition of the managed assets.
     */
    public BasicFilesAssetCruder(AssetCruder<A> assetCruder, AssetDefinition<A> assetDefinition){
        super(assetCruder, assetDefinition);
    }

    @Override
    public void init() {
        //If no assetCruder is defined then it creates a cache asset cruder.
        if(getAssetCruder() == null){
            // Must run before super.init(), so the delegate is initialized and loadData has a
            // cache to write into.
            assetCruder = new CacheAssetCruder<>();
        }
        super.init();
        loadData();
    }



    /**
     * Load asset data from configured paths.
     */
    protected void loadData(){
        if(paths != null) {
            // When verification is off, a null definition is passed, so loaded assets are not
            // checked.
            AssetsStreamLoader<A> streamLoader = AssetUtil.createStreamLoader(instanceVerify ? getAssetDefinition() : null);
            for(String path : paths) {
                // Placeholders are resolved per path against the definition, so the definition
                // should be set before init.
                path = AssetUtil.updateTextPlaceholders(path, getAssetDefinition());
                Collection<A> col = streamLoader.createAssetFromPath(path);
                if(col != null){
                    for(A a : col){
                        assetCruder.addAsset(a);
                    }
                }
            }
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    /**
     * Assigns the asset paths to find the files corresponding to assets.
     * @param paths The asset paths to find the files corresponding to assets.
     */
    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public boolean isInstanceVerify() {
        return instanceVerify;
    }

    /**
     * Instructs to verify if the loaded assets satisfy the definition or not.
     * @param instanceVerify True to verify the loaded assets against the definition.
     */
    public void setInstanceVerify(boolean instanceVerify) {
        this.instanceVerify = instanceVerify;
    }
}
