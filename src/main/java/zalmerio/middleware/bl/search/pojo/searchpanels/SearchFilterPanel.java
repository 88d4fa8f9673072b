package zalmerio.middleware.bl.search.pojo.searchpanels;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.searchfilters.SearchFilter;

/**
 * Panel carrying the active filters of the search; the list stays null until set.
 */
public class SearchFilterPanel extends SearchPanel {

    private List<SearchFilter> filters = null;

    public List<SearchFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<SearchFilter> filters) {
        this.filters = filters;
    }
}
