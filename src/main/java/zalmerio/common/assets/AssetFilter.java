package zalmerio.common.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Set;

/**
 * A filter representation which helps limit a group of assets behaves to a more
 * specific collection
 * 
 * 
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssetFilter implements Serializable, Cloneable
{

	private static final long serialVersionUID = 6069655096611653321L;
	/**
	 * An Asset type this filter looks for
	 */
	protected String assetType;

	/**
	 * Multiple asset types fot the filter
	 */
	protected Set<String> assetTypes;

	/**
	 * A specific id for an Asset
	 */
	protected String assetId;

	/**
	 * Multiple ids of Assets
	 */
	protected Set<String> assetIds;

	/**
	 * A specific name for an Asset
	 */
	protected String assetName;

	/**
	 * A {@link AssetSystemType} for the Asset
	 */
	protected AssetSystemType systemType;

	/**
	 * Multiple {@link AssetSystemType} for the Asset
	 */
	protected Set<AssetSystemType> systemTypes;

	/**
	 * A query string to filter the assets
	 */
	protected String query;

	/**
	 * Init the filter with asset type and id
	 * 
	 * @param assetType
	 * @param assetId
	 */
	public AssetFilter(String assetType, String assetId)
	{
		this.assetType = assetType;
		this.assetId = assetId;
	}

	/**
	 * Init the filter with asset id
	 * 
	 * @param assetId
	 */
	public AssetFilter(String assetId)
	{
		this.assetId = assetId;
	}

	/**
	 * Checks if the filter will allow all types
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isAll()
	{
		// Only an exact "*" query with no asset id counts as "all"; assetIds, types and name are
		// ignored here.
		return assetId == null && query != null && query.equals("*");
	}

	@Override
	public AssetFilter clone()
	{
		try
		{
			// A shallow copy: the type, id and system-type sets stay shared with the original.
			return (AssetFilter) super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generates a filter for a specific id
	 * 
	 * @param assetId
	 * @return
	 */
	public static AssetFilter idFilter(String assetId)
	{
		return builder().assetId(assetId).build();
	}

	/**
	 * Check if the filter contains the asset type
	 * 
	 * @param type
	 * @param undefinedResult
	 * @return
	 */
	public boolean containsType(String type, boolean undefinedResult)
	{
		// The single assetType matches without regard to case, but assetTypes entries must match
		// exactly.
		return containsKey(type, this.assetType, this.assetTypes, undefinedResult);
	}

	/**
	 * Check if the filter contains the system type
	 * 
	 * @param type
	 * @param undefinedResult
	 * @return
	 */
	public boolean containsSystemType(AssetSystemType type, boolean undefinedResult)
	{
		// With no system type criteria the caller's undefinedResult decides.
		if (this.systemType == null && this.systemTypes == null)
		{
			return undefinedResult;
		}
		// Reference comparison is correct for enum constants; a null type matches when systemType
		// is null and systemTypes is not.
		if (this.systemType == type)
		{
			return true;
		}
		if (this.systemTypes != null && this.systemTypes.contains(type))
		{
			return true;
		}

		return false;
	}

	/**
	 * Check if the filter contains the id
	 * 
	 * @param id
	 * @param undefinedResult
	 * @return
	 */
	public boolean containsId(String id, boolean undefinedResult)
	{
		return containsKey(id, this.assetId, this.assetIds, undefinedResult);
	}

	/**
	 * Checks if the filter is filtering by id
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isFilterById()
	{

		// An empty assetIds set still counts as filtering by id and then matches nothing.
		return this.assetId != null || this.assetIds != null;
	}

	/**
	 * Checks if the filter is filtering by asset type
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isFilterByType()
	{
		return this.assetType != null || this.assetTypes != null;
	}

	/**
	 * Checks if the filter is filtering by system type
	 * 
	 * @return
	 */
	@JsonIgnore
	public boolean isFilterBySystemType()
	{
		return this.systemType != null || this.systemTypes != null;
	}

	/**
	 * Returns undefinedResult only when both criteria are null. The single key matches ignoring
	 * case, e.g. "Log" matches "log", while the set lookup is case sensitive.
	 */
	protected boolean containsKey(String key, String filterKey, Set<String> filterKeys, boolean undefinedResult)
	{
		if (filterKey == null && filterKeys == null)
		{
			return undefinedResult;
		}

		if (filterKey != null && filterKey.equalsIgnoreCase(key))
		{
			return true;
		}

		if (filterKeys != null && filterKeys.contains(key))
		{
			return true;
		}

		return false;
	}

	/**
	 * Generates a new builder for the asset filter
	 * 
	 * @return
	 */
	public static AssetFilterBuilder builder()
	{
		return new AssetFilterBuilder();
	}

	public AssetFilter()
	{
		super();
	}

	public AssetFilter(String assetType, Set<String> assetTypes, String assetId, Set<String> assetIds, String assetName,
			AssetSystemType systemType, Set<AssetSystemType> systemTypes, String query)
	{
		super();
		this.assetType = assetType;
		this.assetTypes = assetTypes;
		this.assetId = assetId;
		this.assetIds = assetIds;
		this.assetName = assetName;
		this.systemType = systemType;
		this.systemTypes = systemTypes;
		this.query = query;
	}

	/**
	 * @see AssetFilter#assetType
	 */
	public String getAssetType()
	{
		return this.assetType;
	}

	/**
	 * @see AssetFilter#assetTypes
	 */
	public Set<String> getAssetTypes()
	{
		return this.assetTypes;
	}

	/**
	 * @see AssetFilter#assetId
	 */
	public String getAssetId()
	{
		return this.assetId;
	}

	/**
	 * @see AssetFilter#assetIds
	 */
	public Set<String> getAssetIds()
	{
		return this.assetIds;
	}

	/**
	 * @see AssetFilter#assetName
	 */
	public String getAssetName()
	{
		return this.assetName;
	}

	/**
	 * @see AssetFilter#systemType
	 */
	public AssetSystemType getSystemType()
	{
		return this.systemType;
	}

	/**
	 * @see AssetFilter#systemTypes
	 */
	public Set<AssetSystemType> getSystemTypes()
	{
		return this.systemTypes;
	}

	/**
	 * @see AssetFilter#query
	 */
	public String getQuery()
	{
		return this.query;
	}

	/**
	 * @see AssetFilter#assetType
	 */
	public void setAssetType(String assetType)
	{
		this.assetType = assetType;
	}

	/**
	 * @see AssetFilter#assetTypes
	 */
	public void setAssetTypes(Set<String> assetTypes)
	{
		this.assetTypes = assetTypes;
	}

	/**
	 * @see AssetFilter#assetId
	 */
	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}

	/**
	 * @see AssetFilter#assetIds
	 */
	public void setAssetIds(Set<String> assetIds)
	{
		this.assetIds = assetIds;
	}

	/**
	 * @see AssetFilter#assetName
	 */
	public void setAssetName(String assetName)
	{
		this.assetName = assetName;
	}

	/**
	 * @see AssetFilter#systemType
	 */
	public void setSystemType(AssetSystemType systemType)
	{
		this.systemType = systemType;
	}

	/**
	 * @see AssetFilter#systemTypes
	 */
	public void setSystemTypes(Set<AssetSystemType> systemTypes)
	{
		this.systemTypes = systemTypes;
	}

	/**
	 * @see AssetFilter#query
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}

	public static class AssetFilterBuilder
	{
		private String assetType;
		private Set<String> assetTypes;
		private String assetId;
		private Set<String> assetIds;
		private String assetName;
		private AssetSystemType systemType;
		private Set<AssetSystemType> systemTypes;
		private String query;

		AssetFilterBuilder()
		{
		}

		public AssetFilterBuilder assetType(String assetType)
		{
			this.assetType = assetType;
			return this;
		}

		public AssetFilterBuilder assetTypes(Set<String> assetTypes)
		{
			this.assetTypes = assetTypes;
			return this;
		}

		public AssetFilterBuilder assetId(String assetId)
		{
			this.assetId = assetId;
			return this;
		}

		public AssetFilterBuilder assetIds(Set<String> assetIds)
		{
			this.assetIds = assetIds;
			return this;
		}

		public AssetFilterBuilder assetName(String assetName)
		{
			this.assetName = assetName;
			return this;
		}

		public AssetFilterBuilder systemType(AssetSystemType systemType)
		{
			this.systemType = systemType;
			return this;
		}

		public AssetFilterBuilder systemTypes(Set<AssetSystemType> systemTypes)
		{
			this.systemTypes = systemTypes;
			return this;
		}

		public AssetFilterBuilder query(String query)
		{
			this.query = query;
			return this;
		}

		public AssetFilter build()
		{
			return new AssetFilter(this.assetType, this.assetTypes, this.assetId, this.assetIds, this.assetName,
					this.systemType, this.systemTypes, this.query);
		}

		@Override
		public String toString()
		{
			// Mirrors the filter fields so a builder can be logged before build().
			return "AssetFilter.AssetFilterBuilder(assetType=" + this.assetType + ", assetTypes=" + this.assetTypes
					+ ", assetId=" + this.assetId + ", assetIds=" + this.assetIds + ", assetName=" + this.assetName
					+ ", systemType=" + this.systemType + ", systemTypes=" + this.systemTypes + ", query=" + this.query
					+ ")";
		}
	}
}
