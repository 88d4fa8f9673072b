/*
 * Units for a monitor time frame interval: minutes or hours.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums;

public enum MonitorTimeFrameInterval
{
    MINUTES,
    HOURS
}
