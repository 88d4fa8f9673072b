/*
 * Enumerates the ways a complex-event flow can be viewed, each with a lowercase key, a display
 * label, two icon class names and an optional meta query. A static map built from the keys turns a
 * configured or user-supplied string into a constant, and getDefault resolves the configured
 * default through that same lookup.
 */
package zalmerio.eye.search.context.cep;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.GroupsEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.IdsComplexEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.data.SearchDataMetaQuery;

public enum CEPFlowViewMode {
    /**
     * AUTO carries no label, icons or meta query, so its getters return null.
     */
    AUTO("auto", null, null, null, null),
    GROUPS("groups", "Groups", "gi-group-icon", "gi-group-node-icon", GroupsEnrichment.GROUPS_ENRICHMENT_META_QUERY),
    LOGS("logs", "Logs", "gi-log-icon", "gi-log-node-icon", LogInfoBasedEnrichment.LOG_META_QUERY),
    HOSTS("hosts", "Hosts", "gi-host-icon", "gi-host-node-icon", LogInfoBasedEnrichment.HOSTS_META_QUERY),
    IDS("ids", "IDs", "gi-id-icon", "gi-id-node-icon", IdsComplexEventEnrichment.IDS_ENRICHMENT_META_QUERY);

    private final String type;
    private final String displayName;
    private final String icon;
    private final String detailedIcon;
    private final SearchDataMetaQuery metaQuery;

    private static final Map<String, CEPFlowViewMode> inverseMap = new HashMap<>();

    static {
        // Java runs this block after every constant exists, so all five keys are in the map before
        // any outside lookup.
        for (CEPFlowViewMode viewMode : CEPFlowViewMode.values()) {
            inverseMap.put(viewMode.getValue(), viewMode);
        }
    }

    /**
     * The lookup ignores case because the keys are lowercase: "Hosts" yields HOSTS, while null or
     * an unknown name yields null.
     */
    public static CEPFlowViewMode getCepFlowViewMode(String name) {
        if (name == null)
            return null;
        return inverseMap.get(name.toLowerCase());
    }

    public String getValue() {
        return type;
    }

    CEPFlowViewMode(String type, String displayName, String icon, String detailedIcon, SearchDataMetaQuery metaQuery) {
        this.type = type;
        this.displayName = displayName;
        this.icon = icon;
        this.detailedIcon = detailedIcon;
        this.metaQuery = metaQuery;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getDetailedIcon() {
        return detailedIcon;
    }

    /**
     * Returns a shallow copy, so callers can edit it without altering the query shared by the
     * constant, though its nested arrays are still shared.
     */
    public SearchDataMetaQuery getMetaQuery() {
        return metaQuery != null ? metaQuery.clone() : null;
    }

    /**
     * If the configured value is not a known key, this returns null rather than AUTO.
     */
    public static CEPFlowViewMode getDefault() {
        return getCepFlowViewMode(Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.defaultCepFlowViewMode", AUTO.getValue()));
    }
}
