/*
 * Mutable holder for the parameters that set up an app and one of its dashboards for a user: ids,
 * time frames, owner, parent folder, two sets of data sources, a widget data filter, a data time
 * limit and a linkable dashboard. Each field is read and written through plain accessors with no
 * validation, so callers fill in only what they need. clone() returns a shallow copy, so the copy
 * shares its UserContext, File, data source and filter objects with the original.
 */
package zalmerio.eye.apps.config;

import java.io.File;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class AppInitRequest implements Cloneable{
  protected	String			appId;
  protected	String			appTimeFrame;
  protected	String			dashboardId;
  protected	String			dashboardTimeFrame;
  protected	UserContext		userContext;
  protected	String			owner;
  protected	File			parentFolder;
  protected	ZalmerioDataSources	appDataSources;
  protected	ZalmerioDataSources	dashboardDataSources;
  protected WidgetDataFilter dataFilter;
  /**
   * Starts as false until setPredefined is called.
   */
  protected boolean			predefined=false;
  /**
   * Starts at -1 until a caller sets it; setDataLimitTime stores any long without a range check.
   */
  protected long dataLimitTime=-1;
  protected String linkableDashboard;
  /**
   * Starts as false; the two-argument setDashboardDataSources sets it together with the data
   * sources.
   */
  protected boolean overrideDashboardDataSources=false;
  
  public AppInitRequest(){	
  }
  
  public String getAppId() {
    return appId;
  }
  public void setAppId(String appId) {
    this.appId = appId;
  }
  public String getAppTimeFrame() {
    return appTimeFrame;
  }
  public void setAppTimeFrame(String appTimeFrame) {
    this.appTimeFrame = appTimeFrame;
  }
  public String getDashboardId() {
    return dashboardId;
  }
  public void setDashboardId(String dashboardId) {
    this.dashboardId = dashboardId;
  }
  public String getDashboardTimeFrame() {
    return dashboardTimeFrame;
  }
  public void setDashboardTimeFrame(String dashboardTimeFrame) {
    this.dashboardTimeFrame = dashboardTimeFrame;
  }
  public UserContext getUserContext() {
    return userContext;
  }
  public void setUserContext(UserContext userContext) {
    this.userContext = userContext;
  }
  public String getOwner() {
    return owner;
  }
  public void setOwner(String owner) {
    this.owner = owner;
  }
  public File getParentFolder() {
    return parentFolder;
  }
  public void setParentFolder(File parentFolder) {
    this.parentFolder = parentFolder;
  }
  public ZalmerioDataSources getAppDataSources() {
    return appDataSources;
  }
  public void setAppDataSources(ZalmerioDataSources appDataSources) {
    this.appDataSources = appDataSources;
  }
  public ZalmerioDataSources getDashboardDataSources() {
    return dashboardDataSources;
  }
  public void setDashboardDataSources(ZalmerioDataSources dashboardDataSources) {
    this.dashboardDataSources = dashboardDataSources;
  }
  
  /**
   * Sets the dashboard data sources and the override flag in one call. Both are plain assignments,
   * so their order does not matter.
   */
  public void setDashboardDataSources(ZalmerioDataSources dashboardDataSources, boolean overrideDashboardDataSources) {
    setDashboardDataSources(dashboardDataSources);
    setOverrideDashboardDataSources(overrideDashboardDataSources);
  }
  
  public WidgetDataFilter getDataFilter() {
    return dataFilter;
  }
  public void setDataFilter(WidgetDataFilter dataFilter) {
    this.dataFilter = dataFilter;
  }

  /**
   * Object.clone copies each field by reference. The null return only happens if cloning is
   * unsupported, and the Cloneable declaration rules that out for this class and its subclasses.
   */
  public Object clone(){
	try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public boolean isPredefined() {
    return predefined;
  }

  public void setPredefined(boolean predefined) {
    this.predefined = predefined;
  }

  public long getDataLimitTime() {
    return dataLimitTime;
  }

  public void setDataLimitTime(long dataLimitTime) {
    this.dataLimitTime = dataLimitTime;
  }

  public String getLinkableDashboard() {
    return linkableDashboard;
  }

  public void setLinkableDashboard(String linkableDashboard) {
    this.linkableDashboard = linkableDashboard;
  }

  public boolean isOverrideDashboardDataSources() {
    return overrideDashboardDataSources;
  }
   
  public void setOverrideDashboardDataSources(boolean overrideDashboardDataSources) {
    this.overrideDashboardDataSources = overrideDashboardDataSources;
  }
  
}
