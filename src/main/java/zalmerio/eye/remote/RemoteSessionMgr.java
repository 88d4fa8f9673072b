/*
 * Singleton SessionManager that delegates every call to a backing manager chosen on the first
 * getInstance call. The choice is a caching wrapper when proxy.remoteSessionManager.useCache is
 * true, otherwise a concurrent-hash-map manager. Selection runs under the class lock, and the same
 * instance is always returned.
 */
package zalmerio.eye.remote;

import zalmerio.config.Configuration;

public class RemoteSessionMgr implements SessionManager{
	private RemoteSessionMgr(){};
	
	static RemoteSessionMgr current = new RemoteSessionMgr();
	
	/**
	 * Set only inside getInstance, so the delegating methods need getInstance to have run at least
	 * once.
	 */
	static SessionManager manager = null;
	
	public synchronized static RemoteSessionMgr getInstance(){
		if (manager == null){
			boolean useCache = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("proxy.remoteSessionManager.useCache",false);
			if (useCache)
				manager = new CahceRemoteSessionWrapper();
			else
				manager = new CuncurrentHashMapSessionManager();
		}
		return current;
	}

	@Override
	public String registerSession(Object val,String key) {
		return manager.registerSession(val,key);
	}

	@Override
	public boolean unregisterSsesion(String key) {
		return manager.unregisterSsesion(key);
	}

	@Override
	public Session getSession(String key) {
		return manager.getSession(key);
	}

	@Override
	public void clearObjects() {
		// Any Throwable from the delegate is swallowed.
		try{
			manager.clearObjects();
		}catch(Throwable e){}
	}

	

	
	
}
