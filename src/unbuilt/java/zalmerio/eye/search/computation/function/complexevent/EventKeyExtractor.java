/*
 * Builds a key for a complex event from an event's column values. Each configured strong and weak
 * column string is turned into a meta query, which is cached in a static map shared by all
 * instances, and that query then reads the value from the event. The two resulting column-to-value
 * maps form the key.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;

public class EventKeyExtractor {

    /**
     * Shared across all extractors and threads: a column string is parsed once and its meta query
     * reused; the map is synchronized so concurrent writers are safe.
     */
    public static Map<String, SearchDataMetaQuery> columToMetaQuery = Collections.synchronizedMap(new HashMap<>());
    private final ComplexEventInfo complexEventInfo;

    public EventKeyExtractor(ComplexEventInfo info) {
        complexEventInfo = info;
    }

    /**
     * A non-empty custom condition always ends in a ComplexEventException, before any column is
     * read.
     */
    public ComplexEventKey extractKeyFromEvent(SearchDataModelEvent event) {
        if (StringUtils.isNotEmpty(complexEventInfo.getCustomCondition())) {
            return handleCustomBehaviour();
        }
        Map<String, String> columnsToValues = getColumnsToValues(event, complexEventInfo.getStrongColumnNameQueries());
        Map<String, String> columnsToValuesWeak = getColumnsToValues(event, complexEventInfo.getWeakColumnNameQueries());
        // Returns null when neither the strong nor the weak columns yield a value; otherwise
        // either map may still be null or empty inside the key.
        if ((columnsToValues == null || columnsToValues.isEmpty()) && (columnsToValuesWeak == null || columnsToValuesWeak.isEmpty())) {
            return null;
        }
        return new ComplexEventKey(columnsToValues, columnsToValuesWeak);
    }


    /**
     * Returns null when no columns are given, otherwise an insertion-ordered map of trimmed values
     * in the iteration order of relevantColumns. For example, a value of " 42 " maps to "42", and
     * a null or empty value is left out. A value of only spaces passes the emptiness check and is
     * stored as an empty string.
     */
    public static Map<String, String> getColumnsToValues(SearchDataModelEvent event, Set<String> relevantColumns) {
        if (relevantColumns == null || relevantColumns.isEmpty()) {
            return null;
        }
        Map<String, String> columnsToValuesWeak = new LinkedHashMap<>();
        for (String column : relevantColumns) {
            SearchDataMetaQuery searchDataMetaQuery = getSearchDataMetaQueryForColumn(column);
            Object dataByMeta = event.getDataByMeta(searchDataMetaQuery);
            if (dataByMeta != null) {
                String value = dataByMeta.toString();
                if (StringUtils.isNotEmpty(value)) {
                    columnsToValuesWeak.put(column, value.trim());
                }
            }
        }
        return columnsToValuesWeak;
    }

    /**
     * Parses a column string once and caches the meta query. If parsing throws, a meta query built
     * directly from the raw column string is cached instead, so the failing parse is not retried.
     */
    private static SearchDataMetaQuery getSearchDataMetaQueryForColumn(String column) {
        SearchDataMetaQuery searchDataMetaQuery = columToMetaQuery.get(column);
        if (searchDataMetaQuery == null) {
            try {
                SearchComputationColumnInfo searchComputationColumnInfo = new SearchComputationColumnInfo();
                searchComputationColumnInfo.setCheckForAnd(true);
                searchComputationColumnInfo.parseColumnInfo(column, null);
                searchDataMetaQuery =  searchComputationColumnInfo.getMetaQuery();
            } catch (Exception e) {
                searchDataMetaQuery = new SearchDataMetaQuery(column);
            }
            columToMetaQuery.put(column, searchDataMetaQuery);
        }
        return searchDataMetaQuery;
    }

    private ComplexEventKey handleCustomBehaviour() {
        throw new ComplexEventException("not implemented");
    }
}
