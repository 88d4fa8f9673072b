/*
 * Exports one dashboard of a deployed app as a zip holding its XML file and the app's other files
 * whose names start with the dashboard id. execute checks that the app folder, the dashboard file
 * and the site temp directory exist, opens the archive through ArchiveService, adds the files at
 * the archive root and closes it. Both ids must be set through the setters before execute.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

import zalmerio.eye.apps.manager.AppsManager;

public class ExportDashboardFlow extends ExportFlow
{

	private static final long serialVersionUID = 3143218944119599735L;

	protected String appDeployId = null;
	protected String dashboardId = null;

	public File execute() throws Exception
	{
		if (appDeployId == null || appDeployId.trim().length() == 0)
			throw new IllegalStateException("No app was selected for export");

		if (dashboardId == null || dashboardId.trim().length() == 0)
			throw new IllegalStateException("No dashboard was selected for export");

		File appDeployDir = new File(AppsManager.DEPLOYS_APP_USER_DIR, this.appDeployId);
		if (!appDeployDir.exists())
			throw new IllegalStateException("Selected app doesn't exist - " + appDeployId);

		File dashboardFile = new File(appDeployDir, dashboardId + ".xml");
		if (!dashboardFile.exists())
			throw new IllegalStateException("Selected dashboard doesn't exist - " + appDeployId);

		File tempFile = new File(ArchiveService.getTempSiteRootDir());
		if (!tempFile.exists())
			throw new FileNotFoundException("Site Temp direcotry is not exists - " + tempFile.getAbsolutePath());

		ArchiveService service = null;
		// Without a target the zip goes to the site temp directory, named after the dashboard id.
		if (targetFile == null)
			service = new ArchiveService(ArchiveService.getTempSiteRootDir(), dashboardId);
		else
			service = new ArchiveService(targetFile);

		String path = appDeployDir.getName() + "/";
		service.createArchive();

		String dashboardFileName = dashboardFile.getName();
		// An empty path puts the dashboard at the archive root under its own file name.
		service.addFileToArchive(dashboardFile, dashboardFileName, "");

		if (dashboardFileName.endsWith(".xml"))
		{
			File[] imageFiles = appDeployDir.listFiles(new FileFilter()
			{
				public boolean accept(File arg0)
				{
					String fileName = arg0.getName();

					// Companion files share the prefix and are not XML: for id "d1", "d1_logo.png"
					// is taken while "d1.xml" and "d2.png" are not. The prefix test also takes
					// "d10.png".
					return !fileName.endsWith(".xml") && fileName.startsWith(dashboardId);
				}
			});
			
			if(imageFiles != null && imageFiles.length > 0)
			{
				for(int i = 0; i < imageFiles.length; i ++ )
					service.addFileToArchive(imageFiles[i], imageFiles[i].getName(), "");
			}
		}

		service.closeArchive();

		return service.getArchiveFile();
	}

	public String getAppDeployId()
	{
		return appDeployId;
	}

	public void setAppDeployId(String appDeployId)
	{
		this.appDeployId = appDeployId;
	}

	public String getDashboardId()
	{
		return dashboardId;
	}

	public void setDashboardId(String dashboardId)
	{
		this.dashboardId = dashboardId;
	}

}
