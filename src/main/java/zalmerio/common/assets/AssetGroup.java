package zalmerio.common.assets;

import java.util.Collection;

import zalmerio.common.assets.config.AssetData;

/**
 * An Asset that groups other assets together is an asset group. provides the
 * ability to add and remove items from the group
 * 
 * 
 *
 * @param <D>
 */
public interface AssetGroup<D extends AssetData> extends Asset<D>
{

	/**
	 * The collection of all of the items in the group
	 * 
	 * @return
	 */
	Collection<AssetRef<?>> items();

	/**
	 * Adds new items to the group
	 * 
	 * @param items
	 */
	void addItems(Collection<AssetRef<?>> items);

	/**
	 * Removes items from the group based on their ids
	 * 
	 * @param itemsIds
	 */
	void removeItems(Collection<String> itemsIds);
}
