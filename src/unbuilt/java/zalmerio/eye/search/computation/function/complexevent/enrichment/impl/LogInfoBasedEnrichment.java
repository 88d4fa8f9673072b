/*
 * Enriches complex events with log-related attributes: log ids, hosts, log names and app tags.
 * Eager keys, supplied to init as a collection or a comma-separated string, are computed up front.
 * For a routine event, each key is resolved to a display name and read through the matching raw
 * "ext." meta query. For a complex event, the distinct String values stored under each key on its
 * nodes are gathered. Hosts, log names and app tags can also be derived on demand, from the
 * complex event's stored values or, failing those, by looking up each stored log id in the logs
 * and hosts managers.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexRoutineEventEnrichment;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class LogInfoBasedEnrichment extends ComplexRoutineEventEnrichment {

    public static final String KEY = "logInfoKey";

    public static final String LOG_IDS = "logIds";
    public static final String LOG = "log";
    public static final String HOSTS = "hosts";
    public static final String APP_TAGS = "apptags";

    /**
     * Raw meta queries read directly from routine events; keyToMetaQuery selects one of them by
     * key in enrichRoutineEventMap.
     */
    public static final SearchDataMetaQuery LOG_IDS_META_QUERY = new SearchDataMetaQuery("ext.log id");
    public static final SearchDataMetaQuery HOSTS_META_QUERY = new SearchDataMetaQuery("ext.host");
    public static final SearchDataMetaQuery LOG_META_QUERY = new SearchDataMetaQuery("ext.log");
    public static final SearchDataMetaQuery APP_TAGS_META_QUERY = new SearchDataMetaQuery("ext.log");

    /**
     * Each query name is built as the CEP prefix, then the CEP meta prefix, then the key, and is
     * exposed through getEnrichmentMetaQuery.
     */
    public static final SearchDataMetaQuery LOG_IDS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + LOG_IDS);
    public static final SearchDataMetaQuery HOSTS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + HOSTS);
    public static final SearchDataMetaQuery LOG_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + LOG);
    public static final SearchDataMetaQuery APP_TAGS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + APP_TAGS);

    /**
     * Both maps are filled once in the static block below and share the same four keys.
     */
    public static Map<String, SearchDataMetaQuery> keyToMetaQuery = new HashMap<>();
    public static Map<String, SearchDataMetaQuery> keyToEnrichmentMetaQuery = new HashMap<>();

    static {
        keyToMetaQuery.put(LOG_IDS, LOG_IDS_META_QUERY);
        keyToMetaQuery.put(HOSTS, HOSTS_META_QUERY);
        keyToMetaQuery.put(LOG, LOG_META_QUERY);
        keyToMetaQuery.put(APP_TAGS, APP_TAGS_META_QUERY);

        keyToEnrichmentMetaQuery.put(LOG_IDS, LOG_IDS_ENRICHMENT_META_QUERY);
        keyToEnrichmentMetaQuery.put(HOSTS, HOSTS_ENRICHMENT_META_QUERY);
        keyToEnrichmentMetaQuery.put(LOG, LOG_ENRICHMENT_META_QUERY);
        keyToEnrichmentMetaQuery.put(APP_TAGS, APP_TAGS_ENRICHMENT_META_QUERY);
    }

    public String getEnrichmentKey() {
        return KEY;
    }

    public static SearchDataMetaQuery getEnrichmentMetaQuery(String key) {
        // Returns null for any key other than the four registered ones.
        return keyToEnrichmentMetaQuery.get(key);
    }

    protected Collection<String> eagerKeys;

    public void init(Object info) {
        // A collection is used as given, not copied into a new set.
        if (info instanceof Collection) {
            eagerKeys = (Collection<String>) info;
        } else if (info instanceof String && StringUtil.isNotEmpty((String) info)) {
            try {
                // Splits on commas without trimming, so "hosts,log" gives {hosts, log} but "hosts,
                // log" keeps a leading space on the second key.
                eagerKeys = Stream.of(info.toString().split(",")).collect(Collectors.toSet());
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public Map<String, Object> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent) {
        if (!isEnabled) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        // Requires init to have set eagerKeys first; each key maps to a set, which is empty when
        // no node holds a non-empty value for it.
        for (String eagerKey : eagerKeys) {
            Set<String> dataForRoutineEvent = MetaQueryHelper.aggregateValuesFromNodesToSet(complexEvent, eagerKey);
            ret.put(eagerKey, dataForRoutineEvent);
        }
        return ret;
    }

    @Override
    public Object lazyEnrichFromScratch(SearchDataModelComplexEvent complexEvent, String extKey) {
        if (!isEnabled) {
            return null;
        }
        // Every branch that matches a key returns a set, possibly empty, or the stored collection;
        // the result is null only when disabled or when the key matches no branch.
        if (HOSTS.equals(extKey)) {
            Set<String> setHosts = new HashSet<>();
            Object logIds = complexEvent.getComplexInfo().getExtraMeta().get(LOG_IDS);
            Object hosts = complexEvent.getComplexInfo().getExtraMeta().get(HOSTS);
            // Hosts already stored on the complex event take priority; log ids are consulted only
            // when that set is missing or empty.
            if (hosts instanceof Set && !((Set) hosts).isEmpty()) {
                ((Set) hosts).forEach(h -> {
                    setHosts.add((String) h);
                });
            } else if (logIds != null && !((Collection) logIds).isEmpty()) {
                ((Collection<String>) logIds).forEach(logId -> {
                    // Each log id goes from cached host to host info to name; an id with no cached
                    // host or no host info adds nothing, and logs on the same host collapse into
                    // one entry.
                    String cachedHost = HostsManager.getInstance().getCachedHostForLog(logId, false);
                    if (cachedHost != null) {
                        HostInfo hostInfo = HostsManager.getInstance().getHostInfo(cachedHost);
                        if (hostInfo != null) {
                            String hostName = hostInfo.getName();
                            setHosts.add(hostName);
                        }
                    }
                });
            }
            return setHosts;
        } else if (LOG.equals(extKey)) {
            Set<String> logNames = new HashSet<>();
            Object logs = complexEvent.getComplexInfo().getExtraMeta().get(LOG);
            Object logIds = complexEvent.getComplexInfo().getExtraMeta().get(LOG_IDS);
            if (logs instanceof Collection && CollectionUtils.isNotEmpty((Collection) logs)) {
                // The stored collection itself is returned, not the new set.
                return logs;
            } else if (logIds != null && !((Collection) logIds).isEmpty()) {
                ((Collection<String>) logIds).forEach(logId -> {
                    // Log names come from each log's getLbmName, and unknown log ids are skipped.
                    LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
                    if (logInfo != null) {
                        String hostName = logInfo.getLbmName();
                        logNames.add(hostName);
                    }
                });
            }
            return logNames;
        } else if (APP_TAGS.equals(extKey)) {
            Set<String> appTags = new HashSet<>();
            Object logs = complexEvent.getComplexInfo().getExtraMeta().get(APP_TAGS);
            // Tags are looked up through the stored log ids, with each LogInfo contributing its
            // getTags value.
            Object tags = complexEvent.getComplexInfo().getExtraMeta().get(LOG_IDS);
            if (logs instanceof Collection && CollectionUtils.isNotEmpty((Collection) logs)) {
                // The APP_TAGS branch checks the stored APP_TAGS value, so when app tags are present
                // they are returned as they are.
                return logs;
            } else if (tags != null && !((Collection) tags).isEmpty()) {
                ((Collection<String>) tags).forEach(logId -> {
                    LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
                    if (logInfo != null) {
                        String appTag = logInfo.getTags();
                        appTags.add(appTag);
                    }
                });
            }
            return appTags;
        }
        // Any other extKey, including LOG_IDS, yields null.
        return null;
    }

    @Override
    public Map<String, Object> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent) {
        if (!isEnabled) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        for (String eagerKey : eagerKeys) {
            // Eager keys are aliases: the display name resolved here selects the raw query, while
            // the result is stored under the original alias.
            String key = ComplexEventEnrichmentsHelper.getInstance().getDisplayNameFromAlias(eagerKey);
            // Keys whose alias resolves to an empty name are left out of the map entirely.
            if (StringUtil.isNotEmpty(key)) {
                Object dataForRoutineEvent = MetaQueryHelper.getDataForRoutineEvent(routineEvent, keyToMetaQuery.get(key));
                ret.put(eagerKey, dataForRoutineEvent);
            }
        }
        return ret;
    }

}
