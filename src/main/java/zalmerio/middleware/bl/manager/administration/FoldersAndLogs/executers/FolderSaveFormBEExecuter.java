/*
 * Saves the folder form, using the same path as FolderFormBEExecuter. getResultObject supplies a
 * new FoldersAndLogs, and saveResult accepts only that type. It writes an ADD audit entry and then
 * calls FoldersAndLogsHelper.saveFolder with parentId and folderId.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.FoldersAndLogs;

public class FolderSaveFormBEExecuter extends SaveFormBEExecuter {
	private String parentId;
	private String folderId;

	public FolderSaveFormBEExecuter() {
		path = FolderFormBEExecuter.RELATIVE_FORM_PATH
				+ FolderFormBEExecuter.FOLDER_FORM_NAME;
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		if (obj instanceof FoldersAndLogs) {
			// The audit entry comes before the save, so a failed save still leaves an ADD record.
			AuditWriter.audit(getUserContext(), "Create Folder: "+folderId, AuditActionType.ADD);
			try {
				return new FoldersAndLogsHelper().saveFolder(parentId, folderId, ((FoldersAndLogs) obj), getUserContext());
			} catch (MiddlewareException e) {
				// Any MiddlewareException from saveFolder is replaced by this duplicate-name
				// message, and the original message is dropped.
				throw new MiddlewareException("The specified folder name ["+((FoldersAndLogs) obj).getName()+"] already exists. Please specify a different name");				
			}
		} else {
			// Any other type logs its class, then fails with a generic message.
			log.error( "save form folder: object is not instance of FoldersAndLogs ("
					+ obj.getClass() + ")");
			throw new MiddlewareException("Could not save folder");
		}
	}

	@Override
	protected Object getResultObject() {
		return new FoldersAndLogs();
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

}
