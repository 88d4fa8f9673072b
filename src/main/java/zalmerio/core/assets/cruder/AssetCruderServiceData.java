/*
 * Service data for DefaultAssetCruderService, which adds to the definition service data an
 * optional reference to an AssetCruderCreator asset.
 */
package zalmerio.core.assets.cruder;

import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;

public class AssetCruderServiceData extends AssetDefinitionServiceData {

    private static final long serialVersionUID = -1444858391100590106L;

    /**
     * When set and resolvable, this reference is used before any cruder configuration.
     */
    protected AssetRef<AssetCruderCreator> cruderRef;

    public AssetCruderServiceData() {
    }

    public void setCruderRef(AssetRef<AssetCruderCreator> cruderRef) {
        this.cruderRef = cruderRef;
    }

    public AssetRef<AssetCruderCreator> getCruderRef() {
        return cruderRef;
    }
}
