/*
 * Uploads into "verifiers" through the parent upload executer and returns the stored file's path
 * relative to the Zalmerio root.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.file.Path;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;

public class ImportMonitorBEExecuter extends FileUploadBEExecuter {

    public ImportMonitorBEExecuter(String filePath, HttpServletRequest request){
        super(filePath, request, "verifiers");
    }

    @Override
    protected Object executeProcess() throws Exception {
        Object resultObj = super.executeProcess();
        if (resultObj instanceof File) {
            Path path = ((File)resultObj).toPath();
            Path rootPath = Path.of(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile().getPath());
            // Example: root /opt/z and file /opt/z/verifiers/a.xml give name indexes 2 to 4, so
            // "verifiers/a.xml" is returned; a non-File result or a path outside the root gives
            // null.
            if (path.toString().startsWith(rootPath.toString())) {
                return path.subpath(rootPath.getNameCount(), path.getNameCount()).toString();
            }
        }
        return null;
    }
}
