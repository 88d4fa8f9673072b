/*
 * Holds an asset as a metadata object plus a typed data object; id, name and type are read from
 * and written to the metadata, not stored on the asset. The AssetUpdater methods just call the
 * matching setters. copy() uses Object.clone, so the copy shares the original's metadata and data
 * instances.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.config.BasicAssetData;

/**
 * Basic implementation of an {@link Asset} combining meta model instance and
 * data
 * 
 *
 * @param <D>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BasicAsset<D extends BasicAssetData> implements Asset<D>, AssetUpdater<D>
{

	private static final long serialVersionUID = 1305526693456293189L;

	/**
	 * The implementation data object
	 */
	protected D data;

	/**
	 * Filled from the "implName" JSON property that Asset's type info uses to choose the subtype.
	 */
	protected String implName;

	/**
	 * {@link Asset} metadata
	 */
	protected AssetMetadata meta = new AssetMetadata();

	public BasicAsset()
	{
		super();
	}

	public BasicAsset(AssetMetadata meta, D data)
	{
		super();
		this.meta = meta;
		this.data = data;
	}

	@Override
	public D data()
	{
		return this.data;
	}

	public D getData()
	{
		return data;
	}

	public void setData(D data)
	{
		this.data = data;
	}

	/**
	 * Ignored by Jackson because type, id and name are already written inside meta.
	 */
	@Override
	@JsonIgnore
	public String type()
	{
		return meta.getType();
	}

	public void setType(String type)
	{
		this.meta.setType(type);
	}

	@Override
	@JsonIgnore
	public String id()
	{
		return meta.getId();
	}

	public void setId(String id)
	{
		this.meta.setId(id);
	}

	@Override
	@JsonIgnore
	public String name()
	{
		return meta.getName();
	}

	@Override
	public void setName(String name)
	{
		this.meta.setName(name);
	}

	@Override
	public AssetMetadata meta()
	{
		return getMeta();
	}

	public AssetMetadata getMeta()
	{
		return meta;
	}

	public void setMeta(AssetMetadata meta)
	{
		this.meta = meta;
	}

	@Override
	public BasicAsset<D> clone() throws CloneNotSupportedException
	{
		return (BasicAsset<D>) super.clone();
	}

	@Override
	public void updateDate(D data)
	{
		setData(data);
	}

	@Override
	public void updateId(String id)
	{
		setId(id);
	}

	@Override
	public void updateName(String name)
	{
		setName(name);
	}

	@Override
	public void updateType(String type)
	{
		setType(type);
	}

	@Override
	public <A extends Asset<?>> A copy()
	{
		try
		{
			return (A) clone();
		} catch (CloneNotSupportedException e)
		{
			// Wraps the checked exception so copy() needs no throws clause.
			throw new RuntimeException(e);
		}

	}

	@Override
	public String getImplName()
	{
		return implName;
	}

	@Override
	public void setImplName(String implName)
	{
		this.implName = implName;
	}

}
