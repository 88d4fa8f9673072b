/*
 * Wraps an asset, and optionally its definition, as a ZalmerioView whose id, name, type,
 * description and display name are read through from them. Accessors that touch the asset throw a
 * NullPointerException when the view was built with the no-argument constructor. getIconKey reads
 * a value from a mappings properties file found through the definition's loader service. It
 * returns an empty string whenever a step finds nothing.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.services.loader.AssetServiceLoader;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/**
 * <pre>
 * Default zalmerio view object for an asset. It is wrapper of the Asset
 * 
 * 
 * definition: the asset definition
 * 
 * @param <A>
 */
public class AssetZalmeRioView<A extends Asset<?>> implements ZalmerioView
{
	protected A asset;

	protected AssetDefinition<A> definition;

	public AssetZalmeRioView()
	{
	}

	public AssetZalmeRioView(A data)
	{
		this.asset = data;
	}

	public AssetZalmeRioView(A data, AssetDefinition<A> definition)
	{
		this.asset = data;
		this.definition = definition;
	}

	public String getId()
	{
		return asset.id();
	}

	public String getName()
	{
		return asset.name();
	}

	public String getType()
	{
		return asset.type();
	}

	public String getDescription()
	{
		// A null meta gives an empty description rather than null.
		return this.getMeta() != null ? getMeta().getDesc() : "";
	}
	
	
	public String getDisplayTypeName()
	{
		// Falls back to the asset type when there is no definition or no definition meta. For
		// example, a view built from an asset alone shows that asset's type.
		return definition!= null && definition.getDefinitionMeta() != null ? definition.getDefinitionMeta().getName() : getType();
	}

	public AssetMetadata getMeta()
	{
		return asset.meta();
	}
	
	public AssetDefinition<A> getDefinition()
	{
		return definition;
	}

	public A getAsset()
	{
		return asset;
	}
	
	
	/**
	 * Excluded from JSON serialization; computing it needs the definition and reads a file.
	 */
	@JsonIgnore
	public String getIconKey() throws IOException
	{
		return getMapping("iconkey");
	}
	
	
	private String getMapping(String propKey) throws IOException
	{
		String result = "";
		// Requires a non-null definition. The service is requested by the name loaderService and
		// cast unchecked to a loader.
		@SuppressWarnings("unchecked")
		AssetServiceLoader<A> assetsLoaderService = (AssetServiceLoader<A>) definition.assetServiceFactory().createAssetService("loaderService");
		
		if(assetsLoaderService != null)
		{
			URI uri = assetsLoaderService.getResourceURI("/mappings/assetsTableMapping.prop");
			
			if (uri != null)
			{
				// Uses the URI path, falling back to the URL's file part when getPath returns
				// null, as it does for opaque URIs.
				File file = new File(uri.getPath() != null ? uri.getPath() : uri.toURL().getFile());
				if(file.exists())
				{
					Properties cachedProperties = ZalmerioUtil.getCachedProperties(file, false, true);
					if(cachedProperties != null)
					{
						String string = cachedProperties.getProperty(propKey);
						// A missing file, null properties or an absent key all leave the result as
						// the empty string.
						if(string != null)
						{
							result = string;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	

}
