/*
 * Models a folder node in a tree of logs and nested folders. It holds an ordered list of
 * ModuleMember entries and resolves any member of type Module to its full Module through
 * SiteManagment by id, so every deep walk (descendant checks, child counts, id collection, log
 * lookup) recurses through that registry rather than through object links. setConfiguration builds
 * the member list from a Module XML element and getConfiguration writes it back. Visibility
 * filtering uses either UserSecurity or a UserContext; the UserContext form can share a map of
 * id-to-visibility results across calls and returns pruned clones of hidden folders that still
 * contain visible entries.
 */
package zalmerio.eye;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.impl.ModuleComputationUnit;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * Data Bean class for the Module XML element.
 */
public class Module extends ModuleMember 
{

	private static final Logger log = Logger.getLogger(Module.class);
	
	/**
	 * Read once when the class loads, defaulting to true when the property is absent; it seeds
	 * each instance's sort flag and, in setConfiguration, decides the final flag whatever the XML
	 * says.
	 */
	public static final boolean IS_SORTED_ALPHABETICALLY_PROP = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("module.sortMembersAlphabetically",true);

    private static final long serialVersionUID = -9177313908030650548L;

    public static final String MODULE_TAG = "Module";
    public static final String OWNER_ATT = "owner";
    public static final String IS_SORTED_ALPHABETICALLY_ATT = "isSortedAlphabetically";
    public static final String MODULE_TYPE = "Module";
    /**
     * Ids of built-in top-level folders with their display names; within this class only
     * ROOT_MODULE_ID gets special handling, in setConfiguration.
     */
    public static final String ROOT_MODULE_ID = "rootModule";
    public static final String ROOT_MONITORS_MODULE_ID = "monitorsModule";
    public static final String ROOT_MONITORS_MODULE_NAME = "Monitored Logs";
    public static final String ROOT_REPORTS_MODULE_ID = "reportsModule";
    public static final String ROOT_REPORTS_MODULE_NAME = "Report Logs";
    public static final String ROOT_COLLECTIONS_MODULE_ID = "collectionsModule";
    public static final String ROOT_COLLECTIONS_MODULE_NAME = "Collected Logs";
    public static final String ROOT_SYSLOGS_MODULE_ID = "syslogsModule";
    public static final String ROOT_SYSLOGS_MODULE_NAME = "Syslog Logs";
    public static final String ROOT_HTTP_LISTENERS_MODULE_ID = "httpListenersModule";
    public static final String ROOT_HTTP_LISTENERS_MODULE_NAME = "HTTP Listener Logs";
    public static final String ROOT_SAP_LISTENERS_MODULE_ID = "sapListenersModule";
    public static final String ROOT_SAP_LISTENERS_MODULE_NAME = "SAP Listener Logs";
    public static final String ROOT_ZALMERIO_LISTENERS_MODULE_ID = "zalmerioListenersModule";
    public static final String ROOT_ZALMERIO_LISTENERS_MODULE_NAME = "ZALMERIO Listener Logs";
    public static final String ROOT_NETFLOW_MODULE_ID = "netflowModule";
    public static final String ROOT_NETFLOW_MODULE_NAME = "NetFlow Logs";
    
    public static final String ROOT_STORAGE_MODULE_ID = "rootModule_STORAGE";
    
    private String owner = "";
    /**
     * Raw list of ModuleMember entries; getModuleMembers returns it and setMembers replaces it by
     * reference, so callers that change a returned list change this module.
     */
    private List members;
    private boolean isSortedAlphabetically = IS_SORTED_ALPHABETICALLY_PROP;

    /**
     * Setting the type to Module is what makes the MODULE_TYPE comparisons in the walks below
     * treat instances as folders.
     */
    public Module() {
        members = new ArrayList();
        setType(MODULE_TYPE);
    }

    /**
     * Checks direct members only; isDescendant covers nested levels.
     */
    public boolean isChild( String id ) {
        for( int i=0; i<members.size(); i++ )
            if(( (ModuleMember)members.get(i) ).getId().equals( id ) )
                return true;
        return false;
    }

    public ModuleMember getChild( String id ) {
        ModuleMember child = null;
        for( int i=0; i<members.size(); i++ ) {
            child = (ModuleMember)members.get(i);
            if( child.getId().equals( id ) )
                return child;
        }
        return null;
    }

    /**
     * Depth-first: it first checks direct members, then asks SiteManagment for each member id and
     * recurses into those that resolve to a module, returning at the first hit. For A containing
     * folder B containing log L, A.isDescendant(L) fails the child check, resolves B and returns
     * true from B's child check. Lookup errors are not caught and reach the caller.
     */
    public boolean isDescendant( String id ) throws Exception {

        boolean isChild = isChild(id);
        if (isChild) {
            return true;
        }

        SiteManagment siteMgmt = SiteManagment.getInstance();
        Module mod = null;
        for (int i=0; i<members.size(); i++) {
            String memberId = ((ModuleMember)members.get(i)).getId();
            mod = siteMgmt.getModuleFromId(memberId);
            if (mod != null && mod.isDescendant(id)) {
                return true;
            }
        }
        return false;
    }

    public void setConfiguration( Element elem ) {
        // Loads the base member attributes through the superclass before anything here reads id or
        // getId().
        super.setConfiguration(elem);
        // The root module's name is fixed in code, whatever the element holds.
        if( id!= null && id.equals(ROOT_MODULE_ID))
            setName("Folders and Logs");
        setOwner( elem.getAttribute( OWNER_ATT ));
        setSortedAlphabetically(
        		XMLUtil.getAttribute(elem, IS_SORTED_ALPHABETICALLY_ATT, false));
        // get all members list
        ArrayList memList = new ArrayList();
        // getElementsByTagName matches ModuleMember elements at any depth below elem, not only
        // direct children, and each becomes a plain ModuleMember entry in document order.
        NodeList list = elem.getElementsByTagName("ModuleMember");
        ModuleMember memb = null;
        for(int i=0; i < list.getLength(); i++) {
            memb = new ModuleMember();
            memb.setConfiguration((Element)list.item(i));
            // do not add self reference of module to members
            if(memb.getId()!=null && getId()!=null && 
            	memb.getId().equals(getId()))
            	continue;
            memList.add(memb);
        }
        // The parsed list replaces any previous members rather than merging with them.
        setMembers(memList);
        // After this block the flag always equals the global property: with the property on, a
        // list stored unsorted is sorted once and marked, and one stored as sorted keeps its file
        // order; with the property off, the flag is cleared and the order is left as read.
        if (IS_SORTED_ALPHABETICALLY_PROP && !isSortedAlphabetically()) {
        	sortMembers(new ModuleMemberComp());
        	setSortedAlphabetically(true);
        }
        else if (!IS_SORTED_ALPHABETICALLY_PROP)
        	setSortedAlphabetically(false);
    }

    public boolean isValidParent( ModuleMember obj ) {
    	return isValidParent(obj, true);
    }
    
    /**
     * Answers whether obj may become the parent of this module. obj must be a module and must not
     * be a direct member here, and, checked recursively through each child module fetched from
     * SiteManagment, it must not sit anywhere below this module, which keeps the folder tree free
     * of cycles. force is passed to the lookup unchanged.
     */
    public boolean isValidParent( ModuleMember obj, boolean force ) {
        if( obj == null || !obj.getType().equalsIgnoreCase(MODULE_TYPE) )
        	// Parent is not our candidate
        	return false;
        
        if( isChild( obj.getId() ) )
            //This module is a child of the module we are trying to add
        	return false;
        
        boolean valid = true;
        int number = members.size();
        ModuleMember member = null;
        Module m = null;
		try {
			for( int i=0; i < number; i++ ) {
				
	        	member = (ModuleMember)members.get(i);
	        	// check only child modules...
	        	if( member != null && member.getType().equalsIgnoreCase(MODULE_TYPE)) {
	        		// get child module
	        		m = SiteManagment.getInstance().getModuleFromId(member.getId(), false, force);
	        		// check if can be child of our parent
	        		if(m!=null) {
	        			valid = m.isValidParent(obj, force);
	        			if(!valid)
	        				return false;
	        		}
	        	}
	        }
		} catch (Exception e) {	      e.printStackTrace();      }
        
        return valid;
    }

    /**
     * Writes a Module element with the base attributes, owner and sort flag, then appends one
     * child element per non-null member via getMemberConfiguration in current list order;
     * setConfiguration reads these children back.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MODULE_TAG);
        updateBasicMemberConfiguration(doc, elem);
        elem.setAttribute( OWNER_ATT, getOwner());
        elem.setAttribute( IS_SORTED_ALPHABETICALLY_ATT, 
        		String.valueOf(isSortedAlphabetically()));
        int number = members.size();
        ModuleMember member = null;
        for( int i=0; i<number; i++ ) {
            member = (ModuleMember)members.get(i);
            if(member !=null) {
                elem.appendChild(member.getMemberConfiguration(doc));
            }
        }
        return elem;
    }

    public String getOwner() {
        return owner;
    }

    public List getModuleMembers() {
        return members;
    }

    /**
     * @return the isSortedAlphabetically
     */
    public boolean isSortedAlphabetically() {
        return isSortedAlphabetically;
    }

    /**
     * @param isSortedAlphabetically the isSortedAlphabetically to set
     */
    public void setSortedAlphabetically(boolean isSortedAlphabetically) {
        this.isSortedAlphabetically = isSortedAlphabetically;
    }

    public List getModuleMembers(UserContext userContext) {
        return getModuleMembers(userContext, null);
    }

    public List getModuleMembers(UserContext userContext, HashMap checkedMembers) {
    	return getModuleMembers(userContext, checkedMembers, null);
    }
    
    /**
     * Filters direct members for a user context. A null context, or one with no user and empty
     * include sets, counts as anonymous and gets the live member list, unfiltered and without
     * ignoreTypes applied. Otherwise members whose log type is in ignoreTypes are dropped. When
     * checkedMembers is given, it acts as a shared cache of id to visibility that is filled in as
     * members are decided and reused by later calls.
     */
    public List getModuleMembers(UserContext userContext, HashMap checkedMembers, Set ignoreTypes) {
    	if( userContext == null || 
            ( userContext.getUser() == null && userContext.isEmptyIncludeSet() &&
    		  userContext.getIncludeMembersSet().isEmpty()
    		)
          ) //if user is anonymous
            return getModuleMembers();
        List mem = getModuleMembers();
        ArrayList filtered = new ArrayList();
        ModuleMember mmber = null;
        Boolean isVisible = null;
        for( int i=0; i<mem.size(); i++ ) {
            mmber = (ModuleMember)mem.get(i);
            // skip members whose log type is ignored
            if(ignoreTypes != null && mmber.getLogType() != null && ignoreTypes.contains(mmber.getLogType()))
            	continue;
            
            boolean isModuleVisible = false; 
            // A cached TRUE skips the visibility call; a cached FALSE or a missing entry still
            // calls isModuleMemberVisible, and that answer is also used below for the permission
            // step.
            if(checkedMembers != null) {
            	isVisible = (Boolean)checkedMembers.get(mmber.getId());
            }
            if(isVisible == null || !isVisible) {
            	isModuleVisible = userContext.isModuleMemberVisible(mmber); 
            }
            
            // A cached FALSE always takes the else branch even if the member is visible now, so a
            // hidden folder is re-examined through its children.
            if((isVisible!=null && isVisible) || 
               (isVisible==null && isModuleVisible)
              ) {
            	filtered.add(mmber);
            	if(isVisible==null && checkedMembers!=null)
            		checkedMembers.put(mmber.getId(), Boolean.TRUE);
            } else {
            	
            	if(checkedMembers!=null)
            		checkedMembers.put(mmber.getId(), Boolean.FALSE);
            	
            	// Hidden folders are kept only when the cache is in use. The folder's own members
            	// are filtered recursively with the same cache, and at the first child marked TRUE
            	// a clone holding just the filtered children is added and marked TRUE. Example:
            	// folder F is hidden and holds logs L1 (visible) and L2 (hidden); F is first
            	// marked FALSE, the recursion returns [L1] with L1 marked TRUE, so a clone of F
            	// with members [L1] is added and F's entry becomes TRUE.
            	if(checkedMembers!=null && mmber.getType().equals(Module.MODULE_TYPE)) {
            		try {
	            		Module mod = SiteManagment.getInstance().getModuleFromId(mmber.getId());
	            		List children = mod.getModuleMembers(userContext, checkedMembers);
	            		for(int j=0 ; j<children.size() ; j++) {
	            			ModuleMember child = (ModuleMember)children.get(j);
	            			if(((Boolean)checkedMembers.get(child.getId())).booleanValue()) {
	            				Module clonedMod = (Module)mod.clone();
	            				// Replacing the members on the clone leaves the module held by
	            				// SiteManagment with its full list.
	            				clonedMod.setMembers(children);
	            				checkedMembers.put(clonedMod.getId(), Boolean.TRUE);
	            				// If this module is not visible to current user via any child 
	            				// except this one currently filtered, add permissions to the
	            				// filtered module instance added to the list.
	            				if(!isModuleVisible) {
	            					setPermissionsToModule(clonedMod, userContext.getUserName());
	            				}
	            				filtered.add(clonedMod);
	            				break;
	            			}
	            		}
            		} catch (Exception e) {} 
            	}
            }
        }
        return filtered;
    }

	/**
	 * Replaces mod's permissions with a new set whose only view member is userName;
	 * getModuleMembers applies it to its clone, not to the registry's module. Errors are logged,
	 * not thrown.
	 */
	private void setPermissionsToModule(Module mod, String userName) {
		
		if(mod == null)
			return;
		
		ModuleMemberPermissions permissions = null;
		try {
			permissions = new ModuleMemberPermissions();
			String [] viewPermissions = {userName};
			permissions.setViewMembers(Arrays.asList(viewPermissions));
			mod.setPermissions(permissions);
			
		} catch (Exception e) {
			log.error("Unable to Clone module in order to set permissions, module id: " + mod.getId() +
					", module name: " + mod.getName(), e);
		}
	}

    /**
     * UserSecurity variant: null means anonymous and gets the live list; otherwise it keeps the
     * direct members whose id the user may see, with no cache, type skipping or folder pruning.
     */
    public List getModuleMembers(UserSecurity user) {
        if( user == null ) //if user is anonymous
            return getModuleMembers();
        List mem = getModuleMembers();
        ArrayList filtered = new ArrayList();
        ModuleMember mmber = null;
        for( int i=0; i<mem.size(); i++ ) {
            mmber = (ModuleMember)mem.get(i);
            if( user.isModuleMemberVisible(mmber.getId()))
                filtered.add(mmber);
        }
        return filtered;
    }

    public List getDeepModuleMembers(UserSecurity user) {
        return getDeepModuleMembers( user, null);
    }

    /**
     * Pre-order collection: each visible member is added, when type is null or matches
     * case-insensitively, before the contents of a child module, which is looked up by id and
     * walked with the same user. Hidden folders are skipped whole, contents included, and a folder
     * that cannot be resolved is skipped silently.
     */
    public List getDeepModuleMembers(UserSecurity user, String type) {

        List mem = getModuleMembers();
        ArrayList filtered = new ArrayList();
        ModuleMember mmber = null;
        for( int i=0; i<mem.size(); i++ ) {
            mmber = (ModuleMember)mem.get(i);

            if(user != null && ! user.isModuleMemberVisible(mmber.getId())) {
                continue;
            }

            if( type == null || type.equalsIgnoreCase(mmber.getType())) {
                filtered.add(mmber);
            }

            if ( mmber.getType().equals(MODULE_TYPE)) {
                try { // get sub module
                    Module m = SiteManagment.getInstance().getModuleFromId(mmber.getId());
                    List l = m.getDeepModuleMembers(user);
                    if ( l != null)
                        filtered.addAll(l);
                } catch (Exception e) {} // module could not be found

            }
        }
        return filtered;
    }


    public void addDeepChildsSet(UserSecurity user, Set set)
    {
        addDeepChildsSet(user, set, null);
    }
    

    /**
     * Same walk as getDeepModuleMembers, but it adds ids to the caller's set, so ids reached
     * through several folders collapse and repeated calls can accumulate into one set.
     */
    public void addDeepChildsSet(UserSecurity user, Set set, String type)
    {

        List mem = getModuleMembers();
        ModuleMember mmber = null;
        for( int i=0; i<mem.size(); i++ ) {
            mmber = (ModuleMember)mem.get(i);

            if(user != null && ! user.isModuleMemberVisible(mmber.getId())) {
                continue;
            }

            if( type == null || type.equalsIgnoreCase(mmber.getType())) {
                set.add(mmber.getId());
            }

            if ( mmber.getType().equals(MODULE_TYPE)) {
                try { // get sub module
                	Module m = SiteManagment.getInstance().getModuleFromId(mmber.getId());
                    m.addDeepChildsSet(user, set);
                } catch (Exception e) {} // module could not be found

            }
        }
    }
    
    /**
     * Returns true if any id in filteredLogs is a non-folder member anywhere below this module,
     * and appends each sub-module whose subtree has such a match and that the context may see (a
     * null context skips the check). filteredLogs must not be null, and this module itself is
     * never appended. Deeper folders come first: for A > B > C > L with L in filteredLogs, A's
     * call leaves modules as [C, B].
     */
    public boolean addDeepModulesFilterByLogs(UserContext userContext, Set<String> filteredLogs, List<Module> modules) {
        List mem = getModuleMembers();
        boolean result = false;
        ModuleMember mmber = null;
        for( int i=0; i<mem.size(); i++ ) {
            mmber = (ModuleMember)mem.get(i);

            if ( mmber.getType().equals(MODULE_TYPE)) {
                try { 
                	// get sub module
                    Module m = SiteManagment.getInstance().getModuleFromId(mmber.getId());
                    // if any logs found under a modules then return TRUE 
                    if(m.addDeepModulesFilterByLogs(userContext, filteredLogs, modules)) {
                    	result = true;
                    	if(userContext ==null || userContext.isModuleMemberVisible(mmber.getId()))
                    		modules.add(m);
                    }
                } catch (Exception e) {} // module could not be found
            } else {
            	if(filteredLogs.contains(mmber.getId())){
            		result = true;
            	}
            }
        }
        return result;        
    }

    /**
     * Same lookup as getChild: returns the first direct member with an equal id, or null.
     */
    public ModuleMember getMember( String id )
    {
        for( int i=0; i<members.size(); i++ ) {
            ModuleMember member = (ModuleMember)members.get(i);
            if( member.getId().equals( id ) )
                return member;
        }
        return null;
    }

    public ModuleMember getMemberByName( String name )
    {
    	return getMemberByNameAndType(name, null);
    }
    
    public ModuleMember getMemberByName( String name, boolean ignoreCase )
    {
    	return getMemberByNameAndType(name, null, ignoreCase);
    }
    
    public ModuleMember getMemberByNameAndType( String name, String type )
    {
    	return getMemberByNameAndType(name, type, false);
    }
    

    /**
     * Returns the first direct member in list order whose type equals type exactly (null matches
     * any) and whose name equals name, compared case-insensitively only when ignoreCase is set.
     */
    public ModuleMember getMemberByNameAndType( String name, String type, boolean ignoreCase )
    {
        for( int i=0; i<members.size(); i++ ) {
            ModuleMember member = (ModuleMember)members.get(i);
        	if(type == null || member.getType().equals(type)) {
        		if(ignoreCase) {
        			if(member.getName().equalsIgnoreCase( name )) {
        				return member;
        			}
        		} else if(member.getName().equals( name )) {
        			return member;
        		}
        	}
        }
        return null;
    }
    
    public List<ModuleMember> getAllMembersByName( String name )
    {
    	return getAllMembersByNameAndType(name, null);
    }

    public List<ModuleMember> getAllMembersByNameAndType( String name, String type)
    {
    	return getAllMembersByNameAndType(name, type, false);
    }

    /**
     * Like getMemberByNameAndType, but collects every match in list order; an empty list means
     * none.
     */
    public List<ModuleMember> getAllMembersByNameAndType( String name, String type, boolean ignoreCase )
    {
    	List<ModuleMember> list = new ArrayList<ModuleMember>();
        for( int i=0; i<members.size(); i++ ) {
            ModuleMember member = (ModuleMember)members.get(i);
        	if(type == null || member.getType().equals(type)) {
        		if(ignoreCase) {
        			if(member.getName().equalsIgnoreCase( name )) {
        				list.add(member);
        			}
        		} else if(member.getName().equals( name )) {
        			list.add(member);
        		}
        	}
        }
        return list;
    }
    
    public void setOwner( String _owner ) {
        owner = _owner;
    }

    /**
     * Stores the given list itself, so later changes through either reference are shared.
     */
    public void setMembers( List _members ) {
        members = _members;
    }

    public int indexOf( ModuleMember obj ) {
        return members.indexOf(obj);
    }

    /**
     * A member equal to obj (per ModuleMember.equals) is replaced in place rather than duplicated;
     * either way the list is re-sorted when sorting is on, so the position after the call depends
     * on ModuleMemberComp.
     */
    public void addMember( ModuleMember obj ) {
        if( isMember( obj ) ) {
        	int i = members.indexOf(obj);
        	members.set(i, obj);
        	if(isSortedAlphabetically()) {
            	sortMembers(new ModuleMemberComp());
            }
            return;
        }
        members.add(obj);
        if(isSortedAlphabetically()) {
        	sortMembers(new ModuleMemberComp());
        }
    }

    /**
     * Negative indexes are ignored and indexes at or past the end append; when sorting is on the
     * re-sort decides the final position, so index matters only for unsorted modules. Unlike
     * addMember(obj), this does not check for an existing equal member.
     */
    public void addMember(ModuleMember obj, int index) {
        if(index < 0)
            return;
        if(index >= members.size())
            members.add(obj);
        else
            members.add(index, obj);
        if(isSortedAlphabetically()) {
        	sortMembers(new ModuleMemberComp());
        }
    }

    /**
     * Collection form of the indexed add, with the same rules for index and sorting.
     */
    public void addMembers(Collection col, int index) {
    	if(index < 0)
            return;
        if(index >= members.size())
            members.addAll(col);
        else
            members.addAll(index, col);
        if(isSortedAlphabetically()) {
        	sortMembers(new ModuleMemberComp());
        }
    }

    public void removeAllMembers() {
        members.clear();
    }

    public void removeMember( ModuleMember obj ) {
        members.remove(obj);
    }

    public boolean isMember( ModuleMember obj ) {
        return members.contains(obj);
    }

    public void sortMembers() {
    	sortMembers(new ModuleMemberComp());
    }
    
    /**
     * Sorts the stored list in place without touching the sort flag, so later adds re-sort only if
     * the flag is already set.
     */
    public void sortMembers(Comparator comp) {
    	Collections.sort(members, comp);
    }
    
    /**
     * Multi-line dump: the superclass text, then the type, the owner and the member list's own
     * toString.
     */
    public String toString() {
        String sep = System.getProperty( "line.separator" );
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(sep);
        buf.append(MODULE_TYPE);
        buf.append(sep);
        buf.append( "OWNER:" );
        buf.append(getOwner());
        buf.append(sep);
        buf.append( "MEMBERS LIST:" );
        buf.append(sep);
        buf.append( members.toString());
        return buf.toString();
    }

    /**
     * Shallow copy with its own member list: adding or removing entries on the clone leaves this
     * module's list alone, but the ModuleMember objects are shared.
     */
    public Object clone() throws CloneNotSupportedException
    {
        Module mod = (Module)super.clone();
        mod.members = new ArrayList(members);
        return mod;
    }

    public static int getChildrenCount(String id, boolean recurse)
            throws Exception {
        return getChildrenCount(id, recurse, false);
    }

    /**
     * Counts members of the module with the given id, resolved through SiteManagment; an unknown
     * id gives 0. Without logsOnly and recurse the result is the direct member count. Example: two
     * logs plus folder F holding three logs gives 6 with recurse, 5 with recurse and logsOnly, and
     * 2 with logsOnly alone.
     */
    public static int getChildrenCount(String id, boolean recurse, boolean logsOnly)
            throws Exception 
    {
        int result = 0;
        SiteManagment siteMgmt = SiteManagment.getInstance();
        Module mod = siteMgmt.getModuleFromId(id);
        if (mod == null) {
            return result;
        }
        if (!logsOnly && !recurse) {
            return mod.getModuleMembers().size();
        }

        for (int i=0; i<mod.members.size(); i++) {
            ModuleMember mm = (ModuleMember)mod.members.get(i);
            // With logsOnly, only members of type Log are counted; with recurse, modules are walked
            // to find logs inside them.
            if (!logsOnly || mm.getType().equals("Log")) {
                result++;
            }
            String memberId = mm.getId();
            if (recurse && mm.getType().equals(Module.MODULE_TYPE)) {
                // Nested levels are counted with the same logsOnly setting, and only when recurse
                // is set.
                result += getChildrenCount(memberId, recurse, logsOnly);
            }
        }
        return result;
    }

    /**
     * Each call creates a new ModuleComputationUnit bound to this module via setModule.
     */
    public ComputationUnit createComputationUnit() {
        ModuleComputationUnit unit = new ModuleComputationUnit();
        unit.setModule(this);
        return unit;
    }

    public HashSet getAllChildren() 
    {
        return getAllChildren(null);
    }

    public HashSet getAllChildren(UserContext userContext) 
    {
        return getAllChildren(userContext, false);
    }
    
    public HashSet getAllChildren(UserContext userContext, boolean logsOnly)
    {
        return getAllChildren(userContext, logsOnly, false);            
    }

    public HashSet getAllChildren(UserContext userContext, boolean logsOnly, boolean addType) 
    {
        return getAllChildren(userContext, logsOnly, addType, false, null);            
    }

    public HashSet getAllChildren(UserContext userContext, boolean logsOnly, boolean addType, HashMap checkedMembers) 
    {
        return getAllChildren(userContext, logsOnly, addType, false, checkedMembers);            
    }

    public HashSet getAllChildren(UserContext userContext, boolean logsOnly, boolean addType,
    				boolean usedInDashboardOnly) 
    {
        return getAllChildren(userContext, logsOnly, addType, usedInDashboardOnly, null);            
    }
    
    /**
     * Recursively collects ids of authorized members into a set, so an id reached through several
     * folders appears once. With addType each entry is prefixed by its type, e.g. a Log with id 42
     * becomes Log_42. logsOnly and usedInDashboardOnly only decide which ids are added; child
     * modules are descended into whether or not their own id is added, and they are fetched from
     * SiteManagment by id and filtered again with the same context and checkedMembers.
     */
    public HashSet getAllChildren(UserContext userContext, boolean logsOnly, boolean addType,
    				boolean usedInDashboardOnly, HashMap checkedMembers) 
    {
        HashSet result = new HashSet();
        List members = getModuleMembers(userContext, checkedMembers); //Get authorized members
        for (int i=0; i<members.size(); i++) {
            ModuleMember m = (ModuleMember)members.get(i);
        	if(!logsOnly || m.getType().equals("Log")) {
        		String id;
        		if (addType) {
        			id = m.getType() + "_" + m.getId();
        		} else { 
        			id = m.getId();
        		}
        		
        		if(!usedInDashboardOnly || m.isUseInDashboard()) {
        			result.add(id);
        		}
        	}
            
        	if ( m.getType().equalsIgnoreCase( MODULE_TYPE ) ) {
                try {
                    Module mod = SiteManagment.getInstance().getModuleFromId( m.getId() );
                    if ( mod != null) {
                    	HashSet set = mod.getAllChildren(userContext, logsOnly, addType, usedInDashboardOnly, checkedMembers); 
                        if (set != null)
                        	result.addAll(set);
                    }
                } catch (IOException e) {}
            }
        }
        return result;
    }
    
    /**
     * List form of getAllChildren without a cache: order follows the walk, a folder's own entry
     * before its contents, and duplicates are kept.
     */
    public List getAllChildrenList(UserContext userContext, boolean logsOnly, boolean addType,
    				boolean usedInDashboardOnly) 
    {
        List result = new ArrayList();
        List members = getModuleMembers(userContext); //Get authorized members
        for (int i=0; i<members.size(); i++) {
            ModuleMember m = (ModuleMember) members.get(i);
        	if(!logsOnly || m.getType().equals("Log")) {
        		String id;
        		if (addType) {
        			id = m.getType() + "_" + m.getId();
        		} else { 
        			id = m.getId();
        		}
        		
        		if(!usedInDashboardOnly || m.isUseInDashboard()) {
        			result.add(id);
        		}
        	}
            
        	if ( m.getType().equalsIgnoreCase(MODULE_TYPE)) {
                try {
                    Module mod = SiteManagment.getInstance().getModuleFromId(m.getId());
                    if ( mod != null) {
                    	List list = mod.getAllChildrenList(userContext, logsOnly, addType,usedInDashboardOnly);
                        if (list != null)
                        	result.addAll(list);
                    }
                } catch (IOException e) {}
            }
        }
        return result;
    }

    public void clearMembers() {
        members.clear();
    }

    /**
     * Collects into a new list and returns it; addDeepLogs holds the selection rules.
     */
    public List<ModuleMember> getDeepLogs( UserContext userContext , Set<String> filteredLogs) {
        List<ModuleMember> result = new ArrayList<ModuleMember>();
        addDeepLogs(userContext, filteredLogs, result);
        return result;
    }

    /**
     * Appends every non-folder member below this module whose id is in filteredLogs (null means
     * any) and that the context may see (null means no check), walking folders depth-first in list
     * order. The folders themselves are not visibility-checked here, and folders that cannot be
     * resolved are skipped silently. Returns true if at least one log was appended anywhere in the
     * subtree.
     */
    public boolean addDeepLogs( UserContext userContext , Set<String> filteredLogs, List<ModuleMember> logs) {
        List mem = getModuleMembers();
        boolean result = false;
        ModuleMember mmber = null;
        for( int i=0; i<mem.size(); i++ ) {
            mmber = (ModuleMember)mem.get(i);

            if ( mmber.getType().equals(MODULE_TYPE)) {
                try { 
                	// get sub module
                    Module m = SiteManagment.getInstance().getModuleFromId(mmber.getId());
                    // if any logs found under a module then return TRUE 
                    if(m.addDeepLogs(userContext, filteredLogs, logs))
                    	result = true;
                } catch (Exception e) {} // module could not be found
            } else {
            	if( (filteredLogs == null || filteredLogs.contains(mmber.getId())) && 
            		(userContext==null || userContext.isModuleMemberVisible(mmber.getId()))) {
            		logs.add(mmber);
            		result = true;
            	}
            }
        }
        return result;        
    }

    
}
