/*
 * Models a group that holds two name-keyed maps of principals, its members and its admins, and any
 * of them can itself be a group. The add methods refuse a group that would make this group contain
 * itself, and the getAll methods walk nested groups depth first into fresh sets. isAdminGroup
 * climbs the other way, through the groups this group belongs to or administers, keeping a visited
 * set so cyclic links end. Links made here are one-sided; the principal-side add methods call
 * these to register the reverse direction.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ZalmerioGroup extends ZalmerioGroupMemberPrincipal {
	public static final String GROUP_TYPE = "group";

	/**
	 * Keyed by principal name, so adding a second principal with the same name replaces the first.
	 */
	protected HashMap<String, ZalmerioGroupMemberPrincipal> members;
	protected HashMap<String, ZalmerioGroupMemberPrincipal> admins;

	public ZalmerioGroup() {
	    members = new HashMap<>();
	    admins = new HashMap<>();
	}
	public ZalmerioGroup(String name) {
		super(name);
		members = new HashMap<>();
		admins = new HashMap<>();
	}
	public ZalmerioGroup(String name, String displayName) {
		super(name, displayName);
		members = new HashMap<>();
		admins = new HashMap<>();
	}
	public ZalmerioGroup(String name, String displayName, String description) {
		super(name, displayName, description);
		members = new HashMap<>();
		admins = new HashMap<>();
	}

	@Override
	public String getType() {
		return GROUP_TYPE;
	}

	public void addMember(ZalmerioGroupMemberPrincipal p) {
		// forbid recursive containment
		if (p instanceof ZalmerioGroup) {
			// Example: if A already holds B, then B.addMember(A) finds B among A's nested group
			// members and returns without adding, so traversals of the member tree cannot loop.
			Collection<ZalmerioGroup> col = ((ZalmerioGroup) p).getAllGroupMembers();
			if (p == this || col.contains(this)) {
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

	public Collection<ZalmerioGroupMemberPrincipal> getMembers() {
		// Returns the map's live values view, holding direct members only.
		return members.values();
	}

	public Collection<ZalmerioGroupMemberPrincipal> getAllMembersIncludeMe() {
		// getAllMembers builds a new set on each call, so adding this group to it leaves the
		// members map untouched.
		Collection<ZalmerioGroupMemberPrincipal> col = getAllMembers();
		col.add(this);

		return col;
	}

	public Collection<ZalmerioGroupMemberPrincipal> getAllMembers() {
		Set<ZalmerioGroupMemberPrincipal> set = new HashSet<>();
		for (ZalmerioGroupMemberPrincipal item : members.values()) {
			set.add(item);

			if (item instanceof ZalmerioGroup) {
				// Nested groups are expanded recursively. The set compares principals by name, so
				// a principal reached through two paths appears once.
				set.addAll(((ZalmerioGroup) item).getAllMembers());
			}
		}

		return set;
	}

	public Collection<ZalmerioGroup> getAllGroupMembers() {
		Set<ZalmerioGroup> set = new HashSet<>();
		for (Object item : members.values()) {
			if (item instanceof ZalmerioGroup) {
				ZalmerioGroup group = (ZalmerioGroup) item;
				set.add(group);
				set.addAll(group.getAllGroupMembers());
			}
		}

		return set;
	}

	public ZalmerioGroupMemberPrincipal getMember(String name) {
		return members.get(name);
	}

	public void addAdmin(ZalmerioGroupMemberPrincipal p) {
		// forbid recursive containment
		if (p instanceof ZalmerioGroup) {
			// Uses the same guard as addMember, applied to the admin tree. A group that already
			// administers this one, directly or through nested admins, is rejected.
			Collection<ZalmerioGroupMemberPrincipal> col = ((ZalmerioGroup) p).getAllGroupAdmins();
			if (p == this || col.contains(this)) {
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

	public Collection<ZalmerioGroupMemberPrincipal> getAdmins() {
		return admins.values();
	}

	public Collection<ZalmerioGroupMemberPrincipal> getAllAdminsIncludeMe() {
		Collection<ZalmerioGroupMemberPrincipal> col = getAllAdmins();
		col.add(this);

		return col;
	}

	public Collection<ZalmerioGroupMemberPrincipal> getAllAdmins() {
		Set<ZalmerioGroupMemberPrincipal> set = new HashSet<>();
		for (ZalmerioGroupMemberPrincipal item : admins.values()) {
			set.add(item);

			if (item instanceof ZalmerioGroup) {
				ZalmerioGroup group = (ZalmerioGroup) item;
				set.addAll(group.getAllAdmins());
			}
		}

		return set;
	}

	public Collection<ZalmerioGroupMemberPrincipal> getAllGroupAdmins() {
		Set<ZalmerioGroupMemberPrincipal> set = new HashSet<>();
		for (Object item : admins.values()) {
			if (item instanceof ZalmerioGroup) {
				ZalmerioGroup group = (ZalmerioGroup) item;
				set.add(group);
				set.addAll(group.getAllGroupAdmins());
			}
		}

		return set;
	}

	public ZalmerioGroupMemberPrincipal getAdmin(String name) {
		return admins.get(name);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ZalmerioGroup result = (ZalmerioGroup) super.clone();

		// HashMap.clone is shallow, so the copy gets its own maps while still sharing the same
		// principal objects.
		result.members = (HashMap<String, ZalmerioGroupMemberPrincipal>) members.clone();
		result.admins = (HashMap<String, ZalmerioGroupMemberPrincipal>) admins.clone();

		return result;
	}
	public boolean isAdminGroup() {
		return isAdminGroup(new HashSet<>());
	}
	/**
	 * gs is the set of groups already visited. Each group is recorded before the recursive call,
	 * so a chain from A to B and back to A stops at the second A.
	 */
	public boolean isAdminGroup(Set<ZalmerioGroup> gs) {
		if (getName().equals("administrators")) {
			return true;
		}

		Collection<ZalmerioGroup> col = getAssociatedGroups();
		Set<ZalmerioGroup> groups = new HashSet<>(col);
		groups.addAll(getAdministeredGroups());

		for (ZalmerioGroup group : groups) {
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
