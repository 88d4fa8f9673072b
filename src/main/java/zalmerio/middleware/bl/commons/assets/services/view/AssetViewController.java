package zalmerio.middleware.bl.commons.assets.services.view;

import zalmerio.common.assets.Asset;

/**
 * <pre>
 * Controls ui representation logic of asset definition
 * 
 * @see AssetViewService
 */
public interface AssetViewController<A extends Asset<?>> {

	/**
	 * Builds the view for a single asset item.
	 */
	public AssetItemViewResponse getItemView(AssetViewRequest viewRequest, A asset);

	/**
	 * Returns the actions that apply to items of this definition.
	 */
	public AssetsViewActionsWrapper getItemActions(AssetViewRequest viewRequest);
	

}
