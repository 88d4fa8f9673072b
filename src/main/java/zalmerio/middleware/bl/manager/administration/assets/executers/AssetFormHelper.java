/*
 * Applies a map of form values to an asset through its type's UI form service. When no asset is
 * given, it first creates a blank one from the definition of the given type. The updated asset, or
 * null when neither an asset nor a definition exists, is returned.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormController;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormData;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormService;

public class AssetFormHelper {
	public static Asset<?> getUpdatedAssetFromMapValues (Asset<?> asset, Map<String,Object> values, String type, AssetsActionsAPI<Asset<?>> assetAPI) throws Exception {
		// A null asset is replaced by a new one from the type's factory; if no definition exists
		// for type, asset stays null and is returned untouched.
		if (asset == null) {
			AssetDefinition<Asset<?>> assetDefinition= assetAPI.getAssetDefinition(type);
    		if (assetDefinition != null) asset = assetDefinition.assetFactory().createAsset();
		}
		if (asset != null) {
			@SuppressWarnings("unchecked")
			AssetUIFormService<Asset<?>> assetService = (AssetUIFormService<Asset<?>>) assetAPI.getAssetDefinition(asset.type()).assetServiceFactory().createAssetService("uiFormService");
			AssetUIFormController<Asset<?>> uiFormFactory =  assetService.createUIFormFactory();
			AssetUIFormData data= AssetUIFormData.builder().values(values).build();
			// updateAsset's return value replaces the input, so callers must use the returned
			// asset.
			asset=uiFormFactory.updateAsset(asset,data);
		}
		return asset;
	}

}
