/*
 * Decides whether the user behind a display-item request may proceed, using four name sets
 * (allowed and denied users and groups) that setConfiguration fills from comma-separated
 * attributes. A user's groups include every group reached by following associated groups, so
 * allowing or denying a group also reaches users who belong to it only indirectly. When all four
 * sets are empty, checkConstraints admits every request.
 */
package zalmerio.eye.util.ui.html;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/** class for keeping track of allowed/denied groups and users */
public class Constraints {
	public static final String CONSTRAINTS_TAG = "Constraints";
	public static final String INCLUDE_VALUES = "IncludeValues";
	public static final String ALLOWED_GROUPS_ATT = "allowedGroups";
	public static final String ALLOWED_USERS_ATT = "allowedUsers";
	public static final String DENIED_GROUPS_ATT = "deniedGroups";
	public static final String DENIED_USERS_ATT = "deniedUsers";

	public static final String DISPLAY_ITEM_CONSTRAINT_TAG = "DisplayItemConstraint";
	public static final String DISPLAY_ITEM_KEY = "key";
	public static final String DISPLAY_ITEM_VALUE = "value";

	protected HashSet allowedGroups = new HashSet();
	protected HashSet allowedUsers = new HashSet();
	protected HashSet deniedGroups = new HashSet();
	protected HashSet deniedUsers = new HashSet();

	public boolean checkConstraints (HtmlDisplayItemRepresentationRequest request) {
		// No configured names means no restriction, even for a null request or a request without a
		// user context.
		if (!hasConstraints()) {
			return true;
		}

		// Once any constraint exists, a missing request or user context is refused.
		UserContext userContext = (request != null ? request.getUserContext() : null);
		if (userContext == null)
			return false;

		// Starts true only when neither allow list has entries, so deny lists alone admit everyone
		// they do not name.
		boolean constraintsOk = (allowedUsers == null || allowedUsers.isEmpty()) && (allowedGroups == null || allowedGroups.isEmpty());
		UserSecurity user = userContext.getUser();
		boolean hasUser = (user != null && user.getUser() != null);

		// With no resolvable user, constraintsOk stays false whenever an allow list exists,
		// because the group checks below are skipped too.
		if (allowedUsers != null && !allowedUsers.isEmpty() && hasUser) {
			constraintsOk = allowedUsers.contains(user.getUser().getName());
		}

		// A denied user name is refused even when it also appears in allowedUsers.
		if (deniedUsers != null && !deniedUsers.isEmpty() && hasUser && deniedUsers.contains(user.getUser().getName())) {
			return false;
		}

		// Respect both firm and inherited permissions
		Collection associatedGroupsCollection = hasUser ? getUserGroupsNames(user) : null;

		if (associatedGroupsCollection != null) {
			// retainAll mutates the set, so the intersection runs on a copy, and a fresh copy is
			// made again before the deny check.
			HashSet associatedGroups = new HashSet (associatedGroupsCollection);

			// Group allowance applies only if the user check failed. For example, with
			// allowedUsers {ann} and allowedGroups {ops}, user bob in ops fails the name check,
			// but the intersection {ops} is non-empty, so bob is admitted.
			if (!constraintsOk && allowedGroups != null && !allowedGroups.isEmpty()) {
				associatedGroups.retainAll(allowedGroups);
				constraintsOk = !associatedGroups.isEmpty();
			}

			associatedGroups = new HashSet (associatedGroupsCollection);

			// Denied groups also apply to users admitted by name: ann, if she is in a denied
			// group, is refused.
			if (constraintsOk && deniedGroups != null && !deniedGroups.isEmpty()) {
				associatedGroups.retainAll(deniedGroups);
				constraintsOk = associatedGroups.isEmpty();
			}
		}

		return constraintsOk;
	}
	
	/**
	 * Requires user.getUser() to be non-null, which checkConstraints guarantees through hasUser.
	 */
	protected HashSet getUserGroupsNames (UserSecurity user) {
		HashSet groupsNames = new HashSet();

		Collection associatedGroupsCollection = user.getUser().getAssociatedGroups();
		if (associatedGroupsCollection != null) {
			Iterator it = associatedGroupsCollection.iterator();

			while (it.hasNext()) {
				ZalmerioGroup group = (ZalmerioGroup)it.next();
				addGroupAndAssociatedGroupsName (group, groupsNames);
			}
		}

		return groupsNames;
	}

	// recursive method, to include inherited groups
	protected void addGroupAndAssociatedGroupsName (ZalmerioGroup group, HashSet groupsNames) {
		// add returns false for a name that was already collected, which ends the recursion on
		// cycles and on shared ancestors; groups are therefore matched by name only.
		if (!groupsNames.add(group.getName())) {
			return;
		}
		Collection associatedGroupsCollection = group.getAssociatedGroups();
		if (associatedGroupsCollection != null) {
			Iterator it = associatedGroupsCollection.iterator();

			while (it.hasNext()) {
				ZalmerioGroup g = (ZalmerioGroup)it.next();
				addGroupAndAssociatedGroupsName (g, groupsNames);

				if (groupsNames.contains(group.getName())) {
				}
			}
		}
		
		groupsNames.add(group.getName());
	}

	public void setConfiguration (Element elem) {
		String allowedGroupsStr = XMLUtil.getAttribute (elem, ALLOWED_GROUPS_ATT, null);

		// Entries are split on commas without trimming, so "a, b" stores " b", which does not
		// match "b". Repeated calls add to the existing sets.
		if (allowedGroupsStr != null && allowedGroupsStr.length() > 0) {
			String[] groups = allowedGroupsStr.split(",");

			for (int i = 0; i < groups.length; i++) {
				addAllowedGroup (groups[i]);					
			}
		}
		
		String allowedUsersStr = XMLUtil.getAttribute (elem, ALLOWED_USERS_ATT, null);
		if (allowedUsersStr != null && allowedUsersStr.length() > 0) {
			String[] users = allowedUsersStr.split(",");

			for (int i = 0; i < users.length; i++) {
				addAllowedUser (users[i]);					
			}
		}
		
		String deniedGroupsStr = XMLUtil.getAttribute(elem, DENIED_GROUPS_ATT, null);

		if (deniedGroupsStr != null && deniedGroupsStr.length() > 0) {
			String[] groups = deniedGroupsStr.split(",");

			for (int i = 0; i < groups.length; i++) {
				addDeniedGroup (groups[i]);					
			}
		}
		
		String deniedUsersStr = XMLUtil.getAttribute (elem, DENIED_USERS_ATT, null);
		if (deniedUsersStr != null && deniedUsersStr.length() > 0) {
			String[] users = deniedUsersStr.split(",");

			for (int i = 0; i < users.length; i++) {
				addDeniedUser (users[i]);					
			}
		}
	}

	protected boolean hasConstraints() {
		return (allowedGroups != null && !allowedGroups.isEmpty()) || (allowedUsers != null && !allowedUsers.isEmpty()) || (deniedGroups != null && !deniedGroups.isEmpty()) || (deniedUsers != null && !deniedUsers.isEmpty());
	}

	protected void addAllowedGroup (String group) {
		allowedGroups.add (group);
	}

	protected void addAllowedUser (String user) {
		allowedUsers.add (user);
	}

	protected void addDeniedGroup (String group) {
		deniedGroups.add (group);
	}

	protected void addDeniedUser (String user) {
		deniedUsers.add (user);
	}

	/**
	 * Creates an empty Constraints element; none of the configured names are written into it.
	 */
	public Element getConfiguration (Document doc) {
		return doc.createElement (CONSTRAINTS_TAG);
	}
}
