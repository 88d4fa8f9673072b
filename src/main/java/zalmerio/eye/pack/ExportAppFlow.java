/*
 * Exports one deployed app by zipping its whole directory under the user deploys directory,
 * subfolders included. execute checks the selected id and the site temp directory, then runs
 * ArchiveService through createArchive, addAllFromDirectory and closeArchive and returns the zip.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.FileNotFoundException;

import zalmerio.eye.apps.manager.AppsManager;

public class ExportAppFlow extends ExportFlow
{

	private static final long serialVersionUID = 435275683404583736L;
	protected String appDeployId = null;

	public String getAppDeployId()
	{
		return appDeployId;
	}

	public void setAppDeployId(String appDeployId)
	{
		this.appDeployId = appDeployId;
	}

	public File execute() throws Exception
	{
		if (appDeployId == null || appDeployId.trim().length() == 0)
			throw new IllegalStateException("No app was selected for export");

		File appDeployDir = new File(AppsManager.DEPLOYS_APP_USER_DIR, this.appDeployId);
		if (!appDeployDir.exists())
			throw new IllegalStateException("Selected app doesn't exist - " + appDeployId);

		File tempFile = new File(ArchiveService.getTempSiteRootDir());
		if (!tempFile.exists())
			throw new FileNotFoundException("Site Temp direcotry is not exists - " + tempFile.getAbsolutePath());

		ArchiveService service = null;
		// Without a target the zip goes to the site temp directory, named after the app id.
		if (targetFile == null)
			service = new ArchiveService(ArchiveService.getTempSiteRootDir(), appDeployId);
		else
			service = new ArchiveService(targetFile);

		service.createArchive();
		// Entry paths are made relative to the deploys root rather than to appDeployDir.
		service.addAllFromDirectory(appDeployDir, AppsManager.DEPLOYS_APP_USER_DIR, true);
		service.closeArchive();

		return service.getArchiveFile();
	}

}
