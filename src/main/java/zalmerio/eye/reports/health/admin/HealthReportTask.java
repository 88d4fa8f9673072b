/*
 * Runs scheduled generation for each configured report id. Ids with no matching report are dropped
 * from the task's list. Health reports first get the computation configuration's default execution
 * time rule, with its date filter's minimum time refreshed. Each report found is then generated,
 * saved and, when verifier tasks are enabled, verified. A failure in one report is logged and the
 * loop goes on with the next id.
 */
package zalmerio.eye.reports.health.admin;

import zalmerio.eye.automation.tasks.reports.ReportTask;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;

public class HealthReportTask extends ReportTask
{
    public static final String TYPE_HEALTH_REPORT_TASK = "healthReports";

    public HealthReportTask()
    {
        setType(TYPE_HEALTH_REPORT_TASK);
    }

    public void execute()
    {
        // A disabled task, or one the license check rejects, does nothing.
        if(isDisabled())
            return;
        if(!shouldBeExecutedByLicense())
            return;

        ReportsManager mgr = ReportsManager.getInstance();

        for(int i = 0; i < reportsIds.size(); i++)
        {
            String id = (String) reportsIds.get(i);
            Report r = mgr.getReportById(id);

            if(r == null)
            {
                // Removing an id shifts later ids down, so the index steps back to visit the id
                // now at this position. r stays null, so the rest of this pass does nothing.
                reportsIds.remove(i);
                reportsIds.trimToSize();
                // the next id has moved into this index
                i--;
            }

            try
            {
                if(r instanceof HealthReport)
                {
                    ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
                    FilterCollection dfc = computationConf.getDefaultExecutionTimeRule();
                    DateFilter ddf = null;

                    if(dfc != null)
                    {
                        // Only the first filter named DateFilter is refreshed, and its minimum
                        // time is updated before the collection becomes the report's time rule.
                        ddf = (DateFilter) dfc.getByName("DateFilter").get(0);
                        if(ddf != null)
                            ddf.updateMinTime();
                    }
                    // Without a default rule, the report keeps the time rule it already has.
                    if(dfc != null)
                        ((HealthReport) r).setTimeRule(dfc);
                }

                if(r != null)
                {
                    ReportGenerator gen = r.getGenerator();
                    ReportRuntime runtime = gen.generateReport();
                    if(runtime != null)
                    {
                        // The runtime is saved before any verification. The verifier runs only
                        // when runVerifierTasks is set and the report supplies one.
                        runtime.saveData();
                        ReportVerifier rv = r.getReportVerifier(runtime);
                        if(runVerifierTasks && rv != null)
                            rv.execute(null, true);
                    }
                }
            }
            catch(Throwable e)
            {
                log.error("Failed to execute health report task", e);
            }
        }
    }
}
