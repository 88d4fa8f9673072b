/*
 * Pulls log-related values (log ids, hosts, log names and app tags) onto complex events and their
 * routine events. A config lists which keys to fill eagerly. init sets that config,
 * enrichRoutineEventMap reads raw "ext." meta from each routine event, and enrichFromScratchMap
 * merges those per-routine values up to the complex event, falling back to source-event log ids.
 * Hosts, log names and app tags can instead be derived on demand by lazyEnrichFromScratch from the
 * stored log ids. The two static maps turn short keys into the meta queries used for reading
 * values and for addressing results.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.eye.search.common.LogInfoUtil;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexRoutineEventEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelDataRefEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.util.StringUtil;

public class LogInfoBasedEnrichment extends ComplexRoutineEventEnrichment {

    /**
     * Returned by getEnrichmentKey; it is separate from the short keys below, which name the
     * individual values this enrichment produces.
     */
    public static final String KEY = "logInfoKey";

    /**
     * Short keys used in the config's eager lists, in complex-event extra meta and as lookup keys
     * into the two static maps.
     */
    public static final String LOG_IDS = "logids";
    public static final String LOG = "log";
    public static final String HOSTS = "hosts";
    public static final String APP_TAGS = "apptags";

    /**
     * Raw meta queries that read a source value from a routine event; in this class they are
     * reached only through keyToMetaQuery in enrichRoutineEventMap.
     */
    public static final SearchDataMetaQuery LOG_IDS_META_QUERY = new SearchDataMetaQuery("ext.log id");
    public static final SearchDataMetaQuery HOSTS_META_QUERY = new SearchDataMetaQuery("ext.host");
    public static final SearchDataMetaQuery LOG_META_QUERY = new SearchDataMetaQuery("ext.log");
    public static final SearchDataMetaQuery APP_TAGS_META_QUERY = new SearchDataMetaQuery("ext.app");

    /**
     * Each query is built from the CEP prefix, then the CEP meta prefix, then the short key, and
     * is exposed through getEnrichmentMetaQuery.
     */
    public static final SearchDataMetaQuery LOG_IDS_ENRICHMENT_META_QUERY =
        new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + LOG_IDS);
    public static final SearchDataMetaQuery HOSTS_ENRICHMENT_META_QUERY =
        new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + HOSTS);
    public static final SearchDataMetaQuery LOG_ENRICHMENT_META_QUERY =
        new SearchDataMetaQuery(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + LOG);
    public static final SearchDataMetaQuery APP_TAGS_ENRICHMENT_META_QUERY = new SearchDataMetaQuery(
        SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + APP_TAGS);

    public static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Both maps are filled once by the static block below; a key with no entry yields null from
     * either map.
     */
    public static Map<String, SearchDataMetaQuery> keyToMetaQuery = new HashMap<>();
    public static Map<String, SearchDataMetaQuery> keyToEnrichmentMetaQuery = new HashMap<>();

    /**
     * Set only by init and null until a config object or parsable JSON arrives; both eager methods
     * iterate its lists.
     */
    protected LogInfoBaseConfig config;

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

    @Override
    public String getEnrichmentKey() {
        return KEY;
    }

    /**
     * Returns null for anything other than the four short keys.
     */
    public static SearchDataMetaQuery getEnrichmentMetaQuery(String key) {
        return keyToEnrichmentMetaQuery.get(key);
    }

    @Override
    public void init(Object info) {
        // Accepts the config object itself or its JSON form; any other argument, null or an empty
        // string leaves the current config as it was.
        if (info instanceof LogInfoBaseConfig) {
            config = (LogInfoBaseConfig) info;
        } else if (info instanceof String && StringUtil.isNotEmpty((String) info)) {
            String infoAsStr = (String) info;
            try {
                // A parse failure keeps whatever config was set before, which may still be null.
                config = objectMapper.readValue(infoAsStr, LogInfoBaseConfig.class);
            } catch (Exception e) {
                // an unparsable configuration is ignored
            }
        }
    }

    /**
     * Both update modes are supported, so callers may write results onto routine events as well as
     * complex events.
     */
    @Override
    public boolean canEnrichAndUpdateRoutineEvent() {
        return true;
    }

    @Override
    public boolean canEnrichAndUpdateComplexEvent() {
        return true;
    }

    @Override
    public Map<String, Serializable> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent, boolean canEnrichAndUpdate) {
        // With the inherited isEnabled flag off, nothing is read or written and null is returned.
        if (!isEnabled) {
            return null;
        }
        Map<String, Serializable> keyToSerialiazble = null;
        long time= routineEvent.getTime();
        for (String eagerKey : config.getEagerRoutineEvent()) {
            // The config may name keys by alias. The alias is resolved to the short key used for
            // the meta lookup, but the result map stays keyed by the alias as written in the
            // config.
            String key=ComplexEventEnrichmentsHelper.getInstance().getDisplayNameFromAlias(eagerKey);
            // Aliases that resolve to an empty name are skipped.
            if(!StringUtil.isNotEmpty(key))
                continue;
            Serializable dataForRoutineEvent = MetaQueryHelper.getDataForRoutineEvent(routineEvent, keyToMetaQuery.get(key));
            if (dataForRoutineEvent != null) {
                // The map is created lazily, so the method returns null rather than an empty map
                // when no key yields data.
                if (keyToSerialiazble == null) {
                    keyToSerialiazble = new HashMap<>();
                }
                // Each value is wrapped together with the routine event's time.
                keyToSerialiazble.put(eagerKey, new EnrichmentValueTimeWrapper<>(dataForRoutineEvent, time));
            }
        }
        // In update mode the values are also written into the routine event's enrichment map; the
        // map is returned in both modes.
        if (canEnrichAndUpdate && MapUtils.isNotEmpty(keyToSerialiazble)) {
            putAllToRoutineEnrichmentMap(routineEvent, keyToSerialiazble);
        }
        return keyToSerialiazble;
    }

    @Override
    protected Map<String, Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent, boolean canEnrichAndUpdate) {
        if (!isEnabled) {
            return null;
        }
        Map<String, Serializable> keyToSerialiazble = null;
        for (String eagerKey : config.getEagerComplexEvent()) {
            // Combines the values stored under this key across the complex event's routine events;
            // null means none carried it.
            Serializable dataForRoutineEvent = ComplexEventEnrichmentsUtil.getMergedWrappers(complexEvent, eagerKey, null);
            // log ids not present on the routine events are collected from the nodes' source events
            if (dataForRoutineEvent == null && LOG_IDS.equals(eagerKey)) {
                dataForRoutineEvent = getLogIdWrappers(complexEvent);
            }
            if (dataForRoutineEvent != null) {
                // In update mode, values go straight onto the complex event and are never added to
                // the returned map, so the result is null in that mode. Otherwise they are
                // collected and returned.
                if (canEnrichAndUpdate) {
                    addToEnrichmentMapFromComplexEvent(complexEvent, eagerKey, dataForRoutineEvent);
                } else {
                    if (keyToSerialiazble == null) {
                        keyToSerialiazble = new HashMap<>();
                    }
                    keyToSerialiazble.put(eagerKey, dataForRoutineEvent);
                }
            }
        }
        return keyToSerialiazble;
    }

    /**
     * Only nodes that are routine events whose source is a data-ref or record event contribute a
     * log id. Each id is wrapped with its node's time and merged into a string-keyed map. Returns
     * null when no id is found, the bare wrapper when one entry remains, and otherwise a
     * collection, so callers must accept either shape.
     */
    protected Serializable getLogIdWrappers(SearchDataModelComplexEvent complexEvent) {
        ArrayList<SearchDataModelNodeEvent> nodes = complexEvent.getNodes();
        Map<String, EnrichmentAbstractValueWrapper<String>> valueToWrapper = new HashMap<>();
        for (SearchDataModelNodeEvent node : nodes) {
            String logId = null;
            if (node instanceof SearchDataModelComplexRoutineEvent) {
                SearchDataModelComplexRoutineEvent routineEvent = (SearchDataModelComplexRoutineEvent) node;
                SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
                if (sourceEvent instanceof SearchDataModelDataRefEvent) {
                    SearchDataModelDataRefEvent refEvent = (SearchDataModelDataRefEvent) sourceEvent;
                    logId = refEvent.getLogId();
                } else if (sourceEvent instanceof SearchDataModelRecordEvent) {
                    SearchDataModelRecordEvent recordEvent = (SearchDataModelRecordEvent) sourceEvent;
                    logId = recordEvent.getRecResult().getLogId();
                }
            }
            if (logId != null) {
                ComplexEventEnrichmentsUtil.updateWithOneWrapper(new EnrichmentValueTimeWrapper<>(logId, node.getTime()), valueToWrapper);
            }
        }
        Collection<EnrichmentAbstractValueWrapper<String>> wrappers = valueToWrapper.values();
        if (CollectionUtils.isEmpty(wrappers)) {
            return null;
        }
        if (wrappers.size() == 1) {
            return (Serializable) wrappers.iterator().next();
        }
        return (Serializable) ComplexEventEnrichmentsUtil.getSerializableCollection(ComplexEventEnrichmentsUtil.useSetForComplexEventCollection,
            wrappers);
    }

    /**
     * Derives hosts, log names or app tags on demand from the log ids already stored on the
     * complex event. Any other extKey, including the log id key itself, yields null.
     */
    @Override
    public Object lazyEnrichFromScratch(SearchDataModelComplexEvent complexEvent, String extKey) {
        if (!isEnabled) {
            return null;
        }
        // Switching on a null String throws NullPointerException, so a null key is turned away
        // first.
        if (extKey == null) {
            return null;
        }
        // loadValuesForExtKey treats this value as either a collection of wrappers or a single
        // wrapper.
        Object logIdsObj = complexEvent.getComplexInfo().getExtraMeta().get(LOG_IDS);

        switch (extKey) {
            case HOSTS:
                return loadValuesForExtKey(complexEvent, extKey, logIdsObj, LogInfoUtil.funcToExtractHost);

            case LOG:
                return loadValuesForExtKey(complexEvent, extKey, logIdsObj, LogInfoUtil.funcToExtractLogName);
            case APP_TAGS:

                return loadValuesForExtKey(complexEvent, extKey, logIdsObj, LogInfoUtil.funcToExtractAppTag);
        }
        return null;
    }

    /**
     * A non-empty collection already stored under extKey wins and is returned as is. Otherwise
     * each log id wrapper is cloned with its value replaced by the extracted name, and clones
     * sharing a name are merged: log ids L1 and L2 on host H give one wrapper with value H built
     * from both. A lone wrapper gives one clone; an empty collection, a missing value or any other
     * type gives null.
     */
    private static Object loadValuesForExtKey(SearchDataModelComplexEvent complexEvent, String extKey, Object logIdsObj,
        Function<Object, String> func) {
        Object valuesObj = complexEvent.getComplexInfo().getExtraMeta().get(extKey);
        if (valuesObj instanceof Collection<?>) {
            Collection<?> values = (Collection<?>) valuesObj;
            if (!values.isEmpty()) {
                return values;
            }
        }
        if (logIdsObj instanceof Collection<?>) {
            Collection<?> logIds = (Collection<?>) logIdsObj;
            if (!logIds.isEmpty()) {
                Map<String, EnrichmentAbstractValueWrapper<String>> enrichmentNameToWrappers = new HashMap<>();
                for (Object logIdObj : logIds) {
                    // Elements that are not wrappers are skipped without notice.
                    if (logIdObj instanceof EnrichmentAbstractValueWrapper) {
                        EnrichmentAbstractValueWrapper<String> clonedEnrichment =
                            getClonedEnrichment((EnrichmentAbstractValueWrapper<?>) logIdObj, func);
                        if (clonedEnrichment != null && clonedEnrichment.getValue() != null) {
                            EnrichmentAbstractValueWrapper<String> existing =
                                enrichmentNameToWrappers.get(clonedEnrichment.getValue());
                            if (existing != null) {
                                clonedEnrichment = ComplexEventEnrichmentsUtil.inflateAndMergeWrappers(clonedEnrichment, existing);
                            }
                            enrichmentNameToWrappers.put(clonedEnrichment.getValue(), clonedEnrichment);
                        }
                    }
                }
                // Unlike getLogIdWrappers, a single surviving wrapper is still returned inside a
                // collection.
                return ComplexEventEnrichmentsUtil.getSerializableCollection(false, enrichmentNameToWrappers.values());
            }
        }
        if (logIdsObj instanceof EnrichmentAbstractValueWrapper<?>) {
            EnrichmentAbstractValueWrapper<?> enrichmentAbstractValueWrapper = (EnrichmentAbstractValueWrapper<?>) logIdsObj;
            return getClonedEnrichment(enrichmentAbstractValueWrapper, func);
        }
        return null;
    }

    /**
     * The extractor receives the whole original wrapper, not just its value. If it returns null,
     * the clone keeps the original log id as its value, so loadValuesForExtKey groups it under
     * that id.
     */
    private static EnrichmentAbstractValueWrapper<String> getClonedEnrichment(
        EnrichmentAbstractValueWrapper<?> enrichmentAbstractValueWrapper, Function<Object, String> func) {
        EnrichmentAbstractValueWrapper<String> cloned =
            (EnrichmentAbstractValueWrapper<String>) enrichmentAbstractValueWrapper.clone();
        String apply = func.apply(enrichmentAbstractValueWrapper);
        if (apply != null) {
            cloned.setValue(apply);
        }
        return cloned;
    }

}
