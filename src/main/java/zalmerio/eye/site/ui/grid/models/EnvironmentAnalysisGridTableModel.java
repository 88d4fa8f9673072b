/*
 * Shows environment analysis reports as an expandable tree grid. The constructor sets the report
 * type, and init runs security, the inherited report loading, columns, filters and the inherited
 * data step, which calls the initData override below for each batch of reports. Each row gets
 * view, compare and edit URLs, app tags built from the report's metadata, the report type and a
 * summary made from the description and properties. Reports that have basic runtimes become
 * branches whose child rows come from a nested EnvironmentAnalysisRuntimeGridTableModel.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisHelper;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisReport;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class EnvironmentAnalysisGridTableModel extends ReportsGridTableModel {

	public EnvironmentAnalysisGridTableModel() {
		// The report type is set before init, so the inherited report loading can use it.
		this.setReportType("environmentAnalysis");
	}

	@Override
	public void init() {
		initSecurity();
		initReports();
		initColumns();
		initFilters();
		
		initData();

	}
	
	@Override
	protected void initSecurity() {
		// Edit and execute rights come from the editReports and executeReports permissions of the
		// current user context.
		WebSecurityManager securityManager = WebSecurityManager.getInstance();
		boolean isEdit = securityManager.isHavePermission(this.userContext, "editReports");
		this.setEdit(isEdit);
		
		boolean isExecute= securityManager.isHavePermission(this.userContext, "executeReports");
		this.setExecute(isExecute);
	}
	
	@Override	
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(7, "Name", 325));
		list.add(GridTableHelper.createGridColumn(1, "AppTags", 200));
		list.add(GridTableHelper.createGridColumn(1, "Type", 125));
		list.add(GridTableHelper.createGridColumn(1, "Summary", -1));
		
		this.setColumns( (GridColumn[])list.toArray(new  GridColumn[list.size()]));
	}
	@Override
	protected void initFilters() {
		if(columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("select");
			
			// Both the name and the summary columns use free-text filters; app tags and type use
			// select filters.
			columns[3].setClientColumnFilter("text");
		}
	}
	
	@Override
	protected void initData(Report[] reports,MetaDataManager metaDataMgr,GridValue[][] data,GridRow[] rows,String prefix) {
		for(int i = 0;i<reports.length;i++) {
			Report report = reports[i];
			String id =report.getId();
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			String viewUrl = report.getViewUrl();
			if(viewUrl != null) {
				// The brackets are escaped because replaceAll takes a regex, so the literal
				// "[REPORT_ID]" is replaced: "view.jsp?id=[REPORT_ID]" becomes "view.jsp?id=42".
				viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", id);
				prop.setProperty("viewurl",viewUrl);
			}
			
			// The result URL is stored as compareurl without placeholder substitution.
			String compareUrl = report.getResultUrl();
			if(compareUrl != null) {
				prop.setProperty("compareurl",compareUrl);
			}
			
			String editUrl = report.getEditUrl();
			if(editUrl != null) {
				editUrl = editUrl.replaceAll("\\[REPORT_ID\\]", id);
				prop.setProperty("editurl",editUrl);
			}
			
			// Every row is marked executable; the user's execute permission is kept separately
			// through setExecute.
			prop.setProperty("executable","true");
			
			
			
			rows[i].setUserData(prop);
			

			// The names of the metadata linked to this report are joined with commas, for example
			// "Prod,Web". When SHOW_ID_FIELD is set, each name also gets " (ID: x)".
			HashSet set =metaDataMgr.getMetaDatasByXplgObjectAndType( "Report",id, true);
			
			StringBuffer metaBuffer = new StringBuffer();
			// If joining throws, the stack trace is printed and the column keeps whatever names
			// were joined before the failure.
			try {
				if(set != null) {
					Iterator iter = set.iterator();
					while(iter.hasNext()) {
						MetaData meta = (MetaData)iter.next();
					
						if(metaBuffer.length() > 0) {
							metaBuffer.append(",");
						}
					
						String metaName = meta.getName();
						if(MetaDataManager.SHOW_ID_FIELD) {
							metaName = metaName + " (ID: " + meta.getId() + ")";
						}
						
						metaBuffer.append(metaName);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// Each report gets its own child-row prefix; for example, prefix p and row 2 give
			// "p2_".
			String curPrefix = prefix + i + "_";
			
			// A report stays a leaf unless it is an EnvironmentAnalysisReport with at least one
			// basic runtime.
			boolean isLeaf = true;
			
			
			
			EnvironmentAnalysisReport repTest = null;
			
			
			if(report instanceof EnvironmentAnalysisReport) {
				repTest = (EnvironmentAnalysisReport)report;
				ReportRuntime[] runtimes   = repTest.getBasicRuntimeReports();
				isLeaf = runtimes.length == 0;	
				
				
			}
			prop.setProperty("isGroup",String.valueOf(report.isGroup()));
			
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(report.getReportName(),
					isLeaf, report.getReportName(), "images/grid/verifier.gif");
			
			
			// If no tree value is created, every cell of this row stays null.
			if(treeValue != null) {
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
			
				data[i][1] = new GridValue(metaBuffer.toString());
				data[i][2] = new GridValue(report.getDisplayType());
				
				// The summary is filled only for EnvironmentAnalysisReport rows. A description is
				// placed in front of the properties: "Nightly" with "a=1" gives "Description:
				// Nightly, a=1".
				if(repTest != null) {
					List environmentAnalysisProperties = repTest.getEnvironmentAnalysisProperties();
					String propertiesString = EnvironmentAnalysisHelper.getEnvironmentPropertiesDisplayString(environmentAnalysisProperties);
					
					
					if(repTest.getDescription() != null && repTest.getDescription().length() > 0) {
						String descriptionString = "Description: " + repTest.getDescription();
						if(propertiesString != null && propertiesString.length() != 0) {
							propertiesString = descriptionString + ", " + propertiesString;
						}
						else {
							propertiesString = descriptionString;
						}
					}
					
					
					data[i][3] = new GridValue(propertiesString);
				}
				
				boolean needsUserInput = report.isNeedsUserInput();
				prop.setProperty("needsUserInput",String.valueOf(needsUserInput));
				
				// The child model gets the outer columns so its rows line up with the parent grid.
				// It is limited to 5 rows with setMaxRows, and its data and rows become this
				// node's children.
				if(!isLeaf && repTest != null && treeValue != null) {
					EnvironmentAnalysisRuntimeGridTableModel runtimesModel = new EnvironmentAnalysisRuntimeGridTableModel();
					runtimesModel.setBaseDirectory(this.getBaseDirectory());
					runtimesModel.setUserContext(this.getUserContext());
					runtimesModel.setReport(report);
					runtimesModel.setOuterColumns(this.getColumns());
					
					
					runtimesModel.setMaxRows(5);
					runtimesModel.init();
					
					treeValue.setData(runtimesModel.getData());
					treeValue.setRows(runtimesModel.getRows());
				}
			}
		}
	}
	
}
