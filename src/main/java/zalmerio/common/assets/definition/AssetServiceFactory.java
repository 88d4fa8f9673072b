/*
 * Returns the asset service for a given service-type key, such as the keys in AssetServiceTypes.
 * The result is typed as whichever AssetService subclass the caller expects.
 */
package zalmerio.common.assets.definition;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;
import zalmerio.common.assets.services.basic.AssetService;

public interface AssetServiceFactory<A extends Asset<?>> {

    <AssetServiceImpl extends AssetService<A, ? extends AssetDefinitionServiceData>> AssetServiceImpl createAssetService(String serviceType);

}
