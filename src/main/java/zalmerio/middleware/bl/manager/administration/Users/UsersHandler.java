/*
 * Translates between the security layer's principals and the middleware's permission models.
 * buildModel reads the current user's principals and turns each user or group into a model with
 * the VIEW role. getCorePermissions writes id-and-role entries into a ModuleMemberPermissions
 * object, and getMiddlewareModel reads such an object back into entries. getDefaultUser yields an
 * EDIT entry for the group named "All", and the class keeps no state between calls.
 */
package zalmerio.middleware.bl.manager.administration.Users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.Users.pojo.ModelPermission;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserGroupModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

public class UsersHandler {

	/**
	 * Returns null rather than an empty list when the context has no user or the security helper
	 * finds no principal collection.
	 */
	public List<ModelPermission> buildModel(UserData userData) throws Exception {
		List<ModelPermission> result = null;
		UserSecurity security = userData.getUserContext().getUser();
		if (security != null) {
			@SuppressWarnings("rawtypes")
			Collection usersAndGroups = ZalmerioSecurityHelper.getPrincipalsCollectionFromUser(security);
			if (usersAndGroups != null) {
				result = convertModel(usersAndGroups);
			}
		}
		return result;
	}

	/**
	 * Each principal becomes a UserModel or UserGroupModel whose id and name both come from the
	 * principal's name; objects of any other class are skipped.
	 */
	private List<ModelPermission> convertModel(@SuppressWarnings("rawtypes") Collection usersAndGroups) {
		List<ModelPermission> result = new ArrayList<>();
		List<PermissionRole> view = new ArrayList<>();
		// Every converted entry gets VIEW; no role is read from the principal.
		PermissionRole role = PermissionRole.VIEW;
		view.add(role);
		for (Object obj : usersAndGroups) {
			if (obj instanceof ZalmerioUser) {
				ZalmerioUser xplgUser = (ZalmerioUser) obj;
				UserModel user = new UserModel();
				user.setId(xplgUser.getName());
				user.setName(xplgUser.getName());
				user.setDescription(xplgUser.getDescription());
				user.setType(xplgUser.getType());
				user.setRole(role);
				result.add(user);
			} else if (obj instanceof ZalmerioGroup) {
				ZalmerioGroup xplgGrp = (ZalmerioGroup) obj;
				UserGroupModel userGrp = new UserGroupModel();
				userGrp.setId(xplgGrp.getName());
				userGrp.setName(xplgGrp.getName());
				userGrp.setDescription(xplgGrp.getDescription());
				userGrp.setType(xplgGrp.getType());
				userGrp.setRole(role);
				result.add(userGrp);
			}
		}
		return result;
	}

	/**
	 * Merges the listed entries into permissions and drops every existing member the list leaves
	 * out. A null list returns null even when permissions was given, and a null permissions starts
	 * from an empty object.
	 */
	public ModuleMemberPermissions getCorePermissions(List<UserPermission> permissionsIds,
			ModuleMemberPermissions permissions) {
		if (permissions == null)
			permissions = new ModuleMemberPermissions();
		if (permissionsIds == null)
			return null;
		// ids starts as every current member, and each listed id is removed from it, so what
		// remains are members missing from the list. Example: edit {a, b}, view {c} and list [a as
		// VIEW] end with edit empty and view {a}, since b and c are left over.
		Set<String> ids = new HashSet<>();
		ids.addAll(permissions.getEditMembers());
		ids.addAll(permissions.getViewMembers());
		for (Iterator<UserPermission> iterator = permissionsIds.iterator(); iterator.hasNext();) {
			UserPermission obj = iterator.next();
			ids.remove(obj.getId());
			// Each entry needs a non-null role, since equals is called on it; the matching role is
			// added and the other removed, so a listed id ends in one set only.
			PermissionRole role = obj.getRole();
			if (role.equals(PermissionRole.EDIT)) {
				permissions.addEditMember(obj.getId());
				permissions.removeViewMember(obj.getId());
			} else if (role.equals(PermissionRole.VIEW)) {
				permissions.addViewMember(obj.getId());
				permissions.removeEditMember(obj.getId());
			}
		}
		// members that are no longer listed lose both roles
		if (!ids.isEmpty()) {
			for (String id : ids) {
				permissions.removeEditMember(id);
				permissions.removeViewMember(id);
			}
		}

		return permissions;
	}

	/**
	 * Edit members are listed before view members; an id present in both sets would yield two
	 * entries.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<UserPermission> getMiddlewareModel(ModuleMemberPermissions moduleMemberPermissions) {
		if (moduleMemberPermissions == null)
			return null;
		List<UserPermission> result = new ArrayList<>();
		if (moduleMemberPermissions.getEditMembers() != null)
			result.addAll(getUsersByType((Set) moduleMemberPermissions.getEditMembers(), PermissionRole.EDIT));
		if (moduleMemberPermissions.getViewMembers() != null)
			result.addAll(getUsersByType((Set) moduleMemberPermissions.getViewMembers(), PermissionRole.VIEW));
		return result;
	}

	private List<UserPermission> getUsersByType(Set<String> usersIds, PermissionRole role) {
		List<UserPermission> result = new ArrayList<>();
		for (String id : usersIds) {
			UserPermission userPermission = new UserPermission(id, role);
			result.add(userPermission);
		}
		return result;
	}

	public UserPermission getDefaultUser(UserData userData) {
		if (userData == null)
			return null;
		return getDefaultUser(userData.getUserContext());
	}

	/**
	 * Returns null when there is no context or no user; otherwise the entry uses the name of the
	 * "All" group returned for this user.
	 */
	public UserPermission getDefaultUser(UserContext userContext) {
		UserPermission result = null;
		if (userContext != null) {
			UserSecurity userSecurity = userContext.getUser();
			if (userSecurity != null) {
				ZalmerioGroup allGroup = WebSecurityManager.getInstance().getGroup(userSecurity, "All");
				result = new UserPermission();
				result.setId(allGroup.getName());
				result.setRole(PermissionRole.EDIT);
			}
		}
		return result;
	}
}
