/*
 * Holds what a view controller returns for one asset item: the view and an actions wrapper.
 * DefaultAssetViewController.getItemView sets only the view, so the wrapper stays null.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class AssetItemViewResponse
{
	protected ZalmerioView view;

	protected AssetsViewActionsWrapper actionsWrapper;

	public void setView(ZalmerioView view)
	{
		this.view = view;
	}

	public void setActionsWrapper(AssetsViewActionsWrapper actionsWrapper)
	{
		this.actionsWrapper = actionsWrapper;
	}
	
	public ZalmerioView getView()
	{
		return view;
	}
	
	public AssetsViewActionsWrapper getActionsWrapper()
	{
		return actionsWrapper;
	}

}
