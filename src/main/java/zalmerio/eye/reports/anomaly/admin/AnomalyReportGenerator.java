/*
 * Generates anomaly reports: it creates AnomalyReportRuntime objects and sets their dates from the
 * report's time rule, or from the run's anomaly sub-runtime when the report has no time rule.
 */
package zalmerio.eye.reports.anomaly.admin;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.anomaly.result.AnomalyReportRuntime;
import zalmerio.eye.reports.anomaly.result.AnomalySubReportRuntime;

public class AnomalyReportGenerator extends ReportGenerator{

	public AnomalyReportGenerator(){
		
	}
	
	public AnomalyReportGenerator(Report report) {
		super(report);
	}
	
	protected ReportRuntime createReportRuntime(){
		return new AnomalyReportRuntime();
	}
	
	/**
	 * Sub-runtime times are copied only when positive, so a zero or negative start or end leaves
	 * the runtime's current value in place. Nothing changes when there is no sub-runtime.
	 */
	protected void updateReportRuntimeDates(ReportRuntime reportRuntime){
		FilterCollection col = ((AnomalyReport)report).getTimeRule();		
		if(col != null){
			updateReportRuntimeDates(reportRuntime,col);
		}else{
			AnomalyReportRuntime anomalyRuntime = (AnomalyReportRuntime)reportRuntime;
			AnomalySubReportRuntime subRuntime = anomalyRuntime.getAnomalySubReportRuntime();
			if(subRuntime != null){
				if(subRuntime.getStartTime() > 0)
					reportRuntime.setStartTime(subRuntime.getStartTime());
				if(subRuntime.getEndTime() > 0)
					reportRuntime.setEndTime(subRuntime.getEndTime());
			}
		}
	}
	
	

}
