/*
 * Two values, all monitors or at least one, for group failure.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo.enums;

public enum MonitorGroupFailureMeaning {
    ALL_MONITORS,
    AT_LEAST_ONE
}
