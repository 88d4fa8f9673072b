/*
 * How often a schedule recurs; SchedulerComponent starts at NEVER.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

public enum SchedulerInterval {
    NEVER, DAILY, WEEKLY, MONTHLY
}
