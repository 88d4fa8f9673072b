/*
 * Names the five actions that can be requested on a data sync.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo.enums;

@Deprecated
public enum DataSyncOperation {

    EXECUTE,
    DELETE,
    FORCE_DATA_SYNC_ALL,
    FORCE_DATA_SYNC_CHECKSUM_MISMATCH,
    RECONSTRUCT_CONFIGURATION,
}
