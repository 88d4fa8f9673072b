/*
 * Carries the parameters for deploying an app's monitors: a monitors directory, recipient
 * addresses, data sources, the user context, the app name, link name and context values, and a
 * flag for keeping original ids. Each field has a plain getter and setter with no checks, so
 * values stay null or false until set. DeployAppRequest holds one of these as its monitors part.
 */
package zalmerio.eye.apps.config.deploy;

import java.io.File;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class DeployAppMonitorsRequest
{
	protected File monitorsDir = null;
	/**
	 * Stored and returned as the same array reference, so changing the array after setToEmail also
	 * changes what this request holds.
	 */
	protected String[] toEmail = null;
	
	
	protected ZalmerioDataSources dataSources = null;
	protected UserContext userContext = null;
	protected String appName ;
	/**
	 * Stays at Java's default false unless setUseOriginalIds is called.
	 */
	protected boolean useOriginalIds ;
	
	protected String appLinkName = null;
	protected String origAppLinkName = null;
	
	protected String appLinkContext = null;
	
	
	
	
	
	
	public File getMonitorsDir()
	{
		return monitorsDir;
	}
	
	public void setMonitorsDir(File monitorsDir)
	{
		this.monitorsDir = monitorsDir;
	}
	public String[] getToEmail()
	{
		return toEmail;
	}
	public void setToEmail(String[] toEmail)
	{
		this.toEmail = toEmail;
	}
	public ZalmerioDataSources getDataSources()
	{
		return dataSources;
	}
	public void setDataSources(ZalmerioDataSources dataSources)
	{
		this.dataSources = dataSources;
	}
	public UserContext getUserContext()
	{
		return userContext;
	}
	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public boolean isUseOriginalIds()
	{
		return useOriginalIds;
	}
	public void setUseOriginalIds(boolean useOriginalIds)
	{
		this.useOriginalIds = useOriginalIds;
	}
	public String getAppLinkName()
	{
		return appLinkName;
	}
	public void setAppLinkName(String appLinkName)
	{
		this.appLinkName = appLinkName;
	}
	public String getOrigAppLinkName()
	{
		return origAppLinkName;
	}
	public void setOrigAppLinkName(String origAppLinkName)
	{
		this.origAppLinkName = origAppLinkName;
	}
	public String getAppLinkContext()
	{
		return appLinkContext;
	}
	public void setAppLinkContext(String appLinkContext)
	{
		this.appLinkContext = appLinkContext;
	}
	
	
	
	
}
