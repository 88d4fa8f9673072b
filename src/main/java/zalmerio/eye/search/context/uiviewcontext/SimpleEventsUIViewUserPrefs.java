/*
 * Stores the data view mode preference for simple-event views, starting from
 * DataViewMode.getDefault() evaluated as each instance is created.
 */
package zalmerio.eye.search.context.uiviewcontext;

import zalmerio.eye.search.context.DataViewMode;

public class SimpleEventsUIViewUserPrefs extends SearchUIViewUserPrefs {
    protected DataViewMode dataViewMode = DataViewMode.getDefault();

    public DataViewMode getDataViewMode() {
        return dataViewMode;
    }

    public void setDataViewMode(DataViewMode dataViewMode) {
        this.dataViewMode = dataViewMode;
    }
}
