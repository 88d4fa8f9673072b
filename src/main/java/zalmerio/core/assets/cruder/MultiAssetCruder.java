package zalmerio.core.assets.cruder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetIdParser;

/**
 * A collection of asset cruders.
 */
public class MultiAssetCruder {

    //A map between an asset type and the asset cruder that is associated with.
    protected Map<String, AssetCruder<?>> assetCruders = new HashMap<>();

    public MultiAssetCruder(){

    }

    /**
     * Adds an asset cruder.
     * @param type The type associated to the asset cruder.
     * @param assetCruder The asset cruder associated to a type.
     */
    public void addAssetCruder(String type, AssetCruder<?> assetCruder){
        // One cruder per type; adding again replaces the earlier one.
        assetCruders.put(type, assetCruder);
    }


    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> AssetCruder<A> getAssetCruder(String type){
        return (AssetCruder<A>) assetCruders.get(type);
    }

    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> AssetCruder<A> removeAssetManager(String type){
        return (AssetCruder<A>) assetCruders.remove(type);
    }

    /**
     * Searches for assets corresponding to particular asset types.
     * @param filter The filter that identifies the type to select.
     * @return the assets corresponding to the selected type.
     */
    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> Collection<A> assetsSearchByType(AssetFilter filter){
        String type = filter.getAssetType();
        if(type != null){
            AssetCruder<A> assetCruder = (AssetCruder<A>) assetCruders.get(type);
            if(assetCruder != null){
                return assetCruder.assetsSearch(filter);
            }
        }
        // Returns null, not an empty list, when the type is missing or unregistered.
        return null;
    }

    /**
     * Searches for assets with a provided filter.
     * @param filter The asset filter.
     * @return the assets that correspond to the filter.
     */
    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> Collection<A> assetsSearch(AssetFilter filter){
        String type = filter.getAssetType();

        //No type, then get a type from the asset identifier.
        if(type == null && filter.getAssetId() != null){
            // A type parsed from the id routes the search to that one cruder.
            AssetIdParser.AssetIdParseResponse r = AssetIdParser.DEFAULT_PARSER.parse(filter.getAssetId());
            if(r != null){
                type = r.type();
            }
        }
        if(type != null){
            AssetCruder<? extends Asset<?>> assetCruder = assetCruders.get(type);
            if(assetCruder != null){
                return (Collection<A>) assetCruder.assetsSearch(filter);
            }
            // A known type with no cruder returns null, unlike the multi-type path below, which
            // returns an empty list.
            return null;
        }

        List<A> result = new ArrayList<>();
        Collection<AssetCruder<?>> values =  null;
        if(filter.getAssetTypes() != null){
            Set<String> assetTypes = filter.getAssetTypes();
            // Unregistered types are skipped; results from each cruder are concatenated, with no
            // removal of duplicates.
            for(String assetType : assetTypes){
                AssetCruder<?> mgr = assetCruders.get(assetType);
                if(mgr != null){
                    Collection<A> assets = (Collection<A>) mgr.assetsSearch(filter);
                    // Assumes each cruder returns a non-null collection.
                    result.addAll(assets);
                }
            }
        }else{
            for(AssetCruder<? extends Asset<?>> mgr : assetCruders.values()){
                Collection<A> assets = (Collection<A>) mgr.assetsSearch(filter);
                result.addAll(assets);
            }
        }
        return result;
    }
}
