/*
 * Stores a DataViewMode but exposes it as a string: the constructor starts from the default mode,
 * the setter converts through getDataViewMode, and the getter returns getValue().
 */
package zalmerio.middleware.bl.search.pojo.searchpanels;

import zalmerio.eye.search.context.DataViewMode;

/**
 * Mode in which data table has to be displayed.
 */
public class DataViewState {

    protected DataViewMode dataViewMode;

    public DataViewState() {
        dataViewMode = DataViewMode.getDefault();
    }

    public String getDataViewMode() {
        return dataViewMode.getValue();
    }

    public void setDataViewMode(String dataViewMode) {
        this.dataViewMode = DataViewMode.getDataViewMode(dataViewMode);
    }
}
