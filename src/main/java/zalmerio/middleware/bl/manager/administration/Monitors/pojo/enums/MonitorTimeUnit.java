/*
 * Time units from seconds to days, plus NA and MONITOR_FAILURES.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums;

public enum MonitorTimeUnit
{
    NA,
    SECONDS,
    MINUTES,
    HOURS,
    DAYS,
    MONITOR_FAILURES
}
