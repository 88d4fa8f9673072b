/*
 * Loads users, groups and policies from three XML files into in-memory maps keyed by name
 * (lowercased when ignoreCaseSensitive is true), writes them back to those files, and checks user
 * passwords. load reads policies first, then groups, then users, because groups and users look up
 * already-loaded policies and groups by name while they are configured. The add and remove methods
 * change the maps under the object lock and then rewrite the affected files, notifying the
 * FileWatcher after each write. isRealmChanged asks the watcher whether the files changed and can
 * reload everything through load. The inner validator collects credentials through a JAAS
 * CallbackHandler, may apply a per-user session limit for web requests, and then calls
 * autenticate.
 */
package zalmerio.eye.jaas.base;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * A <b>ZalmerioRealm</b> implementation backed by XML files. Passwords are
 * checked as stored or, if a PasswordEncoder is set, in their encoded form.
 */
public class ZalmerioMemoryRealm implements ZalmerioRealm {
	
    /**
     * List of defined users.
     */
    protected Map users = new HashMap();

    /**
     * List of defined group.
     */
    protected Map groups =  new HashMap();

    /**
     * List of defined policies.
     */
    protected Map policies =  new HashMap();

    /**
     * List of users and their associated password.
     */
    protected Map usersPasswd =  new HashMap();
      
    /**
     * The Xml file that defines the list of users and group to which match this
     * Realm is based.
     */
    protected File usersFile;
    
    /**
     * The Xml file that defines the list of group and the group member users to which match this
     * Realm is based.
     */
    protected File groupsFile;
    
    /**
     * The Xml file that defines the list of policoes and associated groups to which match this
     * Realm is based.
     */
    protected File policiesFile;

    /**
     * The PasswordEncoder.
     */
    protected PasswordEncoder passwordEncoder; 
    
    /**
     * ignore case of user names and group names
     */
    protected boolean ignoreCaseSensitive = true;

    /**
     * Xml file watcher.
     */
    protected FileWatcher watcher = new FileWatcher();

    private static Logger log = Logger.getLogger(ZalmerioMemoryRealm.class);

    public ZalmerioMemoryRealm() {
	}
	
    /**
     * Registers all three files with the watcher, so isRealmChanged can notice an edit to any of
     * them.
     */
    public ZalmerioMemoryRealm(File usersFile, File groupsFile, File policiesFile) {
    	this.usersFile 		= usersFile;
    	this.groupsFile 	= groupsFile;
    	this.policiesFile 	= policiesFile;
    	watcher.setFiles(new File[]{usersFile, groupsFile, policiesFile});
    }

    public boolean isIgnoreCaseSensitive() {
		return ignoreCaseSensitive;
	}

	/**
	 * Keys already in the maps are not rewritten when this flag changes, so set it before load;
	 * otherwise lookups and stored keys may use different letter case.
	 */
	public void setIgnoreCaseSensitive(boolean ignoreCaseSensitive) {
		this.ignoreCaseSensitive = ignoreCaseSensitive;
	}

	/**
     * Load policies, groups and users from their XML files.
     * 
     * @exception Exception if an exception is thrown while parsing the XML
     *  file
     */
    public void load() throws Exception {
    	// Order matters: groups resolve their policy through getPolicy, and users resolve both
    	// policies and groups, so each file needs the earlier ones already in the maps.
    	loadPolicies();
        loadGroup();
        loadUsers();
    }
    
    /**
     * Load policies.
     */
    protected void loadPolicies() throws Exception {
    	// The map is emptied before parsing, so if parseXML returns null the realm ends up with no
    	// policies at all.
    	policies.clear();
    	Document doc = XMLUtil.parseXML(policiesFile.getAbsolutePath());
        if (doc != null) {
	        NodeList list   = doc.getDocumentElement().getElementsByTagName("Policy");
	        int len = list.getLength();
	        
	        for (int i = 0; i < len; i++) {
	           	Element e 			= (Element) list.item(i);
	           	// Configurator builds the object from the element; on save,
	           	// createConfiguratorElement records the object's class name in classKey for this
	           	// step to read back.
	           	ZalmerioPolicy policy		= (ZalmerioPolicy)Configurator.createInstance(e);
	           	setPolicyConfiguration(policy, e);
	           	// Registered under its normalized name, so a later Policy element with the same
	           	// name, in any case when ignoring case, replaces an earlier one.
	           	initPolicy(policy);
	        }
        }
    }
    
    /**
     * Set policy configuration.
     *
     * @param elem XML element
     */
    protected void setPolicyConfiguration(ZalmerioPolicy policy, Element elem) {
    	setPrincipalConfiguration(policy, elem);
    	// getElementsByTagName matches all descendants, not only direct children. A missing action
    	// attribute yields an empty string in DOM, which addPermission skips.
    	NodeList list = elem.getElementsByTagName("Permission");
    	int size = list.getLength();
    	HashSet actions = new HashSet();
    	for (int i = 0; i < size; i++) {
    		addPermission(actions, (Element) list.item(i));
        }
    	policy.setActions(actions);
    	
    	list 		= elem.getElementsByTagName("AssociatedGroup");
    	HashSet assGroups = new HashSet();
    	size = list.getLength();
    	
    	// A policy with no AssociatedGroup elements is tied to the plain name "All"; names are
    	// kept as strings here, not resolved to group objects.
    	if(size == 0) {
    		assGroups.add("All");
    	}
    	
    	for (int i = 0; i < size; i++) {
    		addAssociatedGroup(assGroups, (Element)list.item(i));
        }
    	policy.setAssociatedGroups(assGroups);
    }

    protected void addPermission(Set set, Element elem) {
    	String action = elem.getAttribute("action");
    	if(action != null && action.length() > 0) {
    		set.add(action);
    	}
    }
    
    protected void addAssociatedGroup(Set set, Element elem) {
    	String groupName = elem.getAttribute("name");
    	if(groupName != null && groupName.length() > 0) {
    		set.add(groupName);
    	}
    }
    
    /**
     * Load groups.
     */
    protected void loadGroup() throws Exception {
    	// Groups are handled in two passes: the first creates and registers every group, and the
    	// second resolves references between them.
    	groups.clear();
    	Document doc = XMLUtil.parseXML(groupsFile.getAbsolutePath());
        if (doc != null) {
	        NodeList list   = doc.getDocumentElement().getElementsByTagName("Group");
	        int len = list.getLength();
	        
	        for (int i = 0; i < len; i++) {
	           	Element e 			= (Element) list.item(i);
	           	ZalmerioGroup group	= (ZalmerioGroup)Configurator.createInstance(e);
	           	setPrincipalConfiguration(group, e);
	           	initGroup(group);
	        }
	        
	        // Second pass: all groups exist now, so group references can be resolved
	        for (int i = 0; i < len; i++) {
	           	Element e 			= (Element) list.item(i);
	           	String groupName	= e.getAttribute("name");
	           	// The name is looked up the same way initGroup stored it, so a group whose name
	           	// differs only in case from a later one finds that later group.
	           	ZalmerioGroup group 	= getGroup(groupName);
	           	if(group != null) {
	           		// Resolves the policy, associated groups and administered groups; in this
	           		// second pass a reference to a group defined later in the file still resolves.
	           		setGroupMemberConfiguration(group, e);
	           	}
	        }
        }
    }
    
    /**
     * Set group configuration.
     *
     * @param elem XML element
     */
    protected void setGroupConfiguration(ZalmerioGroup group, Element elem) {
    	
    	// Doing both steps in one call only resolves references to groups already in the map,
    	// which is why loadGroup splits them into two passes.
    	setPrincipalConfiguration(group, elem);
    	setGroupMemberConfiguration(group, elem);
    }

    /**
     * Set principal configuration.
     *
     * @param elem XML element
     */
    protected void setPrincipalConfiguration(ZalmerioPrincipal principal, Element elem) {
    	// Set up name attribute
    	principal.setName(elem.getAttribute("name"));
    	
    	// Set up display name attribute
    	String str = elem.getAttribute("displayName");
        // Display name falls back to the name, so a Group with name="Ops" and no displayName shows
        // "Ops".
        if (str != null &&  str.length() > 0) {
        	principal.setDisplayName(str);
        } else {
        	principal.setDisplayName(principal.getName());
        }
        
    	// Set up description attribute
    	str = elem.getAttribute("description");
        if (str != null &&  str.length() > 0) {
        	principal.setDescription(str);
        } else {
        	principal.setDescription("");
        }
        
        // Only the exact text "true" sets the flag; a missing attribute, or "TRUE", gives false.
        str = elem.getAttribute("isDeletable");
        principal.setDeletable(str != null && str.equals("true"));
        
        str = elem.getAttribute("isEditable");
        principal.setEditable(str != null && str.equals("true"));
    }
    
    /**
     * Set group member configuration.
     *
     * @param elem XML element
     */
    protected void setGroupMemberConfiguration(ZalmerioGroupMemberPrincipal principal, Element elem) {
    	
    	// An empty or unknown policy name leaves the principal's policy as it was.
    	String policyName = elem.getAttribute("policy");
    	if(policyName != null && policyName.length() > 0) {
    		ZalmerioPolicy policy = getPolicy(policyName);
    		if(policy != null) {
    			principal.setPolicy(policy);
    		}
    	}
    	
    	principal.setFilesWhitelistStr(XMLUtil.getAttribute(elem, "filesWhitelist", null));
    	
    	// Set groups ids to wich this group associates
    	HashMap assGroups = new HashMap();
    	HashMap administeredGroups = new HashMap();
    	// The "All" group itself gets empty association maps; every other principal without
    	// AssociatedGroup elements is placed in "All".
    	if (! principal.getName().equals("All")) {
	    	NodeList list 		= elem.getElementsByTagName("AssociatedGroup");
	    	int len = list.getLength();
	    	if(len == 0) {
	    		assGroups.put("All", getGroup("All"));
	    	}
	    	for (int i = 0; i < len; i++) {
	           	Element e 		= (Element) list.item(i);
	           	String groupName 	= e.getAttribute("name");
	           	ZalmerioGroup group 	= getGroup(groupName);
	           	if(group != null) {
	           		// The map key is the group's own name as stored, not the normalized lookup
	           		// key.
	           		assGroups.put(group.getName(), group);
	           	}
	        }
	    	
	    	list = elem.getElementsByTagName("AdministeredGroup");
	    	len = list.getLength();
	    	for (int i = 0; i < len; i++) {
	           	Element e 		= (Element) list.item(i);
	           	String groupName 	= e.getAttribute("name");
	           	ZalmerioGroup group 	= getGroup(groupName);
	           	if(group != null) {
	           		administeredGroups.put(group.getName(), group);
	           	}
	        }
    	}
    	
    	// Both maps are passed to the principal even when empty, so a reload replaces any earlier
    	// associations.
    	principal.setAssociatedGroups(assGroups);
    	principal.setAdministeredGroups(administeredGroups);
    }

    /**
     * Load users.
     */
    protected synchronized void loadUsers() throws Exception {
    	// Synchronized so that a reload does not interleave with addUser or removeUser, which hold
    	// the same lock.
    	users.clear();
    	usersPasswd.clear();
    	Document doc = XMLUtil.parseXML(usersFile.getAbsolutePath());
        if (doc != null) {
	        NodeList   list     = doc.getDocumentElement().getElementsByTagName("User");
	        int len = list.getLength();
	        
	        for (int i = 0; i < len; i++) {
	           	Element e 			= (Element) list.item(i);
	           	ZalmerioUser user 	= (ZalmerioUser)Configurator.createInstance(e);
	           	setUserConfiguration(user, e);
	           	initUser(user);
	        }
        }
    }
    
    /**
     * Set user configuration.
     *
     * @param elem XML element
     */
    protected void setUserConfiguration(ZalmerioUser user, Element elem) {
    	
    	setPrincipalConfiguration(user, elem);
    	setGroupMemberConfiguration(user, elem);
    	// Runs after the principal's name is set, because the password map is keyed by that name.
    	setUsersPasswords(user, elem);
    	user.setMailAddress(XMLUtil.getAttribute(elem, "mailAddress", null));
    }
    
    /**
     * Set user passwords.
     *
     * @param elem XML element
     */
    protected void setUsersPasswords(ZalmerioUser user, Element elem) {
    	String passwd 	= elem.getAttribute("password");
    	// Users without a non-empty password attribute get no password entry, so autenticate
    	// always returns false for them.
    	if(passwd != null && passwd.length() > 0) {
    		String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName(); 
			setUserPassword(name, passwd);
    	}
    }
    
    /**
     * Each of the three save methods catches its own exceptions, so a failure writing one file
     * does not stop the others from being written.
     */
    public synchronized void save() {
    	savePolicies();
        saveGroups();
        saveUsers();
    }
    
    protected Element createRepositoryElement() throws Exception {
    	Document doc 		= XMLUtil.buildXml();
        // Every saved file has a Repository root with version 1.0, under which the Policy, Group
        // or User elements are appended.
        Element elem 		= doc.createElement("Repository");
	    elem.setAttribute("version", "1.0");
		doc.appendChild(elem);
		return elem;
    }
    
    protected Element createConfiguratorElement(Document doc, Object obj, String tagName) {
    	Element elem 		= doc.createElement(tagName);
	    elem.setAttribute("classKey", obj.getClass().getName());
	    return elem;
    }
    
    protected static void saveXml(Document doc, File file) throws Exception {
    	XMLUtil.saveXml(doc, file);
    }
    
    protected void savePolicies() {
    	try {
    		Element elem 			= createRepositoryElement();
    		Document doc 			= elem.getOwnerDocument();
	    	Iterator i = policies.values().iterator();
	        while (i.hasNext()) {
	        	ZalmerioPolicy policy = (ZalmerioPolicy)i.next();
	        	// Temporary policies stay in memory but are never written, so they are gone after
	        	// the next reload.
	        	if(!policy.isTemporery()) {
		            Element e = getPolicyConfiguration(doc, policy);
		            if(e != null) {
		            	elem.appendChild(e);
		            }
	        	}
	        }
	        saveXml(doc, policiesFile);
	        // Informs the watcher of the write just made; isRealmChanged relies on the watcher to
	        // decide when to reload.
	        watcher.updateLastChanged();
    	} catch(Exception e) {
    		// Errors are only printed; the caller gets no sign that the file was not written.
    		e.printStackTrace();
    	}
    }
    
    /**
     * Get policy configuration.
     * 
     * @param doc Document 
     * @param policy ZalmerioPolicy
     * 
     * @return Element
     */
    protected Element getPolicyConfiguration(Document doc, ZalmerioPolicy policy) {
    	Element elem 		= createConfiguratorElement(doc, policy, "Policy");
	    updatePrincipalConfiguration(doc, elem,  policy);
	    
	    Iterator i = policy.getActions().iterator();
	    while(i.hasNext()) {
	    	elem.appendChild(createPermissionConfiguration(doc, i.next().toString()));
	    }
	    
	    // Associated group names are written as stored, including "All", so a policy loaded with
	    // the default "All" is saved with an explicit AssociatedGroup name="All".
	    i = policy.getAssociatedGroups().iterator();
	    while(i.hasNext()) {
	    	elem.appendChild(createAssociatedGroupConfiguration(doc, i.next().toString()));
	    }
	    
	    return elem;
    }
    
    protected Element createPermissionConfiguration(Document doc, String action) {
    	Element elem 		= doc.createElement("Permission");
	    elem.setAttribute("action", action);
	    return elem;
    }
    
    protected Element createAssociatedGroupConfiguration(Document doc, String groupName) {
    	Element elem 		= doc.createElement("AssociatedGroup");
	    elem.setAttribute("name", groupName);
	    return elem;
    }
    
    /**
     * Update principal configuration.
     * 
     * @param doc Document
     * @param elem Element
     * @param principal ZalmerioPrincipal
     */
    protected void updatePrincipalConfiguration(Document doc, Element elem, ZalmerioPrincipal principal) {
    	 // With a null name no attributes are written, but callers still append the element with
    	 // only its classKey.
    	 if(principal.getName() != null) {
			  elem.setAttribute("name", principal.getName());
		      if(principal.getDisplayName() != null) {
		    	  elem.setAttribute("displayName", principal.getDisplayName());
		      }	
		      if(principal.getDescription() != null) {
		    	  elem.setAttribute("description", principal.getDescription());
		      }
		      elem.setAttribute("isDeletable", String.valueOf(principal.isDeletable()));
		      elem.setAttribute("isEditable", String.valueOf(principal.isEditable()));
	  	}
    }
    
    /**
     * Update group member principal configuration.
     * 
     * @param doc Document
     * @param elem Element
     * @param principal ZalmerioGroupMemberPrincipal
     */
    protected void updateGroupMemberConfiguration(Document doc, Element elem, ZalmerioGroupMemberPrincipal principal) {
    	
    	// A policy no longer in the map is detached from the principal while saving. Example:
    	// removePolicy("Ops") removes key "ops"; the following save finds no "ops" here and sets
    	// the principal's policy to null.
    	ZalmerioPolicy policy = principal.getPolicy();
    	if(policy != null) {
    		String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
    		if(policies.containsKey(name)) {
    			elem.setAttribute("policy", principal.getPolicy().getName());
    		} else {
    			principal.setPolicy(null);
    		}
    	}
    	
    	String filesWhitelist = principal.getFilesWhitelistStr();
    	if(filesWhitelist != null) {
    		elem.setAttribute("filesWhitelist", filesWhitelist);
    	}
    	
    	// "All" is not written because load adds it back whenever no AssociatedGroup element is
    	// present; a user only in "All" is saved with no AssociatedGroup and is placed in "All"
    	// again on reload.
    	Iterator i 			= principal.getAssociatedGroups().iterator();
    	while (i.hasNext()) {
    		ZalmerioGroup group = (ZalmerioGroup)i.next();
    		if(! group.getName().equals("All")) {
    			elem.appendChild(createAssociatedGroup(doc, group));
    		}
   		}
   		
    	Iterator administeredIterator = principal.getAdministeredGroups().iterator();
    	while (administeredIterator.hasNext()) {
    		ZalmerioGroup group = (ZalmerioGroup)administeredIterator.next();
    		// "All" is never written as an administered group.
    		if(! group.getName().equals("All")) {
    			elem.appendChild(createAdministeredGroup(doc, group));
    		}
   		}
    }
    
    /**
     * Create Associated group configuration.
     *
     * @param doc Document
     * @param group ZalmerioGroup
     */
    protected Element createAssociatedGroup(Document doc, ZalmerioGroup group) {
    	Element elem 		= doc.createElement("AssociatedGroup");
	    elem.setAttribute("name", group.getName());
	    return elem;
    }
    
    /**
     * Create Administered group configuration.
     *
     * @param doc Document
     * @param group ZalmerioGroup
     */
    protected Element createAdministeredGroup(Document doc, ZalmerioGroup group) {
    	Element elem 		= doc.createElement("AdministeredGroup");
	    elem.setAttribute("name", group.getName());
	    return elem;
    }

    /**
     * Save the Xml file without throwing any exceptions.
     */
    protected void saveGroups() {
        try {
        	Element elem 			= createRepositoryElement();
    		Document doc 			= elem.getOwnerDocument();
    		// Groups are written by walking membership from "All" depth first, so each Group
    		// element precedes the groups it contains; only groups reachable from "All" through
    		// members are saved.
    		saveGroupTree(doc, elem, getGroup("All"));
	        saveXml(doc, groupsFile);
	        watcher.updateLastChanged();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    protected void saveGroupTree(Document doc, Element elem, ZalmerioGroup group) throws Exception {
    	// A temporary group is skipped together with every group reachable only through it.
    	if(group.isTemporery()) {
    		return;
    	}
    	
    	Element e = getGroupConfiguration(doc, group);
        if(e != null) {
        	elem.appendChild(e);
        	Iterator i = group.getMembers().iterator();
        	while (i.hasNext()) {
        		Object obj = i.next();
        		if(obj instanceof ZalmerioGroup) {
        			saveGroupTree(doc, elem, (ZalmerioGroup)obj);
        		}
	   		}
        }
    }
    
    /**
     * Get group configuration.
     * 
     * @param doc Document 
     * @param group ZalmerioGroup
     * 
     * @return Element
     */
    protected Element getGroupConfiguration(Document doc, ZalmerioGroup group) {
    	Element elem 		= createConfiguratorElement(doc, group, "Group");
	    updatePrincipalConfiguration(doc, elem,  group);
	    updateGroupMemberConfiguration(doc, elem, group);
	    return elem;
    }
    
    protected void saveUsers() {
    	try {
    		Element elem 			= createRepositoryElement();
    		Document doc 			= elem.getOwnerDocument();
	    	Iterator i = users.values().iterator();
	        while (i.hasNext()) {
	        	ZalmerioUser user = (ZalmerioUser)i.next();
	        	// As with policies, temporary users are kept in memory only.
	        	if(!user.isTemporery()) {
		            Element e = getUserConfiguration(doc, user);
		            if(e != null) {
		            	elem.appendChild(e);
		            }
	        	}
	        }
	        saveXml(doc, usersFile);
	        watcher.updateLastChanged();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Get user configuration.
     * 
     * @param doc Document 
     * @param user ZalmerioUser
     * 
     * @return Element
     */
    protected Element getUserConfiguration(Document doc, ZalmerioUser user) {
    	Element elem 		= createConfiguratorElement(doc, user, "User");
	    updatePrincipalConfiguration(doc, elem,  user);
	    updateGroupMemberConfiguration(doc, elem, user);
	    updateUserConfiguration(doc, elem, user);
	    return elem;
    }

    protected void updateUserConfiguration(Document doc, Element elem, ZalmerioUser user) {
    	
    	// The password is written back exactly as held in the map, which is the encoded form if it
    	// was encoded when added.
    	String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName(); 
    	String passwd = (String)usersPasswd.get(name);
    	if(passwd != null) {
    		elem.setAttribute("password", passwd);
    	}
    	
    	if(user.getMailAddress() != null) {
    		elem.setAttribute("mailAddress", user.getMailAddress());
    	}
    }
    
    /**
     * Return all defined users.
     */
    @Override
    public Collection getUsers() {
    	return users.values();
    }
    
    /**
     * Return the ZalmerioUser with the specified user name, or null if
     * there is none.
     *
     * @param name User name of the desired user 
     */
    @Override
    public ZalmerioUser getUser(String name) {
    	// Normalizes the same way initUser and addUser do, so with ignoreCaseSensitive "Alice" and
    	// "alice" find the same user.
    	name = ignoreCaseSensitive ? name.toLowerCase() : name; 
    	return (ZalmerioUser)users.get(name);
    }
    
    /**
     * Return the ZalmerioUser with the specified user name, or null if
     * there is none. The callback handler is not used.
     *
     * @param name User name of the desired user 
     */
    @Override
    public ZalmerioUser getUser(String name, CallbackHandler callbackHandler) throws Exception {
    	// The callback handler is ignored; lookup uses only the in-memory map.
    	return getUser(name);
    }

    /**
     * Return all defined groups.
     */
    @Override
    public Collection getGroups() {
    	return groups.values();
    }

    /**
     * Return the ZalmerioGroup with the specified name, or null if
     * there is none.
     *
     * @param name Name of the desired group 
     */
    @Override
    public ZalmerioGroup getGroup(String name) {
    	name = ignoreCaseSensitive ? name.toLowerCase() : name; 
    	return (ZalmerioGroup)groups.get(name);
    }

    /**
     * Return all defined policies.
     */
    @Override
    public Collection getPolicies() {
    	return policies.values();
    }

   /**
     * Return the ZalmerioPolicy with the specified name, or null if
     * there is none.
     *
     * @param name Name of the desired policy 
     */
    @Override
    public ZalmerioPolicy getPolicy(String name) {
    	name = ignoreCaseSensitive ? name.toLowerCase() : name; 
    	return (ZalmerioPolicy)policies.get(name);
    }
    
    /**
     * Set user instance.
     * 
     * @param user ZalmerioUser
     */
    protected void initUser(ZalmerioUser user) {
    	// Registers without saving; used while loading, where writing the file back would be
    	// pointless.
    	if(user != null) {
    		String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
	    	users.put(name, user);
	    }
    }
    
    /**
     * Add a user and save it unless it is temporary.
     * 
     * @param user ZalmerioUser
     */
    @Override
    public synchronized void addUser(ZalmerioUser user) {
    	// Replaces any user with the same normalized name; the password map is left untouched, so
    	// an existing password stays valid.
    	if(user != null) {
    		String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
	    	users.put(name, user);
	    	if(!user.isTemporery()) {
	    		saveUsers();
	    	}
	    }
    }
    
    /**
     * Add a user.
     */
    @Override
    public synchronized void addUser(ZalmerioUser user, String password) {
    	// Nothing happens without a non-empty password. The password is encoded before storing
    	// when an encoder is set, and the file is rewritten even for a temporary user, though
    	// saveUsers leaves temporary users out.
    	if(user != null && password != null && password.length() > 0) {
	    	String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user.getName();
	    	users.put(name, user);
	    	
	    	if(passwordEncoder != null) {
	    		password = passwordEncoder.encode(password);
	    	}
		    
	    	setUserPassword(name, password);
	
	    	saveUsers();
    	}
    }
    
    /**
     * Remove a user.
     */
    @Override
    public synchronized void removeUser(String name) {
    	// Normalizing again inside getUser is harmless, since lowercasing twice gives the same
    	// key.
    	name = ignoreCaseSensitive ? name.toLowerCase() : name;
    	ZalmerioUser user = getUser(name);
	    if(user != null) {
	    	user.clearAllAssociatedGroups();
	    	user.clearAllAdministeredGroups();
	    	// The user is dropped from the maps only if clearing left no group links; the file is
	    	// rewritten in either case.
	    	if(user.getAssociatedGroups().isEmpty() && user.getAdministeredGroups().isEmpty()) {
		    	users.remove(name);
		    	usersPasswd.remove(name);
	    	}
	    	saveUsers();
    	}
    }
    
    /**
     * Add a user password
     */
    protected void setUserPassword(String username, String password) {
    	String name = ignoreCaseSensitive ? username.toLowerCase() : username;
    	usersPasswd.put(name, password);
    }
    
    /**
     * Set group instance.
     * 
     * @param group ZalmerioGroup
     */
    protected void initGroup(ZalmerioGroup group) {
    	if(group != null) {
    		String name = ignoreCaseSensitive ? group.getName().toLowerCase() : group.getName();
    		groups.put(name, group);
	    }
    }
    
    /**
     * Add a group.
     */
    @Override
    public synchronized void addGroup(ZalmerioGroup group) {
    	
    	// Se for edicao remove membros anteriores
    	ZalmerioGroup oldGroup = getGroup(group.getName());
    	// When a group of the same name exists, its old members and admins are unlinked first, so
    	// that editing a group replaces its membership instead of adding to it.
    	if(oldGroup != null) {
    		clearGroupMembers(oldGroup);
    		clearGroupAdmins(oldGroup);
    	}

    	if(group != null) {
    		
    		updateGroupMembers(group);
    		updateGroupAdmins(group);
    		
    		String name = ignoreCaseSensitive ? group.getName().toLowerCase() : group.getName();
	    	groups.put(name, group);
			
		    // Both files are rewritten because User elements carry AssociatedGroup and
		    // AdministeredGroup references to groups.
		    saveGroups();
		    saveUsers();
    	}
    }
    
    /**
     * Remove a group.
     */
    @Override
    public synchronized void removeGroup(String name) {
    	
    	name = ignoreCaseSensitive ? name.toLowerCase() : name; 
    	ZalmerioGroup group = getGroup(name);
    	if(group != null) {
    		group.clearAllAssociatedGroups();
    		group.clearAllAdministeredGroups();
    	    // The group is removed from the map after its own links are cleared; saveGroups then
    	    // writes only what is still reachable from "All".
    	    groups.remove(name);
    		
		    saveGroups();
		    saveUsers();
    	}
    }

    /**
     * Update group members.
     */
    protected void updateGroupMembers(ZalmerioGroup group) {
    	Iterator i 			= group.getMembers().iterator();
    	while (i.hasNext()) {
    		ZalmerioGroupMemberPrincipal member = (ZalmerioGroupMemberPrincipal)i.next();
    		member.addAssociatedGroup(group, false);
   		}
    }
    
    /**
     * Clear group members.
     */
    protected void clearGroupMembers(ZalmerioGroup group) {
    	
    	// Iterates over a copy, so removeAssociatedGroup changing the group's member collection
    	// cannot disturb the loop.
    	ArrayList list = new ArrayList(group.getMembers());
    	for(int i = 0; i < list.size(); i++) {
    		ZalmerioGroupMemberPrincipal member = (ZalmerioGroupMemberPrincipal)list.get(i);
   			member.removeAssociatedGroup(group.getName());
   			// A member left with no associated group falls back to "All", matching how load treats
   			// a principal with no AssociatedGroup elements.
   			if(member.getAssociatedGroups().size() == 0) {
   				member.addAssociatedGroup(getGroup("All"));
   			}
    	}
    }
    
    /**
     * Update group admin members.
     */
    protected void updateGroupAdmins(ZalmerioGroup group) {
    	Iterator i 			= group.getAdmins().iterator();
    	while (i.hasNext()) {
    		ZalmerioGroupMemberPrincipal member = (ZalmerioGroupMemberPrincipal)i.next();
    		member.addAdministeredGroup(group, false);
   		}
    }
    
    /**
     * Clear group admin members.
     */
    protected void clearGroupAdmins(ZalmerioGroup group) {
    	
    	// Admins are only unlinked; unlike members, they get no fallback group.
    	ArrayList list = new ArrayList(group.getAdmins());
    	for(int i = 0; i < list.size(); i++) {
    		ZalmerioGroupMemberPrincipal member = (ZalmerioGroupMemberPrincipal)list.get(i);
   			member.removeAdministeredGroup(group.getName());
    	}
    }

    /**
     * Set policy instance.
     * 
     * @param policy ZalmerioPolicy
     */
    protected void initPolicy(ZalmerioPolicy policy) {
    	if(policy != null) {
    		String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
	    	policies.put(name, policy);
	    }
    }
    
    /**
     * Add a policy.
     */
    @Override
    public synchronized void addPolicy(ZalmerioPolicy policy) {
    	if(policy != null) {
    		String name = ignoreCaseSensitive ? policy.getName().toLowerCase() : policy.getName();
	    	policies.put(name, policy);
		    // Saves all three files, since groups and users may refer to the policy by name.
		    save();
	    }
    }
    
    /**
     * Remove a policy.
     */
    @Override
    public synchronized void removePolicy(String name) {
    	name = ignoreCaseSensitive ? name.toLowerCase() : name; 
    	// Removing an unknown name still rewrites the files; the save also detaches the removed
    	// policy from groups and users.
    	policies.remove(name);
	    save();
    }

    /** 
     * Authenticate against the stored password, as stored or encoded.
     */
	public boolean autenticate(String username, String passwd) {
		// Accepts either form: the stored value equal to the given password, or equal to its
		// encoding. A plain password in the XML matches the first test; one stored encoded by
		// addUser matches the second.
		String name = ignoreCaseSensitive ? username.toLowerCase() : username;
		String userPasswd = getUserPassword(name);
	    if (userPasswd != null) {
	    	if(userPasswd.equals(passwd)) {
	    		return true;
	    	} else if(passwordEncoder != null && userPasswd.equals(passwordEncoder.encode(passwd))) {
	    		return true;
	    	}
	    }
    
		return false;
	}
	
	protected String getUserPassword(String username) {
		// No normalization here; callers pass a key already lowercased when case is ignored.
		return (String)usersPasswd.get(username);
	}
	
    /**
     * Create validator.
     */
    @Override
    public Validator createValidator() {
		return new ZalmerioUsersValidator();
	}
    
	/**
	 * A non-static inner class, so each validator uses this realm's users and passwords; it keeps
	 * the credentials and result of its last validate call.
	 */
	public class ZalmerioUsersValidator implements Validator {
		
		String username;
		String password;
		boolean isValidate = false;
		
		/**
		 * Validate the user.
		 */
		@Override
		public boolean validate(CallbackHandler callbackHandler) {
			
			// Without a handler there is no way to get credentials, so validation fails at once.
			if(callbackHandler == null) {
				return false;
			}
			
		    Callback [] callbacks     	= new Callback[2];
		    callbacks[0] = new NameCallback("Username: ");
		    callbacks[1] = new PasswordCallback("Password: ", false);
		    
		    username = null;
		    password = null;
		    
		    try {
				// The handler fills in both callbacks; a handler that cannot supply them makes
				// validation fail instead of throwing.
				callbackHandler.handle(callbacks);
				username  = ((NameCallback)callbacks[0]).getName();
				password = new String( ((PasswordCallback)callbacks[1]).getPassword());
			} catch (IOException e) {
				return false;
			} catch (UnsupportedCallbackException e) {
				return false;
			}
			
	    	ZalmerioUser user = getUser(username);
			boolean isAdmin = user != null && user.isAdmin();
			ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
			WebCallbackHandler webCallbackHandler = null;
			if(callbackHandler instanceof WebCallbackHandler) {
				webCallbackHandler = (WebCallbackHandler)callbackHandler;
				// The session limit applies only to web handlers and only when
				// MAXIMUN_NUMBER_OF_USER_SESSIONS is positive.
				if(ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0) {
			    	HttpServletRequest request = webCallbackHandler.getRequest();
			    	if(request != null) {
			    		HttpSession session = request.getSession();
			    		if(session != null) {
			    			String address = request.getRemoteAddr();
				    		String host    = request.getRemoteHost();
							if(address != null && address.length() > 0) {
								try {
									// Reverse lookup of the client address; on failure the error
									// is logged and host keeps the request's own remote host
									// value.
									host = InetAddress.getByName(address).getHostName();
								} catch(Exception e) {
									log.error("Failed to get host name from ip " + address, e);
								}
							}
							if(host == null || host.length() == 0) {
								host = request.getRemoteHost();
							}
							// Verificando se pode atender mais conexoes com base no usuario
							boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin, address, host);
							if(!userSessionAllowed) {
								webCallbackHandler.setMaxUserSessionsExceeded();
								return false;
							}
			    		}
			    	}
				}
			}
			
			// The result is kept in isValidate so isValid reports the outcome of the last call.
			isValidate = autenticate(username, password);
			if(!isValidate) {
				if(webCallbackHandler != null) {
					// Only web handlers are told why validation failed; other handlers just get
					// false.
					webCallbackHandler.setWrongUserOrPassword();
				}
			}
	
			return isValidate;
		}
		
		@Override
		public boolean isValid() {
			return isValidate;
		}
		
	}
	
	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		// Takes effect on later calls: addUser encodes with it, and autenticate uses it to compare
		// encoded passwords.
		this.passwordEncoder = passwordEncoder;
	}

	/**
	 * Clean all data from realm.
	 */
	@Override
	public void dispose() {
		// Only memory is cleared; the XML files and the watcher are untouched, so load can fill
		// the realm again.
		users.clear();
		policies.clear();
		groups.clear();
		usersPasswd.clear();
	}
	
	/**
	 * Check if realm changes and update realm in calling update method.
	 */
	@Override
	public synchronized boolean isRealmChanged(boolean doUpdate) {
		// With doUpdate false a change is reported but not reloaded. A failed reload is logged and
		// true is still returned.
		if(this.watcher != null && this.watcher.isFileChanged(true)) {
			if(doUpdate) {
				try {
					this.load();
				} catch (Exception e) {
					log.error("Failed to reload realm", e);
				}	
			}
			return true;
		}
		return false;
	}
	
}
