/*
 * Carries the settings for one system-health UI render: user context, base directory and URL, view
 * model, key, output format flag, options for showing system alerts and their filter, layout hints
 * and PDF export. The no-argument constructor passes null to the copy constructor, which then
 * copies nothing, so the field initializers alone supply the defaults. The copy constructor goes
 * through the setters field by field; object fields such as the user context, model and alerts
 * filter are assigned by reference, so a copy and its source share them.
 */
package zalmerio.eye.system.health.ui;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsUIRequestFilter;

public class SystemHealthUIRequest
{
	protected UserContext userContext;
	
	/**
	 * Base directory and URL start as empty strings rather than null.
	 */
	protected String baseDirectory = "";
	
	protected String baseUrl = "";
	
	protected SystemHealthViewModel model;
	
	/**
	 * Key has no initializer, so it is null until set.
	 */
	protected String key;
	/**
	 * The setter for this flag is named setXml, not setIsXml.
	 */
	protected boolean isXml;
	
	protected boolean isGoSystemAlertsFilter = false;
	protected boolean displaySystemAlertsFilter = false;
	protected boolean displaySystemAlertsTitle = false;
	/**
	 * Default heading text, used as given unless replaced through its setter.
	 */
	protected String systemAlertsTitle = "Recent System Alerts";
	protected boolean displaySystemAlertsTimeStr = true;
	protected boolean displaySystemAlertsTitleDescription = false;
	/**
	 * Default description text, likewise replaceable through its setter.
	 */
	protected String systemAlertsTitleDescription = "The following system alerts were found";
	/**
	 * No initializer, so the count starts at 0.
	 */
	protected int numberOfAlerts;
	/**
	 * Every new request gets its own filter, but a request built by copying takes the source's
	 * filter object instead.
	 */
	protected SystemHealthSystemAlertsUIRequestFilter systemAlertsFilter = new SystemHealthSystemAlertsUIRequestFilter();
	
	/**
	 * Container width and chart view type start as null, unlike the other strings, which start as
	 * empty.
	 */
	protected String containerWidth;
	protected String chartViewType;
	
	/**
	 * Starts as an empty string, as does the widget table id suffix.
	 */
	protected String machineNameUid = "";
	
	protected String widgetTableIdSuffix = "";
	
	protected boolean exportToPDF = false;
	
	public SystemHealthUIRequest() 
	{
		// Passing null skips every copy step, leaving all fields at their initial values.
		this(null);
	}
	
	// Copies all settings from the given request, if any
	public SystemHealthUIRequest(SystemHealthUIRequest uiRequest)
	{
		// Without this check, the getter calls on a null source would throw.
		if(uiRequest != null)
		{
			setUserContext(uiRequest.getUserContext());
			setBaseDirectory(uiRequest.getBaseDirectory());
			setBaseUrl(uiRequest.getBaseUrl());
			setModel(uiRequest.getModel());
			setKey(uiRequest.getKey());
			setXml(uiRequest.isXml());
			setGoSystemAlertsFilter(uiRequest.isGoSystemAlertsFilter());
			setDisplaySystemAlertsFilter(uiRequest.isDisplaySystemAlertsFilter());
			setDisplaySystemAlertsTitle(uiRequest.isDisplaySystemAlertsTitle());
			setSystemAlertsTitle(uiRequest.getSystemAlertsTitle());
			setDisplaySystemAlertsTimeStr(uiRequest.isDisplaySystemAlertsTimeStr());
			setDisplaySystemAlertsTitleDescription(uiRequest.isDisplaySystemAlertsTitleDescription());
			setSystemAlertsTitleDescription(uiRequest.getSystemAlertsTitleDescription());
			setNumberOfAlerts(uiRequest.getNumberOfAlerts());
			// Only the reference is copied, so changing the filter through either request changes
			// it for both.
			setSystemAlertsFilter(uiRequest.getSystemAlertsFilter());
			setContainerWidth(uiRequest.getContainerWidth());
			setChartViewType(uiRequest.getChartViewType());
			setMachineNameUid(uiRequest.getMachineNameUid());
			setWidgetTableIdSuffix(uiRequest.getWidgetTableIdSuffix());
			// PDF export is off by default and copied from the source like every other setting.
			setExportToPDF(uiRequest.isExportToPDF());
		}
	}

	public UserContext getUserContext() 
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext) 
	{
		this.userContext = userContext;
	}

	public String getBaseDirectory()
	{
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public SystemHealthViewModel getModel()
	{
		return model;
	}

	public void setModel(SystemHealthViewModel model)
	{
		this.model = model;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public boolean isXml()
	{
		return isXml;
	}

	public void setXml(boolean isXml)
	{
		this.isXml = isXml;
	}

	public boolean isGoSystemAlertsFilter()
	{
		return isGoSystemAlertsFilter;
	}

	public void setGoSystemAlertsFilter(boolean isGoSystemAlertsFilter)
	{
		this.isGoSystemAlertsFilter = isGoSystemAlertsFilter;
	}

	public boolean isDisplaySystemAlertsFilter()
	{
		return displaySystemAlertsFilter;
	}

	public void setDisplaySystemAlertsFilter(boolean displaySystemAlertsFilter)
	{
		this.displaySystemAlertsFilter = displaySystemAlertsFilter;
	}

	public boolean isDisplaySystemAlertsTitle()
	{
		return displaySystemAlertsTitle;
	}

	public void setDisplaySystemAlertsTitle(boolean displaySystemAlertsTitle)
	{
		this.displaySystemAlertsTitle = displaySystemAlertsTitle;
	}

	public String getSystemAlertsTitle()
	{
		return systemAlertsTitle;
	}

	public void setSystemAlertsTitle(String systemAlertsTitle)
	{
		this.systemAlertsTitle = systemAlertsTitle;
	}

	public boolean isDisplaySystemAlertsTimeStr()
	{
		return displaySystemAlertsTimeStr;
	}

	public void setDisplaySystemAlertsTimeStr(boolean displaySystemAlertsTimeStr) 
	{
		this.displaySystemAlertsTimeStr = displaySystemAlertsTimeStr;
	}

	public boolean isDisplaySystemAlertsTitleDescription() 
	{
		return displaySystemAlertsTitleDescription;
	}

	public void setDisplaySystemAlertsTitleDescription(boolean displaySystemAlertsTitleDescription) 
	{
		this.displaySystemAlertsTitleDescription = displaySystemAlertsTitleDescription;
	}

	public String getSystemAlertsTitleDescription() 
	{
		return systemAlertsTitleDescription;
	}

	public void setSystemAlertsTitleDescription(String systemAlertsTitleDescription) 
	{
		this.systemAlertsTitleDescription = systemAlertsTitleDescription;
	}

	public int getNumberOfAlerts()
	{
		return numberOfAlerts;
	}

	public void setNumberOfAlerts(int numberOfAlerts)
	{
		this.numberOfAlerts = numberOfAlerts;
	}

	public SystemHealthSystemAlertsUIRequestFilter getSystemAlertsFilter() 
	{
		return systemAlertsFilter;
	}

	public void setSystemAlertsFilter(SystemHealthSystemAlertsUIRequestFilter systemAlertsFilter)
	{
		this.systemAlertsFilter = systemAlertsFilter;
	}

	public String getContainerWidth() 
	{
		return containerWidth;
	}

	public void setContainerWidth(String containerWidth) 
	{
		this.containerWidth = containerWidth;
	}

	public String getChartViewType() 
	{
		return chartViewType;
	}

	public void setChartViewType(String chartViewType)
	{
		this.chartViewType = chartViewType;
	}

	public String getMachineNameUid()
	{
		return machineNameUid;
	}

	public void setMachineNameUid(String machineNameUid)
	{
		this.machineNameUid = machineNameUid;
	}

	public String getWidgetTableIdSuffix() 
	{
		return widgetTableIdSuffix;
	}

	public void setWidgetTableIdSuffix(String widgetTableIdSuffix) 
	{
		this.widgetTableIdSuffix = widgetTableIdSuffix;
	}

	public boolean isExportToPDF()
	{
		return exportToPDF;
	}

	public void setExportToPDF(boolean exportToPDF) 
	{
		this.exportToPDF = exportToPDF;
	}
	
	
}
