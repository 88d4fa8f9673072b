/*
 * Holds a panel's data view mode and a map of UI view states by key. The mode is kept as a
 * DataViewMode but read and written as its string value, so JSON binding sees a plain string.
 */
package zalmerio.middleware.bl.search.pojo.searchpanels;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.context.DataViewMode;
import zalmerio.middleware.bl.search.pojo.uiviewstates.UIViewState;

public class DataViewState {
    protected DataViewMode dataViewMode = DataViewMode.getDefault();
    protected Map<String, UIViewState> uiViewStates = new HashMap<>();

    public DataViewState() {
    }

    public String getDataViewMode() {
        return dataViewMode.getValue();
    }

    public void setDataViewMode(String dataViewMode) {
        this.dataViewMode = DataViewMode.getDataViewMode(dataViewMode);
    }

    public Map<String, UIViewState> getUiViewStates() {
        return uiViewStates;
    }

    public void setUiViewStates(Map<String, UIViewState> uiViewStates) {
        this.uiViewStates = uiViewStates;
    }

    @JsonIgnore
    public UIViewState getState(String key) {
        // Returns null instead of failing when setUiViewStates stored a null map. @JsonIgnore
        // keeps this lookup out of serialized output.
        return uiViewStates == null ? null : uiViewStates.get(key);
    }
}
