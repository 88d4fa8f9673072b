/*
 * Builds the queue job that generates one report. createZalmeRioQueueJob resolves the Report,
 * preferring one set on the builder over a lookup by id, and refuses to run when the system health
 * cache status is not OK. It then turns the report's first date filter into a fixed start and end.
 * Those dates go into both the job id and the display name, so runs of the same report over
 * different ranges get different ids. The time rule, the report id and, for reports that are not
 * transaction reports, the source log details are added to the job details.
 */
package zalmerio.eye.jobs.builders;

import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioReportJobExecuter;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioReportJobBuilder extends ZalmeRioJobBuilder {

    protected String reportId = null;
    protected Report report = null;

    public ZalmeRioReportJobBuilder() {
        // The same miss-fire value 1 is used by createDefaultExecutionPolicy below.
        setMissFirePolicy(1);
    }
    
    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if (reportId == null || reportId.length() == 0) {
            throw new IllegalArgumentException("No report id was supplied");
        }
        
        ReportsManager repManager = ReportsManager.getInstance();
        
        // A report set through setReport skips the ReportsManager lookup entirely.
        Report rep = report!= null ? report : repManager.getReportById(this.reportId, true);
        if (rep == null) {
            throw new IllegalArgumentException("No report exists for id " + this.reportId);
        }
        // This checks the cache status, not the configuration check the monitor builder uses, and
        // a failure throws SystemHealthStatusException naming the report id.
        if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCacheOK()){
            throw new SystemHealthStatusException("System Health Error: Reports Generation is not allowed to run for report "+reportId);
        }

        rep.updateFilterCollectionFromElement();
        FilterCollection timeRule = rep.getTimeRule();
        
        StringBuffer keyTimeBuffer = new StringBuffer();
        StringBuffer nameTimeBuffer = new StringBuffer();
        if (timeRule != null){
            List list = timeRule.getByName("DateFilter");
            if (list != null && list.size()>0){
                DateFilter filter = (DateFilter)list.get(0);
                
                // Only a range with a missing date is rounded and recomputed; a filter with both
                // dates set is left as is. The rounding comes from reports.job.roundtime and is
                // 10000 when that property is unset.
                if (filter.getMinDate() == null || filter.getMaxDate() == null){
                    filter.setRoundMilliseconds(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.job.roundtime", 10000));
                    filter.updateMinTime();
                }
                
                Date start = filter.getMinDate();
                Date end = filter.getMaxDate();
               
                if (start != null){
                    // For example, report r1 with start at epoch millis 1000 and end at 5000 gets
                    // id report_r1_1000_5000. A missing date adds nothing to the id.
                    keyTimeBuffer.append("_").append(start.getTime());
                    nameTimeBuffer.append(" Start: ").append(start);
                }
                if (end != null){
                    keyTimeBuffer.append("_").append(end.getTime());
                    nameTimeBuffer.append(" End: ").append(end);
                }
                
                // the resolved range is fixed, so the relative time settings are cleared
                filter.setTimeType(-1);
                // Both relative settings are set to -1 on the filter object itself, not on a copy
                // made here.
                filter.setTimeGap(-1L);
                
                
            }
        }
        String reportType = rep.getReportType();
        // Only the report type transaction skips the log lookup below; a null report type counts
        // as not transaction.
        boolean isTxExpo = reportType != null && reportType.equals("transaction");
        String name = rep.getReportName();
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("report_" + this.reportId +keyTimeBuffer.toString(), "report","Report " + name+" ("+this.reportId+")"+nameTimeBuffer.toString());
        details.setShortJobName(name);
        
        if (!isTxExpo){
            String logId = rep.getSourceByElement();
            if (logId != null && logId.length()>0 ){
                updateDetailsWithLog(details, logId);
            }
        }

        details.setExtraData("reportId", this.reportId);
        // Without a time rule, the timeRule key is left out of the extra data.
        if (timeRule != null){
            details.setExtraData("timeRule", timeRule);
        }
        details.setExecuterClass(ZalmeRioReportJobExecuter.class.getName());

        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        updateJobDefaults(job);
        return job;
    }
    
    @Override
    protected JobExecutionPolicy createDefaultExecutionPolicy() {
        JobExecutionPolicy result =  new JobExecutionPolicy();
        result.setMissFirePolicy(1);
        return result;
    }

   
    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

}
