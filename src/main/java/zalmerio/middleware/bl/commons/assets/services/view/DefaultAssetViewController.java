/*
 * Default view controller that wraps each asset in an AssetZalmeRioView carrying the stored
 * definition, and serves item actions from the stored service data. Depending on the constructor,
 * either field may stay null. getItemView then builds views without a definition, and
 * getItemActions returns an empty wrapper.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;

public class DefaultAssetViewController<A extends Asset<?>> implements AssetViewController<A>
{
	protected AssetDefinition<A> definition;

	protected AsseViewServiceData data;

	public DefaultAssetViewController()
	{
	}

	public DefaultAssetViewController(AssetDefinition<A> definition)
	{
		this.definition = definition;
	}
	
	public DefaultAssetViewController(AssetDefinition<A> definition, AsseViewServiceData data)
	{
		this.definition = definition;
		this.data = data;
	}

	@Override
	public AssetItemViewResponse getItemView(AssetViewRequest viewRequest, A asset)
	{
		// The definition may be null; the view then uses the asset type as its display name.
		AssetZalmeRioView<A> view = new AssetZalmeRioView<>(asset, definition);
		AssetItemViewResponse response = new AssetItemViewResponse();
		response.setView(view);
		return response;
	}

	@Override
	public AssetsViewActionsWrapper getItemActions(AssetViewRequest viewRequest)
	{
		AssetsViewActionsWrapper result = new AssetsViewActionsWrapper();
		if (data != null && data.getItemActions() != null)
		{
			// Returns the configured wrapper instance itself, so callers share it with the service
			// data.
			result = data.getItemActions();
		}
		return result;
	}
}
