/*
 * Builds a flat list data model that holds one view for each asset that has a view service and a
 * non-null view.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class SimpleAssetDataModelBuilder extends AbstractAssetDataModelBuilder {
		
	@Override
	protected Object buildViewDataModel(AssetDataModelBuilderRequest request) {
		
		ListDataModel listDataModel = new ListDataModel();
		
		// Null assets give a list data model whose list was never set.
		if (request.getAssets() != null) {
			
			Collection<ZalmerioView> views = convertAssetsToViews(request.getAssets());
			// The list returned by convertAssetsToViews is reused as it is; any other collection
			// is copied.
			listDataModel.setList(views instanceof List<?> viewAsList? (List<Object>)viewAsList : new ArrayList<>(views));
		}
		
		return listDataModel;
	}
}
