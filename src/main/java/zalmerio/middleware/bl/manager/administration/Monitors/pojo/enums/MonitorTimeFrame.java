/*
 * Two time frame choices: from the last scan, or new data only.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums;

public enum MonitorTimeFrame
{
    FROM_LAST_SCAN,
    NEW_DATA_ONLY
}
