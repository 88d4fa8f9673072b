/*
 * Turns a legacy asset's stored JSON config into an instance of an older implementation class. The
 * class name comes from the data's implClass field or, failing that, the config's implClass entry.
 * It is loaded through the SimpleLoaderHelper for the given legacy type, and the whole config is
 * then deserialised into it by that helper's JSON mapper.
 */
package zalmerio.core.assets.legacy;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.BasicAsset;
import zalmerio.core.assets.util.SimpleLoaderHelper;

/**
 * 
 * Bridge to use deprecate implementation of entities to new assets
 * 
 *
 */
public class LegacyAsset<D extends LegacyAssetData> extends BasicAsset<D> {


	private static final long serialVersionUID = -3036970963576501328L;

	
	public <T> T getLegacyObject(String legacyType)
	{
		return getLegacyObject((LegacyAssetData)getData(), legacyType);
	}
	
	/**
	 * Returns null when there is no data, no config or no class name anywhere; load or parse
	 * failures become an AssetRuntimeException naming the class.
	 */
	public static <T>  T getLegacyObject(LegacyAssetData data , String legacyType)
	{
		if(data == null)
		{
			return null;
		}
		
		if(data.getConfig() == null)
		{
			return null;
		}
		
		SimpleLoaderHelper legacyLoader = SimpleLoaderHelper.getInstance(legacyType);
		
		String className = data.getImplClass();
		// The explicit implClass field wins over the config entry; an entry holding JSON null
		// counts as absent.
		if(className == null)
		{
			JsonNode implClass = data.getConfig().get("implClass");
			if(implClass != null && !implClass.isNull())
			{
				className = implClass.asText();
			}
		}
		
		// Load the Real Object Class and read it from Content
		if(className != null)
		{
			try
			{
				Class<T> aClass = legacyLoader.loadClass(className);
				return legacyLoader.getGlobalJsonMapper().readValue(data.getConfig().toString(), aClass);
			}
			catch(Exception e)
			{
				throw new AssetRuntimeException("Failed to load class " + className, e);
			}
		}
		
		return null;
	}



}
