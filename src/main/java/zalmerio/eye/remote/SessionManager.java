/*
 * Contract for storing objects under session keys. A shared timeout is read once from
 * configuration, and registration without a key generates a UID string key.
 */
package zalmerio.eye.remote;

import java.rmi.server.UID;

import zalmerio.config.Configuration;

public interface SessionManager {
	/**
	 * Read when the interface is initialized; the default is 1000*60*30 = 1,800,000.
	 */
	static final int TIME_OUT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("proxy.remoteSessionManager.cacheTimeout",1000*60*30);
	
	default String registerSession(Object val){
		String key = new UID().toString();
		return registerSession(val,key);
	}
	
	String registerSession(Object val,String key);
	
    boolean unregisterSsesion(String key);
    
    Session getSession(String key);
    
    void clearObjects();
}
