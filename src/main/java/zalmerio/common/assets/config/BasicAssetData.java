/*
 * Base asset payload with no fields. Its clone() returns a shallow copy typed as BasicAssetData,
 * for subclasses to build on.
 */
package zalmerio.common.assets.config;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BasicAssetData implements AssetData {
    private static final long serialVersionUID = 9115145345741058357L;

    @Override
    public BasicAssetData clone() throws CloneNotSupportedException {
        return (BasicAssetData) super.clone();
    }
}
