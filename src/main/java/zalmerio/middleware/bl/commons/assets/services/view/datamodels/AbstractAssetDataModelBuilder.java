/*
 * Provides the shared flow for builders that turn assets into a view data model. buildDataModel
 * stores the request and an actions API in fields, fills in the assets by running the request's
 * filter when none were given, and then passes the request to the subclass's buildViewDataModel.
 * convertAssetsToViews is a helper for subclasses that maps each asset to the view made by its
 * type's "viewService".
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.assets.services.view.AssetItemViewResponse;
import zalmerio.middleware.bl.commons.assets.services.view.AssetViewRequest;
import zalmerio.middleware.bl.commons.assets.services.view.AssetViewService;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public abstract class AbstractAssetDataModelBuilder implements AssetDataModelBuilder {

	/**
	 * Set on each buildDataModel call; convertAssetsToViews reads this field's context, so it only
	 * works after buildDataModel has run.
	 */
	@JsonIgnore
	protected AssetDataModelBuilderRequest request;
	
	@JsonIgnore
	protected AssetsActionsAPI<Asset<?>> api;

	@Override
	public Object buildDataModel(AssetDataModelBuilderRequest request) {
		this.request = request;
		api = new AssetsActionsAPI<>(this.request.getContext());

		if (this.request.getAssets() == null) {
			// The clone is shallow, so the caller's request keeps its null assets while this
			// builder works on a copy that holds the search result.
			this.request = this.request.clone();
			updateRequestWithAssets(this.request);
		}

		return buildViewDataModel(this.request);
	}
	
	protected void updateRequestWithAssets(AssetDataModelBuilderRequest request) {
		// Without a filter the assets stay null, and subclasses treat that as having no assets.
		if (request.getAssetsFilter() == null) {
			return;
		}
		
		Collection<? extends Asset<?>> col = api.assetSearch(request.getAssetsFilter());
		
		request.setAssets(col);
	}
	
	protected Collection<ZalmerioView> convertAssetsToViews(Collection<? extends Asset<?>> col) {
		Collection<ZalmerioView> list = new ArrayList<>();
		
		if (col != null) {
			AssetsActionsAPI<Asset<?>> api = new AssetsActionsAPI<>(request.getContext());
			AssetViewRequest viewRequest = new AssetViewRequest();
			
			for (Asset<?> asset : col) {
				
				@SuppressWarnings("unchecked")
				AssetViewService<Asset<?>> assetService = (AssetViewService<Asset<?>>) api.getAssetDefinition(asset.type()).assetServiceFactory().createAssetService("viewService");
				
				 AssetItemViewResponse itemView;
				 
				// Assets whose type gives no view service, or whose item view or view is null, are
				// left out, so the result can be shorter than the input.
				if (assetService != null) {
					itemView = assetService.createViewFactory().getItemView(viewRequest, asset);
					
					if (itemView != null && itemView.getView() != null) {
						list.add(itemView.getView());
					}
				}
			}			
		}
		
		return list;
	}	
	
	protected abstract Object buildViewDataModel(AssetDataModelBuilderRequest request);
}
