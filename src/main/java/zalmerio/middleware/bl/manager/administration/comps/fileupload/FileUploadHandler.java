/*
 * Stores a file from an HTTP request at a server path through UploadHelper and returns the
 * resulting File, turning a null result into an exception so a returned value is never null.
 */
package zalmerio.middleware.bl.manager.administration.comps.fileupload;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.UploadHelper;

/**
 * The class is used to upload files from frontend to a folder on server
 */
public class FileUploadHandler {

    private final static Logger log = Logger.getLogger(FileUploadHandler.class);

    public File uploadFile(HttpServletRequest request, String filePath, String xplgUploadType) throws Exception {

        File arch = null;

        try {
            arch = UploadHelper.uploadFile(request, xplgUploadType, new File(filePath));

            // The exception thrown here is caught just below, so this failure is logged twice.
            if (arch == null) {
                log.error("Could not upload file [" + filePath + "]");
                throw new Exception("Could not upload file [" + filePath + "]");
            }

        }

        catch (Exception e) {
            log.error("Could not upload file [" + filePath + "]", e);
            throw e;
        }
        return arch;
    }

}
