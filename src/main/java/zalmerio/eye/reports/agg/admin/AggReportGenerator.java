/*
 * Produces the runtime for an aggregation report and sets its start and end times. A time rule on
 * the report takes precedence; without one, times come from the data held by the aggregation
 * subreport's runtime.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;

public class AggReportGenerator extends ReportGenerator {

	public AggReportGenerator(){
		
	}
	
	public AggReportGenerator(Report report){
		super(report);
	}

	@Override
	protected ReportRuntime createReportRuntime(){
		return new AggReportRuntime();
	}

		@Override
		protected void updateReportRuntimeDates(ReportRuntime reportRuntime){
			// The cast requires that the generator's report is an AggReport.
			FilterCollection col = ((AggReport)report).getTimeRule();
			
			if(col!=null){
				// case we have time rule
				updateReportRuntimeDates(reportRuntime, col);
			}
			else{ 
				// check subreport time
				AggReportRuntime aggRuntime = (AggReportRuntime) reportRuntime;
				
				// This cast relies on the runtime having been created by createReportRuntime
				// above.
				AggSubReportRuntime subRuntime = aggRuntime.getAggSubReportRuntime();
				if(subRuntime!=null ){
					// use data to calculate time
					subRuntime.updateTimes();
					// updateTimes runs first so these values reflect the data. A time of zero or
					// less leaves the report runtime's existing start or end unchanged.
					if(subRuntime.getStartTime()>0)
						reportRuntime.setStartTime(subRuntime.getStartTime());
					if(subRuntime.getEndTime()>0)
						reportRuntime.setEndTime(subRuntime.getEndTime());		
				}
				
			}
		}

	
		
	
	
	
}
