/*
 * Builds a form data model for a single asset: either the first asset of the request or, when
 * there are no assets, only the request's asset type. The form comes from the type's
 * "uiFormService", and its fields are filled from the values returned with it.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormController;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormResponse;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormService;
import zalmerio.middleware.bl.commons.forms.pojo.DataForm;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

public class FormAssetDataModelBuilder extends AbstractAssetDataModelBuilder {

	@Override
	protected Object buildViewDataModel(AssetDataModelBuilderRequest request) {
	
		// An empty collection is treated like a missing one, since it has no first asset.
		if (request.getAssets() != null && !request.getAssets().isEmpty()) {
			
			// we take the first asset, ignoring all others
			Asset<?> asset = request.getAssets().stream().findFirst().get();
			
			return getForm(request, asset.type(), asset);
		}
		
		// With no assets, the request's asset type must be set, and the form service receives a
		// null asset.
		return getForm(request, request.getAssetType(), null);
	}
	
	protected Object getForm(AssetDataModelBuilderRequest request, String assetType, Asset<?> asset) {
		
		Form form = null;
		
		@SuppressWarnings("unchecked")
		AssetUIFormService<Asset<?>> assetService = (AssetUIFormService<Asset<?>>) api.getAssetDefinition(assetType).assetServiceFactory().createAssetService("uiFormService");
		
		AssetUIFormController<Asset<?>> uiFormFactory = assetService.createUIFormFactory();
		AssetUIFormResponse res = uiFormFactory.getForm(asset);
		
		DataForm dataForm = res.getDataForm();
		
		// Without a data form the result is null; otherwise the form's fields are overwritten with
		// the returned values.
		if (dataForm != null) {
			form = dataForm.getForm();
			
			Map<String, Object> map = dataForm.getValues();
			
			form.updateAllFieldValues(map);
		}
		
		return form;
	}
}
