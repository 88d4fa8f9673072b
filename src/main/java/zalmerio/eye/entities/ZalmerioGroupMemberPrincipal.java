/*
 * Base for principals that can sit inside groups. It keeps the reverse side of group links, one
 * name-keyed map of groups this principal belongs to and one of groups it administers, and mirrors
 * each change into the group's members or admins map through addMember/removeMember and
 * addAdmin/removeAdmin. Permission checks resolve from the principal outward: an own policy, or an
 * own non-empty file whitelist, decides outright, and only without one does the check fall back to
 * the associated groups recursively. The file whitelist is set as one string and compiled once
 * into regex patterns, which later path checks read.
 */
package zalmerio.eye.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioGroupMemberPrincipal extends ZalmerioPrincipal {

    /**
     * When set, this policy alone decides isHavePermission; group policies are then not consulted.
     */
    protected ZalmerioPolicy policy;

    /**
     * Keyed by group name; these are the groups whose members map contains this principal, kept in
     * step by the add and remove methods below.
     */
    protected HashMap associatedGroups = new HashMap();
    protected HashMap administeredGroups = new HashMap();

    
    /**
     * Raw text as given to setFilesWhitelistStr. filesPatternsWhitelist is derived from it and
     * becomes null when this is null or empty.
     */
    protected String filesWhitelistStr = null;
    protected List<Pattern> filesPatternsWhitelist; 


    public static final String FILES_WHITELIST_ATT = "filesWhitelist";


    protected static final Logger log = Logger.getLogger(ZalmerioGroupMemberPrincipal.class);


    public ZalmerioGroupMemberPrincipal() {
    }

    public ZalmerioGroupMemberPrincipal(String name) {
        super(name);
    }

    public ZalmerioGroupMemberPrincipal(String name, String displayName) {
        super(name, displayName);
    }

    public ZalmerioGroupMemberPrincipal(String name, String displayName, String description) {
        super(name, displayName, description);
    }

    /**
     * Replaces every membership. It first detaches from each current group so that group's members
     * map loses this principal, then copies the new map and registers in each group. Map values
     * must be ZalmerioGroup, or the cast fails.
     */
    public void setAssociatedGroups(Map groups) {
        clearAllAssociatedGroups();
        associatedGroups.putAll(groups);
        Iterator i = associatedGroups.values().iterator();
        ZalmerioGroup group;
        while (i.hasNext()) {
            group = (ZalmerioGroup) i.next();
            group.addMember(this);
        }
    }

    /**
     * With updateGroup false only this side of the link is recorded, and the group's members map
     * is left unchanged.
     */
    public void addAssociatedGroup(ZalmerioGroup group, boolean updateGroup) {
        associatedGroups.put(group.getName(), group);
        if (updateGroup) {
            group.addMember(this);
        }
    }

    public void addAssociatedGroup(ZalmerioGroup group) {
        addAssociatedGroup(group, true);
    }

    /**
     * Unknown names are ignored. The group entry is removed under this principal's current name,
     * which matches only if the name is the one it was added under.
     */
    public void removeAssociatedGroup(String name) {
        ZalmerioGroup group = getAssociatedGroup(name);
        if (group != null) {
            group.removeMember(getName());
            associatedGroups.remove(name);
        }
    }

    /**
     * Removes this principal from each group under its current name before emptying the map, so
     * neither side keeps the link.
     */
    public void clearAllAssociatedGroups() {
        String name = getName();
        Iterator i = associatedGroups.values().iterator();
        ZalmerioGroup group;
        while (i.hasNext()) {
            group = (ZalmerioGroup) i.next();
            group.removeMember(name);
        }
        associatedGroups.clear();
    }

    public Collection getAssociatedGroups() {
        return associatedGroups.values();
    }

    public ZalmerioGroup getAssociatedGroup(String name) {
        return (ZalmerioGroup)associatedGroups.get(name);
    }

    public void setPolicy(ZalmerioPolicy policy) {
        this.policy = policy;
    }

    public ZalmerioPolicy getPolicy() {
        return policy;
    }

    /**
     * An own policy is final: if it lacks the action the result is false, even if a group would
     * grant it. With no own policy, the result is true as soon as any associated group, checked by
     * the same rule, grants it. Example: a user with no policy in group G whose policy holds
     * "view" gets true for "view" and false for "edit".
     */
    public boolean isHavePermission(String permission) {
        if (policy != null) {
            return policy.isActionFound(permission);
        }
        Iterator i = getAssociatedGroups().iterator();
        ZalmerioGroupMemberPrincipal item;
        while (i.hasNext()) {
            item = (ZalmerioGroupMemberPrincipal) i.next();
            if (item.isHavePermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isHavePermission, which stops at the first policy it finds, this collects the own
     * policy name plus every policy name reachable through associated groups.
     */
    public HashSet getAllPoliciesNames() {
        HashSet policies = new HashSet();
        getAllPolicies(policies);
        return policies;
    }

    /**
     * Adds into the caller's set, so a policy reached through several groups is listed once.
     */
    protected void getAllPolicies(HashSet policies) {
        if (policy != null) {
            policies.add(policy.getName());
        }
        if (getAssociatedGroups() != null) {
            Iterator i = getAssociatedGroups().iterator();
            ZalmerioGroupMemberPrincipal item;
            while (i.hasNext()) {
                item = (ZalmerioGroupMemberPrincipal)i.next();
                item.getAllPolicies(policies);
            }
        }
    }

    /**
     * Same replace-all pattern as setAssociatedGroups, applied to the admins side of each group.
     */
    public void setAdministeredGroups(Map groups) {
        clearAllAdministeredGroups();
        administeredGroups.putAll(groups);
        Iterator i = administeredGroups.values().iterator();
        ZalmerioGroup group;
        while (i.hasNext()) {
            group = (ZalmerioGroup) i.next();
            group.addAdmin(this);
        }
    }

    public void addAdministeredGroup(ZalmerioGroup group, boolean updateGroup) {
        administeredGroups.put(group.getName(), group);
        if (updateGroup) {
            group.addAdmin(this);
        }
    }

    public void addAdministeredGroup(ZalmerioGroup group) {
        addAdministeredGroup(group, true);
    }

    /**
     * Unknown names are ignored; like removeAssociatedGroup, it relies on the name being unchanged
     * since the link was made.
     */
    public void removeAdministeredGroup(String name) {
        ZalmerioGroup group = getAdministeredGroup(name);
        if (group != null) {
            group.removeAdmin(getName());
            administeredGroups.remove(name);
        }
    }

    public void clearAllAdministeredGroups() {
        String name = getName();
        Iterator i = administeredGroups.values().iterator();
        ZalmerioGroup group;
        while (i.hasNext()) {
            group = (ZalmerioGroup) i.next();
            group.removeAdmin(name);
        }
        administeredGroups.clear();
    }

    public Collection getAdministeredGroups() {
        return administeredGroups.values();
    }

    /**
     * A null name returns null directly instead of looking up the null key.
     */
    public ZalmerioGroup getAdministeredGroup(String name) {
        if (name == null) {
            return null;
        }
        return (ZalmerioGroup)administeredGroups.get(name);
    }

    /**
     * Shallow-copies both link maps so they can change independently. The groups themselves are
     * shared, and their members and admins maps still hold the original principal, not the clone.
     */
    public Object clone() throws CloneNotSupportedException {
        ZalmerioGroupMemberPrincipal result;

        result = (ZalmerioGroupMemberPrincipal)super.clone();
        result.associatedGroups = (HashMap)associatedGroups.clone();
        result.administeredGroups = (HashMap)administeredGroups.clone();

        return result;
    }

    /**
     * Compares only group names (map keys), first of memberships and then of administered groups.
     * A null principal counts as having no groups: it matches a principal whose maps are empty and
     * fails against one with any group, and two nulls give true.
     */
    public static boolean hasSameGroups(ZalmerioGroupMemberPrincipal principal1, ZalmerioGroupMemberPrincipal principal2) {
        boolean result = true;
        HashMap g1 = (principal1 != null ? principal1.associatedGroups : null);
        HashMap g2 = (principal2 != null ? principal2.associatedGroups : null);
        if (g1 == null && g2 != null && g2.size() > 0) {
            return false;
        } else if (g2 == null && g1 != null && g1.size() > 0) {
            return false;
        }
        // A null side reaches here only when the other side is null or empty, so it counts as a
        // match.
        result = g1 == null || g2 == null || g1.keySet().equals(g2.keySet());
        if (result) {
            g1 = (principal1 != null ? principal1.administeredGroups : null);
            g2 = (principal2 != null ? principal2.administeredGroups : null);
            if (g1 == null && g2 != null && g2.size() > 0) {
                return false;
            } else if (g2 == null && g1 != null && g1.size() > 0) {
                return false;
            }
            result = g1 == null || g2 == null || g1.keySet().equals(g2.keySet());
        }
        return result;
    }


    /**
     * An own non-empty whitelist decides outright: true if any pattern fully matches the
     * lower-cased path, otherwise false without asking groups. With no own patterns, true if any
     * associated group allows the path, recursively. The path is matched as given, so a
     * multi-segment pattern matches only backslash-separated paths, and path must be non-null.
     */
    public boolean isHaveFSPathPermission(String path) {
        if (filesPatternsWhitelist != null && filesPatternsWhitelist.size() > 0) {
            Pattern pattern;
            for (int i = 0; i < filesPatternsWhitelist.size(); i++) {
                pattern = filesPatternsWhitelist.get(i);
                Matcher m = pattern.matcher(path.toLowerCase());
                if (m.matches()) {
                    return true;
                }
            }
            return false;
        }

        Iterator i = getAssociatedGroups().iterator();
        ZalmerioGroupMemberPrincipal item;
        while (i.hasNext()) {
            item = (ZalmerioGroupMemberPrincipal) i.next();
            if (item.isHaveFSPathPermission(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if this principal or any associated group, recursively, has a non-empty compiled
     * whitelist. When false, isHaveFSPathPermission can only return false.
     */
    public boolean hasFilesPatternsWhitelist() {
        if (filesPatternsWhitelist != null && filesPatternsWhitelist.size() > 0) {
            return true;
        }
        Iterator i = getAssociatedGroups().iterator();
        ZalmerioGroupMemberPrincipal item;
        while (i.hasNext()) {
            item = (ZalmerioGroupMemberPrincipal) i.next();
            if (item.hasFilesPatternsWhitelist()) {
                return true;
            }
        }
        return false;
    }

    // Builds one pattern for every path prefix of every whitelisted entry
    protected void updateFilesPatternsWhitelist() {
        String linuxSep = "/";
        String winSep = "\\";
        List<Pattern> filesPatternsWl = null;
        if (filesWhitelistStr  != null && filesWhitelistStr.length() > 0) {
            String[] filesWhitelistArr = ZalmerioUtil.split(filesWhitelistStr, "*;*");
            filesPatternsWl = new ArrayList<Pattern>();
            // Shared across all entries, so a common prefix such as c: is compiled only once.
            HashSet<String> filesSet = new HashSet<String>();
            String allowedFile;
            String[] allowedFileArr0;
            String[] allowedFileArr1;
            String parentLinux, parentWin;
            for (int i = 0; i < filesWhitelistArr.length; i++) {
                allowedFile = filesWhitelistArr[i];
                allowedFile = allowedFile.toLowerCase();
                allowedFileArr0 = ZalmerioUtil.split(allowedFile, linuxSep);
                parentLinux = null;
                for (int j = 0; j < allowedFileArr0.length; j++) {
                    allowedFile = allowedFileArr0[j];
                    if (parentLinux != null) {
                        allowedFile = parentLinux + "\\" + allowedFile;
                    }
                    parentLinux = allowedFile;
                    if (!filesSet.contains(allowedFile)) {
                        allowedFileArr1 = ZalmerioUtil.split(allowedFile, winSep);
                        parentWin = null;
                        for (int k = 0; k < allowedFileArr1.length; k++) {
                            allowedFile = allowedFileArr1[k];
                            if (parentWin != null) {
                                allowedFile = parentWin + "\\" + allowedFile;
                            }
                            parentWin = allowedFile;
                            if (!filesSet.contains(allowedFile)) {
                                filesSet.add(allowedFile);
                                // Escapes regex metacharacters, then turns * and ? into .* and .?.
                                // Example: c:\data\*.log becomes the regex c:\\data\\.*\.log,
                                // which matches c:\data\app.log.
                                allowedFile = allowedFile.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\.\\$])", "\\\\$0");
                                allowedFile = allowedFile.replaceAll("[\\*\\?]", ".$0");
                                try {
                                    Pattern p = Pattern.compile(allowedFile);
                                    if (p != null) {
                                        filesPatternsWl.add(p);
                                    }
                                } catch(Exception e) {
                                    // A pattern that fails to compile is logged and dropped; the
                                    // other patterns are still built.
                                    log.error("Failed to parse allowed file pattern " + allowedFile, e);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The finished list, or null when the string is empty, is assigned under a lock on
        // ResourcesSecurityManager.class.
        synchronized (ResourcesSecurityManager.class) {
            filesPatternsWhitelist = filesPatternsWl;
        }
    }

    public String getFilesWhitelistStr() {
        return filesWhitelistStr;
    }

    /**
     * Recompiles the patterns at once, so the text and the patterns stay in step only when changed
     * through this setter.
     */
    public void setFilesWhitelistStr(String filesWhitelistStr) {
        this.filesWhitelistStr = filesWhitelistStr;
        updateFilesPatternsWhitelist();
    }


}
