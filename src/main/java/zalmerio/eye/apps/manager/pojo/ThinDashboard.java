/*
 * Pairs a dashboard id with its full name including path; the constructor sets both, and plain
 * accessors read or replace either one.
 */
package zalmerio.eye.apps.manager.pojo;

public class ThinDashboard
{
	private String dashboardId;
	private String fullNameWithPath;

	public ThinDashboard(String dashboardId, String fullNameWithPath)
	{
		this.dashboardId = dashboardId;
		this.fullNameWithPath =  fullNameWithPath;	
	}
	
	public String getDashboardId()
	{
		return dashboardId;
	}

	public void setDashboardId(String dashboardId)
	{
		this.dashboardId = dashboardId;
	}

	public String getFullNameWithPath()
	{
		return fullNameWithPath;
	}

	public void setFullNameWithPath(String fullNameWithPath)
	{
		this.fullNameWithPath = fullNameWithPath;
	}
	
	
}
