/*
 * A process-wide singleton helper for assets that registers two built-in type ids before first
 * use. Its register methods delegate to the base registry, so each one also invalidates the cached
 * global mapper.
 */
package zalmerio.core.assets.util;

import com.fasterxml.jackson.databind.jsontype.NamedType;

import zalmerio.core.assets.defaults.AssetDefinitionAsset;
import zalmerio.core.assets.generic.GenericAsset;

public class AssetsLoaderHelper extends AbstractLoaderHelper {

	private static AssetsLoaderHelper instance = null;
	
    @Override
    protected void init() {
    	super.init();
    	
    	// Writing to the map directly is enough here because no mapper has been built yet.
    	globalClasses.put("assetDefinition", new NamedType(AssetDefinitionAsset.class, "assetDefinition"));
    	globalClasses.put("assetGeneric", new NamedType(GenericAsset.class, "assetGeneric"));
    }

    
    /**
     * init runs on a temporary instance before it is assigned, so other callers never get an
     * instance without the built-in types.
     */
    public static AssetsLoaderHelper getInstance() {
        if (instance == null) {
            synchronized (AssetsLoaderHelper.class) {
                if (instance == null) {
                	AssetsLoaderHelper tmp = new AssetsLoaderHelper();
                	tmp.init();
                	instance = tmp;
                }
            }
        }
        
        return instance;
    }

    
    
    public boolean isRegisteredAssetClass(String key) {
    	return isRegisteredClass(key);
    }

    /**
     * Synchronizes on this helper, the same lock the base register method takes.
     */
    public synchronized void registerAssetClass(String key, Class<?> clazz) {
    	registerClass(key, clazz);
    }
    
    public synchronized void registerAssetClass(String key, String className) throws Exception {
    	registerClass(key, className);
    }
}
