/*
 * Fetches one folder by folderId and parentId through a FoldersAndLogsHelper rebuilt on each call.
 * The detail and permission flags and a localization service are set on the helper before
 * getFolderById runs. The localization service is chosen from the user properties of the request,
 * so setRequest must be called before executing.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.localization.LocalizationManager;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;

public class FolderBEExecuter extends BEExecuter {
	private String folderId;
	private String parentId;
	private boolean detailed;
	private boolean getPermissions;
	/**
	 * Kept as a field but replaced on every executeProcess call, so no state carries over between
	 * calls.
	 */
	private FoldersAndLogsHelper helper;
	private HttpServletRequest request;

	@Override
	protected Object executeProcess() throws Exception {
		helper = new FoldersAndLogsHelper();
		helper.setDetailed(detailed);
		helper.setGetPermissions(getPermissions);

		// Localization follows the user properties taken from the request.
		helper.setLocalizationService(LocalizationManager.getInstance()
				.getLocalizationService(UserEnvironment.getUserProp(request)));

		return helper.getFolderById(folderId, parentId);
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public boolean isGetPermissions() {
		return getPermissions;
	}

	public void setGetPermissions(boolean getPermissions) {
		this.getPermissions = getPermissions;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
