/*
 * Active or inactive flag of a schedule; SchedulerComponent leaves it null until set.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums;

public enum SchedulerState {
    ACTIVE, INACTIVE
}
