/*
 * Units in which a repeat-every count is measured.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

public enum RepeatEveryTimeUnit {
    SECONDS,
    MINUTES,
    HOURS
}
