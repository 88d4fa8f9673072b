/*
 * Asset type that builds a UI view and its data-model builder from legacy objects, and answers
 * which item actions a view supports. createUIView fetches the object stored under the uiView
 * legacy type. When that object is an AbstractViewRepresentation, it is bound to this asset's id
 * and given a new AssetUIView as its action-type handler. createViewDataBuilder resolves a builder
 * from the dataLogic data and falls back to SimpleAssetDataModelBuilder. The two handler methods
 * find the view controller for the definition of an AssetZalmeRioView data-model object and turn
 * its click or double-click action refs into ids.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.legacy.LegacyAsset;
import zalmerio.middleware.bl.commons.assets.services.UIAssetServicesUtil;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilder;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.SimpleAssetDataModelBuilder;
import zalmerio.middleware.bl.commons.view.AbstractViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypeHandler;
import zalmerio.middleware.bl.commons.view.common.SupportedActionTypesRequest;

/**
 * <pre>
 * Represents type of asset for ui view.
 * 
 */
public class AssetUIView extends LegacyAsset<AsseUIViewData> implements SupportedActionTypeHandler
{
	/**
	 * Legacy type key under which createUIView looks up the view representation object.
	 */
	public static final String			UI_VIEW_LEGACY_TYPE					= "uiView";
	/**
	 * Legacy type key used together with the dataLogic data to look up the data-model builder.
	 */
	public static final String			UI_DATA_LOGIC_BUILDER_LEGACY_TYPE	= "uiDataLogicBuilder";
	
	private static final long serialVersionUID = -3930698818935756259L;

	public ViewRepresentation createUIView()
	{
		ViewRepresentation legacyObject = getLegacyObject(UI_VIEW_LEGACY_TYPE);
		if (legacyObject instanceof AbstractViewRepresentation)
		{
			AbstractViewRepresentation viewRep = (AbstractViewRepresentation) legacyObject;
			viewRep.setModelConfKey(id());
			// The handler is a new, empty AssetUIView rather than this instance; its handler
			// methods read only the request, not any asset data.
			viewRep.setActionTypeHandler(new AssetUIView());
		}
		return legacyObject;
	}

	public AssetDataModelBuilder createViewDataBuilder()
	{
		// Calls getDataLogic() on data, so data must be non-null here. A null lookup result falls
		// back to the simple builder.
		AssetDataModelBuilder legacyObject = getLegacyObject(data.getDataLogic(), UI_DATA_LOGIC_BUILDER_LEGACY_TYPE);
		if(legacyObject == null)
		{
			legacyObject = new SimpleAssetDataModelBuilder();
		}
		return legacyObject;
	}

	
	@Override
	public List<String> getItemActionResponses(SupportedActionTypesRequest request)
	{

		List<String> result = new ArrayList<>();
		// Any other data-model object, including null, yields an empty list.
		if (request.getDataModelObject() instanceof AssetZalmeRioView)
		{
			AssetDefinition assetDefinition = ((AssetZalmeRioView) request.getDataModelObject()).getDefinition();
			// A null controller also leaves the result empty.
			AssetViewController<Asset<?>> assetViewController = UIAssetServicesUtil.getAssetViewController(assetDefinition);
			if (assetViewController != null)
			{
				// A fresh, empty request is passed, so controllers get no request details.
				AssetsViewActionsWrapper itemActions = assetViewController.getItemActions(new AssetViewRequest());
				// With DefaultAssetViewController the wrapper is non-null. When no actions are
				// configured it is an empty wrapper whose click collection is null, which gives an
				// empty result.
				Collection<AssetRef<?>> itemClickActions = itemActions.getItemClickActions();
				if (itemClickActions != null)
				{
					for (AssetRef<?> itemClickAction : itemClickActions)
					{
						// Only each ref's id is collected, in iteration order; for example, refs
						// with ids a and b give [a, b].
						result.add(itemClickAction.id());
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public String getDoubleClickActionResponses(SupportedActionTypesRequest request)
	{
		// Returns null unless the object is an AssetZalmeRioView whose controller provides a
		// double-click action.
		if (request.getDataModelObject() instanceof AssetZalmeRioView)
		{
			AssetDefinition assetDefinition = ((AssetZalmeRioView) request.getDataModelObject()).getDefinition();
			
			AssetViewController<Asset<?>> assetViewController = UIAssetServicesUtil.getAssetViewController(assetDefinition);
			if (assetViewController != null)
			{
				AssetsViewActionsWrapper itemActions = assetViewController.getItemActions(new AssetViewRequest());
				AssetRef<?> itemClickActions = itemActions.getItemDoubleClickAction();
				if (itemClickActions != null)
				{
					// The single double-click ref is reduced to its id.
					return itemClickActions.id();
				}
			}
		}
		
		return null;
	}

}
