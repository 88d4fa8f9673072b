package zalmerio.middleware.bl.cache;

import java.util.HashMap;

import zalmerio.eye.cache.handlers.ZalmeRioLocalMemoryCacheHandler;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.middleware.bl.cache.pojo.CreateModelRequest;
import zalmerio.middleware.bl.cache.pojo.MemoryCacheWrapper;
import zalmerio.middleware.bl.cache.pojo.Model;

/**
 * manages the cached models maps, notice this is a singleton, so only one is running at any given time frame
 */
public class CacheModelHandler {
    /**
     * creating the object as a static so we only manage one copy
     */
    private static CacheModelHandler instance = null;
    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static CacheModelHandler getInstance() {
        if(instance == null) {
            instance = new CacheModelHandler();
        }
        return instance;
    }

    /**
     * cache of objects
     */
    private HashMap<String, Model> cache;

    /**
     * ctor
     */
    private CacheModelHandler() {
        cache = new HashMap<>();
    }

    /**
     * retrieves a given model from the cache
     * @param modelName name of model
     * @return found model
     */
    public synchronized Model getModel(String modelName) {
        // Returns null when no model was created under this name. The executers rely on that null
        // to report a missing model.
        return cache.get(modelName);
    }

    /**
     * create new model and inserts to cache
     * @param modelName name of model
     * @param createModelRequest configuration of model
     */
    public synchronized void createModel(String modelName, CreateModelRequest createModelRequest) {
        // The cache handler is looked up by model name, with a local memory cache handler built
        // as the factory. createModelRequest is not read here.
        ZalmeRioMemoryCacheHandler cacheHandler = ZalmeRioMemoryCacheHandlerManager.getInstance().getCacheHandler(modelName,
                name -> new ZalmeRioLocalMemoryCacheHandler.Builder<Object, Object>().setCacheName(name).build());

        MemoryCacheWrapper value = new MemoryCacheWrapper(cacheHandler);

        // Creating a model under a name that already exists replaces the map entry with a new
        // wrapper.
        cache.put(modelName, value);
    }
}
