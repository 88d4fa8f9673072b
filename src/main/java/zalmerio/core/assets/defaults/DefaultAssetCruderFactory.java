/*
 * Supplies the default cruder, a SimpleAssetCruder backed by a CacheAssetCruder.
 */
package zalmerio.core.assets.defaults;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.definition.AssetCruderFactory;
import zalmerio.core.assets.cruder.CacheAssetCruder;
import zalmerio.core.assets.cruder.SimpleAssetCruder;

public class DefaultAssetCruderFactory <A extends Asset<?>> implements AssetCruderFactory<A> {

	@Override
	public AssetCruder<A> createAssetCruder() {
		// A new cruder pair is created on each call.
		return new SimpleAssetCruder<A>( new CacheAssetCruder());
	}

}
