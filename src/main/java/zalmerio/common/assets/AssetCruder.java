package zalmerio.common.assets;

/**
 * An interface that is responsible for saving changes in assets. in addition it
 * extends the {@link AssetSearch} interface to be able to search and return
 * relevant assets
 * 
 *
 * @param <A>
 */
public interface AssetCruder<A extends Asset<?>> extends AssetSearch<A>, Cloneable
{
	/**
	 * marks a new asset to be saved
	 *
	 * @param asset
	 */
	void addAsset(A asset);

	/**
	 * save changes to an asset
	 *
	 * @param asset
	 */
	void updateAsset(A asset);

	/**
	 * removes an asset
	 *
	 * @param filter
	 * @return
	 */
	boolean removeAsset(AssetFilter filter);

	/**
	 * Delegates to the single-id search, so an implementation only has to provide assetSearch.
	 */
	default A getAsset(String id) {
		return assetSearch(id);
	}

	/**
	 * initiate the cruder
	 *
	 */
	default void init() {
	}
}
