/*
 * Fills transaction events with their node list taken from a routine loader and leaves every other
 * event type untouched. The loader is the only data source: without one, or when it returns null,
 * the event is left as it was. A returned ArrayList is handed to the event as is, so the event and
 * the loader's result share one list. Any other list type is first copied into a new ArrayList.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.common.SearchEventDataLoader;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutinesEventsLoader;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchEventTransactionNodesLoader implements SearchEventDataLoader, Serializable {

    private static final long serialVersionUID = -5597079506433178078L;
    /**
     * Null means fillTransactionEventData does nothing; it can be set after construction through
     * setRoutineLoader.
     */
    protected SearchDataModelRoutinesEventsLoader routineLoader = null;

    public SearchEventTransactionNodesLoader() {
        super();
    }

    public SearchEventTransactionNodesLoader(SearchDataModelRoutinesEventsLoader routineLoader) {
        this.routineLoader = routineLoader;
    }

    public SearchDataModelRoutinesEventsLoader getRoutineLoader() {
        return routineLoader;
    }

    public void setRoutineLoader(SearchDataModelRoutinesEventsLoader routineLoader) {
        this.routineLoader = routineLoader;
    }

    public void fillEventData(SearchDataModelEvent event) throws Exception {
        if(event instanceof SearchDataModelTransactionEvent) {
            fillTransactionEventData((SearchDataModelTransactionEvent)event);
        }
    }

    public void fillTransactionEventData(SearchDataModelTransactionEvent event) throws Exception{
        if(routineLoader != null) {
            List<SearchDataModelNodeEvent> routines = routineLoader.getRoutines();
            if(routines != null) {
                // The large-scale list built by the file loader is an ArrayList too, so it is
                // passed on without copying.
                if(routines instanceof ArrayList) {
                    event.setNodes((ArrayList) routines);
                } else {
                    ArrayList<SearchDataModelNodeEvent> nodes = new ArrayList<SearchDataModelNodeEvent>();
                    nodes.addAll(routines);
                    event.setNodes(nodes);
                }
                event.setMeta(event.getMeta());
            }
        }
    }


}
