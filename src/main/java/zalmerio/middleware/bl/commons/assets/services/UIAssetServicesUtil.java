/*
 * Static helpers that reach an asset's UI services through its definition's service factory. The
 * two getters look up the form or view service by name and return the controller it builds,
 * returning null at any missing link: definition, factory or service. convertAssetToView starts
 * from an asset instead, finding its definition by the asset's type and rendering the asset's item
 * view. DefaultAssetUIFormController uses that view as the object form values are read from and
 * written to.
 */
package zalmerio.middleware.bl.commons.assets.services;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.definition.AssetServiceFactory;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.assets.UIAssetsConstants;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormController;
import zalmerio.middleware.bl.commons.assets.services.settings.AssetUIFormService;
import zalmerio.middleware.bl.commons.assets.services.view.AssetItemViewResponse;
import zalmerio.middleware.bl.commons.assets.services.view.AssetViewController;
import zalmerio.middleware.bl.commons.assets.services.view.AssetViewRequest;
import zalmerio.middleware.bl.commons.assets.services.view.AssetViewService;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class UIAssetServicesUtil {
	public static <A extends Asset<?>> AssetUIFormController<A> getAssetServiceController(AssetDefinition<A> def) {
		if(def != null) {
			AssetServiceFactory<A> assetAssetServiceFactory = def.assetServiceFactory();
			if(assetAssetServiceFactory != null) {
				// The unchecked cast assumes the factory returns an AssetUIFormService for this
				// name; any other type fails with ClassCastException here.
				AssetUIFormService<A> assetService = (AssetUIFormService<A>) assetAssetServiceFactory.createAssetService(UIAssetsConstants.UI_FORM_ASSET_SERVICE);
				if(assetService != null) {
					return assetService.createUIFormFactory();
				}
			}
		}
		return null;
	}

	public static <A extends Asset<?>> AssetViewController<A> getAssetViewController(AssetDefinition<A> def) {
		if(def != null) {
			AssetServiceFactory<A> assetAssetServiceFactory = def.assetServiceFactory();
			if(assetAssetServiceFactory != null) {
				// Same cast rule as the form service, here for AssetViewService.
				AssetViewService<A> assetService = (AssetViewService<A>) assetAssetServiceFactory.createAssetService(UIAssetsConstants.UI_VIEW_ASSET_SERVICE);
				if(assetService != null) {
					return assetService.createViewFactory();
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Returns null when there is no view service, or when the item view or its view is null;
	 * unlike the getters above it does not check the asset, definition or factory for null, so a
	 * null in that chain throws NullPointerException.
	 */
	public static ZalmerioView convertAssetToView(Asset<?> asset) {
		AssetsActionsAPI<Asset<?>> api = new AssetsActionsAPI<>();
		AssetViewService<Asset<?>> assetService = (AssetViewService<Asset<?>>) api.getAssetDefinition(asset.type()).assetServiceFactory().createAssetService(UIAssetsConstants.UI_VIEW_ASSET_SERVICE);
		if(assetService != null) {
			// The request is passed exactly as constructed; nothing here sets its fields.
			AssetViewRequest viewRequest = new AssetViewRequest();
			AssetItemViewResponse itemView = assetService.createViewFactory().getItemView(viewRequest, asset);
			if(itemView != null && itemView.getView() != null) {
				return itemView.getView();
			}
		}

		return null;
	}
}
