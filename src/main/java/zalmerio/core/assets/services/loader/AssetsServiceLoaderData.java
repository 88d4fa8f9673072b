/*
 * Service data for AssetServiceLoader. cruder describes the legacy cruder used to load external
 * assets, and resourcePath is the base, whose placeholders are filled in, to which resource
 * locations are appended.
 */
package zalmerio.core.assets.services.loader;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;
import zalmerio.core.assets.legacy.LegacyAssetData;

public class AssetsServiceLoaderData extends AssetDefinitionServiceData {
    private static final long serialVersionUID = -4816860226008493359L;


    protected LegacyAssetData cruder;
    protected String resourcePath;

    public void setCruder(LegacyAssetData cruder) {
        this.cruder = cruder;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public LegacyAssetData getCruder() {
        return cruder;
    }

    public String getResourcePath() {
        return resourcePath;
    }

}
