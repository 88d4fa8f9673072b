/*
 * Produces the runtime result for a health sub-report by running its tasks and then deriving an
 * overall status and a default time-frame key. generateSubReport defers to the base generator,
 * then refreshes the runtime's times and picks "day" or "hour" from the span between start and
 * end. updateStatus combines the status of each unit result into the runtime's status, using the
 * sub-report's status rule type.
 */
package zalmerio.eye.reports.health.admin;

import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.eye.reports.tasks.ReportTask;

public class HealthSubReportGenerator extends SubReportGenerator {

    public HealthSubReportGenerator() {
    }

    public HealthSubReportGenerator(SubReport subReport) {
        super(subReport);
    }

    protected SubReportRuntime createEmprtySubReportRuntime() {
        return new HealthSubReportRuntime();
    }

    protected boolean isCreateDirectory() {
        return false;
    }

    protected SubReportRuntime createSubReportRuntime(ReportRuntime reportRuntime) {
        // The cast succeeds only when the base class returns a HealthSubReportRuntime; update()
        // runs on it before it is handed back.
        HealthSubReportRuntime runtime = (HealthSubReportRuntime) super.createSubReportRuntime(reportRuntime);
        runtime.update();
        return runtime;
    }

    public SubReportRuntime generateSubReport(ReportRuntime reportRuntime, JobStatus jobStatus) {
        HealthSubReportRuntime runtime = (HealthSubReportRuntime) super.generateSubReport(reportRuntime, jobStatus);
        // When the base generator returns no runtime, null is passed on and no times or key are
        // set.
        if (runtime == null)
            return null;
        // updateTimes runs first, so updateRuntimeDefaultKey reads the start and end times as they
        // stand after the update.
        runtime.updateTimes();
        updateRuntimeDefaultKey(runtime);
        return runtime;
    }

    /**
     * The key changes only when the report has no time rule, uses data distribution 1 and both
     * times are positive; otherwise it is left as it was.
     */
    protected void updateRuntimeDefaultKey(HealthSubReportRuntime runtime) {
        HealthReport aggRep = (HealthReport) getSubReport().getReport();
        // **** time frame updates ****
        // data distribution 1 is the interval distribution
        if (aggRep.getTimeRule() == null && aggRep.getDataDis() == 1 &&
                runtime.getStartTime() > 0 && runtime.getEndTime() > 0) {
            long diff = runtime.getEndTime() - runtime.getStartTime();
            // The test is strict: a span of 90,000,000 ms gives "day", while a span of exactly
            // 86,400,000 ms gives "hour".
            if (diff > HealthUnitTask.DAY_UNIT) // range bigger then 1 day - day
                runtime.setDefaultFrameKey("day");
            else
                runtime.setDefaultFrameKey("hour");
        }
    }

    protected void runTasks(SubReportRuntime subReportRuntime, JobStatus jobStatus) {
        ReportTask[] tasks = reportTask;
        // isCanceled is checked before each task, so a cancel skips the remaining tasks but does
        // not interrupt the one already running.
        for (int i = 0; !isCanceled && i < tasks.length; i++) {
            runTasks(subReportRuntime, jobStatus, tasks[i]);
        }
    }

    protected void updateStatus(SubReportRuntime subReportRuntime) {
        // The loop starts from the runtime's current status, so a status that is already set is
        // combined with the unit results rather than replaced.
        int status = subReportRuntime.getStatus();
        int statusType = getSubReport().getStatusRuleType();
        // With a null list, the status is written back unchanged; a rule type other than 0 or 1
        // also leaves it as it was.
        List list = ((HealthSubReportRuntime) subReportRuntime).getUnitsList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                HealthUnitResult result = (HealthUnitResult) list.get(i);
                // status codes: 0 - ok, 1 - warning, 2 - error
                switch (statusType) {
                    // Rule type 0 keeps the worst status: unit statuses 1, 0, 2 starting from 0
                    // give 1, then 1, then 2.
                    case 0:
                        if (result.getStatus() == 2)
                            status = 2;
                        else if (result.getStatus() == 1 &&
                                status == 0)
                            status = 1;
                        break;
                    case 1:
                        if (result.getStatus() == 2 &&
                                status == 0)
                            status = 2;
                        else if (result.getStatus() == 1)
                            status = 1;
                }
            }
        }
        subReportRuntime.setStatus(status);
    }

}
