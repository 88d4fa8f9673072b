/*
 * Holds search models by search id in a Guava cache limited by entry count, time since write and
 * time since last access, with the three limits read from configuration properties. The removal
 * listener stops a model's running search whenever it leaves the cache for a reason other than
 * replacement. That covers eviction, expiry and remove(), but not a put that overwrites an
 * existing id. pause() only forwards to the cached model.
 */
package zalmerio.eye.search.ui;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;

import java.util.concurrent.TimeUnit;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;

public class MultiSearchModelCache {
	/**
	 * Field initializers run before the constructor body, so initCache sees these values; the
	 * default keeps at most 20 models.
	 */
	protected int maxSizeForCache = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.multi.maxSizeForCache",20);
	/**
	 * The default is 1,000,000 seconds, about 11.6 days after insertion.
	 */
	protected int expireAfterWriteInSeconds = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.multi.expireAfterWriteInSeconds",1000000);
	/**
	 * The default of 60*30 gives 1800 seconds, so a model left idle for 30 minutes expires.
	 */
	protected int  expireAfterAccessInSeconds = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.multi.expireAfterAccessInSeconds",60*30);
	
	
	private Cache<String, SearchModel> cachedModels = null; 
	
	public MultiSearchModelCache() {
		initCache();
	}
	
	private void initCache()
	{
		// evicted or invalidated models have their running search stopped
		cachedModels  = CacheBuilder.newBuilder()
				.maximumSize(maxSizeForCache)
			    .expireAfterWrite(expireAfterWriteInSeconds, TimeUnit.SECONDS) 
			    .expireAfterAccess(expireAfterAccessInSeconds, TimeUnit.SECONDS) 
				.removalListener(removalNotification -> 
				{
					SearchModel value = (SearchModel) removalNotification.getValue();
					// A REPLACED removal comes from put() on an id that is already cached, and the
					// search of the overwritten model is not stopped.
					if( value!=null && removalNotification.getCause()!=RemovalCause.REPLACED )
						value.stopCurrentSearch(true);
				})
			    .build(); 
	}
		
	public void put( String searchId , SearchModel model )
	{
		cachedModels.put(searchId, model);
	}
	
	public SearchModel get( String searchId )
	{
		return cachedModels.getIfPresent(searchId);
	}
	
	public boolean remove( String searchId )
	{
		// The lookup runs before invalidate so the return value can report whether a model was
		// actually there to remove.
		SearchModel ifPresent = cachedModels.getIfPresent(searchId);
		cachedModels.invalidate(searchId);	
		
		return ifPresent!=null;
	}
	
	public boolean pause( String searchId )
	{
		SearchModel searchModel = cachedModels.getIfPresent(searchId);
		if( searchModel!=null )
			searchModel.pauseCurrentSearch();
		
		return searchModel!=null;
	}

	public Cache<String, SearchModel> getCachedModels() {
		return cachedModels;
	}
}
