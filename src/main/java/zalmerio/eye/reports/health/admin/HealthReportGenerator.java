/*
 * Produces health report runtimes and tops up an existing runtime with results for the members it
 * lacks. updateReportRuntime narrows the owning HealthReport to those members and to the runtime's
 * own time window, then generates a new runtime. It restores the report's settings and merges the
 * two runtimes into the original runtime's id and directory. Runtime dates come from the report's
 * time rule when one is set, and otherwise from the health sub-report runtime.
 */
package zalmerio.eye.reports.health.admin;

import java.util.Date;
import java.util.Set;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.util.FileUtil;

public class HealthReportGenerator extends ReportGenerator
{
    public HealthReportGenerator()
    {
    }

    public HealthReportGenerator(Report report)
    {
        super(report);
    }

    protected ReportRuntime createReportRuntime()
    {
        HealthReportRuntime reportRuntime = new HealthReportRuntime();
        // Each new runtime gets an ExecutionInfo; updateReportRuntime returns runtimes without one
        // untouched.
        reportRuntime.setExecutionInfo(new ExecutionInfo(false));
        return reportRuntime;
    }

    protected void updateReportRuntimeDates(ReportRuntime reportRuntime)
    {
        // A time rule on the report takes priority over times found in the runtime's own data.
        FilterCollection col = ((HealthReport) report).getTimeRule();

        if(col != null)
        {
            updateReportRuntimeDates(reportRuntime, col);
        }
        else
        {
            HealthReportRuntime healthRuntime = (HealthReportRuntime) reportRuntime;
            HealthSubReportRuntime subRuntime = healthRuntime.getHealthSubReportRuntime();

            if(subRuntime != null)
            {
                // Times are recomputed from the sub-report runtime first, and values of 0 or less
                // are not copied, so the runtime keeps its earlier ones.
                subRuntime.updateTimes();
                if(subRuntime.getStartTime() > 0)
                    reportRuntime.setStartTime(subRuntime.getStartTime());
                if(subRuntime.getEndTime() > 0)
                    reportRuntime.setEndTime(subRuntime.getEndTime());
            }
        }
    }

    public ReportRuntime updateReportRuntime(ReportRuntime reportRuntime, JobStatus jobStatus)
    {
        if(reportRuntime == null || reportRuntime.getExecutionInfo() == null)
            return reportRuntime;

        long startTime = reportRuntime.getStartTime();
        long endTime = reportRuntime.getEndTime();

        // No missing execution results means there is nothing to fill, and the runtime comes back
        // unchanged.
        Set missingMembers = reportRuntime.getExecutionInfo().getMissingExecutionResults();

        if(missingMembers == null || missingMembers.isEmpty())
            return reportRuntime;

        Set membersOnly = ((HealthReport) report).getMembersOnly();
        FilterCollection oldTimeRule = ((HealthReport) report).getTimeRule();
        // retainAll narrows this set in place to the report's member restriction; if nothing is
        // left, the runtime is returned as it is.
        if(membersOnly != null)
            missingMembers.retainAll(membersOnly);

        if(missingMembers.isEmpty())
            return reportRuntime;

        if(report instanceof HealthReport)
        {
            // The temporary time rule covers the existing runtime's window. With both times 0 or
            // less, the report's current time rule is used instead.
            if(startTime > 0 || endTime > 0)
            {
                FilterCollection col = new FilterCollection();
                col.setId("timeFilterFc");
                col.setName("Date Filter");
                DateFilter dateFilter = new DateFilter();
                dateFilter.setMinDate(new Date(startTime));
                dateFilter.setMaxDate(new Date(endTime));
                col.addFilter(dateFilter);
                ((HealthReport) report).setTimeRule(col);
            }
            ((HealthReport) report).setMembersOnly(missingMembers);
        }

        HealthReportRuntime rr;
        try
        {
            rr = (HealthReportRuntime) generateReport(null, jobStatus);
        }
        finally
        {
            // Puts back the previous time rule and member set even if generation throws, leaving
            // the report as it was found.
            if(report instanceof HealthReport)
            {
                ((HealthReport) report).setTimeRule(oldTimeRule);
                ((HealthReport) report).setMembersOnly(membersOnly);
            }
        }
        if(rr == null)
            return reportRuntime;

        HealthReportRuntime[] rrs =
        { (HealthReportRuntime) reportRuntime, rr };

        // The merged result takes the original's base file and id, so saving writes over the
        // original stored runtime. The new runtime's computation result directories are copied
        // there before the new runtime's own directory is deleted.
        HealthReportRuntime result = HealthReportRuntime.mergeRuntimes(rrs);
        result.setBaseFile(reportRuntime.getBaseFile());
        result.setId(reportRuntime.getId());
        result.saveData();
        HealthReportRuntime.copyCompResultsDirs(reportRuntime.getBaseFile(), rr);
        result.setRunningTime(System.currentTimeMillis());
        try
        {
            // A failed delete is logged, and the merged result is still returned.
            FileUtil.deleteFile(rr.getBaseFile());
        }
        catch(Exception e)
        {
            log.error("Failed to delete directory " + rr.getBaseFile().getAbsolutePath(), e);
        }

        return result;
    }
}
