package zalmerio.common.assets;

import java.util.Collection;

/**
 * An interface the preforms get operation over a group of assets
 * 
 * can get all assets based on some filter, or use a direct id to get a single
 * result
 * 
 *
 * @param <A>
 */
public interface AssetSearch<A extends Asset<?>>
{
	/**
	 * Get all assets based on an asset filter
	 *
	 * @param assetFilter
	 * @return
	 */
	Collection<A> assetsSearch(AssetFilter assetFilter);

	/**
	 * Gets a single asset based on id
	 *
	 * @param assetId
	 * @return
	 */
	A assetSearch(String assetId);
}
