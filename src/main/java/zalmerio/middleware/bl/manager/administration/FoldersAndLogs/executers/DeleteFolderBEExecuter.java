/*
 * Deletes each given folder or log. For each id it resolves the core id, looks up the member and
 * its parent, and removes the member with removeModule or removeLogBrowser depending on its type.
 * It then writes a DELETE audit entry. A null array returns false. Ids that resolve to no member
 * are skipped with no audit entry.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class DeleteFolderBEExecuter extends BEExecuter {
	private String[] folderIds;

	@Override
	protected Object executeProcess() throws Exception {
		new FoldersAndLogsHelper();
		if (folderIds == null) {
			return false;
		}

		for (String folderId : folderIds) {
			SiteManagment mgmt = SiteManagment.getInstance();
			ModuleMember curmod = mgmt.getModuleMember(FoldersAndLogsHelper.getCoreId(folderId));
			if (curmod != null) {
				Module parent = mgmt.getParentModule(curmod.getId());
				// Only the exact type string "Module" takes the module path. Every other type is
				// removed as a log browser.
				if (curmod.getType().equals("Module")) {
					Module m = mgmt.getModuleFromId(curmod.getId());
					// If no module is found for the id, nothing is removed, but the audit line
					// below still runs.
					if (m != null) {
						SiteManagment.getAdminInstance().removeModule(m, parent, getUserContext());
					}
				} else {
					SiteManagment.getAdminInstance().removeLogBrowser(curmod.getId(), parent, getUserContext());
				}
				// The audit text uses the id as received, not the core id.
				AuditWriter.audit(getUserContext(), "Delete Folder: "+folderId, AuditActionType.DELETE);
			}
		}
		return true;
	}

	public String[] getFolderIds() {
		return folderIds;
	}

	public void setFolderIds(String[] folderIds) {
		this.folderIds = folderIds;
	}

}
