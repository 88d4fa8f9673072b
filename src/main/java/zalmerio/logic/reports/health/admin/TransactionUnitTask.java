/*
 * Builds one health unit result for a data session. run checks its guards and resolves the session
 * named by the unit id. It then fills a computation query with the report's step count and runtime
 * start and end, computes results through calculateProject, and appends the result to the sub
 * report runtime. A failing guard returns with no output, and any exception is printed with
 * nothing added.
 */
package zalmerio.logic.reports.health.admin;

import java.util.Date;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.admin.HealthUnitDefinition;
import zalmerio.eye.reports.health.admin.HealthUnitTask;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionUnitTask extends HealthUnitTask
{
    /**
     * The unit id serves as the data session id. The result is added to the sub report only after
     * compResults is set, so an exception thrown before that leaves no partial result behind.
     */
    @Override
    public void run(JobStatus jobStatus)
    {
        HealthUnitDefinition def = getUnitDefinition();
        if (def == null)
            return;
        if (!SiteManagment.getInstance().getZalmerioManagment()
                .isTransactionExpoValidAndComponentExists())
            return;
        try
        {
            String projectId = def.getUnitId();
            if (projectId == null || projectId.length() == 0)
                return;
            DataSession project = ConfigMgr.getInstance().getCtrlMgr()
                    .getDataSessionById(projectId);
            if (project == null)
                return;
            HealthReport report = getHealthReport();
            HealthUnitResult result = createUnitResult();
            ComputationResults compResults = null;

            ComputationQuery query = new ComputationQuery();
            long steps = getQuerySteps(report);
            query.setSteps(steps);
            // The array is read at indexes 0 and 1, so it needs at least two entries. A null entry
            // leaves that bound unset: dates {null, end} sets only the end time, in epoch
            // milliseconds.
            Date[] dates = getReportRuntimeDates();
            if (dates[0] != null)
            {
                query.setStartTime(dates[0].getTime());
            }
            if (dates[1] != null)
            {
                query.setEndTime(dates[1].getTime());
            }

            // Only the session whose id is "0", compared ignoring case, gets a runtime. For every
            // other session dsr stays null and is passed to createComputationUnit as null.
            DataSessionRuntime dsr = null;
            // Check if it's the main runtime
            if (project.getId().equalsIgnoreCase("0"))
            {
                dsr = ConfigMgr.getInstance().getCtrlMgr().getDataSessionRuntimeById("0");
            }

            // Progress reporting is optional, and a null jobStatus just skips the message.
            if (jobStatus != null)
                jobStatus.addStatus("generating system health state for "
                        + project.getName());
            compResults = calculateProject(project, dsr, result, query);

            result.setCompResults(compResults);
            HealthSubReportRuntime subReportuntime = getHealthSubReportRuntime();
            subReportuntime.addUnitResult(result);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }// end run

    /*
     * Computes the given project's results for the query.
     */
    protected ComputationResults calculateProject(DataSession project,
            DataSessionRuntime dsr, HealthUnitResult result, ComputationQuery query)
            throws Exception
    {
        // Returns null when the session yields no computation unit, so run then stores a null
        // compResults. Exceptions from compute propagate to run's catch.
        ComputationResults compResults = null;
        ComputationUnit unit = project.createComputationUnit(dsr);
        if (unit != null)
        {
            compResults = unit.compute(query);
        }
        return compResults;
    }

}// end class
