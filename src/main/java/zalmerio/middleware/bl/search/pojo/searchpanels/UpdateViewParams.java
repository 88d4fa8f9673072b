package zalmerio.middleware.bl.search.pojo.searchpanels;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * Result state snapshot and updated config value.
 */
public class UpdateViewParams {

    protected SearchConfigWrapper config;
    /**
     * Kept apart from config so the view mode travels with the update request.
     */
    protected DataViewState dataViewState;

    /**
     * @see #config
     */
    public SearchConfigWrapper getConfig() {
        return config;
    }

    /**
     * @see #config
     */
    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }

    /**
     * @see #dataViewState
     */
    public DataViewState getDataViewState() {
        return dataViewState;
    }

    /**
     * @see #dataViewState
     */
    public void setDataViewState(DataViewState dataViewState) {
        this.dataViewState = dataViewState;
    }
}
