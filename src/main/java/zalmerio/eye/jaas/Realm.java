/*
 * Store of users, groups and policies, looked up by name and listed as collections. It grows
 * through its add methods. The getUser overload that takes a callback handler may throw, and
 * createValidator supplies a new Validator.
 */
package zalmerio.eye.jaas;

import java.util.Collection;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;

public interface Realm {
	ZalmerioUser getUser(String uName);
	ZalmerioUser getUser(String uName, CallbackHandler handler)throws Exception;
	ZalmerioGroup getGroup(String gName);
	ZalmerioPolicy getPolicy(String pName);
	Validator createValidator();
	
	Collection getUsers();
	Collection getGroups();
	Collection getPolicies();

	void addUser(ZalmerioUser user);
	void addGroup(ZalmerioGroup group);
	void addPolicy(ZalmerioPolicy policy);
}
