/*
 * Runs the transaction summary sub report. It supplies TransactionSummarySubReportRuntime as the
 * runtime type, does not ask for a directory, and runs the report tasks one by one until the job
 * is cancelled.
 */
package zalmerio.logic.ui.reports.summary.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.logic.ui.reports.summary.result.TransactionSummarySubReportRuntime;

/**
 *  Generates the transaction summary sub report.
 */

public class TransactionSummarySubReportGenerator extends SubReportGenerator {


    public TransactionSummarySubReportGenerator() {
    }

    public TransactionSummarySubReportGenerator(SubReport subReport) {
        super(subReport);
    }

    /**
     * Runtimes of this type are what TransactionSummaryReportGenerator reads start and end times
     * from when the report has no time rule.
     */
    protected SubReportRuntime createEmprtySubReportRuntime() {
        return new TransactionSummarySubReportRuntime();
    }

    /**
     * Returns false, unlike AlertsSummarySubReportGenerator, whose task writes a file.
     */
    protected boolean isCreateDirectory() {
        return false;
    }

    /**
     * The cast expects the inherited method to return the runtime built through
     * createEmprtySubReportRuntime.
     */
    protected SubReportRuntime createSubReportRuntime
        (ReportRuntime reportRuntime) {
        TransactionSummarySubReportRuntime runtime =
            (TransactionSummarySubReportRuntime)
            super.createSubReportRuntime(reportRuntime);
        return runtime;
    }

    /**
     * Generates the sub report for the given report runtime.
     *
     * @param reportRuntime - report runtime that contains data instance
     */
    public SubReportRuntime generateSubReport(ReportRuntime reportRuntime,
        JobStatus jobStatus) {
        // Casts the inherited result the same way, then applies the default key update before
        // returning it.
        TransactionSummarySubReportRuntime runtime =
            (TransactionSummarySubReportRuntime)
            super.generateSubReport(reportRuntime, jobStatus);
        updateRuntimeDefaultKey(runtime);
        return runtime;
    }


    /**
     * Acts only when the report has no time rule, getDataDis() is 1 and both start and end times
     * on the runtime are positive.
     */
    protected void updateRuntimeDefaultKey(
        TransactionSummarySubReportRuntime runtime) {
        TransactionSummaryReport aggRep = (TransactionSummaryReport)
            getSubReport().getReport();
        if (aggRep.getTimeRule() == null &&
            aggRep.getDataDis() == 1 &&
            runtime.getStartTime() > 0 && runtime.getEndTime() > 0) {
            long l = runtime.getEndTime() - runtime.getStartTime();
        }
    }


    /**
     * Checks the cancel flag before each task, so a cancel stops the tasks not yet started without
     * interrupting the running one.
     */
    protected void runTasks(SubReportRuntime subReportRuntime, JobStatus jobStatus) {
        for (int i = 0; (isCanceled == false) &&
             (i < reportTask.length); ++i) {
            runTasks(subReportRuntime, jobStatus, reportTask[i]);
        }
    }


    /**
     * Writes back the status it read, leaving the runtime's status as the tasks set it.
     */
    protected void updateStatus(SubReportRuntime subReportRuntime) {
        int status = subReportRuntime.getStatus();
        getSubReport().getStatusRuleType();
        subReportRuntime.setStatus(status);
    }

}
