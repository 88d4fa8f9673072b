package zalmerio.common.assets;

/**
 * Helper class for using and caching predefined {@link AssetFilter} objects
 * 
 *
 */
public class AssetFilters
{

	// all asset filter
	private static final AssetFilter ALL_FILTER = AssetFilter.builder().query("*").build();

	// Component only asset filter
	private static final AssetFilter ALL_COMPONENT_FILTER = AssetFilter.builder()
			.systemType(AssetSystemType.COMPONENT).build();

	// Services only asset filter
	private static final AssetFilter ALL_SERVICES_FILTER = AssetFilter.builder().systemType(AssetSystemType.SERVICE)
			.build();

	// Infra only asset filter
	private static final AssetFilter ALL_INFRA_FILTER = AssetFilter.builder().systemType(AssetSystemType.INFRA).build();

	/**
	 * Returns a new instance of the filter for all assets
	 * 
	 * @return
	 */
	public static AssetFilter allFilter()
	{
		// The cached filters are mutable, so each caller gets a clone to keep the shared instance
		// unchanged.
		return ALL_FILTER.clone();
	}

	/**
	 * Returns a new instance of the filter for component assets only
	 * 
	 * @return
	 */
	public static AssetFilter componentFilter()
	{
		return ALL_COMPONENT_FILTER.clone();
	}

	/**
	 * Returns a new instance of the filter for service assets only
	 * 
	 * @return
	 */
	public static AssetFilter serviceFilter()
	{
		return ALL_SERVICES_FILTER.clone();
	}

	/**
	 * Returns a new instance of the filter for infra assets only
	 * 
	 * @return
	 */
	public static AssetFilter infraFilter()
	{
		return ALL_INFRA_FILTER.clone();
	}

	/**
	 * Returns a new instance of the filter for all assets of a certain asset type
	 * 
	 * @return
	 */
	public static AssetFilter allFilterByType(String assetType)
	{
		// Built fresh each call because the type varies. The "*" query makes isAll() true, so
		// Asset.accept accepts every asset without checking the type.
		return AssetFilter.builder().assetType(assetType).query("*").build();
	}
}
