package zalmerio.middleware.bl.search.pojo.searchpanels;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.SearchColumn;

/**
 * Panel carrying the columns found in the search results; the list stays null until set.
 */
public class SearchColumnsPanel extends SearchPanel {

    private List<SearchColumn> columns = null;

    public List<SearchColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<SearchColumn> columns) {
        this.columns = columns;
    }
}
