/*
 * UI view state of type "simpleEvents" that records a data view mode. The mode starts at
 * DataViewMode's default and is converted to and from its string value on each get and set.
 */
package zalmerio.middleware.bl.search.pojo.uiviewstates;

import zalmerio.eye.search.context.DataViewMode;

public class SimpleEventsUIViewState extends UIViewState {
    public static final String UI_VIEW_STATE_TYPE = "simpleEvents";

    protected DataViewMode dataViewMode = DataViewMode.getDefault();

    public String getDataViewMode() {
        return dataViewMode.getValue();
    }

    public void setDataViewMode(String dataViewMode) {
        this.dataViewMode = DataViewMode.getDataViewMode(dataViewMode);
    }

    @Override
    public String getType() {
        return UI_VIEW_STATE_TYPE;
    }
}
