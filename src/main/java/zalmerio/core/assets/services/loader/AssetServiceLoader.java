/*
 * Supplies assets and files for a service definition. loadExternalAssets builds the legacy cruder
 * described in the service data, binds it to this service's definition, initialises it and returns
 * every asset it finds. getResourceURI resolves a location against the configured resource path
 * and returns a file URI only when that file exists.
 */
package zalmerio.core.assets.services.loader;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilters;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.cruder.AbstractAssetCruder;
import zalmerio.core.assets.legacy.LegacyAsset;
import zalmerio.core.assets.util.AssetUtil;
import zalmerio.eye.util.StringUtil;

public class AssetServiceLoader<A extends Asset<?>> extends AssetService<A,AssetsServiceLoaderData> {

    private static final long serialVersionUID = 7681725705964846762L;



    public  Collection<Asset<?>> loadExternalAssets(){

        if(this.data.getCruder()!=null){
            AbstractAssetCruder<Asset<?>> cruder =(AbstractAssetCruder<Asset<?>>) LegacyAsset.getLegacyObject(this.data.getCruder(), type());
            if(cruder!=null){
                // The definition is set before init so the cruder is initialised against this
                // service's definition.
                cruder.setAssetDefinition((AssetDefinition<Asset<?>>) (AssetDefinition) getDefinition());
                cruder.init();
                return cruder.assetsSearch(AssetFilters.allFilter());

            }
        }

        // Returned when no cruder is configured or none could be built, so in these cases callers
        // get an empty list rather than null.
        return Collections.emptyList();
    }

    public URI getResourceURI(String location){


        String filePath = AssetUtil.updateTextPlaceholders(data.getResourcePath(),getDefinition());

        // The location is appended with no separator; for example, the path "/data/" and the
        // location "a.json" give "/data/a.json", so the path must supply its own trailing
        // separator.
        filePath += location;

        if (StringUtil.isNotEmpty(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                Path path = Paths.get(filePath);
                return path.toUri();
            }
        }

        return null;

    }
}
