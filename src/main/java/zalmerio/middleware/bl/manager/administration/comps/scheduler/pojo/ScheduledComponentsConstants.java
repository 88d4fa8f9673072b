/*
 * Three string prefixes, for collection-policy, monitor and data-forwarder names, kept as shared
 * static constants.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

public class ScheduledComponentsConstants {

    public static final String COLLECTION_POLICY_PREFIX = "defaultCollection_";
    public static final String MONITORS_PREFIX          = "monitorId_";
    public static final String DATA_FORWARDER_PREFIX    = "dataForwarder_";

}
