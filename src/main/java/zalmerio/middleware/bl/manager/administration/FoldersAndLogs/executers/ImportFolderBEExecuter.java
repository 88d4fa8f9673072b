/*
 * Uploads a file through the inherited file-upload flow, imports it as a module under a parent
 * folder, and writes an audit entry for the import.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.pack.ImportFlow;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;

public class ImportFolderBEExecuter extends FileUploadBEExecuter {
	private static final Logger log = Logger.getLogger(ImportFolderBEExecuter.class);
	private String parentId;
	private FoldersAndLogsHelper helper = new FoldersAndLogsHelper();

	public ImportFolderBEExecuter(String filePath, HttpServletRequest request, String uploadType) {
		super(filePath, request, uploadType);
	}

	@Override
	protected Object executeProcess() throws Exception {
		Object resultObj = super.executeProcess();

		File result = null;
		if (resultObj instanceof File) {
			result = (File) resultObj;
		}

		// A missing or empty parentId means rootModule; any other id is normalized with getCoreId
		// before the module lookup.
		if (parentId == null || parentId.length() == 0) {
			parentId = "rootModule";
		} else {
			parentId = FoldersAndLogsHelper.getCoreId(parentId);
		}
		// Only a File result is imported: the parent module is looked up, ImportFlow imports the
		// file into it, an ADD audit entry is written and true is returned. Any other upload
		// result is logged and raised as a MiddlewareException.
		if (result != null) {
			zalmerio.eye.Module parent = helper.getModuleById(parentId);
			ImportFlow importFlow = new ImportFlow();
			importFlow.setFile(result);
			importFlow.executeImportModule(parent);
			AuditWriter.audit(this.getUserContext(), "Impoert folder: " + filePath, AuditActionType.ADD);
			return true;
		} else { 
			log.error("Unable to import folder " + filePath);
			throw new MiddlewareException("Unable to import folder " + filePath);
		}

	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

}
