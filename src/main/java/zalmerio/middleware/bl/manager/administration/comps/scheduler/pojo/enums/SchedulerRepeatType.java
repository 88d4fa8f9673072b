/*
 * Repeat mode of a schedule; SchedulerComponent defaults to EVERY_X.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums;

public enum SchedulerRepeatType {
    EVERY_X, DAILY_AT
}
