/*
 * Carries the inputs to a data model builder: the asset context used for API calls, either a ready
 * collection of assets or a filter used to search for them, and an asset type that the form
 * builder uses when no asset is given. clone is a shallow Object.clone, so the copy shares its
 * context, filter and asset collection with the original.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import java.util.Collection;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.core.assets.AssetContext;

public class AssetDataModelBuilderRequest implements Cloneable {

	protected AssetContext context;
	protected AssetFilter assetsFilter;
	protected Collection<? extends Asset<?>> assets;
	
	protected String assetType;
	
	@Override
	public AssetDataModelBuilderRequest clone() {
		
		try {
			return (AssetDataModelBuilderRequest) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void setContext(AssetContext context) {
		this.context = context;
	}

	public void setAssetsFilter(AssetFilter assetsFilter) {
		this.assetsFilter = assetsFilter;
	}

	public void setAssets(Collection<? extends Asset<?>> assets) {
		this.assets = assets;
	}
	
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}
	
	public AssetContext getContext() {
		return context;
	}

	public AssetFilter getAssetsFilter() {
		return assetsFilter;
	}

	public Collection<? extends Asset<?>> getAssets() {
		return assets;
	}
	
	public String getAssetType() {
		return assetType;
	}
}
