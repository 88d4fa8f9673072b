/*
 * Input to an AssetAction: the assets to act on, a type string, an optional JSON payload, a
 * filter, arbitrary extra data and an optional assets manager. Lombok generates getters, setters,
 * a builder and both constructors.
 */
package zalmerio.common.assets.services.basic.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.core.assets.ZalmerioAssetsManager;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssetActionRequest<A extends Asset<?>> implements Serializable, Cloneable {
    private static final long serialVersionUID = -8441348687406140626L;

    protected Collection<A> assets;
    protected String type;
    protected JsonNode json;
    protected AssetFilter filter;
    protected Object data;

    /**
     * Because it is transient and JsonIgnore, the manager is left out of both Java serialization
     * and Jackson output. After a round trip it is null, and AbstractAssetAction then uses the
     * shared instance.
     */
    @JsonIgnore
    protected transient ZalmerioAssetsManager assetsManager;

    /**
     * Object.clone makes a shallow copy, so the clone shares the same assets collection, JSON
     * node, filter and data references.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
