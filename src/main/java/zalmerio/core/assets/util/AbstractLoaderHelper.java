/*
 * Keeps a registry that maps JSON type ids to classes and builds Jackson mappers that resolve
 * polymorphic JSON into those classes. Each registration stores a NamedType under its key and
 * clears the cached mapper. The next getGlobalJsonMapper call then rebuilds that mapper with every
 * registered subtype. createJsonMapper always builds a fresh mapper from the global registrations
 * plus any extra subtypes. loadClass keeps classes loaded through the thread's context class
 * loader in a separate map, which getLoadingClass reads.
 */
package zalmerio.core.assets.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.common.assets.AssetException;

public class AbstractLoaderHelper {

	/**
	 * One handler instance is shared by every mapper that any helper builds.
	 */
	protected static AssetsLoaderDeserializationProblemHandler JSON_PROBLEM_HANDLER = new AssetsLoaderDeserializationProblemHandler();
	
	/**
	 * Keys are the JSON type ids; every value is registered as a subtype in each mapper built
	 * here.
	 */
	protected Map<String, NamedType> globalClasses = new ConcurrentHashMap<>();
	/**
	 * Filled only by loadClass and keyed by the loaded class's Class.getName.
	 */
	protected Map<String, NamedType> loadingClasses = new ConcurrentHashMap<>();

	/**
	 * A null value means the global mapper is not built yet or a registration made it stale.
	 */
	protected JsonMapper mapper = null;

	
    /**
     * Subclass factories call this once on a new instance, before they publish it.
     */
    protected void init() {
    	
    }

    
    public boolean isRegisteredClass(String key) {
    	return this.globalClasses.containsKey(key);
    }

    /**
     * Registering an existing key replaces its earlier binding.
     */
    public synchronized void registerClass(String key, Class<?> clazz) {
    	globalClasses.put(key, new NamedType(clazz,key));
    	
    	// when registering new classes the jsonMapper should be recreated in the next call 
    	mapper = null;
    }
    
    /**
     * A null class name is ignored. An unknown name fails in loadClass with
     * ClassNotFoundException.
     */
    public synchronized void registerClass(String key, String className) throws Exception {
    	if (className != null) {
	    	Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
			
			if (clazz == null) {
				throw new AssetException("Unable to load class " + className);
			}
			
			registerClass(key, clazz);
    	}
    }
    
    
    
    public Map<String, NamedType> getGlobalClasses() {
		return globalClasses;
	}
    
	/**
	 * The cached entry is checked first. A null name returns null. The cast to Class<A> is
	 * unchecked.
	 */
	public synchronized <A> Class<A> loadClass(String className) throws Exception {
		Class<A> result = null;
        
		if (className != null) {
			result = getLoadingClass(className);
	        
	        if (result != null) {
	        	return result;
	        }
	        
			result = (Class<A>) Thread.currentThread().getContextClassLoader().loadClass(className);
			
			if (result == null) {
				throw new AssetException("Unable to load class " + className);
			}
			
			loadingClasses.put(result.getName(), new NamedType(result, result.getName()));
		}
		
		return result;
	}
	
	public <A> Class<A> getLoadingClass(String className) {
        NamedType namedType = loadingClasses.get(className);
        
		if (namedType != null) {
        	return (Class<A>) namedType.getType();
        }
        
		return null;
    }
	
	public JsonMapper createJsonMapper(NamedType... userValues) {
        JsonMapper mapper = new JsonMapper();
        // Unknown JSON properties are ignored unless the system property is exactly "true". It is
        // read on each build, so a change reaches only mappers built afterwards.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, System.getProperty("FAIL_ON_UNKNOWN_PROPERTIES", "false").equals("true") ? true : false);
        mapper.addHandler(JSON_PROBLEM_HANDLER);
        SimpleModule module = new SimpleModule();

        Collection<NamedType> values = globalClasses.values();
        for (NamedType value : values) {
        	module.registerSubtypes(value);
        }
        
        if (userValues != null) {
        	module.registerSubtypes(userValues);
        }
        
        mapper.registerModule(module);
        
        return mapper;
	}
	
	/**
	 * This uses double-checked locking on this helper. It is the same lock registerClass holds, so
	 * a rebuild cannot interleave with a registration.
	 */
	public JsonMapper getGlobalJsonMapper() {
		JsonMapper mapper = this.mapper;
		if (mapper == null) {
			synchronized(this) {
				mapper = this.mapper;
				if (mapper == null) {
					mapper = createJsonMapper();
					this.mapper = mapper;
				}
			}
		}

		return mapper;
	}
}
