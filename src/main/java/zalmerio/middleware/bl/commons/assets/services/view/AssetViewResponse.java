/*
 * Holds a single ZalmerioView for an asset view result; it is null until setView is called.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class AssetViewResponse
{
	protected ZalmerioView view;

	public void setView(ZalmerioView view)
	{
		this.view = view;
	}
	
	public ZalmerioView getView()
	{
		return view;
	}
}
