/*
 * Wraps a file upload as a BEExecuter: the constructor keeps the request, target path and upload
 * type, executeProcess hands them to a new FileUploadHandler, and getAuditMessage describes the
 * upload as a general change for the audit log.
 */
package zalmerio.middleware.bl.manager.administration.comps.fileupload.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.FileUploadHandler;

/**
 * Can be used to upload files
 */
public class FileUploadBEExecuter extends BEExecuter {

    protected String filePath;
    protected String uploadType;
    protected HttpServletRequest request;

    @Override
    public AuditMessage getAuditMessage() {
        // Built only from the constructor's values, so it names the requested path and type
        // whether or not the upload succeeds.
        return new AuditMessage("Upload file: " + filePath + ", type: " + uploadType, AuditActionType.CHANGE, AuditActionContext.GENERAL);
    }

    public FileUploadBEExecuter(String filePath, HttpServletRequest request, String uploadType) {

        this.filePath = filePath;
        this.request = request;
        this.uploadType = uploadType;
    }

    @Override
    protected Object executeProcess() throws Exception {
        FileUploadHandler uploadHandler = new FileUploadHandler();
        try {
            return uploadHandler.uploadFile(request, filePath, uploadType);
        } catch (Exception e) {
            log.error("Could not upload file", e);
            // Any handler failure, including a null upload result, reaches callers as a
            // MiddlewareException with the original as cause.
            throw new MiddlewareException("Could not upload file", e);

        }
    }

}
