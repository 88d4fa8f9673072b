/*
 * Tells whether a data sync is idle or running.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo.enums;

public  enum DataSyncStatus{
    IDLE,
    RUNNING
}
