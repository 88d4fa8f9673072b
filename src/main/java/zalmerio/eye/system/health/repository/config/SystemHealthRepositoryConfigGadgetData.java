/*
 * Describes a dashboard gadget as a health config entry, holding the names of its app, dashboard
 * and gadget and keeping a report id in the inherited data slot. The constructor builds the key
 * from the gadget id and falls back to a user preference when the gadget has no title. The entry
 * renders as a text line or as a four-column HTML row whose error text keeps its line breaks as
 * <br>.
 */
package zalmerio.eye.system.health.repository.config;

import java.util.List;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryConfigGadgetData extends SystemHealthRepositoryConfigMemberData {
	private static final long serialVersionUID = 4640960377062164088L;

	/**
	 * All fields default to empty strings, so entries built by the key-only constructor still
	 * render without nulls.
	 */
	protected String appId = "";
	protected String appName = "";
	
	protected String dashboardId = "";
	protected String dashboardName = "";
	
	protected String source = "";
	
	public SystemHealthRepositoryConfigGadgetData() {
	}
	public SystemHealthRepositoryConfigGadgetData(String key) {
		super(key);
	}
	public SystemHealthRepositoryConfigGadgetData(AppDeploy appDeploy, WidgetsView dashboard,	PortalGadget gadget) {
		// Gadget id 7 gives the key "gadget7", with no separator before the id.
		super("gadget" + gadget.getId());
		String title = gadget.getTitle();
		// A null or empty title falls back to the "xplg_title" preference, and to an empty name
		// when that is missing too.
		if(title == null || title.length() == 0){
			title = gadget.getUserPrefsAsProperties().getProperty("xplg_title", "");
		}
		setName(title);
		
		setAppId(appDeploy.getId());
		setAppName(appDeploy.getName());
		
		setDashboardId(dashboard.getId());
		setDashboardName(dashboard.getName());
	}
	
	
	/**
	 * The report id is stored in the generic data field through setData, and this class has no
	 * matching getter.
	 */
	public void setReportId(String reportId) {
		setData(reportId);
	}
	
	
	/**
	 * The constructor never sets source, and neither renderer shows it.
	 */
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
		StringBuilder buffer = request.getBuffer();
		
		buffer.append(request.getPrefix());
		
		// The text line lists app, dashboard, gadget and error, the same order as the HTML
		// columns.
		buffer.append("App: ").append(getAppName());
		buffer.append(" , Dashboard: ").append(getDashboardName());
		buffer.append(" , Gadget: ").append(getName());
		
		buffer.append(" , Error: ").append(getErrorMessage());
		
		appendEndOfLine(buffer, request);
	}
	
	public void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
		// These names must stay in the order updateHtmlDescriptionData fills the cells.
		String[] columnNames = new String[]{"App Name", "Dashboard Name", "Gadget Name", "Problem Description"};
		String[] columnWidths = new String[]{"200px", "200px", "200px", ""};
		
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
	}
	
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) 
	{
		// The header method must run first so the column count covers the four cells written
		// below.
		String []strings = new String[gridTableModel.getColumnsCount()];
		String []styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;
		strings[index++] = doHTMLEncoding(getAppName());
		strings[index++] = doHTMLEncoding(getDashboardName());
		strings[index++] = doHTMLEncoding(getName());
		
		
		
		if(this.errorMessage.length() >= 0){
			// The severity color is applied only to the problem cell.
			String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(), false);
			styles[index] = "color:" + severityColor + ";";
			
			
			// Encoding runs before the newline replacement so the inserted <br> tags are not
			// escaped themselves.
			String errorMessage = doHTMLEncoding(getErrorMessage());
			errorMessage = ZalmerioUtil.replaceAll(errorMessage, "\n", "<br>");
			strings[index++] = errorMessage;
			
		}else{
			strings[index++] = "&nbsp;";
		}

		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);		
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getDashboardId() {
		return dashboardId;
	}
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
	public String getDashboardName() {
		return dashboardName;
	}
	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}
}
