/*
 * Keeps one loader helper per type string, each with its own initially empty registry and cached
 * mapper. Registrations made for one type therefore never reach another type's mappers.
 */
package zalmerio.core.assets.util;

import java.util.HashMap;
import java.util.Map;

public class SimpleLoaderHelper extends AbstractLoaderHelper {
	
	
	private static Map<String, SimpleLoaderHelper> loaders = new HashMap<String, SimpleLoaderHelper>();

	
    @Override
    protected void init() {
    	super.init();

    }


	/**
	 * The map is read first without a lock, then read again under the class lock. Concurrent
	 * callers for a new type therefore share a single instance.
	 */
	public static SimpleLoaderHelper getInstance(String type) {
        SimpleLoaderHelper instance = loaders.get(type); 
		if (instance == null) {
            synchronized (SimpleLoaderHelper.class) {
            	instance = loaders.get(type);
                if (instance == null) {
                	SimpleLoaderHelper tmp = new SimpleLoaderHelper();
                	tmp.init();
                	instance = tmp;
                	loaders.put(type, instance);
                }
            }
        }
        
        return instance;
    }
}
