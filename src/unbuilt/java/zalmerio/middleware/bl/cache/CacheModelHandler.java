/*
 * Process-wide registry that maps model names to Model instances backed by memory cache handlers;
 * getInstance creates the single instance lazily under a class lock, and both map methods are
 * synchronized on that instance.
 */
package zalmerio.middleware.bl.cache;

import java.util.HashMap;

import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.middleware.bl.cache.pojo.CreateModelRequest;
import zalmerio.middleware.bl.cache.pojo.MemoryCacheWrapper;
import zalmerio.middleware.bl.cache.pojo.Model;

public class CacheModelHandler {
	private CacheModelHandler() {} 
	
	private static CacheModelHandler instance = null;

	public static CacheModelHandler getInstance(){
		if (instance == null){
			synchronized (CacheModelHandler.class) {
				if (instance == null){
					instance = new CacheModelHandler();
				}
			}
		}
		
		return instance;
	}
	
	private HashMap<String, Model> cache = new HashMap<>();
	
	
	public synchronized Model getModel(String modelName) {
		return cache.get(modelName);
	}

	public synchronized void createModel(String modelName, CreateModelRequest createModelRequest) {
		// Any model already registered under this name is replaced by a new wrapper around the
		// manager's handler for the name; getModel returns null for names never created.
		ZalmeRioMemoryCacheHandler<String, Object> cacheHandler = ZalmeRioMemoryCacheHandlerManager.getInstance().getCacheHandler(modelName);
		MemoryCacheWrapper model = new MemoryCacheWrapper(cacheHandler);
		cache.put(modelName, model);
	}
	
	

}
