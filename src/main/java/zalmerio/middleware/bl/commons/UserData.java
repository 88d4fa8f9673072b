/*
 * Per-user state: a cache of built models, each paired with the LoadingQuery that produced it, a
 * separate concurrent session map, the user's context and localization service, and a generated
 * uid. ModelRepository reads this cache through getUserCache and writes it through storeModel.
 */
package zalmerio.middleware.bl.commons;

import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.localization.LocalizationService;

public class UserData  {
	private Map<String, ModelQueryTuple> userCache;
	
	private Map<String, Object> sessionCache;
	
	private String currentCacheKey;
	
	private UserContext userContext;

	private LocalizationService localizationService;
	
	private String uid = null;

	public UserData() {
	    // The model cache is a plain HashMap, while only the session cache is a ConcurrentHashMap
	    // built for concurrent access.
	    userCache = new HashMap<>();
	    sessionCache = new ConcurrentHashMap<>();
	    // java.rmi.server.UID yields an identifier unique on the host that created it; setUid can
	    // replace it.
	    uid = new UID().toString();
	}
	
	public <C> void storeModel(String key, C model, LoadingQuery query){
		// An existing entry under the same key is replaced; ModelQueryTuple is an inner class, so
		// each tuple belongs to this UserData instance.
		userCache.put(key, new ModelQueryTuple<C>(model, query));
	}

	public void removeModel(String key){
		userCache.remove(key);
	}
	
	public void clearCache(){
		if(userCache != null){
			userCache.clear();
		}
	}
	
	public void clearSessionCache(){
		sessionCache.clear();
	}
	
	public Map<String, Object> getSessionCache(){
		return sessionCache;
	}

	public Map<String, ModelQueryTuple> getUserCache(){
		// Returns the live map, so callers' changes act on this user's cache directly.
		return userCache;
	}
	
	public class ModelQueryTuple<C>{
		private LoadingQuery queryState;
		private C model;

		public ModelQueryTuple(C model, LoadingQuery queryState){
			this.queryState = queryState;
			this.model = model;
		}
		
		public ModelQueryTuple(C model){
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

	/**
	 * @return the currentCacheKey
	 */
	public String getCurrentCacheKey() {
		return currentCacheKey;
	}

	/**
	 * @param currentCacheKey the currentCacheKey to set
	 */
	public void setCurrentCacheKey(String currentCacheKey) {
		this.currentCacheKey = currentCacheKey;
	}

	/**
	 * @return the userContext
	 */
	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * @param userContext the userContext to set
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public LocalizationService getLocalizationService() {
		return localizationService;
	}

	public void setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
