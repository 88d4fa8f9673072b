package zalmerio.middleware.bl.manager.administration.assets.pojo;

import zalmerio.common.assets.AssetFilter;

/**
 * The body of an asset action request from the UI: the filter that selects the assets the action
 * runs on (none selects all).
 */
public class UIActionRequest {

	protected AssetFilter assetFilter;

	public AssetFilter getAssetFilter() {
		return assetFilter;
	}

	public void setAssetFilter(AssetFilter assetFilter) {
		this.assetFilter = assetFilter;
	}
}
