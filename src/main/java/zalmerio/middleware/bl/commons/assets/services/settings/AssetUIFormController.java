/*
 * Contract for building a data form from an asset and applying submitted form data back to that
 * asset.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import zalmerio.common.assets.Asset;

public interface AssetUIFormController<A extends Asset<?>> {
	public AssetUIFormResponse getForm(A asset);
	public A updateAsset(A asset, AssetUIFormData data);
}
