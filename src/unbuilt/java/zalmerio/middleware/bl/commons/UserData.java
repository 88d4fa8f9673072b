/*
 * Per-user state: a map from string keys to cached models, each paired with the LoadingQuery that
 * produced it, along with the key currently in use and the user's context and localization
 * service. Storing under an existing key replaces the earlier entry.
 */
package zalmerio.middleware.bl.commons;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.localization.LocalizationService;

public class UserData {

	/**
	 * The values are raw-typed, so callers reading through getUserCache must cast the result of
	 * getModel themselves.
	 */
	private Map<String, ModelQueryTuple> userCache = new HashMap<String, ModelQueryTuple>();
	private String currentCacheKey;
	private UserContext userContext;
	private LocalizationService localizationService;
	
	public <C> void storeModel(String key, C model, LoadingQuery query) {
		userCache.put(key, new ModelQueryTuple<C>(model, query));
	}
	
	public void removeModel(String key) {
		userCache.remove(key);
	}
	
	public void clearCache() {
		if (userCache != null)
			userCache.clear();
	}
	
	/**
	 * Returns the live map, so changes made through it affect the cache directly.
	 */
	public Map<String, ModelQueryTuple> getUserCache() {
		return userCache;
	}
	
	/**
	 * An inner, non-static class, so each tuple keeps a reference to its UserData. The
	 * one-argument constructor leaves queryState null.
	 */
	public class ModelQueryTuple<C> {
		
		private LoadingQuery queryState;
		private C model;
		
		public ModelQueryTuple(C model, LoadingQuery queryState) {
			this.queryState = queryState;
			this.model = model;
		}
		
		public ModelQueryTuple(C model) {
			this.model = model;
		}
		
		public LoadingQuery getQueryState() {
			return queryState;
		}
		
		public void setQueryState(LoadingQuery queryState) {
			this.queryState = queryState;
		}
		
		public void setModel(C collection) {
			this.model = collection;
		}
		
		public C getModel() {
			return model;
		}
	}

	public String getCurrentCacheKey() {
		return currentCacheKey;
	}

	public void setCurrentCacheKey(String currentCacheKey) {
		this.currentCacheKey = currentCacheKey;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public LocalizationService getLocalizationService() {
		return localizationService;
	}
	
	public  void setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
	}
	
}
