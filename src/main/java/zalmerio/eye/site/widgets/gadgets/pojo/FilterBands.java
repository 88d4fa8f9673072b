/*
 * Mutable holder for FilterBand entries that starts with an empty list; setFilterBands replaces
 * that list with the caller's list.
 */
package zalmerio.eye.site.widgets.gadgets.pojo;

import java.util.ArrayList;
import java.util.List;

public class FilterBands {

    private List<FilterBand> filterBands = new ArrayList<>();

    public List<FilterBand> getFilterBands() {
        return filterBands;
    }

    public void setFilterBands(List<FilterBand> filterBands) {
        this.filterBands = filterBands;
    }

    public void addFilterBand(FilterBand filterBand) {
        this.filterBands.add(filterBand);
    }
}
