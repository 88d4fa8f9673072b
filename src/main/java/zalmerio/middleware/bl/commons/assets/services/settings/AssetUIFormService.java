/*
 * Asset service returned for the form service name; each createUIFormFactory call builds a new
 * DefaultAssetUIFormController from this service's data and definition.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.AssetService;

public class AssetUIFormService<A extends Asset<?>> extends AssetService<A, AssetUIFormServiceData> {
	private static final long serialVersionUID = -4970739050261765255L;
	public AssetUIFormController<A> createUIFormFactory() {
		return new DefaultAssetUIFormController<>(data(), this.getDefinition());
	}
}
