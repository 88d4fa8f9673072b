/*
 * Tags ModelPermission entries with the roles granted by one app tag's metadata, which it looks up
 * through the site-wide MetaDataManager. Entries named among the edit members get EDIT, and
 * entries named among the view members get VIEW. The real result is this change to the entries;
 * the boolean return is always false.
 */
package zalmerio.middleware.bl.manager.administration.validators;

import java.util.Collection;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.pojo.ModelPermission;

public class AppTagUsersPermissionsFilter implements ModelFilter {

	private String apptagId;

	public AppTagUsersPermissionsFilter(String apptagId) {
		this.apptagId = apptagId;
	}

	@Override
	public boolean filter(Object dataFilter) {
		List<ModelPermission> users = (List<ModelPermission>) dataFilter;
		MetaDataManager mngr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData meta = mngr.getMetaData(apptagId);
		ModuleMemberPermissions permissions = meta.getPermissions();
		Collection<String> editUsers = permissions.getEditMembers();
		for (String name : editUsers) {
			for (ModelPermission model : users) {
				if (name.equals(model.getName())) {
					model.addRole(PermissionRole.EDIT);
				}
			}
		}
		// This pass runs independently of the edit pass, so a name in both collections gets both
		// roles: with edit members {u1} and view members {u1, u2}, u1 ends with EDIT and VIEW, and
		// u2 with VIEW only.
		Collection<String> viewUsers = permissions.getViewMembers();
		for (String name : viewUsers) {
			for (ModelPermission model : users) {
				if (name.equals(model.getName())) {
					model.addRole(PermissionRole.VIEW);
				}
			}
		}
		return false;
	}
}
