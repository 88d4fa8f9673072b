/*
 * Holds the settings of a complex event search on top of the inherited transaction settings:
 * column-name query sets, start, end and custom condition strings, flags, and enrichment requests.
 * update compiles the start and end condition strings into filter wrappers for a user context and
 * turns on time-frame support, so the wrapper getters return null until update has run with
 * non-empty conditions. addRealNames builds a map from prefixed column names to sets of real
 * names, and getEnrichments turns the enrichment requests into a sorted list of column
 * descriptors. The transient fields hold runtime state that Java serialization does not carry.
 */
package zalmerio.eye.search.data.impl.complexevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;

public class ComplexEventInfo extends TransactionInfo {
    private static final long serialVersionUID = -4243523211524270028L;
    public static final String ANY_LOG_TYPE = "*";
    /**
     * getEnrichments marks a request as a system enrichment when its explicit name is one of
     * these, not only when it has no name.
     */
    public static final Set<String> DEFAULT_SYSTEM_ENRICHMENTS = Set.of("name", "groups", "type");

    /**
     * These sets stay null until a setter fills them, and their getters return null rather than an
     * empty set, so callers must handle null.
     */
    protected HashSet<String> strongColumnNameQueries = null;
    protected HashSet<String> weakColumnNameQueries = null;
    protected HashSet<String> groupColumnNameQueries = null;
    protected HashSet<String> typeColumnNameQueries = null;
    protected HashSet<String> nameColumnNameQueries = null;

    protected String customCondition = null;
    protected String startCondition = null;
    protected String endCondition = null;

    protected String includeInStatisticsQueryFilter = null;

    protected boolean changesOnly = false;
    protected boolean runParallel = false;
    protected long limitTimeFromStart = -1L;
    /**
     * Kept out of JSON on both the field and the setter; the list starts empty, so getEnrichments
     * returns an empty list when nothing is added.
     */
    @JsonIgnore
    protected List<EnrichmentBuilderRequest> enrichmentBuilderRequestList = new ArrayList<>();
    protected transient TransactionQueryFilterWrapper startQueryFilterWrapper = null;
    protected transient TransactionQueryFilterWrapper endQueryFilterWrapper = null;
    protected transient MetaDataEnrichment metaDataEnrichment;
    /**
     * Keys carry the CEP prefix that addRealNames prepends, and each value is a HashSet created on
     * first add, so duplicate real names collapse.
     */
    protected transient Map<String, Collection<String>> colNameToRealNames = new HashMap<>();

    /**
     * Each wrapper is rebuilt from its condition string on every call. A null or empty condition
     * leaves any earlier wrapper in place rather than clearing it. An exception from a wrapper's
     * update propagates, and then time-frame support is not switched on.
     */
    public void update(UserContext userContext) throws Exception {
        if (StringUtils.isNotEmpty(startCondition)) {
            startQueryFilterWrapper = new TransactionQueryFilterWrapper(startCondition);
            startQueryFilterWrapper.update(userContext);
        }
        if (StringUtils.isNotEmpty(endCondition)) {
            endQueryFilterWrapper = new TransactionQueryFilterWrapper(endCondition);
            endQueryFilterWrapper.update(userContext);
        }
        setSupportTimeFrames(true);
    }

    /**
     * Returns without touching the map when the column is null or no names are given; otherwise it
     * delegates to the collection form.
     */
    public void addRealNames(String colName, String... realNames) {
        if (colName == null || ArrayUtils.isEmpty(realNames)) {
            return;
        }
        addRealNames(colName, Arrays.asList(realNames));
    }

    public void addRealNames(String colName, Collection<String> realNames) {
        if (colName == null || CollectionUtils.isEmpty(realNames)) {
            return;
        }
        // compute keeps an existing set or creates an empty HashSet, so calls for the same column
        // merge. Example: addRealNames("a", "x") then addRealNames("a", "x", "y") leaves the
        // prefixed "a" mapped to {x, y}.
        Collection<String> existing = colNameToRealNames.compute(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + colName, (k, v) -> v == null ? new HashSet<>() : v);
        existing.addAll(realNames);
    }

    /**
     * A request of type "logInfoKey" expands into one entry per value of
     * LogInfoBasedEnrichment.keyToEnrichmentMetaQuery, each flagged default and system. Any other
     * request yields exactly one entry. A request with a null type throws NullPointerException at
     * the equals check.
     */
    public List<EnrichmentPojo> getEnrichments() {
        List<EnrichmentPojo> result = new ArrayList<>();
        for (EnrichmentBuilderRequest r : enrichmentBuilderRequestList) {
            if (r.getEnrichmentType().equals("logInfoKey")) {
                LogInfoBasedEnrichment.keyToEnrichmentMetaQuery.values().forEach(value -> result.add(new EnrichmentPojo(value.getColumnName(), true, true)));
            } else {
                // A non-empty name wins over the type, and then the CEP prefix and the meta prefix
                // are put in front. Example: a request of type "name" with no name gives the
                // column CEP prefix + meta prefix + "name".
                String columnName = StringUtil.isNotEmpty(r.getEnrichmentName()) ? r.getEnrichmentName() : r.getEnrichmentType();
                columnName = SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + SearchDataModelComplexEvent.CEP_META_PREFIX_NAME_WITH_SEPARATOR + columnName;
                // An unnamed request is always system. Example: a request named "groups" is
                // system, while one named "latency" is not.
                boolean isSystem = StringUtil.isEmpty(r.getEnrichmentName()) || DEFAULT_SYSTEM_ENRICHMENTS.contains(r.getEnrichmentName());
                result.add(new EnrichmentPojo(columnName, r.isDefaultEnrichments(), isSystem));
            }
        }
        // Case-insensitive sort by column name, so the result order does not follow the request
        // order and expanded log-info entries can mix with the others.
        result.sort((l, r) -> l.columnName().compareToIgnoreCase(r.columnName()));
        return result;
    }

    public HashSet<String> getStrongColumnNameQueries() {
        return strongColumnNameQueries;
    }

    public HashSet<String> getWeakColumnNameQueries() {
        return weakColumnNameQueries;
    }

    public HashSet<String> getGroupColumnNameQueries() {
        return groupColumnNameQueries;
    }

    public HashSet<String> getTypeColumnNameQueries() {
        return typeColumnNameQueries;
    }

    public HashSet<String> getNameColumnNameQueries() {
        return nameColumnNameQueries;
    }

    public String getCustomCondition() {
        return customCondition;
    }

    public String getStartCondition() {
        return startCondition;
    }

    public String getEndCondition() {
        return endCondition;
    }

    public String getIncludeInStatisticsQueryFilter() {
        return includeInStatisticsQueryFilter;
    }

    public boolean isChangesOnly() {
        return changesOnly;
    }

    public boolean isRunParallel() {
        return runParallel;
    }

    public long getLimitTimeFromStart() {
        return limitTimeFromStart;
    }

    public List<EnrichmentBuilderRequest> getEnrichmentBuilderRequestList() {
        return enrichmentBuilderRequestList;
    }

    public TransactionQueryFilterWrapper getStartQueryFilterWrapper() {
        return startQueryFilterWrapper;
    }

    public TransactionQueryFilterWrapper getEndQueryFilterWrapper() {
        return endQueryFilterWrapper;
    }

    public MetaDataEnrichment getMetaDataEnrichment() {
        return metaDataEnrichment;
    }

    /**
     * Returns the live map, so changes made through it are seen by addRealNames and the reverse.
     */
    public Map<String, Collection<String>> getColNameToRealNames() {
        return colNameToRealNames;
    }

    public void setStrongColumnNameQueries(HashSet<String> strongColumnNameQueries) {
        this.strongColumnNameQueries = strongColumnNameQueries;
    }

    public void setWeakColumnNameQueries(HashSet<String> weakColumnNameQueries) {
        this.weakColumnNameQueries = weakColumnNameQueries;
    }

    public void setGroupColumnNameQueries(HashSet<String> groupColumnNameQueries) {
        this.groupColumnNameQueries = groupColumnNameQueries;
    }

    public void setTypeColumnNameQueries(HashSet<String> typeColumnNameQueries) {
        this.typeColumnNameQueries = typeColumnNameQueries;
    }

    public void setNameColumnNameQueries(HashSet<String> nameColumnNameQueries) {
        this.nameColumnNameQueries = nameColumnNameQueries;
    }

    public void setCustomCondition(String customCondition) {
        this.customCondition = customCondition;
    }

    public void setStartCondition(String startCondition) {
        this.startCondition = startCondition;
    }

    public void setEndCondition(String endCondition) {
        this.endCondition = endCondition;
    }

    public void setIncludeInStatisticsQueryFilter(String includeInStatisticsQueryFilter) {
        this.includeInStatisticsQueryFilter = includeInStatisticsQueryFilter;
    }

    public void setChangesOnly(boolean changesOnly) {
        this.changesOnly = changesOnly;
    }

    public void setRunParallel(boolean runParallel) {
        this.runParallel = runParallel;
    }

    public void setLimitTimeFromStart(long limitTimeFromStart) {
        this.limitTimeFromStart = limitTimeFromStart;
    }

    @JsonIgnore
    public void setEnrichmentBuilderRequestList(List<EnrichmentBuilderRequest> enrichmentBuilderRequestList) {
        this.enrichmentBuilderRequestList = enrichmentBuilderRequestList;
    }

    public void setStartQueryFilterWrapper(TransactionQueryFilterWrapper startQueryFilterWrapper) {
        this.startQueryFilterWrapper = startQueryFilterWrapper;
    }

    public void setEndQueryFilterWrapper(TransactionQueryFilterWrapper endQueryFilterWrapper) {
        this.endQueryFilterWrapper = endQueryFilterWrapper;
    }

    public void setMetaDataEnrichment(MetaDataEnrichment metaDataEnrichment) {
        this.metaDataEnrichment = metaDataEnrichment;
    }

    /**
     * addRealNames later calls compute on this map and addAll on its value collections, so the map
     * given here must be non-null and modifiable.
     */
    public void setColNameToRealNames(Map<String, Collection<String>> colNameToRealNames) {
        this.colNameToRealNames = colNameToRealNames;
    }

    /**
     * One output row of getEnrichments: the prefixed column name, whether the enrichment is a
     * default one, and whether it counts as a system enrichment.
     */
    public record EnrichmentPojo(String columnName, boolean isDefaultEnrichment, boolean isSystem) {}
}
