package zalmerio.core.assets.cruder;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.cruder.confmanager.ConfManagerBasedAssetCruder;

/**
 * An abstract asset cruder that defines its asset definition.
 *
 * @param <A> The managed asset type.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property = "type", visible = false, defaultImpl = SimpleAssetCruder.class)
@JsonSubTypes({
        // The "type" property picks the subclass; JSON with no "type" falls back to
        // SimpleAssetCruder through defaultImpl.
        @JsonSubTypes.Type(value = SimpleAssetCruder.class, name = "simple"),
        @JsonSubTypes.Type(value = CacheAssetCruder.class, name = "cache"),
        @JsonSubTypes.Type(value = BasicFilesAssetCruder.class, name = "basicFiles"),
        @JsonSubTypes.Type(value = ConfManagerBasedAssetCruder.class, name = "confManager")
})
public abstract class AbstractAssetCruder<A extends Asset<?>> implements AssetCruder<A> {

    //The asset definition assigned.
    protected AssetDefinition<A> assetDefinition = null;

    public AbstractAssetCruder() {
    }

    /**
     * Returns the asset definition that an asset has to satisfy.
     * @return the asset definition that an asset has to satisfy.
     */
    public AssetDefinition<A> getAssetDefinition(){
        return assetDefinition;
    }

    /**
     * Assigns the asset definition.
     * @param assetDefinition the asset definition of the managed assets.
     */
    public void setAssetDefinition(AssetDefinition<A> assetDefinition){
        this.assetDefinition = assetDefinition;
    }

    // Shallow copy, so the clone shares the same asset definition object.
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
