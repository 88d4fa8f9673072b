/*
 * Counts alerts per transaction paradigm over a report's date range, split into day, hour, minute
 * or one-second frames, and saves a capped list of the range's alerts to alerts.xml.
 * run(JobStatus) gets the range from the report's time rule through
 * TransactionSummaryGeneratorHelper and picks the frame size. It records start, end and frame key
 * on the sub report runtime, then builds one AlertSummaryResult per transaction paradigm found for
 * data session runtime "0". The per-range run calls the per-frame run once per frame, and each
 * call adds frame counts to the per-transaction and overall totals on shared results. createAlerts
 * then writes the detail file.
 */
package zalmerio.logic.ui.reports.summary.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.reports.summary.result.AlertSummaryResult;
import zalmerio.logic.ui.reports.summary.result.AlertSummaryTimeResult;
import zalmerio.logic.ui.reports.summary.result.AlertsSummarySubReportRuntime;
import zalmerio.logic.ui.reports.summary.result.LogicAlertResult;
import zalmerio.logic.ui.reports.summary.result.LogicAlertResults;

public class AlertSummaryTask extends ReportTask {

    /**
     * The cast holds only when this task's runtime is an AlertsSummarySubReportRuntime, the type
     * AlertsSummarySubReportGenerator creates.
     */
    protected AlertsSummarySubReportRuntime getAlertsSummarySubReportRuntime() {
        return (AlertsSummarySubReportRuntime)getSubReportRuntime();
    }


    /**
     * Reads through the generator's sub report; run(JobStatus) further expects that sub report's
     * report to be a TransactionSummaryReport.
     */
    protected AlertsSummarySubReport getAlertsSummarySubReport() {
        return (AlertsSummarySubReport)getGenerator().getSubReport();
    }


    /**
     * Called once per frame per transaction, and createResult once per found paradigm, so
     * overriding these changes the result objects that run fills in.
     */
    protected AlertSummaryTimeResult createTimeResult() {
        return new AlertSummaryTimeResult();
    }

    protected AlertSummaryResult createResult() {
        return new AlertSummaryResult();
    }

    /**
     * Stops at each guard with nothing produced: a missing date (unit -1), no data session
     * runtime, or no paradigm ids. Start, end and frame key are set on the runtime before the
     * session lookup, so they are present even when a later guard stops the run.
     */
    public void run(JobStatus jobStatus) {
        TransactionSummaryReport report = (TransactionSummaryReport)
            getAlertsSummarySubReport().getReport();
        Date[] dates = TransactionSummaryGeneratorHelper.getReportRuntimeDates(report);
        // For 10:00 to 12:30 the range is 9,000,000 ms, above HOUR_UNIT but not above DAY_UNIT, so
        // frames are one hour long and the key is hour.
        long unit = TransactionSummaryGeneratorHelper.getDateUnit(dates);
        String frameKey = TransactionSummaryGeneratorHelper.getFrameKey(unit);
        if(unit > 0) {
            long diff = dates[1].getTime() - dates[0].getTime();
            // A partial unit at the end is rounded up to a whole frame, so a 2.5 hour range at
            // HOUR_UNIT gives 3 frames and the last half hour is counted.
            long unitsCount = (diff + unit - 1) / unit;
            AlertsSummarySubReport subReport = getAlertsSummarySubReport();
            AlertsSummarySubReportRuntime subReportRuntime = getAlertsSummarySubReportRuntime();
            subReportRuntime.setStartTime(dates[0].getTime());
            subReportRuntime.setEndTime(dates[1].getTime());
            subReportRuntime.setDefaultFrameKey(frameKey);
            CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
            // The data session runtime is looked up by the fixed id "0"; its id then selects which
            // transaction paradigm ids are summarized.
            DataSessionRuntime dsr = ctrlMgr.getDataSessionRuntimeById("0");
            if(dsr != null) {
                TransactionTypeViewModel model =
                    TransactionTypeViewModelFactory.createTransactionTypeViewModel(dsr);
                String[] ids = ctrlMgr.getTransactionParadigmForSessionPradigm(dsr.getId());
                String[] names = (ids == null) ? null : new String[ids.length];
                if(ids != null) {
                    Map transMap = new HashMap();
                    for(int i = 0; i < ids.length; i++) {
                        // Null or empty ids get no repository lookup, and an id with no matching
                        // paradigm adds no result.
                        TransactionParadigm paradigm = (ids[i] == null || ids[i].length() == 0) ? null :
                            BrainConfigurationRepository.getRepository().
                            getTransactionParadigmById(ids[i]);
                        if(paradigm == null) {
                            paradigm = (names[i] == null || names[i].length() == 0) ? null :
                                BrainConfigurationRepository.getRepository().
                                getTransactionParadigmByName(names[i]);
                        }
                        if(paradigm != null) {
                            AlertSummaryResult result = createResult();
                            result.setId(paradigm.getId());
                            result.setName(paradigm.getName());
                            // Keyed by paradigm id, the same key the per-frame counts use; if two
                            // ids resolve to the same paradigm, the map keeps only the later
                            // result while both are added to the runtime.
                            transMap.put(paradigm.getId(), result);
                            subReportRuntime.addTransactionResult(result);
                        }
                    }
                    run(jobStatus, model, subReport, dates[0].getTime(), unit,
                        unitsCount, transMap, dsr);
                }
            }
        }
    }


    /**
     * Runs one counting pass per unit frame, then writes the detailed alert list once for the
     * whole covered range, start to the report's end time.
     */
    protected void run(JobStatus jobStatus, TransactionTypeViewModel model,
                       AlertsSummarySubReport subReport, long start, long unit,
                       long unitsCount, Map transMap, DataSessionRuntime dsr) {
        AlertsSummarySubReportRuntime subReportRuntime = getAlertsSummarySubReportRuntime();
        List list = new ArrayList();
        long startTime = start;
        // The last, partial frame ends at the report's end time.
        long end = Math.min(start + unit * unitsCount, subReportRuntime.getEndTime());
        // Frame i starts at start + i * unit and only the last one is clamped to end, so 10:00 to
        // 12:30 gives 10:00-11:00, 11:00-12:00 and 12:00-12:30.
        for(int i = 0 ; i < unitsCount; i++) {
            run(jobStatus, model, subReport, startTime, Math.min(startTime + unit, end),
                subReportRuntime, transMap, dsr, list);
            startTime += unit;
        }
        // The detail list comes from one query over the whole range, limited by the sub report's
        // maxAlerts, rather than from the per-frame queries.
        createAlerts(jobStatus, model, subReport, start,
            end, subReportRuntime, dsr);
    }


    /**
     * Counts this frame's alerts per entity paradigm id, then appends one time result to every
     * transaction; since frames run in order, each transaction's frame list ends up in time order.
     */
    protected void run(JobStatus jobStatus, TransactionTypeViewModel model,
                       AlertsSummarySubReport subReport, long start, long end,
                       AlertsSummarySubReportRuntime result, Map transMap,
                       DataSessionRuntime dsr, List list) {
        Map map = new HashMap();
        // Counting passes -1 as the limit, not the sub report's maxAlerts.
        LogicAlert[] alerts = model.getAlertHandler().getAllAlerts(start, end, -1L);
        if(alerts != null) {
            for(int i = 0; i < alerts.length; i++) {
                // Alerts whose paradigm id is not in transMap are counted here but never read
                // back, so they add to no total.
                Long l = (Long)map.get(alerts[i].getEntityParadigmId());
                if(l == null)
                    l = new Long(0);
                l = new Long(l.longValue() + 1);
                map.put(alerts[i].getEntityParadigmId(), l);
            }
        }
        Iterator iter = transMap.values().iterator();
        while(iter.hasNext()) {
            AlertSummaryResult summaryResult = (AlertSummaryResult)iter.next();
            AlertSummaryTimeResult timeResult = createTimeResult();
            timeResult.setStartTime(start);
            timeResult.setEndTime(end);
            Long l = (Long)map.get(summaryResult.getId());
            timeResult.setTotal((l == null) ? 0 : l.longValue());
            // Each frame count goes into both the transaction's running total and the runtime's
            // grand total; counts of 3 and 0 for two transactions raise the grand total by 3.
            summaryResult.setTotal(summaryResult.getTotal() + timeResult.getTotal());
            result.setTotal(result.getTotal() + timeResult.getTotal());
            summaryResult.addFrameResult(timeResult);
        }
    }


    /**
     * Writes only when the handler returns an array; on null no file is saved and no path is set.
     * The file is written at an absolute path, under the working directory when there is no base
     * file, but only the bare name alerts.xml is stored, so readers resolve it against the base
     * file.
     */
    protected void createAlerts(JobStatus jobStatus,
                               TransactionTypeViewModel model,
                                AlertsSummarySubReport subReport,
                                long start,
                                long end,
                                AlertsSummarySubReportRuntime result,
                                DataSessionRuntime dsr) {
        LogicAlert[] alerts = model.getAlertHandler().getAllAlerts(start, end,
            subReport.getMaxAlerts());
        if(alerts != null) {
            LogicAlertResults results = new LogicAlertResults();
            setAlerts(results, alerts, model);
            String alertsPath = "alerts.xml";
            File f = (result.getBaseFile() == null) ? new File(alertsPath) : new File(result.getBaseFile(),
                alertsPath);
            results.saveAlerts(f.getAbsolutePath());
            result.setAlertsResultPath(alertsPath);
        }
    }


    /**
     * Adds one LogicAlertResult per alert, keeping the order the handler returned them in.
     */
    public void setAlerts(LogicAlertResults results, LogicAlert[] alerts,
        TransactionTypeViewModel model) {
        for(int i = 0; i < alerts.length; i++) {
            LogicAlertResult result = new LogicAlertResult(alerts[i]);
            results.addAlert(result);
        }
    }

}
