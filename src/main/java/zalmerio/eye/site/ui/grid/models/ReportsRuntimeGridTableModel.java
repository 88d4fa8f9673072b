/*
 * Builds a grid of the runtimes recorded for one report, showing generation, start and end times.
 * init runs security, columns, filters, runtime loading and data in that order, and initData
 * depends on columns and reportsRuntime being set by the earlier steps. When maxRows caps the
 * list, the remaining runtimes are nested as child rows under a single "More Results" tree row.
 * deleteAction removes the runtime at a row through ReportsManager, writes an audit record, and
 * then lets the base class drop the grid row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class ReportsRuntimeGridTableModel extends GridTableModel {
	/**
	 * Runtimes in display order; for top-level row i below the row limit, the row shows
	 * reportsRuntime[i], and deleteAction looks runtimes up by that same row index.
	 */
	protected ReportRuntime[] reportsRuntime;
	protected Report report;
	
	/**
	 * Defaults to true until initSecurity replaces it with the user's "executeReports" permission.
	 */
	boolean isExecute = true;
	
	/**
	 * When set, its length decides the width of every data row instead of columns, and initRowData
	 * then leaves the cells unset.
	 */
	protected GridColumn outerColumns[] = null;
	
	/**
	 * -1 means no limit; any other value caps the number of top-level runtime rows.
	 */
	protected int maxRows = -1;
	
	/**
	 * Pattern comes from the htmlInputDateFormat setting, with the literal as fallback when the
	 * setting is absent.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
			"MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	public ReportRuntime[] getReportsRuntime() {
		return reportsRuntime;
	}

	public void setReportsRuntime(ReportRuntime[] reportsRuntime) {
		this.reportsRuntime = reportsRuntime;
	}
	
	/**
	 * A null list becomes an empty array; every element must be a ReportRuntime, or toArray throws
	 * ArrayStoreException.
	 */
	public void setReportsRuntime(List reportsRuntime) {
		setReportsRuntime( reportsRuntime == null ? new ReportRuntime[0] : 
			(ReportRuntime[]) reportsRuntime.toArray(new ReportRuntime[reportsRuntime.size()]));
	}
	
	public void setReport(Report report) {
		this.report = report;
	}
	
	public Report getReport() {
		return report;
	}
	
	public void setReport(String id) {
		this.report = ReportsManager.getInstance().getReportById(id, true);
	}
	
	/**
	 * The order matters: initData reads columns from initColumns and the array from
	 * initReportsRuntime.
	 */
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initReportsRuntime();
		initData();
	}	
	
	protected void initSecurity() {
	    WebSecurityManager securityManager = WebSecurityManager.getInstance();
		
	    setExecute( securityManager.isHavePermission(userContext, "executeReports"));
	}	
	
	/**
	 * The three columns match, in order, the three cells that initRowData fills at indexes 0, 1
	 * and 2.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();

        list.add( GridTableHelper.createGridColumn( 1, "Generation Time", -1) );
        list.add( GridTableHelper.createGridColumn( 1, "Start Time", -1) );
        list.add( GridTableHelper.createGridColumn( 1, "End Time", -1) );
        
		setColumns( (GridColumn[]) list.toArray(new GridColumn[list.size()]) );		
	}

	protected void initFilters() {
		if ( columns != null ) {
		}
	}
	
	/**
	 * Runs only when no runtimes were set beforehand; with no report, the grid gets an empty
	 * array, and otherwise the array the report returns is sorted in place.
	 */
	protected void initReportsRuntime() {
		if ( reportsRuntime == null ) {
			ReportRuntime reportRuntime[] = null;
			
			if ( report != null ) {
				reportRuntime = report.getBasicRuntimeReports();
			} else {
				reportRuntime = new ReportRuntime[0];
			}
			// newest runtimes first
			Arrays.sort( reportRuntime, new Comparator() {
				public int compare(Object o1, Object o2 ) {

					// Example: running times 1000 and 3000 give diff 2000 when o1 is 1000, so the
					// 3000 runtime sorts first; the sign is reduced to -1, 0 or 1 because casting
					// the long difference to int could flip it.
					long diff = ((ReportRuntime) o2).getRunningTime() - ((ReportRuntime) o1).getRunningTime();
					
					return diff == 0 ? 0 : ( diff < 0 ? -1 : 1);
				}
			} );
			setReportsRuntime( reportRuntime );
		}
	}

	protected void initData() {
		// Example: maxRows 10 and 25 runtimes give limit 10 and hasMoreRuntimes true, so data has
		// 11 rows, and row 10 is the tree row that holds the other 15 runtimes.
		int limit = maxRows == -1 ? reportsRuntime.length : Math.min( maxRows, reportsRuntime.length);
		boolean hasMoreRuntimes = false;
		
		if ( limit < reportsRuntime.length ) {
			hasMoreRuntimes = true;
		}
		
		GridValue[][] data = new GridValue[ hasMoreRuntimes ? limit + 1 : limit ][(outerColumns == null ? columns.length : outerColumns.length)];
		GridRow[] rows = new GridRow[data.length];

		for (int i = 0; i < limit; i++) {
			initData( data, rows, i, reportsRuntime[i] );
		}
		
		// runtimes beyond maxRows are grouped under a "More Results" tree row
		if ( hasMoreRuntimes ) {

			// The overflow row's id and properties come from the report, so this path needs a
			// non-null report; isDummy marks it as not being a real runtime.
			rows[limit] = new GridRow(report.getId() + "_moreResults" );
			
			Properties prop = new Properties();
			prop.setProperty("reportId", getReport().getId());
			prop.setProperty("isDummy", "true");
			rows[limit].setUserData( prop );
			
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue("More Results", false, "More Results", "images/grid/verifier.gif");
			
			// If the helper returns no tree value, the extra row keeps its GridRow, but its cells
			// stay null and the overflow runtimes are not shown.
			if ( treeValue != null  ) {
				data[ limit ][0] = treeValue;

				// Child arrays are sized to the overflow count, and the child index restarts at 0,
				// while i keeps reading from the limit onward.
				GridValue[][] childsData = new GridValue[ reportsRuntime.length - limit ][(outerColumns == null ? columns.length : outerColumns.length)];
				GridRow[] childsRow = new GridRow[childsData.length];
				
				
				int index = 0;
				
				for ( int i = limit; i < reportsRuntime.length; i++ ) {
					initData( childsData, childsRow, index, reportsRuntime[i]);
					index++;
				}
				
				treeValue.setData( childsData );
				treeValue.setRows( childsRow );
			}
						
		}
		
		
		setData(data);
		setRows(rows);
	}

	/**
	 * Fills one row; viewurl is the report's result URL with the [REPORT_ID] and
	 * [REPORT_RUNTIME_ID] placeholders replaced, while compareurl keeps the template unchanged;
	 * report must not be null here.
	 */
	protected void initData(GridValue[][] data, GridRow[] rows, int index, ReportRuntime reportRuntime) {
		String viewUrl = report.getResultUrl();
		String compareUrl = viewUrl;
		
		if ( viewUrl != null ) {
			viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", report.getId());
			viewUrl = viewUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]", reportRuntime.getId());
		}
		
		rows[index] = new GridRow(reportRuntime.getId());

		Properties prop = new Properties();
		if ( viewUrl != null )
			prop.setProperty("viewurl", viewUrl);
		if ( compareUrl != null )
			prop.setProperty("compareurl", compareUrl);
		
		prop.setProperty("reportId", getReport().getId());
		prop.setProperty("isRuntime", "true");
		rows[index].setUserData( prop );
		
		initRowData( data, index, reportRuntime );	
	}

	protected void initRowData(GridValue[][] data, int index, ReportRuntime runtime) {
		if ( outerColumns == null ) {

            // -1 marks a missing time: the generation time then shows as empty, and the start and
            // end times show as "N/A".
            String generationTime = runtime.getRunningTime() == -1 ? "" : dateFormat.format( new Date(runtime.getRunningTime()) );
            String startTime = runtime.getStartTime()== -1 ? "N/A" : dateFormat.format( new Date(runtime.getStartTime()) );
            String endTime = runtime.getEndTime() == -1 ? "N/A" : dateFormat.format( new Date(runtime.getEndTime()) ); 

			data[index][0] = new GridValue( generationTime );
			data[index][1] = new GridValue( startTime );
			data[index][2] = new GridValue( endTime );

		}
	}	
	
	/**
	 * Any failure while finding or removing the runtime, including a row outside the array, is
	 * rethrown as IllegalArgumentException; the base deleteAction runs only after removal
	 * succeeds.
	 */
	public boolean deleteAction( int row ) throws Exception {
        if ( reportsRuntime == null ) {
            throw new IllegalArgumentException("No data for reports runtime");
        }

        boolean result = false;
        ReportRuntime runtime = null;
        
        try {
        	runtime = reportsRuntime[row];
            result = removeReportRuntime( runtime );
        } catch ( Exception e ) {
            e.printStackTrace();
            result = false;
            throw new IllegalArgumentException("Failed to delete report runtime " + 
                    ((report == null) ? "N/A" : report.getReportName() + " , " + runtime.getId()));
        }

        result = super.deleteAction( row );

        return result;
	}

    /**
     * With no report or runtime, this returns true without touching the manager, so the grid row
     * is still removed; the audit record is written before the manager call.
     */
    protected boolean removeReportRuntime( ReportRuntime runtime ) throws Exception {
        if ( ( report == null ) || ( runtime == null ) ) {
            return true;
        }

        ReportsManager reportMgr = ReportsManager.getInstance();
        if ( reportMgr == null ) {
            throw new Exception("No reports mnager");
        }

        String name = "";
        if ( report != null ) {
            name = report.getReportName();
        }

        AuditManager.getInstance().write( AuditConstants.BASIC_AUDIT_LEVEL, 
                userContext,
                "CHANGE", "remove report runtime", "REPORTS",
                "remove report runtime from report " + name + " with id " + runtime.getId() );
        reportMgr.removeReportRuntime( report.getId(), runtime.getId() );

        return true;
    }

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}

	public GridColumn[] getOuterColumns() {
		return outerColumns;
	}

	public void setOuterColumns(GridColumn[] outerColumns) {
		this.outerColumns = outerColumns;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
}
