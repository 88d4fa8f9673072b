/*
 * Collects query-color entries in insertion order and also indexes each entry's priority and label
 * by its color index, so a lookup needs no scan of the list. add creates the list and both maps
 * lazily, so all three stay null until the first add or a setter supplies them.
 */
package zalmerio.eye.site.ui.charts.view.data.sankey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class QueryColorWrappers {

    private List<QueryColorWrapper> queryColorWrappers ;
    private Map<String, Integer> colorIndexToPriority ;
    private Map<String, String> colorIndexToLabel ;

    /**
     * A second entry with an existing color index is appended to the list but overwrites that
     * index's priority and label, so the maps keep the last entry per index while the list keeps
     * both.
     */
    public void add (QueryColorWrapper queryColorWrapper) {

        if (CollectionUtils.isEmpty(queryColorWrappers)) {
            queryColorWrappers = new ArrayList<>();
        }
        queryColorWrappers.add(queryColorWrapper);

        // The empty check also replaces an empty map given through a setter with a new one, so the
        // caller's map stops receiving entries.
        if (MapUtils.isEmpty(colorIndexToPriority)) {
            colorIndexToPriority = new HashMap<>();
        }
        colorIndexToPriority.put(queryColorWrapper.getColorIndex(), queryColorWrapper.getPriority());

        if (MapUtils.isEmpty(colorIndexToLabel)) {
            colorIndexToLabel = new HashMap<>();
        }
        colorIndexToLabel.put(queryColorWrapper.getColorIndex(), queryColorWrapper.getLabel());
    }

    public List<QueryColorWrapper> getQueryColorWrappers() {
        return queryColorWrappers;
    }

    public void setQueryColorWrappers(List<QueryColorWrapper> queryColorWrappers) {
        this.queryColorWrappers = queryColorWrappers;
    }

    public Map<String, Integer> getColorIndexToPriority() {
        return colorIndexToPriority;
    }

    public void setColorIndexToPriority(Map<String, Integer> colorIndexToPriority) {
        this.colorIndexToPriority = colorIndexToPriority;
    }

    public Map<String, String> getColorIndexToLabel() {
        return colorIndexToLabel;
    }

    public void setColorIndexToLabel(Map<String, String> colorIndexToLabel) {
        this.colorIndexToLabel = colorIndexToLabel;
    }
}
