/*
 * Supplies an AssetCruder typed to the asset type A.
 */
package zalmerio.common.assets.definition;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;

public interface AssetCruderFactory<A extends Asset<?>> {

    AssetCruder<A> createAssetCruder();

}
