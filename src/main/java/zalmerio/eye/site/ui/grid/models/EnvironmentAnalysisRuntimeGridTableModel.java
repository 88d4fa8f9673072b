/*
 * Builds one grid row per environment-analysis report runtime. Column 0 gets a label made from the
 * runtime's start, end and running times, and column 3 gets the display string of the runtime's
 * environment analysis properties. This method leaves columns 1 and 2 unset.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.Date;
import java.util.List;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisAggReportRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class EnvironmentAnalysisRuntimeGridTableModel extends ReportsRuntimeGridTableModel
{
	protected void initRowData(GridValue[][] data, int index, ReportRuntime runtime)
	{
		// Without outer columns the row is left entirely unfilled.
		if( outerColumns == null )
		{
			return;
		}

		// A time of -1 means unset: an unset running time becomes an empty string, and an unset
		// start or end time becomes "N/A".
		String generationTime = runtime.getRunningTime() == -1 ? "" : dateFormat.format( new Date( runtime.getRunningTime() ) );
		String startTime = runtime.getStartTime() == -1 ? "N/A" : dateFormat.format( new Date( runtime.getStartTime() ) );
		String endTime = runtime.getEndTime() == -1 ? "N/A" : dateFormat.format( new Date( runtime.getEndTime() ) );

		String name = "";
		// The label depends on which times are known, e.g. start set and end -1 gives "From
		// <start>"; with both set it reads "<start> - <end>".
		if( startTime.equals( "N/A" ) && endTime.equals( "N/A" ) )
		{
			name = "Generated on " + generationTime;
		}
		else
		if( endTime.equals( "N/A" ) )
		{
			name = "From " + startTime;
		}
		else
		if( startTime.equals( "N/A" ) )
		{
			name = "To " + endTime;
		}
		else
		{
			name = startTime + " - " + endTime;
		}

		data[index][0] = new GridValue( name );

		// The cast requires the runtime to be an EnvironmentAnalysisAggReportRuntime; any other
		// type throws ClassCastException.
		List environmentAnalysisProperties = ((EnvironmentAnalysisAggReportRuntime)runtime).getEnvironmentAnalysisProperties();
		String propertiesString = EnvironmentAnalysisHelper.getEnvironmentPropertiesDisplayString( environmentAnalysisProperties );
		data[index][3] = new GridValue( propertiesString );
	}
}
