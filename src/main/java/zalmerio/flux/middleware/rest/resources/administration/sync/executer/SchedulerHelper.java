/*
 * Keeps the scheduler entry for one data sync in line with its cron expression. Each sync maps to
 * one schedule id, "DataSync-" followed by the sync id. schedule builds a cron trigger and a
 * DataSyncJob that carries the sync id in its job data map, and installs them as one external
 * operation under that schedule id. remove installs an empty operation list under the same id.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.text.ParseException;
import java.util.ArrayList;

import lombok.NonNull;

import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.flux.scheduler.DataSyncJob;

public class SchedulerHelper {

    public static void schedule(@NonNull String dataSyncId, @NonNull String cronExpression) throws ParseException {

        String scheduleId = getScheduleId(dataSyncId);

        XpoCronTrigger cron = new XpoCronTrigger();
        // Example: sync id "42" gives schedule id "DataSync-42" and trigger name
        // "Cron-Trigger-DataSync-42".
        cron.setName("Cron-Trigger-" + scheduleId);
        cron.setCronExpression(cronExpression);

        XpoJobDetails jobDetails = new XpoJobDetails();
        jobDetails.setXpoJob(new DataSyncJob());
        jobDetails.setId(scheduleId);
        // The sync id is stored under the "data-sync-id" key of the job data map, the only place
        // in this operation that names the sync.
        jobDetails.getXpoJobDataMap()
                .put("data-sync-id", dataSyncId);

        XpoScheduledOperation scheduledOperation = new XpoScheduledOperation();
        scheduledOperation.getTriggers().add(cron);
        scheduledOperation.setDetails(jobDetails);
        scheduledOperation.setExternal(true);

        ArrayList<XpoScheduledOperation> scheduledOperations = new ArrayList<>();
        scheduledOperations.add(scheduledOperation);

        SchedulingMgr scheduleMgr = ZalmeRioScheduleFactory.getSchdulingManager();
        // schedule and remove both go through setScheduledOps with the same schedule id; schedule
        // passes a one-element list, and remove passes an empty one.
        scheduleMgr.setScheduledOps(scheduleId, scheduledOperations);
    }

    public static void remove(@NonNull String dataSyncId) {
        String scheduleId = getScheduleId(dataSyncId);
        SchedulingMgr scheduleMgr = ZalmeRioScheduleFactory.getSchdulingManager();
        scheduleMgr.setScheduledOps(scheduleId, new ArrayList());
    }

    public static String getScheduleId(@NonNull String dataSyncId) {
        return "DataSync-" + dataSyncId;
    }
}
