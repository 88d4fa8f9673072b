/*
 * Contract for registering, removing and fetching objects by string key.
 */
package zalmerio.eye.remote;

public interface XpolgCommonSession {
	boolean registerObject(String key, Object val);
	
	boolean unregisterObject(String key);
	
	Object getObject(String key);
}
