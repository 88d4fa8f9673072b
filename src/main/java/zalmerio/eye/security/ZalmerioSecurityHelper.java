package zalmerio.eye.security;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;


import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.entities.ZalmerioEntitiesHelper;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.jaas.base.ZalmerioRealm;

/**
 * Static helpers over the security realm: which users a group holds, which groups a user
 * administers, which principals a user may manage, the reports API policy, and the member
 * permissions a form posts.
 */
public class ZalmerioSecurityHelper {

	public static final String API_POLICY_ALL = "all";
	public static final String API_POLICY_PREDEFINED = "predefined";
	public static final String API_POLICY_USER_PASSWORD = "userPasword";
	public static final String API_POLICY_USER_PASSWORD_PREDEFINED = "userPaswordPredefined";

	/**
	 * The users of the group and of every group nested in it, each once.
	 */
	public static Collection getUsersCollectionFromGroup(ZalmerioGroup group) {
		if (group == null) {
			return new HashSet();
		}
		return new HashSet(Arrays.asList(ZalmerioEntitiesHelper.getUsersFromGroup(group)));
	}

	/**
	 * The groups the user administers, with every group nested in them.
	 */
	public static Collection getGroupsCollectionFromUser(UserSecurity security) {
		Set set = new HashSet();
		if (security == null || security.getUser() == null) {
			return set;
		}
		Collection administered = security.getUser().getAdministeredGroups();
		if (administered != null) {
			for (Iterator it = administered.iterator(); it.hasNext();) {
				ZalmerioGroup group = (ZalmerioGroup) it.next();
				if (group != null) {
					set.addAll(ZalmerioEntitiesHelper.getGroupsCollectionFromGroup(group));
				}
			}
		}
		return set;
	}

	/**
	 * The groups of the given collection that the user does not administer; none for an admin,
	 * who administers every group.
	 */
	public static Collection getNonAdministeredGroups(UserSecurity security, Collection groups) {
		Set result = new HashSet();
		if (groups == null || (security != null && security.isAdmin())) {
			return result;
		}
		Collection administered = getGroupsCollectionFromUser(security);
		for (Iterator it = groups.iterator(); it.hasNext();) {
			Object group = it.next();
			if (group != null && !administered.contains(group)) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * The users and groups the user may manage: everyone in the realm for an admin, otherwise the
	 * groups the user administers and all their members.
	 */
	public static Collection getPrincipalsCollectionFromUser(UserSecurity security) {
		Set result = new HashSet();
		if (security == null || security.getUser() == null) {
			return result;
		}
		if (security.isAdmin()) {
			ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
			if (realm != null) {
				if (realm.getUsers() != null) {
					result.addAll(realm.getUsers());
				}
				if (realm.getGroups() != null) {
					result.addAll(realm.getGroups());
				}
			}
			return result;
		}
		Collection groups = getGroupsCollectionFromUser(security);
		for (Iterator it = groups.iterator(); it.hasNext();) {
			ZalmerioGroup group = (ZalmerioGroup) it.next();
			result.add(group);
			result.addAll(group.getAllMembers());
		}
		return result;
	}

	/**
	 * The reports API policy of the site (property "reports.api.policy"): "all" (default),
	 * "predefined" (only saved reports may be run), "userPasword" or "userPaswordPredefined" (the
	 * same, but the caller must be a signed-in user). Throws when the policy needs a user and, with
	 * security enabled, none is given.
	 */
	public static String checkForAPIPolicy(UserSecurity user) throws Exception {
		String policy = Configuration.getInstance().getPropertiesManager().getProperty("reports.api.policy", API_POLICY_ALL);
		if (policy == null || policy.trim().length() == 0) {
			policy = API_POLICY_ALL;
		}
		policy = policy.trim();
		boolean needsUser = policy.equals(API_POLICY_USER_PASSWORD) || policy.equals(API_POLICY_USER_PASSWORD_PREDEFINED);
		if (needsUser && ZalmerioSecurityManager.getInstance().isEnabled() && (user == null || user.getUser() == null)) {
			throw new SecurityException("API policy " + policy + " requires a user name and password");
		}
		return policy;
	}

	/**
	 * The member permissions posted with the node's form: with memberPolicy "current", the
	 * selected edit and view members (selectedEditMembersList, selectedViewMembersList); with any
	 * other policy null, so the node keeps its non-specific permissions. A "current" policy with
	 * no member selected is reported in errModel.
	 */
	public static ModuleMemberPermissions getPermissionsFromRequest(HttpServletRequest request, ZalmerioNode node, ErrorModel errModel) {
		String permissionsPolicy = request.getParameter("memberPolicy");
		if (permissionsPolicy == null || !permissionsPolicy.equals("current")) {
			return null;
		}
		ModuleMemberPermissions permissions = new ModuleMemberPermissions();
		String[] editNames = request.getParameterValues("selectedEditMembersList");
		if (editNames != null && editNames.length > 0) {
			permissions.setEditMembers(Arrays.asList(editNames));
		}
		String[] viewNames = request.getParameterValues("selectedViewMembersList");
		if (viewNames != null && viewNames.length > 0) {
			permissions.setViewMembers(Arrays.asList(viewNames));
		}
		if (permissions.isEmpty() && errModel != null) {
			errModel.addError("No members were selected for " + (node == null ? "the item" : node.getName()));
		}
		return permissions;
	}
}
