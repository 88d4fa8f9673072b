/*
 * Uploads a patch archive through the base file-upload flow and keeps the resulting File as the
 * model to store under UPDATE_PATCH_KEY. DeployPatchBEExecuter starts with that key so it can read
 * the archive back.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;

public class UploadPatchBEExecuter extends FileUploadBEExecuter {

    /**
     * DeployPatchBEExecuter's constructor also sets this key, which is how the uploaded archive
     * reaches the deploy step.
     */
    public static final String UPDATE_PATCH_KEY = "UploadPatchBEExecuter";

    private File arch = null;

    public File getArch() {
        return this.arch;
    }

    public void setArch(File arch) {
        this.arch = arch;
    }

    public UploadPatchBEExecuter(String filePath, HttpServletRequest request, String uploadType) {
        super(filePath, request, uploadType);
        this.setCacheKey(UploadPatchBEExecuter.UPDATE_PATCH_KEY);
    }

    /**
     * @see zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter#executeProcess()
     */
    @Override
    protected Object executeProcess() throws Exception {

        Object res = super.executeProcess();

        // A result that is not a File is logged and flagged as an error but still returned, and
        // arch keeps its earlier value, which is null for a new instance.
        if (res instanceof File) {
            this.arch = (File) res;

        } else {
            log.error("result of upload is not a File");
            this.setError("error during upload of patch file");
        }

        return res;
    }

    /**
     * @see zalmerio.middleware.bl.commons.core.BEExecuter#getStoreModel()
     */
    @Override
    protected Object getStoreModel() {
        // The stored model is the uploaded archive, or null when no upload has yielded a File.
        return this.getArch();
    }

}
