/*
 * Wraps an app's AppConfig together with its optional scheduled AppTasks, reading and writing both
 * as XML and exposing them to the UI as JSON. setConfiguration builds the config first and then
 * the tasks on top of it, and getConfiguration writes them back in that order under the element
 * produced by Configurator. Most getters delegate to the config and fall back to null, false, 0 or
 * -1 when none is set. Subclasses decide base visibility through isAppVisible, which isVisible
 * combines with owner and log-permission checks.
 */
package zalmerio.eye.apps.config;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataGlobalCacheInfo;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public abstract class AppContainer extends Configurator implements Serializable, Cloneable
{
    private static final long serialVersionUID = 3281017182148958693L;

    /**
     * Source of nearly all app data; null until setConfiguration or setConfig runs, and while null
     * the delegating getters return their defaults.
     */
    protected AppConfig config = null;
        
    /**
     * Path of the app's config file; its parent directory is handed to AppConfig when the
     * configuration is read, so it should be set before setConfiguration.
     */
    protected String configPath = null;
    
    /**
     * Timestamp of the config file as recorded by callers, -1 until set; it is kept apart from the
     * config's own last update time.
     */
    protected long configFileLastUpdateTime = -1;
    
    /**
     * Scheduled tasks of the app; stays null when the XML has no AppTasks element and nothing
     * calls getAppTasks(true) or setAppTasks.
     */
    protected AppTasks appTasks = null;
    
    @Override
    public void setConfiguration(Element elem)
    {
        // The config must be built first because the AppTasks are constructed around it; an
        // existing appTasks is left in place when the element has no AppTasks child.
        setAppConfiguration(elem);
        Element e = XMLUtil.getFirstElementByTagName(elem, "AppTasks");
        if(e != null)
        {
            appTasks = new AppTasks(config);
            appTasks.setConfiguration(e);
        }
    }
    

    protected void setAppConfiguration(Element elem)
    {
        // With no configPath the config gets a null directory instead of the file's parent folder.
        File f = getConfigPath() == null ? null : new File(getConfigPath()).getParentFile();
        config = AppConfig.createAppConfigFromParent(f,elem, this, isTemplate());
    }
    
    protected boolean isTemplate()
    {
        return false;
    }
        
    
    @Override
    public Element getConfiguration(Document doc)
    {
        // The app element is appended before the tasks element; nothing is appended when the base
        // element is null.
        Element elem = super.getConfiguration(doc);
        if (elem != null)
        {
            Element e = getAppConfiguration(doc);
            if (e != null) elem.appendChild(e);
            if(appTasks != null) 
            {
                e = appTasks.getConfiguration(doc);
                if (e != null) elem.appendChild(e);
            }
        }
        return elem;
    }

    protected Element getAppConfiguration(Document doc)
    {
        Element result = null;
        if (getConfig() != null)
        {
            result = getConfig().getConfiguration(doc);
        }
        return result;
    }

    /**
     * Decides visibility in stages: a null user context sees the app, the owner named in the
     * config always sees it, and otherwise isAppVisible must pass and, when module member
     * permissions are in use for this user, the config's logs must also match the given log id
     * set.
     */
    public boolean isVisible(UserContext userContext, Set userLogIdsSet)
    {
        boolean result = true;
        if (userContext == null)
        {
            return result;
        }
        String owner = getOwner();
        if (owner != null && owner.equals(userContext.getUserName()))
        {
            return true;
        }
        result = isAppVisible(userContext);
        if (result && getConfig() != null && SiteManagment.getInstance().isModuleMembersPermissionsUsed(userContext))
        {
            result = getConfig().logsMatch(userContext, userLogIdsSet);
        }
        return result;
    }


    /**
     * Subclass rule for whether a non-owner user may see the app, applied before any log
     * permission check.
     */
    protected abstract boolean isAppVisible(UserContext userContext);


    public AppConfig getConfig()
    {
        return config;
    }
    
    public void setConfig(AppConfig config)
    {
        this.config = config;
    }
    
    
    public String getId()
    {
        return config == null ? null : config.getId();
    }
    

    public String getName()
    {
        return config == null ? null : config.getName();
    }

    public String getDesc()
    {
        return config == null ? null : config.getDesc();
    }

    public int getNumberOfDashboards()
    {
        return config == null ? 0 : config.getNumberOfDashboards();
    }

    
    public String getTimeFrame()
    {
        return config == null ? null : config.getTimeFrame();
    }

    public String getOwner()
    {
        return config == null ? null : config.getOwner();
    }

    public String getDefaultDashboard()
    {
        return config == null ? null : config.getDefaultDashboard();
    }

    public String[] getPredefinedTimeFrames()
    {
        return config == null ? null : config.getPredefinedTimeFrames();
    }
    
    public List<WidgetsView> getDashboardsList()
    {
        return config == null ? null : config.getDashboardsList();
    }
    
    public boolean isEditByAdminOnly()
    {
        return config == null ? false : config.isEditByAdminOnly();
    }

    public boolean isEditable()
    {
        return config == null ? false : config.isEditable();
    }


    public boolean hasPrivateDashboards()
    {
        return config == null ? false : config.hasPrivateDashboards();
    }
    
    public List<XpoScheduledOperation> getSchedOps()
    {
        return appTasks != null ? appTasks.getSchedOps() : null;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Only the config is replaced with its own clone, so edits to the copy's config leave the
        // original's alone; other fields stay as super.clone produced them.
        AppContainer result = (AppContainer) super.clone();
        if(config != null)
        {
            result.config = (AppConfig) config.clone();
        }
       
        return result;
    }

    
    public String getConfigPath()
    {
        return configPath;
    }
    
    public void setConfigPath(String configPath)
    {
        this.configPath = configPath;
    }

    public void updateLastUpdateTime()
    {
        // Stamps the config with the current time; without a config nothing is recorded.
        updateLastUpdateTime(System.currentTimeMillis());
    }
    
    public void updateLastUpdateTime(long timestamp)
    {
        if (getConfig() != null)
        {
           
            getConfig().setLastUpdateTime(timestamp);
        }
    }

    public long getLastUpdateTime()
    {
        return getConfig() == null ? -1 : getConfig().getLastUpdateTime();
    }

    public long getCreationTime()
    {
        return getConfig() == null ? -1 : getConfig().getCreatedTime();
    }
    

    public long getConfigFileLastUpdateTime()
    {
        return configFileLastUpdateTime;
    }

    
    public void setConfigFileLastUpdateTime(long configFileLastUpdateTime)
    {
        this.configFileLastUpdateTime = configFileLastUpdateTime;
    }
    
    
    @Override
    public String toString()
    {
        // Without an id the Configurator string is used; with a name the result looks like "Sales
        // (app1)", otherwise it is just the id.
        if (getId() == null) return super.toString();
        if (getName() != null)
        {
            return getName() + " (" + getId() + ")";
        }
        return getId();
    }
    
    
    public JSONObject toJsonObject()
    {
        return toJsonObject(new AppDeployJsonObjectRequest());
    }
    

    /**
     * Builds the UI description of the app. editByAdminOnly and editable appear only when true,
     * isAddNew is always false, and tasks, data sources and cache info are added only when the
     * request asks for all info.
     */
    public JSONObject toJsonObject(AppDeployJsonObjectRequest jsonObjectRequest)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",getId());
        jsonObject.put("name",getName());
        jsonObject.put("desc",getDesc() == null ? "" : getDesc());
        jsonObject.put("isAddNew",false);
        boolean editByAdminOnly = isEditByAdminOnly();
        if(editByAdminOnly) jsonObject.put("editByAdminOnly",true);
        boolean editable = isEditable();
        if(editable) jsonObject.put("editable",true);
        int numberOfDashboards = config == null ? 0 : config.getNumberOfDashboards();
        jsonObject.put("numberOfDashboards",numberOfDashboards);
        JSONObject timeFrameStateObj = new JSONObject();
        // The default dashboard takes the user's visible dashboards into account when the app has
        // private ones, so it can differ per user.
        String defaultDashboard = getCalculatedDefaultDashboard(jsonObjectRequest.getUserAppsManager(), numberOfDashboards);
        if(defaultDashboard != null) jsonObject.put("defaultDashboard", defaultDashboard);
        String[] predefinedTimeFrames = getPredefinedTimeFrames();
        if(predefinedTimeFrames != null && predefinedTimeFrames.length > 0)
        {
            JSONArray arr = new JSONArray();
            for(String timeFrame : predefinedTimeFrames)
            {
                arr.add(timeFrame);
            }
            jsonObject.put("predefinedTimeFrames",arr);
        }
        
        if(config != null)
        {
            JSONObject uiObj = new JSONObject();
            uiObj.put("appBoxImagePath",config.getApppBoxImagePath());
            uiObj.put("appBoxColor",config.getAppBoxColor());
            uiObj.put("appBoxIdentifierType",config.getAppBoxIdentifierType());
            uiObj.put("appBoxAbbreviation",config.getAppBoxAbbreviation() == null ? "" : config.getAppBoxAbbreviation());
            jsonObject.put("ui",uiObj);
            
            String timeFrame = config.getTimeFrame(); 
            // A config without a time frame falls back to the "default" key, and the state entry
            // is added only when DateUtil resolves the key to an object.
            if(timeFrame == null) timeFrame =  "default";
            if(timeFrame != null)
            {
                JSONObject timeFrameObj = DateUtil.getTimeFrameKeyAsJson(timeFrame);
                if(timeFrameObj != null)
                {
                    timeFrameStateObj.put("state", timeFrameObj);
                }
            }
            jsonObject.put("timeFrame",timeFrameStateObj);
                                
            String appName = getName();
            // Long names are cut for the export path: a 30-character name becomes its first 25
            // characters plus "...", 28 characters, before special characters are replaced.
            int maxDashboardNameLength = 25;
            if(appName != null && appName.length() > maxDashboardNameLength)
            {
                appName = appName.substring(0, maxDashboardNameLength);
                appName = appName + "...";
            }
            String appNameForExportPath = ZalmerioUtil.replaceSpecialCharectersFromId(appName);
            String exportToPDFPathDefault = AppConfig.getExportPathDefault(appNameForExportPath);
            jsonObject.put("defaultExportPath", exportToPDFPathDefault);
                        
            // A null request counts as not asking for all info.
            boolean allInfo = jsonObjectRequest != null ? jsonObjectRequest.isAllInfo() : false;
            
            boolean scheduled = false;
            AppTasks appTasks = getAppTasks();
            if(appTasks != null)
            {
                // scheduled is written whenever a config exists, false unless the tasks report a
                // schedule.
                if(appTasks.isScheduled()) scheduled = true;
                if(allInfo)
                {
                    UserAppsManager userAppsManager = jsonObjectRequest != null ? jsonObjectRequest.getUserAppsManager() : null;
                    // Tasks are described against the dashboards visible through the request's
                    // UserAppsManager, which may be null.
                    ArrayList<WidgetsView> dashboardsList = UserAppsManagerHelper.getVisibleDashboards(getConfig(), userAppsManager, true);
                    JSONObject appTasksJsonObject = appTasks.toJsonObject(dashboardsList);
                    if(appTasksJsonObject != null) {
                        jsonObject.put("tasks", appTasksJsonObject);
                    }
                }
            }
            jsonObject.put("scheduled", scheduled);
            if(allInfo)
            {
    
                //data sources
                ZalmerioDataSources zalmerioDataSources = config.getDataSources();
                if(zalmerioDataSources != null)
                {
                    JSONObject dataSourcesJsonObject = zalmerioDataSources.toJsonObject();
                    jsonObject.put("dataSources",dataSourcesJsonObject);
                }
                
                //Cache INfo
                WidgetDataGlobalCacheInfo cacheInfo = config.getGlobalCacheInfo();
                if(cacheInfo != null)
                {
                    JSONObject cacheInfoJsonObject = cacheInfo.toJsonObject();
                    jsonObject.put("cacheInfo",cacheInfoJsonObject);
                }
                else
                {
                    // An app without its own cache setting still reports the default cache info,
                    // so a cacheInfo entry is present whenever all info is requested.
                    JSONObject cacheInfoJsonObject = WidgetDataGlobalCacheInfo.getDefaultJsonObject();
                    jsonObject.put("cacheInfo",cacheInfoJsonObject);
                }
            }
        }
        
        // A missing or empty interval, including the no-config case, is reported as "auto".
        String dataGenerationInterval = config == null ? "" : config.getDataGenerationInterval();
        if(dataGenerationInterval == null || dataGenerationInterval.length() == 0) dataGenerationInterval = "auto";
        
        //Quick dashboard Action
        MenuAction quickDashboardMenuAction = AppsManagerHelper.getQuickDashboardMenuAction(getId());
        // The quick dashboard action is looked up by app id and added only when one exists.
        if(quickDashboardMenuAction != null)
        {
            JSONObject quickDashboardJsonObj = quickDashboardMenuAction.toJsonObject();
            jsonObject.put("quickDashboardMenuAction", quickDashboardJsonObj);
        }
        
        jsonObject.put("dataGenerationInterval", dataGenerationInterval);
        
        return jsonObject;
    }
    
    /**
     * Picks the dashboard to open first. With private dashboards, numberOfDashboards is replaced
     * by the count the user can see: given visible [A, B] and a configured default "C", C is not
     * found (ids compared ignoring case), so the result is A. Without private dashboards, the
     * configured default is kept unless it is null, or empty with a positive count; in those cases
     * the first dashboard of the full list is used.
     */
    public String getCalculatedDefaultDashboard(UserAppsManager userAppsManager, int numberOfDashboards)
    {
        String defaultDashboard = getDefaultDashboard();
        if(config != null && hasPrivateDashboards())
        {
            ArrayList<WidgetsView> dashboardsList = UserAppsManagerHelper.getVisibleDashboards(getConfig(), userAppsManager);
            numberOfDashboards = dashboardsList == null ? 0 : dashboardsList.size(); //number of user visible dashboards
            
            //If default is private and not allowed to this user find another dashboard
            if(defaultDashboard != null && defaultDashboard.length() > 0 && numberOfDashboards > 0)
            {
                boolean found = false;
                for(WidgetsView view : dashboardsList)
                {
                    if(view.getId() != null && view.getId().equalsIgnoreCase(defaultDashboard))
                    {
                        found = true;
                        break;
                    }
                }               
                if(!found) defaultDashboard = null;
            }
            

            //Take first available dashboard when private and user not allowed to see the dash
            if((defaultDashboard == null || defaultDashboard.length() == 0) && numberOfDashboards > 0)
            {
                // The visible list is non-empty here because numberOfDashboards came from its
                // size.
                defaultDashboard = dashboardsList.get(0).getId();
            }
        }
        else
        {
            // Because && binds tighter than ||, a null default always tries the first dashboard
            // while an empty default needs at least one dashboard; without a config there is none.
            if(config != null && (defaultDashboard == null || (defaultDashboard.length() == 0) && numberOfDashboards > 0))
            {
                // Uses the config's full dashboard list, not the user-visible one; a null or empty
                // list leaves the default unchanged.
                ArrayList<WidgetsView> list = config.getDashboardsList();
                if(list != null && list.size() > 0)
                {
                    defaultDashboard = list.get(0).getId();
                }
            }
        }
        return defaultDashboard;
    }
    
    public WidgetsView getDashboard(String dashboardId)
    {
        if (getConfig() != null)
        {
            return getConfig().getDashboardById(dashboardId);
        }
        return null;
    }
    
    public WidgetsView getDashboardIgnoreCase(String dashboardId)
    {
        if (getConfig() != null)
        {
            return getConfig().getDashboardByIdIgnoreCase(dashboardId);
        }
        return null;
    }
    
    
    public WidgetsView getDashboardByName(String dashboardName)
    {
        if (getConfig() != null)
        {
            return getConfig().getDashboardByName(dashboardName);
        } 
        return null;
    }
    
    public ModuleMemberPermissions getPermissions()
    {
        if (getConfig() != null)
        {
            return getConfig().getPermissions();
        }
        return null;
    }

    /**
     * Dropped without effect when there is no config.
     */
    public void setPermissions(ModuleMemberPermissions permissions)
    {
        if (getConfig() != null)
        {
            getConfig().setPermissions(permissions);
        }
    }

    public AppTasks getAppTasks()
    {
        return getAppTasks(false);
    }
    
    /**
     * When no tasks are held, create=false returns a new AppTasks built on the current config
     * without storing it, so changes made to it are not kept; create=true stores the new instance
     * for later calls.
     */
    public AppTasks getAppTasks(boolean create)
    {
        if (appTasks == null) 
        {
            if(!create) return new AppTasks(getConfig());

            appTasks = new AppTasks(getConfig());
        }
        return appTasks;
    }
    
    public void setAppTasks(AppTasks appTasks)
    {
        this.appTasks = appTasks;
    }
    
    public boolean isScheduled()
    {
        if(appTasks != null)
            return  appTasks.isScheduled();
        else
            return false;
    }
    
    public boolean isOffline()
    {
        String generationInterval = getConfig() != null ? getConfig().getDataGenerationInterval() : null;
        // An app counts as offline only when its data generation interval is exactly "none"; a
        // null config or a null interval means online.
        return (generationInterval != null && generationInterval.equals("none"));
    }
    
    public boolean isPredefined() {
        return false;
    }
}
