package zalmerio.eye.search.context;

/**
 * Search context related to the events view <br> This context holds the view mode of the events data
 *
 */
public class SearchEventsViewContext extends SearchComponentContext {
    /**
     * Read from configuration once per instance at construction; may be null if the configured
     * mode is not recognised.
     */
    protected DataViewMode dataViewMode = DataViewMode.getDefault();

    public DataViewMode getDataViewMode() {
        return dataViewMode;
    }

    public void setDataViewMode(DataViewMode dataViewMode) {
        this.dataViewMode = dataViewMode;
    }
}
