/*
 * Creates a fresh scan model and returns its scan directory params, which hold the defaults built
 * for the source type. When a parent id is given, it is copied into the basic log params while the
 * model is created. isValidLoadedModel always answers false, after disposing any loaded model.
 */
package zalmerio.middleware.bl.manager.addata.scandirectory.executers;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

/**
 * The Class SelectDirectoryBEExecuter.
 *
 */
public class SelectDirectoryBEExecuter extends AddScanDirectoryBEExecuter {

	/** The parent id. */
	protected String parentId;

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Select directory " + StringUtil.stringify(parentId), AuditActionType.VIEW,
				AuditActionContext.ADD_DATA);
	}

	@Override
	protected ScanDirectoryModel createScnDirectoryModel() throws Exception {
		ScanDirectoryModel result = super.createScnDirectoryModel();
		// An empty parentId is treated like null and leaves the default parent folder as it is.
		// Null params or null basic log params are skipped instead of failing.
		if (parentId != null && !parentId.isEmpty() && result.getScanDirectoryParams() != null
				&& result.getScanDirectoryParams().getBasicLogParams() != null) {
			result.getScanDirectoryParams().getBasicLogParams().setParentFolderId(parentId);
		}
		return result;
	}

	@Override
	protected Object executeProcess(ScanDirectoryModel logModel) throws Exception {

		if (logModel == null || logModel.getScanDirectoryParams() == null) {
			throw new MiddlewareMissingResourceException("No model was created");
		}

		// The params object itself is returned, so later changes to it act on the cached model.
		return logModel.getScanDirectoryParams();
	}

	@Override
	protected boolean isValidLoadedModel(Object model) {
		ScanDirectoryModel scanModel = (ScanDirectoryModel) model;
		if (scanModel != null) {
			scanModel.dispose();
		}
		return false;
	}

	/**
	 * Gets the parent id.
	 *
	 * @return the parent id
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * Sets the parent id.
	 *
	 * @param parentId the new parent id
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
