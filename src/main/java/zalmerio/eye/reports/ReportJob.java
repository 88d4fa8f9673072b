/*
 * Scheduled job that, when fired, looks up its report by id and queues a report-generation job for
 * it; the report id is the only configuration it writes and reads.
 */
package zalmerio.eye.reports;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioReportJobBuilder;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobExecutionContext;

public class ReportJob extends XpoJob{
	Logger log = Logger.getLogger(ReportJob.class);
		
	public static final String REPORT_ID_ATT = "reportId";

	
	
	protected String reportId = "";
	
		

	
	public void execute(XpoJobExecutionContext context) {
		super.execute(context);
	}
	
	public void execute()  {
		// Skipped entirely when the license disallows the job or the reports manager is inactive.
		if(!shouldBeExecutedByLicense() || !ReportsManager.IS_ACTIVE)
			return;

		try{
			// create report execution job			
			ReportsManager repManager = ReportsManager.getInstance();
			
			Report report = repManager.getReportById(getReportId(),true);
			
			// A report deleted since scheduling is logged and skipped.
			if(report == null){
				log.error("Can not run job since report was deleted - " + getReportId());
				return;
			}
			
			ZalmeRioReportJobBuilder builder = new ZalmeRioReportJobBuilder();
			
			builder.setReportId(report.getId());
			builder.setReport(report);			
			
			// Generation is queued on the jobs manager, not run on the scheduler's thread.
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());			
		}catch (Exception e) {
			log.error("Failed to execute report job for " + getReportId(),e);
		}
	}

	public void setConfiguration(Element elem) {
		// A missing attribute gives an empty id, since DOM getAttribute returns an empty string.
		setReportId(elem.getAttribute(REPORT_ID_ATT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(REPORT_ID_ATT, getReportId());
		return elem;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	

}
