package zalmerio.common.assets;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * A Data representation of an {@link AssetCollection}
 * 
 * 
 *
 * @param <A>
 */
public class AssetCollectionData<A extends Asset> extends BasicAssetData
{
	private static final long serialVersionUID = -536370125099236964L;

	/**
	 * Replaces the list reference without copying it, so the caller's list becomes the live
	 * collection.
	 */
	public void setAssets(List<A> assets) {
		this.assets = assets;
	}

	/**
	 * The assets in this collection
	 */
	protected List<A> assets = new ArrayList<A>();
	
	/**
	 * Returns the live list, so callers' changes alter this collection directly.
	 */
	public List<A> getAssets() {
		return assets;
	}
	
}
