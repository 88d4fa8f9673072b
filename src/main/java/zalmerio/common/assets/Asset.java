package zalmerio.common.assets;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;

/**
 * An asset is an object the contains information and data about a configuration,
 * an components, or an service or just a collection of other assets
 * 
 * this is the base interface all other asset derived from
 * 
 *
 * @param <D>
 */
@JsonTypeInfo(
		  use = JsonTypeInfo.Id.NAME, 
		  property="implName",
		  visible = true,
		  defaultImpl = BasicAsset.class)

@JsonSubTypes(
{ 
	// An "implName" missing from the JSON or not listed here makes Jackson deserialize into
	// BasicAsset; "collection" maps to AssetCollection.
	@JsonSubTypes.Type(value = AssetCollection.class, name = "collection") })
public interface Asset<D extends AssetData> extends Serializable, Cloneable {

	// Kept visible to Jackson so the type discriminator read on input is also stored on the
	// instance.
	String getImplName();
	void setImplName(String implName);
	
	/**
	 * Data object containing implementation information for the specific asset type
	 * 
	 * @return
	 */
	D data();

	/**
	 * A unique id of the asset
	 *
	 * @return
	 */
	String id();

	/**
	 * Name of the asset
	 *
	 * @return
	 */
	String name();
	void setName(String name);

	
	/**
	 * The asset type this asset represent
	 *
	 * @return
	 */
	String type();

	/**
	 * A container of meta data, including id, name and type
	 * @return
	 */
	AssetMetadata meta();

	/**
	 * Checks if the filter will accept this asset
	 * @param filter
	 * @return
	 */
	default boolean accept(AssetFilter filter)
	{
		//All want it
		if (filter.isAll() == true)
		{
			// A "*" query with no asset id accepts everything, ahead of every other check.
			return true;
		}
		
		//look for id filter
		if(filter.getAssetId() != null)
		{
			// An id filter decides alone: name and type are not checked once getAssetId() is
			// non-null.
			return  filter.containsId(id(), true);
		}
		
		//check id set
		if(filter.isFilterById() && filter.containsId(id(), true) == false)
		{
			return  false;
		}
		
		//check name
		if(filter.getAssetName() != null && filter.getAssetName().equals(name()) == false)
		{
			// The name must match exactly and is case sensitive, unlike the id and type checks.
			return  false;
		}
		
		//check asset type
		if(filter.containsType(type(), true) == false)
		{
			// No type set on the filter passes here, because undefinedResult is true.
			return  false;
		}
		
		//All pass-throughs couldn't find a main filter, so its not our job
		if(filter.isFilterById()== false
				&&  filter.isFilterByType()== false
				&& filter.getAssetName() == null)
		{
			// A filter with no id, type or name criteria rejects the asset, so a filter with only
			// a system type or query accepts nothing here.
			return false;
		}
		
		//Its ours
		return true;
	}

	/**
	 * Generates a new shallow copy of the asset
	 * @param <A>
	 * @return
	 */
	<A extends Asset<?>> A copy();
}
