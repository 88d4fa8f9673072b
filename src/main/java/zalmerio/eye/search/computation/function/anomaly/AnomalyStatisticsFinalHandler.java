/*
 * Builds string keys from table rows and maps each key to a table index for anomaly statistics.
 * getRowKey joins the row's values at the configured column indexes; addKeyToIndex and
 * getTableIndex store and look up the index for each key, and dispose empties that map. A
 * confidence column index is also kept, defaulting to -1.
 */
package zalmerio.eye.search.computation.function.anomaly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class AnomalyStatisticsFinalHandler {

    protected List<Integer> columnsIndexes = null;
    protected int confidenceIndex = -1;
    protected Map<String, Integer> keysToIndexesMap = new HashMap<>();

    public List<Integer> getColumnsIndexes() {
        return columnsIndexes;
    }

    public void setColumnsIndexes(List<Integer> columnsIndexes) {
        this.columnsIndexes = columnsIndexes;
    }

    public Map<String, Integer> getKeysToIndexesMap() {
        return keysToIndexesMap;
    }

    public void setKeysToIndexesMap(Map<String, Integer> keysToIndexesMap) {
        this.keysToIndexesMap = keysToIndexesMap;
    }

    public int getConfidenceIndex() {
        return confidenceIndex;
    }

    public void setConfidenceIndex(int confidenceIndex) {
        this.confidenceIndex = confidenceIndex;
    }

    /**
     * Returns -1 for a null key or for a key with no stored index.
     */
    public int getTableIndex(String key) {
        if (key != null) {
            Integer index = keysToIndexesMap.get(key);
            if (index != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A duplicate key overwrites its earlier index.
     */
    public void addKeyToIndex(String key, int index) {
        keysToIndexesMap.put(key, index);
    }

    public String getRowKey(SearchResultTableDataRow row) {
        StringBuilder builder = new StringBuilder();
        if (columnsIndexes != null && columnsIndexes.size() > 0) {
            Object[] realData = row.getRealData();
            // Each listed column appends its value and then the "*;*" separator; an index past the
            // row's end appends only the separator. For example, indexes [0,5] over data {"a","b"}
            // give "a*;**;*", and a null value appends "null".
            for (int columnsIndex : columnsIndexes) {
                int index = columnsIndex;
                if (index < realData.length) {
                    builder.append(realData[index]);
                }
                builder.append("*;*");
            }
        }
        // Null only when no column indexes are set; with at least one index the separator makes
        // the key non-empty.
        if (builder.length() > 0) {
            return builder.toString();
        }
        return null;
    }

    public void dispose() {
        if (keysToIndexesMap != null) {
            keysToIndexesMap.clear();
        }
    }
}
