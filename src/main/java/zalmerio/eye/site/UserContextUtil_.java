/*
 * Converts between a live UserContext and the serializable UserContextPersistancy, in both
 * directions. Storing converts the context and then saves it. Loading reads the object saved under
 * a user name and rebuilds a context from it. Policy and groups are kept only as names, and on
 * load they are resolved against the security manager's current realm. The include, exclude and
 * member sets and the flags are copied across field by field in both directions.
 */
package zalmerio.eye.site;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * Various utilities for UserContext.
 */
public class UserContextUtil_ {
	
	/**
	 * Stores user context.
	 * 
	 * @param userContext User context to store.
	 */
	protected static void storeUserContext(UserContext userContext){
		
		// The conversion returns null when the context, its UserSecurity or its user is missing;
		// in that case nothing is written.
		UserContextPersistancy persistancy = createUserContextPersistancy(userContext);
		if(persistancy != null){
			persistancy.save();
		}
		
	}
	
	/**
	 * Loads stored user context.
	 * 
	 * @param userName User name.
	 * 
	 * @return User context, or null if none or failure occured.
	 */
	protected static UserContext loadUserContext(String userName){
		
		// The load returns null for an empty name, a missing file or a read failure, and each of
		// these makes this method return null.
		UserContextPersistancy persistancy = UserContextPersistancy.load(userName);
		if(persistancy != null){
			return createUserContextFromPersistancy(persistancy);
		}
		
		return null;
	}
	
	/**
	 * Creates user context from persistent user context.
	 * 
	 * @param persistancy Persistent user context.
	 */
	protected static UserContext createUserContextFromPersistancy(UserContextPersistancy persistancy){
		
		if(persistancy == null){
			return null;
		}
		
		UserContext userContext = new UserContext();
		
		// With a null realm the rebuilt user gets no policy and no groups, only its name.
		Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
		
		ZalmerioUser zalmerioUser = new ZalmerioUser(persistancy.getUserName());
		
		String policyName = persistancy.getPolicyName();
		
		if(realm != null){
			
			if(policyName != null){
				
				ZalmerioPolicy policy = realm.getPolicy(policyName);
				zalmerioUser.setPolicy(policy);
			
			}
			
			HashSet associatedGroups = persistancy.getAssociatedGroups();
			if(associatedGroups != null){
				
				Iterator it = associatedGroups.iterator();
				
				while(it.hasNext()){
					
					String groupName = (String)it.next();
					ZalmerioGroup group = realm.getGroup(groupName);
					// Group names the realm no longer knows are dropped: for example, saved names
					// {"a","b"} with only "a" in the realm give one associated group.
					if(group != null){
						zalmerioUser.addAssociatedGroup(group);
					}
					
				}
				
			}
			
			HashSet administeredGroups = persistancy.getAdministeredGroups();
			if(administeredGroups != null){
				
				Iterator it = administeredGroups.iterator();
				
				while(it.hasNext()){
					
					String groupName = (String)it.next();
					ZalmerioGroup group = realm.getGroup(groupName);
					if(group != null){
						zalmerioUser.addAdministeredGroup(group);
					}
					
				}
				
			}
		
		}
		
		// The rebuilt user is wrapped together with the web security manager to form the context's
		// UserSecurity.
		UserSecurity security = new UserSecurity(new SecurityPrincipal(zalmerioUser), WebSecurityManager.getInstance());
		userContext.setUser(security);

		// These six calls restore exactly the fields that createUserContextPersistancy writes from
		// the context.
		userContext.setIncludeSet(persistancy.getIncludeSet());
		userContext.setExcludeSet(persistancy.getExcludeSet());
		userContext.setIncludeMembersSet(persistancy.getIncludeMembersSet());
		userContext.setTreatEmptyIncSetAsAll(persistancy.isTreatEmptyIncSetAsAll());
		userContext.setAdmin(persistancy.isAdmin());
		userContext.setCheckIncludeMembersSet(persistancy.isCheckIncludeMembersSet());
		
		return userContext;
		
	}
	
	/**
	 * Creates persistent user context from user context.
	 * 
	 * @param userContext User context.
	 * 
	 * @return Persistent user context, or null on failure.
	 */
	protected static UserContextPersistancy createUserContextPersistancy(UserContext userContext){
		
		// Each of these three null checks returns null, so storeUserContext skips saving for a
		// context that has no user.
		if(userContext == null){
			return null;
		}
		
		UserSecurity userSecurity = userContext.getUser();
		if(userSecurity == null){
			return null;
		}
		
		ZalmerioUser zalmerioUser = userSecurity.getUser();
		if(zalmerioUser == null){
			return null;
		}
		
		String userName = zalmerioUser.getName();
		
		ZalmerioPolicy policy = zalmerioUser.getPolicy();
		
		UserContextPersistancy persistancy = new UserContextPersistancy();
		
		persistancy.setUserName(userName);
		
		// Without a policy the name stays null, and no policy is looked up on load.
		if(policy != null){
			persistancy.setPolicyName(policy.getName());
		}
		
		// Groups are reduced to their names so that only strings are serialized;
		// createUserContextFromPersistancy casts each element back to String.
		Collection associatedGroups = zalmerioUser.getAssociatedGroups();
		if(associatedGroups != null){
			
			Iterator it = associatedGroups.iterator();
			
			while(it.hasNext()){
				
				ZalmerioGroup group = (ZalmerioGroup)it.next();
				persistancy.addAssociatedGroup(group.getName());
				
			}
			
		}
		
		Collection administeredGroups = zalmerioUser.getAdministeredGroups();
		if(administeredGroups != null){
			
			Iterator it = administeredGroups.iterator();
			
			while(it.hasNext()){
				
				ZalmerioGroup group = (ZalmerioGroup)it.next();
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
	
}
