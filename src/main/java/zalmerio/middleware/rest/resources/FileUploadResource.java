/*
 * Secured POST endpoint that stores an uploaded file at a target the client names and reports
 * where it landed. It turns the target name's backslashes into slashes, hands the request to
 * UploadHelper, and fills the inherited response with a FileUploadData path or an error message.
 * Failures are reported in the body with success false rather than thrown.
 */
package zalmerio.middleware.rest.resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.nio.file.Paths;

import zalmerio.config.Configuration;
import zalmerio.eye.tools.UploadHelper;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.messages.FileUploadData;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/general/FileUpload")
public class FileUploadResource extends ZalmeRioRestResource {

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public ZalmeRioResponse post(@Context HttpServletRequest request) throws Exception {

        response.setSuccess(true);

        String targetFileName = request.getParameter("targetFileName");

        if (targetFileName == null) {
            response.setSuccess(false);
            response.setErrorMessage("No file was supplied to upload");

        } else {
            String uploadType = request.getParameter("uploadType");

            // Pairs of backslashes are collapsed first, then single ones, so a\\b and a\b both
            // become a/b. Swapping the two steps would turn a\\b into a//b.
            targetFileName = targetFileName.replaceAll("\\\\\\\\", "/");
            targetFileName = targetFileName.replaceAll("\\\\", "/");

            File arch = new File(targetFileName);

            try {
                arch = UploadHelper.uploadFile(request, uploadType, arch);
                // A null result from UploadHelper is reported as a failure that names the target
                // file.
                if (arch != null) {
                    FileUploadData resp = new FileUploadData();
                    // The site root is made absolute so it can be compared, name element by name
                    // element, with the stored file's path.
                    java.nio.file.Path pathToSiteRoot = Paths.get(Configuration.ZALMERIO_SITE_ROOT).toAbsolutePath();
                    // Temporary images under the site root are returned relative to it
                    if (arch.toPath().startsWith(pathToSiteRoot) && "TEMP_IMAGES"
                        .equals(request.getParameter("targetPath"))) {
                        // Path.startsWith compares whole name elements, so a relative file path
                        // never matches. Example: root /srv/site has 2 names, so
                        // /srv/site/tmp/a.png gives subpath(2, 4) = tmp/a.png.
                        resp.filePath = arch.toPath()
                            .subpath(pathToSiteRoot.getNameCount(), arch.toPath().getNameCount())
                            .toString();
                    } else {
                        resp.filePath = arch.getAbsolutePath();
                    }
                    response.setResponse(resp);
                } else {
                    response.setSuccess(false);
                    response.setErrorMessage("An error occurred while uploading file: " + targetFileName);
                }

            } catch (Exception e) {
                response.setSuccess(false);
                response.setErrorMessage("An error occurred while uploading file: " + e.getMessage());
            }
        }

        return response;
    }
}
