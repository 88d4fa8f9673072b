/*
 * Serves the node events of one complex event as a cursor-based result model with next, prev, refs
 * and filtering. The node list is resolved lazily from the complex event, and every navigation
 * call re-resolves it, so the list returns after close. Each event handed out or filtered first
 * goes through verifyNodeEnrichment. That step lets routine events load their source record, be
 * enriched and get a CEP key from an EventKeyExtractor built from the complexEventInfo. The
 * enrichment and the extractor are both created lazily, on first use, from that same info.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.util.StringUtil;

public class SearchResultComplexEventDataModel extends SearchResultDataModel {


    /**
     * Read once when the class loads. When true, the source record is loaded before meta info is
     * read; when false, it is loaded only when enrichment is needed.
     */
    public static boolean LOAD_SOURCE_EVENT_BEFORE_GET_META_INFO = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.cep.loadSourceEventBeforeGetMetaInfo", false);


    private static final long serialVersionUID = 5316962795023362793L;


    protected SearchDataModelComplexEvent complexEvent;
    protected List<SearchDataModelNodeEvent> nodes;

    /**
     * Cursor position in nodes. It runs from 0 to nodes.size(), where nodes.size() means past the
     * last node.
     */
    protected int index = 0;

    protected SearchDataModelMeta meta = new SearchDataModelMeta();


    protected ComplexEventInfo complexEventInfo = null;


    protected MetaDataEnrichment metaDataEnrichment = null;

    protected EventKeyExtractor keyExtractor = null;


    public SearchDataModelComplexEvent getComplexEvent() {
        return complexEvent;
    }

    public void setComplexEvent(SearchDataModelComplexEvent complexEvent) {
        this.complexEvent = complexEvent;

    }


    public List<SearchDataModelNodeEvent> getNodes() {
        return nodes;
    }

    public void setNodes(List<SearchDataModelNodeEvent> nodes) {
        this.nodes = nodes;
    }


    /**
     * Every navigation method calls this first. Nodes come from the complex event when unset, or
     * fall back to an empty list, so nodes is non-null afterwards.
     */
    public void checkForInit() {
        if (nodes == null && complexEvent != null) {
            nodes = complexEvent.getNodes();
        }

        if (nodes == null) {
            nodes = new ArrayList<SearchDataModelNodeEvent>();
        }
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        return meta;
    }

    /**
     * Swaps in a table meta only when meta has been set to null; otherwise the columns go onto the
     * existing meta.
     */
    public void setMeta(SearchDataMetaColumnInfo[] columns) {
        if (meta == null) {
            meta = new SearchDataModelTableMeta();
        }

        meta.setColumns(columns);

    }

    @Override
    public long eventsCount() {
        checkForInit();
        return nodes.size();
    }

    @Override
    public void goStart() {
        checkForInit();
        index = 0;
    }


    @Override
    public void goEnd() {
        checkForInit();
        // Placing the cursor past the last node makes the next prev call return the last node.
        index = nodes.size();
    }

    /**
     * Collects up to the requested number of events and stops early when getEvent returns null at
     * either end. A count of zero gives an empty array.
     */
    protected SearchDataModelOperationResponse doOp(SearchDataModelOperationRequest request, boolean isForward) {


        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();


        List<SearchDataModelEvent> events = new ArrayList<SearchDataModelEvent>();


        for (int i = 0; i < request.getNumberOfEvents(); i++) {

            SearchDataModelEvent event = getEvent(isForward);

            if (event == null) {
                break;
            }

            // Enrichment runs before an event is returned, so callers see its meta info and CEP
            // key.
            verifyNodeEnrichment(event);

            events.add(event);

        }


        result.setDataEvents(events.toArray(new SearchDataModelEvent[0]));
        return result;

    }

    /**
     * Forward returns the node at index and then advances; backward first steps back and then
     * returns that node. With 3 nodes after goEnd (index 3), a prev call moves index to 2 and
     * returns nodes[2]. A backward call at index 0 returns null, and a forward call at index 3
     * returns null with index left at 3.
     */
    protected SearchDataModelEvent getEvent(boolean forward) {
        SearchDataModelEvent result = null;

        if (!forward && index > 0) {
            index--;
        } else if (!forward) {
            return null;
        }

        if (index >= 0 && index < nodes.size()) {
            result = nodes.get(index);

        }
        if (forward && index < nodes.size()) {
            index++;
        }

        return result;
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {

        checkForInit();
        return doOp(request, true);
    }


    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {

        checkForInit();

        return doOp(request, false);
    }


    /**
     * Position token; it holds only the cursor index.
     */
    private static class SearchDataModelComplexEventRef extends SearchDataModelRef {

        private static final long serialVersionUID = 7942557598870641289L;

        private int index;


    }

    @Override
    public SearchDataModelRef getRef() {
        checkForInit();
        SearchDataModelComplexEventRef searchDataModelComplexEventRef = new SearchDataModelComplexEventRef();
        searchDataModelComplexEventRef.index = index;
        return searchDataModelComplexEventRef;
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        checkForInit();
        if (ref instanceof SearchDataModelComplexEventRef) {
            SearchDataModelComplexEventRef searchDataModelComplexEventRef = (SearchDataModelComplexEventRef) ref;

            index = searchDataModelComplexEventRef.index;
            return true;
        }

        return false;
    }

    @Override
    public void close() {
        // Dropping nodes is not final: the next navigation call runs checkForInit, which reloads
        // them from complexEvent.
        nodes = null;
    }

    @Override
    public void dispose() {
        nodes = null;
    }

    @Override
    public void cancel() {
        // The cancel flag is set before nodes are dropped.
        setCancel(true);
        nodes = null;
    }

    @Override
    public String getType() {
        return "cepEvent";
    }


    /**
     * Replaces nodes with the events that the filter accepts, keeping their order. Each node is
     * enriched first, so the filter can test meta info and the CEP key.
     */
    @Override
    protected void filter(ViewInfo viewInfo) {
        if (viewInfo.eventsFilter == null) {
            return;
        }

        List<SearchDataModelNodeEvent> newArr = new ArrayList<SearchDataModelNodeEvent>();
        for (int i = 0; i < nodes.size(); i++) {
            SearchDataModelNodeEvent event = nodes.get(i);
            verifyNodeEnrichment(event);
            if (viewInfo.eventsFilter.accept(event)) {
                newArr.add(event);
            }
        }
        nodes = newArr;
    }

    /**
     * Takes the enrichment from complexEventInfo only when none has been set, so a value set
     * through the setter wins.
     */
    protected void checkForEnrichment() {
        if (metaDataEnrichment == null && complexEventInfo != null) {
            metaDataEnrichment = complexEventInfo.getMetaDataEnrichment();
        }
    }


    protected void checkForKeyExtractor() {
        if (this.keyExtractor == null && this.complexEventInfo != null) {
            this.keyExtractor = new EventKeyExtractor(complexEventInfo);
        }
    }

    /**
     * Only acts when an enrichment is available and the event is a complex routine event; other
     * events pass through unchanged. The source event reference is captured at the start so it can
     * be put back after loading.
     */
    protected void verifyNodeEnrichment(SearchDataModelEvent event) {

        checkForEnrichment();

        if (metaDataEnrichment != null) {

            if (event instanceof SearchDataModelComplexRoutineEvent) {
                SearchDataModelComplexRoutineEvent complexRoutineEvent = (SearchDataModelComplexRoutineEvent) event;

                SearchDataModelEvent sourceEvent = complexRoutineEvent.getSourceEvent();

                // With the flag on, the record source event is loaded before meta info is read,
                // whether or not enrichment follows.
                if(sourceEvent != null && LOAD_SOURCE_EVENT_BEFORE_GET_META_INFO) {
                    complexRoutineEvent.getAndSetRecordSourceEvent();
                }

                ComplexRoutineMetaInfo metaInfo = complexRoutineEvent.getMetaInfo();


                // Enrichment runs only when there is no meta info or it has no extra data, and the
                // meta info is then read again.
                if (metaInfo == null || !metaInfo.hasExtraData()) {

                    if (sourceEvent != null && !LOAD_SOURCE_EVENT_BEFORE_GET_META_INFO) {
                        complexRoutineEvent.getAndSetRecordSourceEvent();
                    }
                    metaDataEnrichment.enrichRoutine(complexRoutineEvent);
                    metaInfo = complexRoutineEvent.getMetaInfo();
                }

                // The key is computed only when meta info exists and has no CEP key yet, using the
                // loaded record source event.
                if (metaInfo != null && StringUtil.isEmpty(metaInfo.getCepKey())) {


                    checkForKeyExtractor();


                    if (keyExtractor != null) {
                        ComplexEventKey complexEventKey = keyExtractor.extractKeyFromEvent(complexRoutineEvent.getRecordSourceEvent());
                        if (complexEventKey != null) {
                            metaInfo.setCepKey(complexEventKey.toString());
                        } else {
                            // When no column yields a value, the key is set to an empty string.
                            metaInfo.setCepKey("");
                        }

                    }
                }

                // restore the original source event reference
                complexRoutineEvent.setSourceEvent(sourceEvent);
            }
        }


    }


    @Override
    public Object clone() throws CloneNotSupportedException {

        SearchResultComplexEventDataModel clone = (SearchResultComplexEventDataModel) super.clone();
        // The complex event is cloned as well, so the clone does not share it with this model.
        clone.complexEvent = (SearchDataModelComplexEvent) this.complexEvent.clone();

        return clone;

    }

    @Override
    public long getStartTime() {
        // Both time bounds are read straight from the complex event.
        return complexEvent.getStartTime();
    }

    @Override
    public long getEndTime() {
        return complexEvent.getEndTime();
    }


    public MetaDataEnrichment getMetaDataEnrichment() {
        return metaDataEnrichment;
    }

    public void setMetaDataEnrichment(MetaDataEnrichment metaDataEnrichment) {
        this.metaDataEnrichment = metaDataEnrichment;
    }

    public EventKeyExtractor getKeyExtractor() {
        return keyExtractor;
    }

    public void setKeyExtractor(EventKeyExtractor keyExtractor) {
        this.keyExtractor = keyExtractor;
    }

    public ComplexEventInfo getComplexEventInfo() {
        return complexEventInfo;
    }

    public void setComplexEventInfo(ComplexEventInfo complexEventInfo) {
        this.complexEventInfo = complexEventInfo;
    }

}
