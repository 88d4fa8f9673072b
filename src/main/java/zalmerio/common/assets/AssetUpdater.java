package zalmerio.common.assets;

import zalmerio.common.assets.config.AssetData;

/**
 * An interface that can edit and modify the asset used to implement it
 *
 * @param <D>
 */
public interface AssetUpdater<D extends AssetData>
{

	/**
	 * Replaces the whole data object and does not merge it.
	 */
	void updateDate(D data);

	void updateId(String id);

	void updateName(String name);

	void updateType(String type);
}
