/*
 * Caches user contexts by user name. Each context sits in a wrapper with a FileWatcher on the file
 * the context was stored to, so a changed file is reloaded on the next lookup. A cache miss loads
 * the context through UserContextPersistancy, and addUserContext stores it back before caching a
 * clone. When default users are allowed and a default user name is configured, that user's context
 * is returned in place of the requested one whenever it is cached or the realm knows the user.
 * Conversion between UserContext and UserContextPersistancy keeps policy and group names and
 * resolves them against the realm.
 */
package zalmerio.eye.site;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.FileWatcher;

public class UserContextManager {

    /**
     * Singleton instance, created lazily by getInstance under the class lock.
     */
    private static UserContextManager current = null;

    /**
     * Maps user name to UserContextWrapper. Map access locks the map, and swapping a wrapper's
     * context locks the wrapper.
     */
    protected HashMap userContexts;
    
    /**
     * An empty value, the default, disables the default-user branch of getUserContext.
     */
    protected String defaultUser = Configuration.getInstance().getPropertiesManager().getProperty("defaultUser", "");

    private UserContextManager() {
        userContexts = new HashMap();
    }

    public static synchronized UserContextManager getInstance() {
        if (current == null) {
            current = new UserContextManager();
        }
        return current;
    }
    
    public UserContext getUserContext(String userName) {
    	return getUserContext(userName, false);
    }

    /**
     * Order of lookup: when allowed, the cached default user, then the default user from the
     * realm; after that the cached requested user, then the requested user loaded from storage.
     * Example: with defaultUser "guest" not cached but known to the realm, a call for "bob"
     * returns a newly built "guest" context.
     */
    public UserContext getUserContext(String userName, boolean allowDefaultUser) {
    	UserContextWrapper wrapper = null;
    	if(allowDefaultUser && defaultUser != null && defaultUser.length() > 0) {
    		synchronized (userContexts) {
                wrapper = (UserContextWrapper) userContexts.get(defaultUser);
            }
    		if(wrapper!= null) {
    	    	FileWatcher fileWatcher = wrapper.fileWatcher; 
                // A changed file replaces the wrapper's context; if the reload yields null, the
                // stale cached context is still returned.
                if((fileWatcher != null) && fileWatcher.isFileChanged(true)) {
    	            UserContext userContext = loadUserContext(defaultUser);
    	            if(userContext != null) {
    	                synchronized (wrapper) {
    	                    wrapper.userContext = userContext;
    	                }
    	            }
    	        }            
    	        return wrapper.userContext;
            }//default user don't exist locally look in realm
    		else {
    			// Without a realm or a matching realm user, control falls through to the lookup of
    			// the requested userName.
    			Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
                //try to extract local user object
                if(realm != null) {
	            	ZalmerioUser zalmerioUser = realm.getUser(defaultUser);
	            	if(zalmerioUser != null) {
	            		UserContext userContext = new UserContext();
	                    UserSecurity security = new UserSecurity(new SecurityPrincipal(zalmerioUser), WebSecurityManager.getInstance());
	                    userContext.setUser(security);
	                    // Admin status here comes solely from membership in the group named
	                    // "administrators".
	                    userContext.setAdmin((zalmerioUser.getAssociatedGroup("administrators") != null) ? true : false);
	                    if(userContext != null) {
	                        // Caching stores the context to its file first; the caller gets this
	                        // object while the cache holds its clone.
	                        addUserContext(userContext);
	                    }
	                    return userContext;
	            	}
                }
    		}
    	}
        synchronized (userContexts) {
            wrapper = (UserContextWrapper) userContexts.get(userName);
        }
        if(wrapper != null) {
            FileWatcher fileWatcher = wrapper.fileWatcher; 
            if((fileWatcher != null) && fileWatcher.isFileChanged(true)) {
            	UserContext userContext = loadUserContext(userName);
                if(userContext != null) {
                    synchronized (wrapper) {
                        wrapper.userContext = userContext;
                    }
                }
            }            
            return wrapper.userContext;
        }
        // Returns null, and caches nothing, when no stored context exists for the name.
        UserContext userContext = loadUserContext(userName);
        if(userContext != null) {
            addUserContext(userContext);
        }
        return userContext;
    }

    /**
     * Contexts without a security object or user are ignored. Storing happens before the map lock
     * is taken, so file I/O does not block other lookups. An existing wrapper only gets its
     * context replaced and keeps its original file watcher.
     */
    public void addUserContext(UserContext userContext) {
        if(userContext == null) {
            return;
        }
        UserSecurity userSecurity = userContext.getUser();
        if(userSecurity == null) {
            return;
        }
        ZalmerioUser zalmerioUser = userSecurity.getUser();
        if(zalmerioUser == null) {
            return;
        }
        String userName = zalmerioUser.getName();
        File file = storeUserContext(userContext);
        FileWatcher fileWatcher = null;
        if(file != null) {
            fileWatcher = new FileWatcher(file);
        }
        synchronized (userContexts) {
        	userContext = (UserContext) userContext.clone();
            UserContextWrapper wrapper = (UserContextWrapper) userContexts.get(userName);
            if(wrapper == null) {
                wrapper = new UserContextWrapper(userName, userContext, fileWatcher);
            } else {
                wrapper.userContext = userContext;
            }
            userContexts.put(userName, wrapper);
        }
    }

    /**
     * Returns null when the context has no user, otherwise the file that
     * UserContextPersistancy.save returns.
     */
    public File storeUserContext(UserContext userContext) {
        UserContextPersistancy persistancy = createUserContextPersistancy(userContext);
        if(persistancy != null) {
            return persistancy.save();
        }
        return null;
    }

    /**
     * Returns null when nothing can be loaded for the name.
     */
    public UserContext loadUserContext(String userName) {
        UserContextPersistancy persistancy = UserContextPersistancy.load(userName);
        if(persistancy != null) {
        	return createUserContextFromPersistancy(persistancy);
        }
        return null;
    }
    
    /**
     * Builds a fresh user from the stored name. With a realm present, the named policy is attached
     * as the realm returns it, and group names the realm does not know are skipped. Without a
     * realm the user gets no policy or groups. The include, exclude and member sets and the flags
     * are copied as stored.
     */
    public UserContext createUserContextFromPersistancy(UserContextPersistancy persistancy) {
        if(persistancy == null) {
            return null;
        }
        UserContext userContext = new UserContext();
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        ZalmerioUser zalmerioUser = new ZalmerioUser(persistancy.getUserName());
        String policyName = persistancy.getPolicyName();
        if(realm != null) {
            if(policyName != null) {
                ZalmerioPolicy policy = realm.getPolicy(policyName);
                zalmerioUser.setPolicy(policy);
            }
            HashSet associatedGroups = persistancy.getAssociatedGroups();
            if(associatedGroups != null) {
                Iterator it = associatedGroups.iterator();
                while (it.hasNext()) {
                    String groupName = (String) it.next();
                    ZalmerioGroup group = realm.getGroup(groupName);
                    if(group != null) {
                        zalmerioUser.addAssociatedGroup(group);
                    }
                }
            }
            HashSet administeredGroups = persistancy.getAdministeredGroups();
            if(administeredGroups != null) {
                Iterator it = administeredGroups.iterator();
                while (it.hasNext()) {
                    String groupName = (String) it.next();
                    ZalmerioGroup group = realm.getGroup(groupName);
                    if(group != null) {
                        zalmerioUser.addAdministeredGroup(group);
                    }
                }
            }
        }
        UserSecurity security = new UserSecurity(new SecurityPrincipal(zalmerioUser), WebSecurityManager.getInstance());
        userContext.setUser(security);
        userContext.setIncludeSet(persistancy.getIncludeSet());
        userContext.setExcludeSet(persistancy.getExcludeSet());
        userContext.setIncludeMembersSet(persistancy.getIncludeMembersSet());
        userContext.setTreatEmptyIncSetAsAll(persistancy.isTreatEmptyIncSetAsAll());
        userContext.setAdmin(persistancy.isAdmin());
        userContext.setCheckIncludeMembersSet(persistancy.isCheckIncludeMembersSet());
        return userContext;
    }
    
    /**
     * Inverse of createUserContextFromPersistancy: the policy and groups are reduced to their
     * names, so the realm can resolve them again on load.
     */
    public UserContextPersistancy createUserContextPersistancy(UserContext userContext) {
        if(userContext == null) {
            return null;
        }
        UserSecurity userSecurity = userContext.getUser();
        if(userSecurity == null) {
            return null;
        }
        ZalmerioUser zalmerioUser = userSecurity.getUser();
        if(zalmerioUser == null) {
            return null;
        }
        String userName = zalmerioUser.getName();
        ZalmerioPolicy policy = zalmerioUser.getPolicy();
        UserContextPersistancy persistancy = new UserContextPersistancy();
        persistancy.setUserName(userName);
        if(policy != null) {
            persistancy.setPolicyName(policy.getName());
        }
        Collection associatedGroups = zalmerioUser.getAssociatedGroups();
        if(associatedGroups != null) {
            Iterator it = associatedGroups.iterator();
            while (it.hasNext()) {
                ZalmerioGroup group = (ZalmerioGroup) it.next();
                persistancy.addAssociatedGroup(group.getName());
            }
        }
        Collection administeredGroups = zalmerioUser.getAdministeredGroups();
        if(administeredGroups != null) {
            Iterator it = administeredGroups.iterator();
            while (it.hasNext()) {
                ZalmerioGroup group = (ZalmerioGroup) it.next();
                persistancy.addAdministeredGroups(group.getName());
            }
        }
        persistancy.setIncludeSet(userContext.getIncludeSet());
        persistancy.setExcludeSet(userContext.getExcludeSet());
        persistancy.setIncludeMembersSet(userContext.getIncludeMembersSet());
        persistancy.setTreatEmptyIncSetAsAll(userContext.isTreatEmptyIncSetAsAll());
        persistancy.setAdmin(userContext.isAdmin());
        persistancy.setCheckIncludeMembersSet(userContext.isCheckIncludeMembersSet());
        return persistancy;
    }

    /**
     * Fields are package-visible; getUserContext swaps userContext under the wrapper's lock.
     */
    static class UserContextWrapper {
        String userName;
        UserContext userContext;
        FileWatcher fileWatcher;
        
        public UserContextWrapper(String userName, UserContext userContext, FileWatcher fileWatcher) {
            super();
            this.userName = userName;
            this.userContext = userContext;
            this.fileWatcher = fileWatcher;
        }

    }

}
