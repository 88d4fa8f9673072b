package zalmerio.core.assets.defaults;

import java.io.InputStream;
import java.util.Collection;

import zalmerio.core.assets.util.AssetsStreamLoader;

/**
 * 
 * Entry point loader for Asset definition
 * Loading means parsing json to Asset Definition asset
 *
 *
 */
public class RootDefaultAssetDefinition 
{
	
	/**
	 * Built with the asset class and the "assetDefinition" key so parsed JSON becomes
	 * AssetDefinitionAsset instances.
	 */
	protected AssetsStreamLoader<AssetDefinitionAsset> loader = null;
	
	public RootDefaultAssetDefinition()
	{
		//loader based on json parser
		loader = new AssetsStreamLoader<AssetDefinitionAsset>(AssetDefinitionAsset.class,"assetDefinition");
	}
	
	/**
	 * May return several definitions from one stream; read failures propagate to the caller.
	 */
	public Collection<AssetDefinitionAsset> createAsset(InputStream inputStream) throws Exception
	{
		return loader.createAsset(inputStream);
	}
	
	public Collection<AssetDefinitionAsset> createAsset(String path)
	{
		return loader.createAssetFromPath(path);
	}
	
}
