/*
 * Declares three data sync task statuses: ENABLED, DISABLED, PAUSED.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.enums;

public enum DataSyncTaskStatus {

    ENABLED,
    DISABLED,
    PAUSED;

}
