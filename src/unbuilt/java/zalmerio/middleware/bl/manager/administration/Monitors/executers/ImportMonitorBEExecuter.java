/*
 * Wraps the file-upload executer for monitor archives. It runs the upload and, when the result is
 * a File under the configured root path, returns that file's path relative to the root. Otherwise
 * it returns null.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;

public class ImportMonitorBEExecuter extends FileUploadBEExecuter{

	public ImportMonitorBEExecuter(String filePath, HttpServletRequest request) 
	{
		super(filePath,request,"verifiers");
	}
	
	@Override
	protected Object executeProcess() throws Exception 
	{
		Object resultObj = super.executeProcess();
		
		if (resultObj instanceof File)
		{
			Path path = ((File)resultObj).toPath();
			// This is an element-wise prefix test, so a sibling folder that merely shares the
			// root's leading characters does not match.
			if (path.startsWith(Configuration.ZALMERIO_ROOT_PATH))
			{
				// Drops the root's name elements from the front. Example: root /opt/z (2 names)
				// and file /opt/z/verifiers/a.zip (4 names) give subpath(2, 4), which is
				// "verifiers/a.zip".
				return path.subpath(Paths.get(Configuration.ZALMERIO_ROOT_PATH).getNameCount(), path.getNameCount()).toString();
			}
		}
		return null;
	}
}
