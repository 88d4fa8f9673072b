/*
 * Provides the shared operations behind the security managers. It authenticates credentials into a
 * UserSecurity, lists and sorts the groups and policies a user may see, looks up and fills in
 * users, groups and policies, saves or removes them, and checks permissions. No state is kept
 * here: each method fetches the authenticator, realm or searcher factory from the
 * ZalmerioSecurityManager singleton at call time. The list and write methods use getZalmerioRealm
 * and fall back to empty arrays or no action when it is null; the single lookups and fill methods
 * read getInfo().getRealm() instead.
 */
package zalmerio.eye.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioEntitiesHelper;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.base.UserCallbackHandler;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.jaas.callback.SimpleCallbackHandler;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.jaas.search.PrincipalSearcherFactory;
import zalmerio.eye.site.UserContext;

/**
 * Convenience class for security managers
 */
public abstract class BaseSecurityManager {

    protected BaseSecurityManager(){
	
    }

    /**
     * Wraps plain credentials in a SimpleCallbackHandler so both overloads share one
     * authentication path.
     */
    public UserSecurity autenticate(String username, String password) throws Exception{
        return autenticate(new SimpleCallbackHandler(username, password));
    }
    
    /**
     * A new Authenticator is created per call. A UserSecurity bound to this manager comes back
     * only when both the principal and its user are non-null; otherwise null signals a failed
     * login, which ApplicationSecurityManager.login turns into false. Exceptions from authenticate
     * propagate to the caller.
     */
    public UserSecurity autenticate(CallbackHandler handler) throws Exception{
        Authenticator login = ZalmerioSecurityManager.getInstance().createZalmerioLogin();
        SecurityPrincipal principal = login.authenticate(handler);
        if (principal != null && principal.getUser() != null){
            return new UserSecurity(principal, this, true);
        }
        return null;
    }
    
    /**
     * Keeps no session state, so it just reports success; ApplicationSecurityManager overrides it
     * to drop its stored user.
     */
    public boolean logout() throws Exception{
        return true;
    }
    
    public boolean isSecurityEnabled(){
        return ZalmerioSecurityManager.getInstance().isEnabled();
    }
    
    /**
     * A member of the group named "administrators" sees every realm group. Anyone else sees groups
     * they belong to when associatedGroups is set and groups they administer when
     * administeredGroups is set. Each selected group also pulls in what ZalmerioEntitiesHelper
     * returns for its members typed "group". Example: a non-admin in A who administers B, both
     * flags true, with A containing group C, gets A, B and the helper's groups for C. The HashSet
     * drops duplicates, and without a realm the result is an empty array.
     */
    public ZalmerioGroup[] getGroups(UserSecurity security, boolean associatedGroups, boolean administeredGroups){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        HashSet set = new HashSet();
        ZalmerioGroup[] result = null;
        if (realm != null){
            Collection col = realm.getGroups();
            Iterator it = col.iterator();
            // Worked out once before the loop; security and its user must be non-null here or this
            // line throws NullPointerException.
            boolean isAdmin = security.getUser().getAssociatedGroup("administrators") != null;
            while(it.hasNext()){
                boolean groupOk = false;
                ZalmerioGroup group = (ZalmerioGroup)it.next();
                if (isAdmin) {
                    groupOk = true;
                } else {
                    // The two flag checks are separate statements, so either one alone can set
                    // groupOk.
                    if (associatedGroups)
                        if (security.getUser().getAssociatedGroup(group.getName()) != null) 
                            groupOk = true;
                            
                        if (administeredGroups) 
                            if (security.getUser().getAdministeredGroup(group.getName()) != null) 
                                groupOk = true;
                }
                
                if (groupOk){
                    set.add(group);
                    Iterator git = group.getMembers().iterator();
                    while(git.hasNext()){
                        ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal)git.next();
                        // Only members typed "group" are expanded; user members never enter the
                        // result.
                        if (p.getType().equals("group")){
                            set.addAll(ZalmerioEntitiesHelper.getGroupsCollectionFromGroup((ZalmerioGroup)p));
                        }
                    }
                }					
            }
            // The array follows HashSet iteration order, not realm order; use getGroupsByOrder
            // when order matters.
            result = (ZalmerioGroup[])set.toArray(new ZalmerioGroup[set.size()]);
        } else
            result = new ZalmerioGroup[0];
        return result;
    }
    
    public ZalmerioGroup[] getGroupsByOrder(UserSecurity security, boolean ascend){
        // Defaults to counting both associated and administered groups.
        return getGroupsByOrder(security, ascend, true, true);
    }
    
    public ZalmerioGroup[] getGroupsByOrder(UserSecurity security, boolean ascend, boolean associatedGroups, boolean administeredGroups){
        ZalmerioGroup[] result = getGroups(security, associatedGroups, administeredGroups);
        // Sorts in place the array getGroups just built; ascend picks the direction.
        ZalmerioEntitiesHelper.sort(result,ascend);
        return result;
    }
    
    /**
     * Returns every realm policy whatever the user, or an empty array when no realm is configured.
     */
    public ZalmerioPolicy[] getPolicies(UserSecurity security){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        ZalmerioPolicy[] result = null;
        if (realm != null){
            Collection col = realm.getPolicies();
            result = (ZalmerioPolicy[])col.toArray(new ZalmerioPolicy[col.size()]);
        } else
            result = new ZalmerioPolicy[0];

        return result;
    }
    
    public ZalmerioPolicy[] getPoliciesByOrder(UserSecurity security, boolean ascend){
        ZalmerioPolicy[] result = getPolicies(security);
        ZalmerioEntitiesHelper.sort(result,ascend);
        return result;
    }
    
    public ZalmerioUser getUser(UserSecurity security, String name){
        // Resolves the name against getInfo().getRealm(), a different accessor from the
        // getZalmerioRealm used by the list and write methods.
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        return realm.getUser(name);
    }
    
    public ZalmerioGroup getGroup(UserSecurity security, String name){
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        return realm.getGroup(name);
    }
    
    public ZalmerioPolicy getPolicy(UserSecurity security, String name){
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        return realm.getPolicy(name);
    }
    
    public void fillZalmerioPrincipalParameters(ZalmerioPrincipal principal, String name, String displayName, String description){
        principal.setName(name);
        principal.setDisplayName(displayName);
        principal.setDescription(description);
    }
    
    /**
     * Overwrites a principal from name arrays. Names the realm cannot resolve to a group are
     * skipped. A null array leaves that association untouched, while an empty array replaces it
     * with an empty map. Map keys are group names, so repeated names collapse to one entry. The
     * policy is always replaced: a null name sets no policy.
     */
    public void fillGroupMemberParameters(ZalmerioGroupMemberPrincipal principal, String username, String displayName, 
        String description, String[] associatedGroups, String[] administeredGroups,
        String policy){
            Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
            fillZalmerioPrincipalParameters(principal, username, displayName, description);
            
            HashMap map = new HashMap();
            if (associatedGroups != null){
                for (int i = 0; i < associatedGroups.length; i++){
                    ZalmerioGroup group = realm.getGroup(associatedGroups[i]);
                    if (group != null)
                        map.put(group.getName(), group);
                }
                principal.setAssociatedGroups(map);
            }
            if (administeredGroups != null){
                // A fresh map keeps the administered set apart from the map just passed to
                // setAssociatedGroups.
                map = new HashMap();
                for (int i = 0; i < administeredGroups.length; i++){
                    ZalmerioGroup group = realm.getGroup(administeredGroups[i]);
                    if (group != null)
                        map.put(group.getName(), group);
                }
                principal.setAdministeredGroups(map);
            }
            if (policy != null){
                ZalmerioPolicy principalPolicy = realm.getPolicy(policy);
                principal.setPolicy(principalPolicy);
            } else
                principal.setPolicy(null);
    }
    
    /**
     * Fills the shared fields through fillGroupMemberParameters, then rebuilds members and admins
     * from scratch. Each name is tried as a group first, then as a user, so when a group and a
     * user share a name the group wins, and unresolved names are dropped. Example: members
     * {"ops","alice"}, where "ops" is a group and "alice" a user, adds both. members is iterated
     * without a null test, whereas a null admins leaves the group with no admins after
     * clearAdmins.
     */
    public void fillGroupParameters(ZalmerioGroup group, String groupname, String displayName, String description, 
            String[] associatedGroups, String[] administeredGroups, String policy,
                String[] members, String[] admins){
        Realm realm = ZalmerioSecurityManager.getInstance().getInfo().getRealm();
        fillGroupMemberParameters(group, groupname, displayName, description, associatedGroups, administeredGroups, policy);
        
        group.clearMembers();
        for (int i = 0; i < members.length; i++){
            ZalmerioGroupMemberPrincipal member = (ZalmerioGroupMemberPrincipal)realm.getGroup(members[i]);
            
            if(member == null){
            	member = (ZalmerioGroupMemberPrincipal)realm.getUser(members[i]);
            }
            
            if (member != null)
                group.addMember(member);
        }
        
        group.clearAdmins();
        if (admins != null){
            for (int i = 0; i < admins.length; i++){
                ZalmerioGroupMemberPrincipal admin = (ZalmerioGroupMemberPrincipal)realm.getGroup(admins[i]);
                
                if(admin == null){
                	admin = (ZalmerioGroupMemberPrincipal)realm.getUser(admins[i]);
                }
                
                if (admin != null)
                    group.addAdmin(admin);
            }
        }
    }
        
    /**
     * Picks the realm overload by whether a password was given; without a realm nothing happens.
     */
    public void setUser(UserSecurity security, ZalmerioUser user, String password){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            if (password != null)
                realm.addUser(user, password);
            else
                realm.addUser(user);
        }
    }
    
    public void removeUser(UserSecurity security, String name){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            realm.removeUser(name);
        }
    }
    
    /**
     * Like the other save and remove methods, this silently does nothing when no realm is
     * configured.
     */
    public void setGroup(UserSecurity security, ZalmerioGroup group){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            realm.addGroup(group);
        }
    }
    
    public void removeGroup(UserSecurity security, String name){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            realm.removeGroup(name);
        }
    }
    
    public void setPolicy(UserSecurity security, ZalmerioPolicy policy){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            realm.addPolicy(policy);
        }
    }
    
    public void removePolicy(UserSecurity security, String name){
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            realm.removePolicy(name);
        }
    }
    
    /**
     * A null UserSecurity grants every permission; checkForPermission only gets here with a
     * non-null, valid user.
     */
    public boolean isHavePermission(UserSecurity security, String permission){
        return (security == null) || security.isHavePermission(permission);
    }
    
    /**
     * Likewise grants when there is no context or no user inside it.
     */
    public boolean isHavePermission(UserContext userContext, String permission){
        return userContext == null || userContext.getUser() == null || userContext.getUser().isHavePermission(permission);
    }
    
    /**
     * Each element's toString() is tried as a group name first, then as a user name. For a group,
     * addAllChilds adds the collection from getAllMembersIncludeMe() instead of the group alone.
     * Unknown names are skipped and duplicates collapse in the set. With no realm an empty set is
     * returned without reading col.
     */
    public Collection getGroupsMembersByNames(Collection col, boolean addAllChilds){
        Set set = new HashSet();
        ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
        if (realm != null){
            Iterator i = col.iterator();
            while(i.hasNext()){
                String name = i.next().toString();
                ZalmerioGroup group = realm.getGroup(name);
                if (group != null){
                    if (addAllChilds)
                        set.addAll(group.getAllMembersIncludeMe());
                    else
                        set.add(group);
                } else {
                    ZalmerioUser user = realm.getUser(name);
                    if (user != null)
                        set.add(user);
                }
            }
        }
        return set;
    }
    
    /**
     * Returns null when there is no user or no searcher factory; otherwise the factory builds a
     * searcher driven by a UserCallbackHandler around the user.
     */
    public PrincipalSearcher getPrincicpalSearcher(UserSecurity security){
        if (security == null)
            return null;
        
        UserCallbackHandler handler = new UserCallbackHandler(security);
        PrincipalSearcherFactory factory = ZalmerioSecurityManager.getInstance().getSearcherFactory();
        return factory == null ? null : factory.createPrincipalSearcher(handler);
    }
}
