/*
 * Data-flow event that carries a search model event and its search-side meta alongside the
 * DefaultDataFlowEvent state. Both fields start null and are filled through the setters, as
 * SearchDataFlowUtil does when it builds transaction events.
 */
package zalmerio.eye.data.dataflow.util.complex;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DefaultDataFlowEvent;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataFlowEvent extends DefaultDataFlowEvent {
    protected SearchDataModelEvent searchDataEvent = null;
    protected SearchDataFlowEventMeta searchDataMeta = null;


    public SearchDataModelEvent getSearchDataEvent() {
        return searchDataEvent;
    }

    public void setSearchDataEvent(SearchDataModelEvent searchDataEvent) {
        this.searchDataEvent = searchDataEvent;
    }

    public SearchDataFlowEventMeta getSearchDataMeta() {
        return searchDataMeta;
    }

    public void setSearchDataMeta(SearchDataFlowEventMeta searchDataMeta) {
        this.searchDataMeta = searchDataMeta;
    }
}
