package zalmerio.core.assets.cruder;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.core.assets.legacy.LegacyAsset;

/**
 * An asset whose legacy object of type CRUDER_LEGACY_TYPE is the cruder
 * that manages assets of the same type.
 */
public class AssetCruderCreator extends LegacyAsset<AssetCruderCreatorData> {

    public static final String CRUDER_LEGACY_TYPE = "cruder";

    private static final long serialVersionUID = -1073724108382687537L;


    public AssetCruderCreator(){
    }

    /**
     * Returns the asset cruder belonging to this asset, or a new cache based cruder if there is none.
     * @return the asset cruder belonging to this asset.
     */
    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> AssetCruder<A> createAssetCruder(){
        // The cast is unchecked, so a legacy object of the wrong asset type fails only later, when
        // it is used.
        AssetCruder<A> legacyObject = (AssetCruder<A>) getLegacyObject(CRUDER_LEGACY_TYPE);
        if(legacyObject == null){
            // With no legacy cruder, a fresh in-memory cruder is built on every call, so assets
            // added through one are not seen by the next.
            SimpleAssetCruder<A> cruder = new SimpleAssetCruder<>(new CacheAssetCruder<A>());
            legacyObject = cruder;
        }
        return legacyObject;
    }
}
