/*
 * A group principal with two name-keyed maps, members and admins, each of which may hold users or
 * other groups and is expanded recursively into flat sets. Adding a group to either map first
 * checks that group's own nested groups of the same kind, so a cycle that would keep the recursive
 * getters looping is never stored. Links are stored one way here: ZalmerioGroupMemberPrincipal
 * keeps the reverse side and calls addMember/addAdmin and removeMember/removeAdmin to keep both in
 * step. isAdminGroup walks those reverse links upward rather than down through members.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ZalmerioGroup extends ZalmerioGroupMemberPrincipal {

    public final static String GROUP_TYPE = "group";


    /**
     * Keyed by principal name, so adding a second principal with an existing name replaces the
     * earlier entry.
     */
    protected HashMap members = new HashMap();
    protected HashMap admins = new HashMap();

    
    public ZalmerioGroup() {
    }

    public ZalmerioGroup(String name) {
        super(name);
    }

    public ZalmerioGroup(String name, String displayName) {
        super(name, displayName);
    }

    public ZalmerioGroup(String name, String displayName, String description) {
        super(name, displayName, description);
    }

    public String getType() {
        return GROUP_TYPE;
    }

    /**
     * A group is refused when it is this group or this group is already nested somewhere below it, because that would
     * create a cycle and the recursive getters would never end; the refusal is silent.
     */
    public void addMember(ZalmerioGroupMemberPrincipal p) {
        if (p instanceof ZalmerioGroup) {
            Collection col = ((ZalmerioGroup)p).getAllGroupMembers();
            if (p == this || col.contains(this)) {
                // Avoid infinite loop;
                return;
            }
        }
        members.put(p.getName(), p);
    }

    public void removeMember(String name) {
        members.remove(name);
    }

    public void clearMembers() {
        members.clear();
    }
    
    /**
     * Returns the live values view: removals through it remove members, later changes to the group
     * show through, and add is not supported.
     */
    public Collection getMembers() {
        return members.values();
    }

    /**
     * getAllMembers builds a fresh HashSet, so adding this group to it leaves the members map
     * untouched; the values view would reject the add.
     */
    public Collection getAllMembersIncludeMe() {
        Collection col = getAllMembers();
        col.add(this);
        return col;
    }
    
    /**
     * Holds every direct member plus, for each nested group, all of that group's members
     * recursively. Entries reached by several paths collapse because principals compare by name.
     */
    public Collection getAllMembers() {
        HashSet set = new HashSet();
        Object item;
        Iterator i = members.values().iterator();
        while (i.hasNext()) {
            item = i.next();
            set.add(item);
            if (item instanceof ZalmerioGroup) {
                set.addAll(((ZalmerioGroup)item).getAllMembers());
            }
        }
        return set;
    }


    /**
     * Same walk as getAllMembers but collects and descends into groups only; addMember uses it for
     * its cycle check.
     */
    public Collection getAllGroupMembers() {
        HashSet set = new HashSet();
        Object item;
        Iterator i = members.values().iterator();
        while (i.hasNext()) {
            item = i.next();
            if (item instanceof ZalmerioGroup) {
                ZalmerioGroup group = (ZalmerioGroup)item;
                set.add(group);
                set.addAll(group.getAllGroupMembers());
            }
        }
        return set;
    }


    public ZalmerioGroupMemberPrincipal getMember(String name) {
        return (ZalmerioGroupMemberPrincipal)members.get(name);
    }

    /**
     * Same cycle check as addMember, but over the admins graph, which is kept separately from
     * membership.
     */
    public void addAdmin(ZalmerioGroupMemberPrincipal p) {
        if (p instanceof ZalmerioGroup) {
            Collection col = ((ZalmerioGroup)p).getAllGroupAdmins();
            if (p == this || col.contains(this)) {
                // Avoid infinite loop;
                return;
            }
        }
        admins.put(p.getName(), p);
    }

    public void removeAdmin(String name) {
        admins.remove(name);
    }

    public void clearAdmins() {
        admins.clear();
    }

    public Collection getAdmins() {
        return admins.values();
    }

    public Collection getAllAdminsIncludeMe() {
        Collection col = getAllAdmins();
        col.add(this);
        return col;
    }
    
    /**
     * Admin counterpart of getAllMembers: direct admins plus, recursively, the admins of each
     * group that is itself an admin.
     */
    public Collection getAllAdmins() {
        HashSet set = new HashSet();
        Object item;
        Iterator i = admins.values().iterator();
        while (i.hasNext()) {
            item = i.next();
            set.add(item);
            if (item instanceof ZalmerioGroup) {
                set.addAll(((ZalmerioGroup)item).getAllAdmins());
            }
        }
        return set;
    }

    public Collection getAllGroupAdmins() {
        HashSet set = new HashSet();
        Object item;
        Iterator i = admins.values().iterator();
        while (i.hasNext()) {
            item = i.next();
            if (item instanceof ZalmerioGroup) {
                ZalmerioGroup group = (ZalmerioGroup)item;
                set.add(group);
                set.addAll(group.getAllGroupAdmins());
            }
        }
        return set;
    }
    

    public ZalmerioGroupMemberPrincipal getAdmin(String name) {
        return (ZalmerioGroupMemberPrincipal)admins.get(name);
    }


    /**
     * Both maps are shallow-copied so the clone can gain or lose entries without touching the
     * original, while the member and admin objects stay shared. super.clone also copies the
     * inherited link maps.
     */
    public Object clone() throws CloneNotSupportedException {
        ZalmerioGroup result;

            result = (ZalmerioGroup)super.clone();
            result.members = (HashMap)members.clone();
            result.admins = (HashMap)admins.clone();

        return result;
    }


    /**
     * Starts the upward walk with an empty visited set.
     */
    public boolean isAdminGroup() {
        return isAdminGroup(new HashSet());
    }

    /**
     * True when this group is named administrators, or when any group it belongs to or administers
     * is, followed recursively. gs is shared across the recursion and marks groups already
     * visited, so a loop among these links is not walked twice. Example: A belongs to B and B
     * belongs to administrators, so A.isAdminGroup() checks B, then administrators, and returns
     * true.
     */
    public boolean isAdminGroup(HashSet gs) {
        if (getName().equals("administrators")) {
            return true;
        }
        Collection col = getAssociatedGroups();
        HashSet groups = new HashSet(col);
        groups.addAll(getAdministeredGroups());
        Iterator it = groups.iterator();
        ZalmerioGroup group = null;
        while (it.hasNext()) {
            group = (ZalmerioGroup)it.next();
            if (gs.contains(group)) {
                continue;
            }
            gs.add(group);
            if (group != null && group.isAdminGroup(gs)) {
                return true;
            }
        }
        return false;
    }


}
