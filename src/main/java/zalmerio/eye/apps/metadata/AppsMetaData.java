/*
 * Keeps usage metadata for app deploys and dashboards in two maps keyed by id, plus the time apps
 * messages were last seen. Entries are created on demand when read with createIfNeeded or when an
 * update request arrives. Update requests bump the view count and/or stamp the last-viewed time.
 * Removing an app deploy also drops the metadata of the dashboards listed in its config.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class AppsMetaData implements Serializable
{
	private static final long						serialVersionUID	= 2138162675086300017L;
	
	private static final Logger log = Logger.getLogger(AppsMetaData.class);

	protected HashMap<String, AppDeployMetaData> appDeploysMetaDatas = null;
	protected HashMap<String, DashboardMetaData> dashboardsMetaDatas = null;
	/**
	 * Stays -1 until updateLastAppsMessageSeen or the setter stores a time.
	 */
	protected long lastAppsMessagesSeen = -1;
	
	public AppsMetaData()
	{
		appDeploysMetaDatas = new HashMap<String, AppDeployMetaData>();
		dashboardsMetaDatas = new HashMap<String, DashboardMetaData>();
	}
	
	/**
	 * Returns the stored entry; when it is absent and createIfNeeded is true, a new entry with
	 * that id is stored and returned, otherwise the result is null.
	 */
	public AppDeployMetaData getAppDeployMetaData(String appDeployId, boolean createIfNeeded)
	{
		AppDeployMetaData appDeployMetaData = appDeploysMetaDatas.get(appDeployId);
		if (appDeployMetaData == null && createIfNeeded)
		{
			try 
			{
				appDeployMetaData = new AppDeployMetaData();
				appDeployMetaData.setId(appDeployId);
				setAppDeployMetaData(appDeployId, appDeployMetaData);
			} 
			catch (Exception e) 
			{
				log.error("Failed to load app deploy metadata of id " + appDeployId, e);
			}
		}
		return appDeployMetaData;
	}
	
	public void setAppDeployMetaData(String appDeployId, AppDeployMetaData appDeployMetaData)
	{
		appDeploysMetaDatas.put(appDeployId, appDeployMetaData);
	}
	
	/**
	 * Dashboard entries are removed first, using the deploy's config; with no config or no
	 * dashboard list, only the deploy's own entry is removed.
	 */
	public void removeAppDeployMetaData(AppDeploy appDeploy)
	{
		if (appDeploy.getConfig() != null)
		{
			ArrayList<WidgetsView> dashboardsList = appDeploy.getConfig().getDashboardsList();
			if (dashboardsList != null)
			{
				for (int i=0; i<dashboardsList.size(); i++)
				{
					removeDashboardMetaData(dashboardsList.get(i).getId());
				}
			}
		}
		appDeploysMetaDatas.remove(appDeploy.getId());	
	}
	
	/**
	 * A missing entry is created first, so an unknown id still succeeds: with both flags set, a
	 * new entry goes from 0 to 1 views and gets the current time. False is returned only when no
	 * entry could be obtained.
	 */
	public boolean updateAppDeployMetaData(AppDeployMetaDataUpdateRequest req)
	{
		AppDeployMetaData appDeployMetaData = getAppDeployMetaData(req.getId(), true);
		if (appDeployMetaData != null)
		{
			if (req.isUpdateNumberOfViews())
			{
				appDeployMetaData.increaseNumberOfViewes();
			}
			if (req.isUpdateLastViewed())
			{
				appDeployMetaData.setLastViewed(System.currentTimeMillis());
			}
			return true;
		}
		return false;
	}
	
	public DashboardMetaData getDashboardMetaData(String dashboardId, boolean createIfNeeded)
	{
		DashboardMetaData dashboardMetaData = dashboardsMetaDatas.get(dashboardId);
		if (dashboardMetaData == null && createIfNeeded)
		{
			try 
			{
				dashboardMetaData = new DashboardMetaData();
				dashboardMetaData.setId(dashboardId);
				setDashboardMetaData(dashboardId, dashboardMetaData);
			} 
			catch (Exception e) 
			{
				log.error("Failed to load dashboard metadata of id " + dashboardId, e);
			}
		}
		return dashboardMetaData;
	}
	
	public void setDashboardMetaData(String dashboardId, DashboardMetaData dashboardMetaData)
	{
		dashboardsMetaDatas.put(dashboardId, dashboardMetaData);
	}
	
	public void removeDashboardMetaData(String dashboardId)
	{
		dashboardsMetaDatas.remove(dashboardId);
	}
	
	/**
	 * Same flow as updateAppDeployMetaData, applied to the dashboard map.
	 */
	public boolean updateDashboardMetaData(DashboardMetaDataUpdateRequest req)
	{
		DashboardMetaData dashboardMetaData = getDashboardMetaData(req.getId(), true);
		if (dashboardMetaData != null)
		{
			if (req.isUpdateNumberOfViews())
			{
				dashboardMetaData.increaseNumberOfViewes();
			}
			if (req.isUpdateLastViewed())
			{
				dashboardMetaData.setLastViewed(System.currentTimeMillis());
			}
			return true;
		}
		return false;
	}

	public long getLastAppsMessagesSeen()
	{
		return lastAppsMessagesSeen;
	}

	public void setLastAppsMessagesSeen(long lastAppsMessagesSeen)
	{
		this.lastAppsMessagesSeen = lastAppsMessagesSeen;
	}
	
	public void updateLastAppsMessageSeen()
	{
		lastAppsMessagesSeen = System.currentTimeMillis();
	}
}
