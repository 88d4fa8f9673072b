/*
 * Five independent running flags for search, sources, analytics, columns and data. All of them
 * start false, and each setter changes only its own flag, so isSearchRunning never follows from
 * the other four and must be set on its own.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchExecutionState {
    /**
     * The accessors drop the is prefix, so bean-style tools name these properties searchRunning,
     * sourcesRunning and so on.
     */
    private boolean isSearchRunning;
    private boolean isSourcesRunning;
    private boolean isAnalyticsRunning;
    private boolean isColumnsRunning;
    private boolean isDataRunning;

    public boolean isSearchRunning() {
        return isSearchRunning;
    }

    public void setSearchRunning(boolean searchRunning) {
        isSearchRunning = searchRunning;
    }

    public boolean isSourcesRunning() {
        return isSourcesRunning;
    }

    public void setSourcesRunning(boolean sourcesRunning) {
        isSourcesRunning = sourcesRunning;
    }

    public boolean isAnalyticsRunning() {
        return isAnalyticsRunning;
    }

    public void setAnalyticsRunning(boolean analyticsRunning) {
        isAnalyticsRunning = analyticsRunning;
    }

    public boolean isColumnsRunning() {
        return isColumnsRunning;
    }

    public void setColumnsRunning(boolean columnsRunning) {
        isColumnsRunning = columnsRunning;
    }

    public boolean isDataRunning() {
        return isDataRunning;
    }

    public void setDataRunning(boolean dataRunning) {
        isDataRunning = dataRunning;
    }
}
