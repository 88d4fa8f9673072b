/*
 * Contract for a store of users, groups and policies: it looks each one up by name, lists every
 * kind, adds new entries and creates a Validator. Only the getUser overload that takes a
 * CallbackHandler declares that it may throw a checked Exception.
 */
package zalmerio.eye.jaas;

import java.util.Collection;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;

public interface Realm {

    public ZalmerioUser getUser(String username);

    public ZalmerioUser getUser(String username, CallbackHandler callbackHandler) throws Exception ;

    public ZalmerioGroup getGroup(String name);

    public ZalmerioPolicy getPolicy(String name);

    public Validator createValidator();

    public Collection<ZalmerioUser> getUsers();

    public Collection<ZalmerioGroup> getGroups();

    public Collection<ZalmerioPolicy> getPolicies();

    public void addUser(ZalmerioUser user);

    public void addGroup(ZalmerioGroup group);

    public void addPolicy(ZalmerioPolicy policy);

}
