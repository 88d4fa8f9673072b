package zalmerio.eye.search.ui.helper.pojos;

/**
 * The value of a linkable cell whose column name is left out of the drill-down query, and the
 * search query that stands for it when the value carries one (a predefined search).
 */
public class IgnoreColumnValueWrapper {

    private String columnValue;
    private String predefinedSearchQuery;

    public IgnoreColumnValueWrapper(String columnValue) {
        this.columnValue = columnValue;
    }

    public String getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(String columnValue) {
        this.columnValue = columnValue;
    }

    public String getPredefinedSearchQuery() {
        return predefinedSearchQuery;
    }

    public void setPredefinedSearchQuery(String predefinedSearchQuery) {
        this.predefinedSearchQuery = predefinedSearchQuery;
    }

    /**
     * True when a non-empty predefined search query replaces the value.
     */
    public boolean isPredefinedSearch() {
        return predefinedSearchQuery != null && predefinedSearchQuery.length() > 0;
    }
}
