package zalmerio.eye.search.shredder.models;

/**
 * Status for update result actions.
 */
public enum ExternalSearchDataModelStatusAction {

    /** No action needed - data can be fully taken from cache. */
    COMPLETED,
    /** Only part of data is outdated and can be merged with the new analysis */
    PARTIAL_COMPLETED,
    /** Need default engine request in order to detect what data needs to be updated. */
    NEED_FULL_RUN,
    /** Many data needs to be updated, small update request should be run recursively until all data is updated. */
    NEED_LONG_RUN

}
