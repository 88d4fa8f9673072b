/*
 * Mutable request describing one app deployment: the source AppContainer, name and text values,
 * import and template flags, time settings, an optional monitors request, and one
 * DeployDashboardRequest per dashboard keyed by id. Callers fill it through setters. After
 * setSource, updateDashboardsRequestWithSource derives the dashboard entries from the source
 * config's dashboard list. No field is validated here.
 */
package zalmerio.eye.apps.config.deploy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class DeployAppRequest
{
	
	protected AppContainer source = null;   
	protected UserContext userContext = null;
	
	protected String name = null;
	protected String desc = null;
	protected File appImageFile;
	
	protected String appText = null;
	protected String sources = null;
	protected boolean appendSourcesToTemplate = false;
	
	protected boolean isImport = false;
	protected String timeFrame = null;
	protected String id = null;
	protected String dataGenerationInterval = null;
	protected boolean createMetaData = false;
	protected String defaultDashboard ;
	
	protected String[] predefinedTimeFrames;
	/**
	 * Starts at -1, the same value AppDeploy.getDataLimitTime returns when it has no config.
	 */
	protected long dataLimitTime = -1;
	
	
	protected boolean useOriginalIds;
	protected DeployAppMonitorsRequest deployMonitorsReq = null;
	
	protected boolean isFromTemplate = false;
	
	
	/**
	 * Created empty so addDashboardRequest and getDashboardRequest work before any setDashboards
	 * call; setDashboards replaces the map object itself, so later adds go into the caller's map.
	 */
	protected HashMap<String, DeployDashboardRequest> dashboards = new HashMap<String, DeployDashboardRequest>();

	
	
	

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	



	public AppContainer getSource()
	{
		return source;
	}

	public void setSource(AppContainer source)
	{
		this.source = source;
	}

	public String getAppText()
	{
		return appText;
	}

	public void setAppText(String appText)
	{
		this.appText = appText;
	}

	public String getSources()
	{
		return sources;
	}

	public void setSources(String sources)
	{
		this.sources = sources;
	}

	public HashMap<String, DeployDashboardRequest> getDashboards()
	{
		return dashboards;
	}

	public void setDashboards(HashMap<String, DeployDashboardRequest> dashboards)
	{
		this.dashboards = dashboards;
	}

	/**
	 * Returns null when no request was added under that id.
	 */
	public DeployDashboardRequest getDashboardRequest(String id)
	{
		return dashboards.get(id);
	}

	/**
	 * A second put with the same id replaces the earlier request.
	 */
	public void addDashboardRequest(String id, DeployDashboardRequest req)
	{
		this.dashboards.put(id, req);
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	

	public File getAppImageFile()
	{
		return appImageFile;
	}

	public void setAppImageFile(File appImageFile)
	{
		this.appImageFile = appImageFile;
	}

	
	
	public boolean isImport()
	{
		return isImport;
	}

	public void setImport(boolean isImport)
	{
		this.isImport = isImport;
	}

	public String getTimeFrame()
	{
		return timeFrame;
	}

	public void setTimeFrame(String timeFrame)
	{
		this.timeFrame = timeFrame;
	}

	
	public String getDataGenerationInterval()
	{
		return dataGenerationInterval;
	}

	public void setDataGenerationInterval(String dataGenerationInterval)
	{
		this.dataGenerationInterval = dataGenerationInterval;
	}
	
	
	
	/**
	 * Must run after setSource; with no source or no config it does nothing. For each WidgetsView
	 * in the config's dashboard list it makes a new DeployDashboardRequest with that view as
	 * source and stores it under the view's id. This replaces any entry with the same id and
	 * leaves entries under other ids in place, so calling it twice swaps in fresh requests and
	 * loses settings made on the first ones. Example: views A and B with map {A: r1, C: r2} give
	 * {A: new, B: new, C: r2}.
	 */
	public void updateDashboardsRequestWithSource()
	{
		if (source != null && source.getConfig() != null)
		{
			ArrayList<WidgetsView> list = source.getConfig().getDashboardsList();
			if (list != null)
			{
				for (int i = 0; i < list.size(); i++)
				{
					WidgetsView widgetsView = list.get(i);
					DeployDashboardRequest dashReq = new DeployDashboardRequest();
					dashReq.setSource(widgetsView);
					addDashboardRequest(widgetsView.getId(), dashReq);
				}
			}
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isAppendSourcesToTemplate()
	{
		return appendSourcesToTemplate;
	}

	public void setAppendSourcesToTemplate(boolean appendSourcesToTemplate)
	{
		this.appendSourcesToTemplate = appendSourcesToTemplate;
	}

	public boolean isCreateMetaData()
	{
		return createMetaData;
	}

	public void setCreateMetaData(boolean createMetaData)
	{
		this.createMetaData = createMetaData;
	}

	public String getDefaultDashboard()
	{
		return defaultDashboard;
	}

	public void setDefaultDashboard(String defaultDashboard)
	{
		this.defaultDashboard = defaultDashboard;
	}


	public String[] getPredefinedTimeFrames()
	{
		return predefinedTimeFrames;
	}

	public void setPredefinedTimeFrames(String[] predefinedTimeFrames)
	{
		this.predefinedTimeFrames = predefinedTimeFrames;
	}

	public long getDataLimitTime()
	{
		return dataLimitTime;
	}

	public void setDataLimitTime(long dataLimitTime)
	{
		this.dataLimitTime = dataLimitTime;
	}

	public boolean isUseOriginalIds()
	{
		return useOriginalIds;
	}

	public void setUseOriginalIds(boolean useOriginalIds)
	{
		this.useOriginalIds = useOriginalIds;
	}

	/**
	 * Null unless set; this request never creates one itself.
	 */
	public DeployAppMonitorsRequest getDeployMonitorsReq()
	{
		return deployMonitorsReq;
	}

	public void setDeployMonitorsReq(DeployAppMonitorsRequest deployMonitorsReq)
	{
		this.deployMonitorsReq = deployMonitorsReq;
	}

	public boolean isFromTemplate()
	{
		return isFromTemplate;
	}

	public void setFromTemplate(boolean isFromTemplate)
	{
		this.isFromTemplate = isFromTemplate;
	}

	
	
}
