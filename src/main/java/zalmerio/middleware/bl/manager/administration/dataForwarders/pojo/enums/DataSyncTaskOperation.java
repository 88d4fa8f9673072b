/*
 * Declares two data sync task operations: EXECUTE and DELETE.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.enums;

public enum DataSyncTaskOperation {

    EXECUTE,
    DELETE;

}
