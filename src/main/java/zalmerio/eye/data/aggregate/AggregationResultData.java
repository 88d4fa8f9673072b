/*
 * Keeps a map of aggregation values by key, plus an optional map of extra data created on first
 * use. Callers add values one at a time; updateResultMap bounds the map by sorting entries by
 * value, largest first, and dropping every entry past MAX_RESULTS once the size reaches
 * NUM_RESULTS_TO_UPDATE. Values must therefore be non-null and comparable with one another.
 */
package zalmerio.eye.data.aggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class AggregationResultData implements Serializable, Cloneable {

    static final long serialVersionUID = -2069110038069827837L;

    protected static Logger log = Logger.getLogger(AggregationResultData.class);

    public static final int MAX_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.data.aggregate.AggregationResultDataSize", 1000);
    // extra percentage above MAX_RESULTS allowed before the map is trimmed
    public static final int PERCENT = 10;
    /**
     * Computed in int arithmetic before widening, so the default 1000 gives (1000 * 110) / 100 =
     * 1100.0.
     */
    public static final double NUM_RESULTS_TO_UPDATE = (MAX_RESULTS * (100 + PERCENT)) / 100;

    protected HashMap resultKeyToResult = new HashMap();
    protected HashMap<String, Object> extraData;

    public void addResultParameterStr(String key, Object obj) {
        addResultParameter(key, obj);
    }

    public void addResultParameter(Object key, Object obj) {
        resultKeyToResult.put(key, obj);
    }

    public Object getResultParameter(Object key) {
        return resultKeyToResult.get(key);
    }

    public List getParameterKeys() {
        // Copies the keys into an array, so the returned fixed-size list is a snapshot that later
        // map changes do not affect.
        Object[] keys = resultKeyToResult.keySet().toArray();
        return Arrays.asList(keys);
    }

    public void updateResultMap() {
        // reduce the size of the result map, keeping the entries with the highest values
        if (resultKeyToResult != null && MAX_RESULTS != -1 && resultKeyToResult.size() >= NUM_RESULTS_TO_UPDATE) {
            ArrayList list = sort();
            // Everything from position MAX_RESULTS on is removed. For example, 1100 entries with
            // the default size lose the 100 smallest values. Among equal values, which ones
            // survive depends on the map's iteration order.
            for (int i = MAX_RESULTS; i < list.size(); i++) {
                Map.Entry entry = (Map.Entry) list.get(i);
                resultKeyToResult.remove(entry.getKey());
            }
        }
    }

    protected ArrayList sort() {
        ArrayList list = new ArrayList(resultKeyToResult.entrySet());
        Collections.sort(list, new Comparator() {

            public int compare(Object o1, Object o2) {
                Map.Entry e1 = (Map.Entry) o1;
                Map.Entry e2 = (Map.Entry) o2;
                Comparable c1 = (Comparable) e1.getValue();
                Comparable c2 = (Comparable) e2.getValue();
                // Reversed comparison gives descending order, so the largest values come first.
                return c2.compareTo(c1);
            }
        }
        );
        return list;
    }

    public void clearResults() {
        resultKeyToResult.clear();
    }

    public void addExtraData(String key, Object obj) {
        if (extraData == null) {
            extraData = new HashMap<String, Object>();
        }
        extraData.put(key, obj);
    }

    public Object clone() {
        AggregationResultData result = null;
        try {
            // Object.clone copies field references, so the copy shares both maps with the
            // original.
            result = (AggregationResultData) super.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone aggregation result", e);
        }

        return result;
    }
}
