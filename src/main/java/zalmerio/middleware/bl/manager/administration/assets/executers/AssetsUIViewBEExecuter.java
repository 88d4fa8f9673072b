/*
 * Builds a view of assets from a "uiView" asset chosen by view type. That view asset's data-model
 * builder turns a filter or a given collection of assets into a model. Its UI view representation
 * then turns the model into a ZalmerioView. buildModel calls init, which creates assetAPI and
 * looks up the view asset that buildViewModel later reads. When no view asset is found, the model
 * is a plain search by assetFilter, and buildViewModel returns it unchanged.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import java.util.Collection;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.assets.services.view.AssetUIView;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilder;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilderRequest;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class AssetsUIViewBEExecuter extends ViewBEExecuter {
	protected AssetFilter assetFilter;
	protected Collection<Asset<?>> assets;
	protected String viewType;
	protected AssetUIView viewAsset;
	protected AssetsActionsAPI<Asset<?>> assetAPI = null;
	/**
	 * Typed for view assets; used both to fetch the view asset and to supply the context for the
	 * model request.
	 */
	protected AssetsActionsAPI<AssetUIView> api = null;
	/**
	 * Only set by setAssetType or a subclass; passed through to the model request.
	 */
	protected String assetType;

	/**
	 * Filter-based view; assets stays null unless set later.
	 */
	public AssetsUIViewBEExecuter(AssetFilter assetFilter, String viewType) {
		super();
		this.assetFilter = assetFilter;
		this.viewType = viewType;
	}
	/**
	 * View of an explicit collection; assetFilter stays null unless set later.
	 */
	public AssetsUIViewBEExecuter(Collection<Asset<?>> assets, String viewType) {
		super();
		this.assets = assets;
		this.viewType = viewType;
	}

	public void init() {
        this.assetAPI = this.createAssetAPI();
		initViewAsset();
	}

	protected void initViewAsset() {
		api = assetAPI.createAssetsActionsAPI();
        AssetIdBuilder idBuilder = AssetIdBuilder.newBuilder().type("uiView");
        // A missing view type falls back to ViewType.Simple, so the lookup id is built from type
        // "uiView" with that name as id.
        if (viewType == null) {
        		viewType = ViewType.Simple.toString();
        }
		if (viewType != null)
			idBuilder.id(viewType);
		String viewId = idBuilder.build();
		// May be null when no view asset has that id; buildModel then falls back to a search.
		AssetUIView uiView = api.getAsset(viewId);
		setViewAsset(uiView);
	}

	@Override
	protected Object buildModel() throws Exception {
		// Because init runs here, any assetAPI or viewAsset set through the setters beforehand is
		// replaced.
		init();
		if (viewAsset == null) {
			// Without a view asset, only assetFilter is used; the assets collection is ignored
			// here.
			return this.assetAPI.assetSearch(assetFilter);
		}
		

		AssetDataModelBuilder viewDataBuilder = viewAsset.createViewDataBuilder();
		// The request carries both the filter and the explicit assets, and the builder decides
		// what to use.
		AssetDataModelBuilderRequest request = new AssetDataModelBuilderRequest();		
		request.setContext(api.getContext());
		request.setAssetsFilter(assetFilter);
		request.setAssetType(assetType);
		request.setAssets(assets);
		return viewDataBuilder.buildDataModel(request);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object buildViewModel(Object model) throws Exception {
		if (viewAsset != null) {
			ViewRepresentation uiView = viewAsset.createUIView();
			if (uiView != null) {
				// Only AbstractViewRepresentation instances get a fresh UserData before building.
				if (uiView instanceof AbstractViewRepresentation) {
					((AbstractViewRepresentation) uiView).setUserData(new UserData());
				}
				ZalmerioView zalmerioView = uiView.buildViewFromModel(model);
				return zalmerioView;
			}
		}
		// Reached when there is no view asset or it yields no UI view, so the raw model is the
		// result.
		return model;
	}

	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		// The filter is serialized to JSON for the audit text.
		return new AuditMessage("Asset view type: " + viewType + "asset filter: " + JSONUtil.stringify(assetFilter),
				AuditActionType.VIEW, AuditActionContext.ASSETS);
	}
	public void setAssetFilter(AssetFilter assetFilter) {
		this.assetFilter = assetFilter;
	}
	public void setAssets(Collection<Asset<?>> assets) {
		this.assets = assets;
	}
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
	public void setViewAsset(AssetUIView viewAsset) {
		this.viewAsset = viewAsset;
	}
	public void setAssetAPI(AssetsActionsAPI<Asset<?>> assetAPI) {
		this.assetAPI = assetAPI;
	}
	public void setApi(AssetsActionsAPI<AssetUIView> api) {
		this.api = api;
	}
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}
}
