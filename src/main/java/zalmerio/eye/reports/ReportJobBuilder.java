/*
 * Builds scheduled operations that run a ReportJob for one report id, reads that id back from an
 * existing operation, and moves cron triggers to their next fire time.
 */
package zalmerio.eye.reports;

import java.util.Date;
import java.util.List;

import org.quartz.Trigger;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;

	public class ReportJobBuilder extends JobBuilder{
		protected String reportId = "";
		
		
		
		public ReportJobBuilder() {
			
		}

		public ReportJobBuilder(XpoScheduledOperation op) {
			super(op);
			// The operation's job must be a ReportJob, or this cast throws.
			ReportJob acj  = ((ReportJob)op.getDetails().getXpoJob());			
			reportId = acj.getReportId();
		}
		
		/* (non-Javadoc)
		 * @see zalmerio.eye.scheduler.ui.JobBuilder#buildXpoSchedOp()
		 */
		public XpoScheduledOperation buildXpoSchedOp() {
			XpoScheduledOperation op = super.buildXpoSchedOp();
			ReportJob job = new ReportJob();
			job.setReportId(getReportId());
			op.getDetails().setXpoJob(job);
			op.getDetails().setType("report");
			return op;
		}
		
		protected void updateSchedulerTriggers(List triggers){
			if(triggers != null){
				Trigger trigger = null;
				XpoCronTrigger cronTrigger = null;
				
				for(int j = 0 ; j < triggers.size() ; j++){
					trigger = (Trigger)triggers.get(j);
					
					if(trigger instanceof XpoCronTrigger){
						cronTrigger = (XpoCronTrigger)trigger;
						// The start becomes the first fire time after now, so the schedule counts
						// from the present, and the misfire instruction comes from the reports
						// manager.
						Date startTime = cronTrigger.getFireTimeAfter(new Date());						
						cronTrigger.setStartTime(startTime);
						cronTrigger.setMisfireInstruction(ReportsManager.getInstance().REPORTS_MISFIRE_INSTRUCTION);
					}					
				}
			}
		}
		
		
		public String getReportId() {
			return reportId;
		}
		public void setReportId(String reportId) {
			this.reportId = reportId;
		}	
		
		
	}
