package zalmerio.common.assets;

import java.util.Collection;
import java.util.HashSet;

import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.config.BasicAssetGroupData;

/**
 * A basic asset group implementation that keeps other {@link AssetRef} in a
 * collection
 * 
 * 
 *
 * @param <C>
 */
public class BasicAssetGroup<C extends BasicAssetGroupData> extends BasicAsset<C> implements AssetGroup<C>
{

	private static final long serialVersionUID = 6319525924890390814L;

	public BasicAssetGroup()
	{
		super();
	}

	public BasicAssetGroup(AssetMetadata meta, C data)
	{
		super(meta, data);
	}

	/**
	 * Ensure the {@link BasicAssetGroupData#items} collection is intialized
	 * 
	 */
	protected void createItems()
	{
		if (this.data.items() == null)
		{
			// A HashSet drops refs with an id that is already present, because AssetRef equality
			// is by id.
			this.data.setItems(new HashSet<AssetRef<?>>());
		}
	}

	/**
	 * Makes sure its safe to use the items collection
	 * 
	 */
	protected void verifyItems()
	{
		// The same check that createItems repeats; both assume data itself is non-null.
		if (this.data.items() == null)
		{
			createItems();
		}
	}

	@Override
	public Collection<AssetRef<?>> items()
	{
		verifyItems();
		return this.data.items();
	}

	@Override
	public void addItems(Collection<AssetRef<?>> items)
	{
		verifyItems();
		// A null items argument throws NullPointerException.
		this.data.items().addAll(items);
	}

	@Override
	public void removeItems(Collection<String> itemsIds)
	{
		// Nothing is created when empty, so removing from an uninitialized group does nothing.
		if (this.data.items() != null)
		{
			Collection<AssetRef<?>> items = this.data.items();
			// match by the referenced id, since the items hold AssetRef and not String
			items.removeIf(item -> item.id() != null && itemsIds.contains(item.id()));
		}
	}
}
