/*
 * Asset service whose createViewFactory builds a DefaultAssetViewController from this service's
 * definition and AsseViewServiceData, so configured item actions reach that controller.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.AssetService;

public class AssetViewService<A extends Asset<?>> extends AssetService<A, AsseViewServiceData>
{

	private static final long	serialVersionUID	= 8681844766066290343L;

	// ======================== target view controller object defining
	public AssetViewController<A> createViewFactory()
	{
		return new DefaultAssetViewController<>(this.getDefinition(), this.getData());
	}

}
