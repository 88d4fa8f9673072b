/*
 * Bundles the options for AppDeploy.toJsonObject: the apps manager, the AppDeploy and its
 * metadata, and flags for full info, active state, renaming and dashboard inclusion.
 * AppDeploy.toJsonObject passes it straight to the superclass's toJsonObject.
 */
package zalmerio.eye.apps.deploy;

import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.metadata.AppDeployMetaData;

public class AppDeployJsonObjectRequest
{
	private UserAppsManager userAppsManager;
	private AppDeploy appDeploy;
	private AppDeployMetaData appDeployMetaData;
	/**
	 * Every flag starts false: two are set explicitly, and active and allowRename get Java's
	 * default.
	 */
	private boolean allInfo = false;
	private boolean active;
	private boolean allowRename;
	private boolean includeDashboards = false;
	
	public UserAppsManager getUserAppsManager()
	{
		return userAppsManager;
	}
	public void setUserAppsManager(UserAppsManager userAppsManager)
	{
		this.userAppsManager = userAppsManager;
	}
	public AppDeploy getAppDeploy()
	{
		return appDeploy;
	}
	public void setAppDeploy(AppDeploy appDeploy)
	{
		this.appDeploy = appDeploy;
	}
	public AppDeployMetaData getAppDeployMetaData()
	{
		return appDeployMetaData;
	}
	public void setAppDeployMetaData(AppDeployMetaData appDeployMetaData)
	{
		this.appDeployMetaData = appDeployMetaData;
	}
	public boolean isAllInfo()
	{
		return allInfo;
	}
	public void setAllInfo(boolean allInfo)
	{
		this.allInfo = allInfo;
	}
	public boolean isActive()
	{
		return active;
	}
	public void setActive(boolean active)
	{
		this.active = active;
	}
	public boolean isAllowRename()
	{
		return allowRename;
	}
	public void setAllowRename(boolean allowRename)
	{
		this.allowRename = allowRename;
	}
	public boolean isIncludeDashboards()
	{
		return includeDashboards;
	}
	public void setIncludeDashboards(boolean includeDashboards)
	{
		this.includeDashboards = includeDashboards;
	}
	
	
	
}
