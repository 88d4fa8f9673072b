/*
 * Builds a ComplexEventKey for an event from the values it holds in the strong and weak columns
 * configured in a ComplexEventInfo. Each column string is turned into a SearchDataMetaQuery once
 * and then kept in a static map shared by every instance, so later lookups skip parsing. Values
 * are read through those queries, trimmed, and gathered into sets, so the finished key keeps only
 * distinct values and drops the column names.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
     * Shared across all instances and threads as a synchronized HashMap; entries are only ever added, one
     * per distinct column string, so it grows with the number of column names seen.
     */
    public static Map<String, SearchDataMetaQuery> columToMetaQuery = Collections.synchronizedMap(new HashMap<String, SearchDataMetaQuery>());




    private final ComplexEventInfo complexEventInfo;

    public EventKeyExtractor(ComplexEventInfo info) {
        this.complexEventInfo = info;
    }



    /**
     * Returns null only when both the strong and the weak columns give no non-blank value; one
     * value on either side is enough to build a key.
     */
    public ComplexEventKey extractKeyFromEvent(SearchDataModelEvent event) {



        if (StringUtils.isNotEmpty(this.complexEventInfo.getCustomCondition())) {


            return handleCustomBehaviour();


        }

        Map<String, String> columnsToValues = getColumnsToValues(event, this.complexEventInfo.getStrongColumnNameQueries());

        Map<String, String> columnsToValuesWeak = getColumnsToValues(event, this.complexEventInfo.getWeakColumnNameQueries());


        if ((columnsToValues == null || columnsToValues.isEmpty()) &&
                (columnsToValuesWeak == null || columnsToValuesWeak.isEmpty())) {

            return null;
        }


        return createComplexEventKeyFromColumnsToValues(columnsToValues, columnsToValuesWeak);
    }

    /**
     * Only the values are kept, as sets. For example, strong {"a":"42","b":"42"} with weak null
     * gives a key of strong {"42"} and weak null. A null or empty map becomes a null set rather
     * than an empty one.
     */
    public static ComplexEventKey createComplexEventKeyFromColumnsToValues(Map<String, String> columnsToValues, Map<String, String> columnsToValuesWeak) {
        Set<String> keySetLocal = null;
        Set<String> keySetWeakLocal = null;
        if (columnsToValues != null && !columnsToValues.isEmpty()) {
            keySetLocal = new HashSet<>(columnsToValues.values());
        }

        if (columnsToValuesWeak != null && !columnsToValuesWeak.isEmpty()) {
            keySetWeakLocal = new HashSet<>(columnsToValuesWeak.values());
        }
        return new ComplexEventKey(keySetLocal, keySetWeakLocal);
    }

    /**
     * Returns null when no columns are given, but returns an empty map when columns exist and none
     * of them has a value. The LinkedHashMap keeps the iteration order of the given set.
     */
    public static Map<String, String> getColumnsToValues(SearchDataModelEvent event, Set<String> originalColumns) {

        if (originalColumns == null || originalColumns.isEmpty()) {
            return null;
        }

        Map<String, String> columnsToValues = new LinkedHashMap<String, String>();

        for (String column : originalColumns) {

            SearchDataMetaQuery searchDataMetaQuery = getSearchDataMetaQueryForColumn(column);


            Object dataByMeta = event.getDataByMeta(searchDataMetaQuery);
            if (dataByMeta != null) {
                String s = dataByMeta.toString();

                if (s != null) {
                    // Values that are blank after trimming are skipped, and stored values are
                    // trimmed, so "  7 " is kept as "7".
                    String trimmed = s.trim();
                    if (!trimmed.isEmpty()) {
                        columnsToValues.put(column, trimmed);
                    }
                }
            }
        }

        return columnsToValues;
    }

    /**
     * The lookup is shared by all threads through the static synchronized map; a column is parsed
     * only on its first miss.
     */
    private static SearchDataMetaQuery getSearchDataMetaQueryForColumn(String column) {
        SearchDataMetaQuery searchDataMetaQuery = columToMetaQuery.get(column);
        if (searchDataMetaQuery == null) {

            try {

                SearchComputationColumnInfo searchComputationColumnInfo = new SearchComputationColumnInfo();
                // Set before parsing so that the parser reads the column string with AND handling
                // enabled.
                searchComputationColumnInfo.setCheckForAnd(true);
                searchComputationColumnInfo.parseColumnInfo(column, null);

                searchDataMetaQuery = searchComputationColumnInfo.getMetaQuery();


            } catch (Exception e) {


                // If the column string cannot be parsed, a query built directly from the raw
                // column string is used instead.
                searchDataMetaQuery = new SearchDataMetaQuery(column);


            }
            // Both parsed and fallback queries are cached, so a column that fails to parse is not
            // parsed again.
            columToMetaQuery.put(column, searchDataMetaQuery);
        }
        return searchDataMetaQuery;
    }

    private ComplexEventKey handleCustomBehaviour() {
        throw new ComplexEventException("not implemented");
    }


}
