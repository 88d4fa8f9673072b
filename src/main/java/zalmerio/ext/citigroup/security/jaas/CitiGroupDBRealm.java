/*
 * Database-backed realm that, when an entitlement source is set, adds a policy and group
 * memberships to a user for the application named in the login request. Three Properties maps,
 * filled from files by the load methods, translate application ids to group names, roles to policy
 * names and roles to an admin flag. The two-argument getUser pulls the HTTP request through a
 * RequestCallback, asks the entitlement source for the user's role in that application and applies
 * the mappings. Any missing piece ends this early and returns the user as built so far.
 */
package zalmerio.ext.citigroup.security.jaas;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.db.ZalmerioDBRealm;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;

public class CitiGroupDBRealm extends ZalmerioDBRealm {
	/**
	 * While this is null, the two-argument getUser returns the user without any role, policy or
	 * group.
	 */
	CitiGroupEntitlement citigroupEntitlement;
	/**
	 * The maps start empty, so every lookup misses and the raw application id or role name is used
	 * instead.
	 */
	Properties applicationIdToGroup = new Properties();
	Properties roleToPolicy = new Properties();
	Properties roleToAdmin = new Properties();

	public CitiGroupDBRealm(DBAccount dbAccount) {
		super(dbAccount);

	}
	
	
	public ZalmerioUser getUser(String name) {
		return super.getUser(name);
	}

	// grab the application ID from the request
	// based on the name of the user we find his role for that application
	// in the entitlement service, and map the application ID to a group
	// and the role to a policy
	public ZalmerioUser getUser(String name,CallbackHandler callbackHandler) {
		// An unknown user gets a temporary user whose name and display name are the login name, so
		// this method never returns null.
		ZalmerioUser user = getUser(name);
		if (user == null) {
			user = new ZalmerioUser();
			user.setName(name);
			user.setDisplayName(name);
			user.setTemporery(true);
		}
		if (citigroupEntitlement == null){
			return user;
		}
		if (callbackHandler == null) {
			return user;
		}
		// get the application id from request object
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		HttpServletRequest request = null;
		try { // acquire the request from the callback handler
			callbackHandler.handle(callbacks);
			request = ((RequestCallback) callbacks[0]).getRequest();
		} catch (Exception e) {
			// A failing handler is only logged; request stays null and the user is returned
			// unchanged.
			log.error("failed to get request from callback handler", e);
		}
		if (request == null) { // no request
			return user;
		}
		String applicationIdStr = request.getParameter("applicationID");
		if (applicationIdStr == null || applicationIdStr.length() == 0) {
			return user;
		}
		// A non-numeric applicationID throws NumberFormatException out of this method.
		int applicationId = Integer.parseInt(applicationIdStr);
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// get the group name
		String groupName = applicationIdToGroup
				.getProperty(String.valueOf(applicationId));
		// An unmapped id uses the id itself as the group name; for example, applicationID=153176
		// with no mapping looks up group "153176".
		if (groupName == null) {
			groupName = String.valueOf(applicationId);
		}
		// get the role from the entitlement
		String role = citigroupEntitlement.getApplicationIDandRole(name,
				applicationId);
		// With no role for this user and application, the user gets no policy and no group.
		if (role != null) {
			String policyName = roleToPolicy.getProperty(role);
			// An unmapped role is used directly as the policy name; an unknown policy leaves the
			// user's policy unchanged.
			if (policyName == null) {
				policyName = role;
			}
			ZalmerioPolicy policy = getPolicy(policyName);
			if (policy != null) {
				user.setPolicy(policy);
			}
			// set the user either Operator (view only) or Admin (edit members)
			String isAdmin = roleToAdmin.getProperty(role);
			// Only the exact string "true" grants admin rights; any other value, or a missing key,
			// means view only.
			if (isAdmin == null) {
				isAdmin = "false";
			}
			ZalmerioGroup group = getGroup(groupName);
			// If the group does not exist, neither admin rights nor an association are added.
			if (group != null) {
				MetaData md = metaDataMgr.getMetaData(groupName);
				if (isAdmin.equals("true")) {
					// The null checks stop repeated logins from adding the same group twice.
					if (user.getAdministeredGroup(groupName) == null) {
						user.addAdministeredGroup(group, true);
					}
					if (md != null) {
						ModuleMemberPermissions perms = md.getPermissions();
						if (perms != null) {
							// Admins are also added as edit members in the group's metadata
							// permissions, when that metadata and its permissions exist.
							perms.addEditMember(name);
						}
					}
				}
				if (user.getAssociatedGroup(groupName) == null) {
					user.addAssociatedGroup(group, true);
				}
			}
		} // role is not null
		return user;
	}

	/**
	 * A null or empty name, or a missing file, leaves the current map untouched. Otherwise a fresh
	 * Properties replaces it, so keys from an earlier file do not survive a reload. A read error
	 * is logged and leaves the new map empty or partly filled.
	 */
	public void loadApplicationIdToGroup(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			applicationIdToGroup = new Properties();
			applicationIdToGroup.load(fis);
		} catch (Exception e) {
			log.error("Failed to load application id mapping from " + fileName);
		} finally {
			try {
				fis.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Follows the same pattern as loadApplicationIdToGroup, filling the role-to-policy-name map.
	 */
	public void loadRoleToPolicy(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			roleToPolicy = new Properties();
			roleToPolicy.load(fis);
		} catch (Exception e) {
			log.error("Failed to load role to policy mapping from " + fileName);
		} finally {
			try {
				fis.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Follows the same pattern, filling the role-to-admin-flag map that getUser checks for "true".
	 */
	public void loadRoleToAdminOrDev(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			roleToAdmin = new Properties();
			roleToAdmin.load(fis);
		} catch (Exception e) {
			log.error("Failed to load role to policy mapping from " + fileName);
		} finally {
			try {
				fis.close();
			} catch (Exception e1) {
			}
		}
	}
	public CitiGroupEntitlement getCitigroupEntitlement() {
		return citigroupEntitlement;
	}

	public void setCitigroupEntitlement(CitiGroupEntitlement citigroupEntitlement) {
		this.citigroupEntitlement = citigroupEntitlement;
	}


}
