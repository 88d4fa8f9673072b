/*
 * Uploads a file, imports it as a log with ImportFlow, and passes the resulting LogBrowsingManager
 * with parentId to the helper. The helper's boolean decides whether the import counts as done.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.pack.ImportFlow;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;

public class ImportLogBEExecuter extends FileUploadBEExecuter {
	private static final Logger log = Logger.getLogger(ImportLogBEExecuter.class);

	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();
	private String parentId;

	public ImportLogBEExecuter(String filePath, HttpServletRequest request, String uploadType) {
		super(filePath, request, uploadType);
		// The helper gets the user context as it stands when the executer is constructed.
		helper.setUserData(this.getUserContext());
	}

	@Override
	protected Object executeProcess() throws Exception {
		Object fileObj = super.executeProcess();

		File arch = null;
		try {
			// A non-File upload result throws inside the try, so the catch logs it a second time
			// and wraps it in another MiddlewareException with the import message.
			if (fileObj instanceof File) {
				arch = (File) fileObj;
			} else {
				log.error("Unable to upload file " + filePath);
				throw new MiddlewareException("Unable to upload file " + filePath);
			}

			ImportFlow importFlow = new ImportFlow();
			importFlow.setFile(arch);
			importFlow.executeImport();
			LogBrowsingManager lbm = importFlow.getLog();
			// parentId goes to the helper as set, without getCoreId normalization. The audit entry
			// is written only when the helper returns true, and that boolean is the result.
			boolean result = helper.processImportedLog(lbm, this.parentId);
			if (result) {
				AuditWriter.audit(this.getUserContext(), "Impoert log: " + filePath, AuditActionType.ADD);
			}

			return result;

		} catch (Exception e) {
			log.error("Unable to import log: " + filePath, e);
			throw new MiddlewareException("Unable to import log: " + filePath, e);
		}
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

}
