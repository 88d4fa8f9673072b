/*
 * Realm contract extended with change detection, adding users to a target, removing users, groups
 * or policies by name, and disposal.
 */
package zalmerio.eye.jaas.base;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Realm;

public interface ZalmerioRealm extends Realm {

	boolean isRealmChanged(boolean autoRemove);
	
	void addUser(ZalmerioUser user, String target);
	
	void removeUser(String user);
	
	void removeGroup(String group);
	
	void removePolicy(String policy);
	
	void dispose();
}
