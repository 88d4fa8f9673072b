/*
 * Six monitor status values, from success and failure to initialized and empty.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums;

public enum MonitorStatus
{
    SUCCESS,
    FAILURE,
    NA,
    ERROR,
    INITIALIZED,
    EMPTY;
}
