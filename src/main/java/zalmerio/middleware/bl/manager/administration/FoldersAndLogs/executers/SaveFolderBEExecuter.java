/*
 * Saves one folder through FoldersAndLogsHelper and returns the refreshed tree. Callers set folder
 * and request, and optionally parentId and rootId, before saveData runs. saveData looks up the
 * parent when none was given and reduces the parent id to its core form before saving. It then
 * builds either the subtree under rootId or the whole model. rootId is shared with getSelectedIds,
 * and saveData overwrites it with the new id when the save returns one.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.NewEntityResponse;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.executers.SaveBEExecuter;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;

public class SaveFolderBEExecuter extends SaveBEExecuter{

	private FoldersAndLogs folder;
	private String parentId;
	private String rootId;
	private HttpServletRequest request;
	
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}


	@Override
	protected Set<String> getSelectedIds(Object obj) {
		if((rootId != null) && !rootId.isEmpty()){
			Set<String> set = new HashSet<>();
			set.add("Module-" + rootId);
			return set;
		}
		return null;
	}

	@Override
	protected Object saveData() throws Exception {		
		FoldersAndLogsHelper helper = new FoldersAndLogsHelper();
		helper.setUserData(getUserContext());
		// True only when a dash appears after the first character, e.g. "Module-5" gives true,
		// while "5" or "-5" give false because indexOf returns -1 or 0.
		boolean addType = (parentId != null) && (parentId.indexOf("-") > 0);
		helper.setAppendType(addType);
		helper.setLocalizationService(LocalizationManager.getInstance().getLocalizationService(UserEnvironment.getUserProp(request)));
		// With no parent given, the helper resolves it from the folder's own id, so folder must be
		// set before this runs.
		if(parentId == null){
			parentId = helper.getParentFolderId(folder.getId());
		}
		String corePrntId = FoldersAndLogsHelper.getCoreId(parentId );
		NewEntityResponse newEntityResponse = helper.saveFolder(corePrntId, folder.getId(), folder, userData.getUserContext());
		String id = newEntityResponse != null ? newEntityResponse.getNewId() : null;
		// A returned id replaces rootId, so the tree below and any later getSelectedIds call
		// follow the saved folder.
		if(id != null){
			rootId = id;
		}
		TreeDataModel result = rootId != null && !rootId.isEmpty() ? helper.getModuleTree(rootId) : helper.buildModel();
		// The audited id is null when the helper returned no response or no new id.
		AuditWriter.audit(getUserContext(), "Save folder: " + id, AuditActionType.CHANGE);
		return result;
	}

	public FoldersAndLogs getFolder() {
		return folder;
	}

	public void setFolder(FoldersAndLogs folder) {
		this.folder = folder;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

}
