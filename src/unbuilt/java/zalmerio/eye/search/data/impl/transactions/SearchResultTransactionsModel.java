/*
 * Holds transaction search results as a list of rows, where each row is either one transaction
 * event or a multi segment that groups several. It pages through them with a cursor made of a row
 * index and a sub-index. next and prev return segments as single events, doOp moves the cursor,
 * and getRef and goToRef save and restore it. addTransaction feeds running counters and the lazily
 * built meta statistics. sort, limit and filter reorder or replace the list, flattening multi
 * segments whenever they rebuild it, and filter() recomputes statistics for a reduced cloned view.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultTransactionsModel extends SearchResultDataModel {

    private static final long serialVersionUID = -7719752729236366438L;

    /**
     * Each row is a single transaction or a multi segment whose sub-transactions are read one at a
     * time through the cursor.
     */
    protected List<SearchDataModelTransactionEvent> transactions = new ArrayList<SearchDataModelTransactionEvent>();

    /**
     * Sum of transactions across all rows, so a segment adds its whole count while adding one row;
     * it is kept by addTransaction and reset by setNewTransactions.
     */
    protected long transactionCount = 0l;

    /**
     * Set when a segment is added and cleared when the list is rebuilt; sort flattens the list
     * only while this is true.
     */
    protected boolean useMultiTransactions = false;

    protected SearchDataModelTransactionEvent totalTransactionsEvent = null;

    /**
     * Row position of the cursor; it equals the list size when the cursor is at the end.
     */
    protected long currentIndex = 0;

    /**
     * Position inside a multi segment; it is 0 on plain rows and at the start of each row.
     */
    protected int currentSubIndex = 0;

    protected transient SearchDataTransactionRef reuseRef = null;

    /**
     * Built lazily by getMetaData; filter() may swap in a view copy.
     */
    protected SearchDataModelTransactionsMeta meta = null;

    protected TransactionInfo transactionInfo = null;

    protected boolean isInititliaze = false;

    /**
     * Stays false until postSerialize sets it.
     */
    protected boolean shouldCalculateIndexResults = false;

    /**
     * The two segments entered most recently; a segment pushed out of this pair gets
     * resetMultiEvents, and any jump resets both.
     */
    protected SearchDataModelMultiTransactionsEvent previousMultiSegment = null;

    protected SearchDataModelMultiTransactionsEvent currentMultiSegment = null;

    /**
     * Running totals behind the average time set on meta.
     */
    protected double totalCloseCount = 0;

    protected double totalCloseTime = 0;


    @Override
    public void preSerialize() {
        // The dispose below runs only when no resources manager existed on entry, so a manager
        // that appears during this read is disposed and one already present is not.
        boolean resourceShouldBeClosed = false;

        if (resourcesManager == null) {
            resourceShouldBeClosed = true;
        }

        try {
            List<SearchDataModelTransactionEvent> preparedRowsEvents = new ArrayList<SearchDataModelTransactionEvent>();

            // Reads from the start; next flattens multi segments, so the kept list holds at most
            // 100 plain events and every event beyond them is dropped.
            goStart();

            SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
            opRequest.setNumberOfEvents(100);
            SearchDataModelOperationResponse response = next(opRequest);
            SearchDataModelEvent[] dataEvents = response.getDataEvents();

            if (dataEvents != null) {
                for (int i = 0; i < dataEvents.length && i < 100; i++) {
                    SearchDataModelTransactionEvent dataEvent = (SearchDataModelTransactionEvent) dataEvents[i];
                    // Called only for its effect; the returned nodes are discarded.
                    dataEvent.getNodes();
                    preparedRowsEvents.add(dataEvent);
                }
            }

            // The cursor and count are reset to match the shortened list, so a 250-event result
            // leaves transactionCount at 100.
            this.transactions = preparedRowsEvents;

            this.currentIndex = 0;

            currentSubIndex = 0;
            transactionCount = this.transactions.size();
        } finally {
            if (resourceShouldBeClosed) {
                if (resourcesManager != null) {
                    resourcesManager.dispose();
                }
            }
        }
    }

    @Override
    public void postSerialize() {

        super.postSerialize();
        // From here on shouldCalculateIndexResults returns true; nothing here sets it back to
        // false.
        shouldCalculateIndexResults = true;
    }

    @Override
    public boolean shouldCalculateIndexResults() {
        return shouldCalculateIndexResults;
    }

    public SearchResultTransactionsModel(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    /**
     * With no transactionInfo, getColumnsGroupsToMembers returns an empty map and getMetaData
     * builds meta without node entries.
     */
    public SearchResultTransactionsModel() {

    }

    /**
     * With init as shown, the first call sets the flag and every call returns true; next, prev and
     * goToRef call this before touching the cursor.
     */
    protected boolean checkForInit() {
        if (!isInititliaze()) {
            init();
        }

        return isInititliaze();
    }

    protected void init() {

        isInititliaze = true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public HashMap getColumnsGroupsToMembers() {
        // Returns an empty map when transactionInfo is null; otherwise the map has a "transaction"
        // key plus one empty set per node with a non-empty name, and a repeated name keeps a
        // single entry.
        HashMap map = new HashMap();

        if (transactionInfo != null) {
            map.put("transaction", new HashSet());
            TransactionNodeInfo[] nodes = transactionInfo.getNodes();

            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    TransactionNodeInfo transactionNodeInfo = nodes[i];
                    String name = transactionNodeInfo.getName();

                    if (name != null && name.length() > 0) {
                        HashSet set = new HashSet();
                        map.put(name, set);
                    }
                }
            }
        }

        return map;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void close() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public long eventsCount() {

        return transactionCount;
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        // Built once and then cached, so later changes to transactionInfo's nodes do not reach it.
        if (meta == null) {
            meta = new SearchDataModelTransactionsMeta();

            if (transactionInfo != null) {
                TransactionNodeInfo[] nodes = transactionInfo.getNodes();

                if (nodes != null) {
                    for (int i = 0; i < nodes.length; i++) {
                        if (nodes[i].getName() != null && nodes[i].getName().length() > 0) {
                            SearchDataModelRoutineMeta nodeMeta = new SearchDataModelRoutineMeta();
                            nodeMeta.setNodeName(nodes[i].getName());

                            meta.addNodeMeta(nodeMeta);
                        }
                    }
                }
            }
        }

        return meta;
    }

    @Override
    public SearchDataModelRef getRef() {
        SearchDataTransactionRef ref = null;

        // When reuse is on, every call overwrites and returns the same instance, so a caller must
        // copy its fields before calling again; reuseRef is transient and is rebuilt here after
        // deserialization.
        if (isReuseRef()) {
            if (reuseRef == null) {
                reuseRef = new SearchDataTransactionRef();
            }

            ref = reuseRef;
        } else {
            ref = new SearchDataTransactionRef();
        }

        long index = currentIndex;

        int subIndex = currentSubIndex;

        // At the end position the ref stores Long.MAX_VALUE so goToRef can map it back to goEnd;
        // this includes an empty list, where index 0 equals the size.
        if (currentIndex == transactions.size()) {
            index = Long.MAX_VALUE;
            subIndex = 0;
        }

        ref.setIndex(index);
        ref.setSubIndex(subIndex);

        // The lookup uses currentIndex, which is out of range at the end, so the key is then null
        // and goToRef takes its Long.MAX_VALUE branch.
        SearchDataModelTransactionEvent event = getTransactionAt((int) currentIndex, subIndex);

        ref.setEventKey(event == null ? null : event.getNodeId());
        return ref;
    }

    @Override
    public String getType() {
        return "transactions";
    }

    @Override
    public void goEnd() {
        currentIndex = transactions.size();
        currentSubIndex = 0;
        changePositionReset();
    }

    @Override
    public void goStart() {
        currentIndex = 0;
        currentSubIndex = 0;
        changePositionReset();
    }

    protected void changePositionReset() {
        if (currentMultiSegment != null) {
            currentMultiSegment.resetMultiEvents();
            currentMultiSegment = null;
        }

        if (previousMultiSegment != null) {
            previousMultiSegment.resetMultiEvents();
            previousMultiSegment = null;
        }
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        checkForInit();
        // Segment tracking is cleared first whatever the outcome, since the cursor may leave the
        // segments it was tracking.
        changePositionReset();

        if (ref != null && ref instanceof SearchDataTransactionRef) {
            SearchDataTransactionRef tranRef = (SearchDataTransactionRef) ref;

            long index = tranRef.getIndex();

            int subIndex = tranRef.getSubIndex();
            String key = tranRef.getEventKey();

            // With a key, the saved position is checked first; if the event there has a different
            // node id, the rows are scanned in order and the first matching row wins.
            if (key != null) {
                SearchDataModelTransactionEvent event = getTransactionAt((int) index, subIndex);
                if (event != null) {
                    if (event.getNodeId().equals(key)) {
                        // The saved sub-index is restored together with the row index.
                        setCurrentIndex(index);
                        currentSubIndex = subIndex;
                        return true;
                    }
                }

                // The scan compares each top-level row's own node id, not the sub-transactions
                // inside a segment, and leaves currentSubIndex as it was.
                for (int i = 0; i < transactions.size(); i++) {
                    event = transactions.get(i);
                    if (event.getNodeId().equals(key)) {
                        setCurrentIndex(i);
                        return true;
                    }
                }

                return false;
            } else if (index == Long.MAX_VALUE) {
                goEnd();
                return true;
            } else if (index == 0) {
                goStart();
                return true;
            }
        }

        return false;
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        checkForInit();

        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
        doOp(request, result, true);

        return result;
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        checkForInit();

        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
        doOp(request, result, false);

        return result;
    }

    /**
     * The cursor sits between events: forward reads from it onward and backward reads the events
     * before it. After prev the cursor is at the earliest returned event, so a following next
     * returns that event again.
     */
    protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result, boolean forward) {
        ArrayList list = new ArrayList();
        int numOfEvents = request.getNumberOfEvents();

        // Example with rows [A, M with 3 subs, B] and 3 requested from the start: A, M0 and M1 are
        // returned and the cursor stops at row 1, sub 2. The next call returns M2 and B and leaves
        // the cursor at row 3, the end.
        if (forward) {
            SearchDataModelTransactionEvent event = null;
            while (currentIndex < transactions.size() && list.size() < numOfEvents) {

                event = transactions.get((int) currentIndex);

                if (event instanceof SearchDataModelMultiTransactionsEvent) {
                    SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;

                    // Only two segments are tracked. Entering a segment that is neither current
                    // nor previous resets the oldest one and shifts the pair, while returning to
                    // the previous segment leaves the pair as it is.
                    if (multiEvent != currentMultiSegment) {
                        if (previousMultiSegment != multiEvent) {
                            if (previousMultiSegment != null) {
                                previousMultiSegment.resetMultiEvents();
                            }

                            previousMultiSegment = currentMultiSegment;
                            currentMultiSegment = multiEvent;
                        }
                    }

                    List events = multiEvent.getTransactions();

                    while (currentSubIndex < events.size() && list.size() < numOfEvents) {
                        event = (SearchDataModelTransactionEvent) events.get(currentSubIndex);

                        list.add(event);
                        currentSubIndex++;
                    }

                    // The row advances only once all of a segment's sub-transactions are read; a
                    // request that fills up partway leaves currentSubIndex inside the segment.
                    if (currentSubIndex == events.size()) {
                        currentIndex++;
                        currentSubIndex = 0;
                    }
                } else {
                    list.add(event);
                    currentIndex++;
                    currentSubIndex = 0;
                }
            }
        } else {
            // A nonzero sub-index means we are still inside a segment, so currentIndex is not
            // decremented. Reaching -1 stops the loop, and currentIndex is then put back to 0.
            while (list.size() < numOfEvents && (currentSubIndex > 0 || (--currentIndex >= 0))) {
                SearchDataModelTransactionEvent event = transactions.get((int) currentIndex);

                // Example from the end of [A, M with 3 subs, B] asking for 3: B, M2 and M1 are
                // returned in that order and the cursor stops at row 1, sub 1. A second call
                // returns M0 then A and leaves the cursor at row 0.
                if (event instanceof SearchDataModelMultiTransactionsEvent) {
                    SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;

                    // Unlike the forward walk, coming back to the previous segment still shifts
                    // the pair, so current and previous swap.
                    if (multiEvent != currentMultiSegment) {
                        if (previousMultiSegment != null && previousMultiSegment != multiEvent) {
                            previousMultiSegment.resetMultiEvents();
                        }

                        previousMultiSegment = currentMultiSegment;
                        currentMultiSegment = multiEvent;
                    }

                    List events = multiEvent.getTransactions();

                    // Entering a segment from the row after it starts past its last
                    // sub-transaction, so the sub-transactions come out last first.
                    if (currentSubIndex == 0) {
                        currentSubIndex = events.size();
                    }

                    // If this loop exhausts the segment, currentSubIndex is put back to 0.
                    while (list.size() < numOfEvents && (--currentSubIndex >= 0)) {
                        event = (SearchDataModelTransactionEvent) events.get(currentSubIndex);

                        list.add(event);
                    }

                    if (currentSubIndex < 0) {
                        currentSubIndex = 0;
                    }
                } else {
                    list.add(event);
                }
            }

            if (currentIndex < 0) {
                currentIndex = 0;
            }
        }

        // Events are returned in walk order, so prev yields them nearest first.
        result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
    }

    public void addTransaction(SearchDataModelTransactionEvent event) {
        // getMetaData must run first: updateTransactionStatistics reads the meta field directly,
        // and the first getMetaData call is what creates it.
        transactions.add(event);
        event.setMeta(getMetaData());
        updateTransactionStatistics(meta, event);
    }

    /**
     * Only the meta statistics are updated; transactionCount and the model's close totals are left
     * alone, which suits a meta whose statistics were just reset.
     */
    protected void updateAllTransactionStatistics(SearchDataModelTransactionsMeta meta) {
        for (int i = 0; i < transactions.size(); i++) {
            SearchDataModelTransactionEvent event = transactions.get(i);
            updateTransactionMeta(meta, event);
        }
    }

    /**
     * Keeps model-level running totals alongside the meta statistics. A plain event counts as
     * closed only when isClosed is true and its time is not negative. Example: closed times 4 and
     * 6 give totalCloseCount 2, totalCloseTime 10 and an average of 5.
     */
    protected void updateTransactionStatistics(SearchDataModelTransactionsMeta meta, SearchDataModelTransactionEvent event) {
        if (event instanceof SearchDataModelMultiTransactionsEvent) {
            SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;

            transactionCount += multiEvent.getTransactionsCount();
            useMultiTransactions = true;

            totalCloseCount += multiEvent.getTransactionsCloseCount();
            totalCloseTime += multiEvent.getTotalCloseTransactionsTime();
        } else {
            transactionCount++;

            if (event.isClosed() && event.getTransactionTime() >= 0) {
                totalCloseCount++;
                totalCloseTime += event.getTransactionTime();
            }
        }

        updateTransactionMeta(meta, event);

        // Skipped while nothing is closed, which avoids a division by zero.
        if (totalCloseCount > 0) {
            meta.setAverageTime(totalCloseTime / totalCloseCount);
        }
    }

    protected void updateTransactionMeta(SearchDataModelTransactionsMeta meta, SearchDataModelTransactionEvent event) {
        // A multi segment adds only its aggregate counts; durations and event-count bounds are
        // updated for single transactions only.
        if (event instanceof SearchDataModelMultiTransactionsEvent) {
            SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;

            meta.getStatistics().addCount(multiEvent.getTransactionsCount());
            meta.getStatistics().addTotalCloseCount(multiEvent.getTransactionsCloseCount());
            meta.getStatistics().addTotalCloseTime(multiEvent.getTotalCloseTransactionsTime());
        } else {
            meta.getStatistics().addCount(1);

            if (event.isClosed() && event.getTransactionTime() >= 0) {
                meta.getStatistics().addTotalCloseCount(1);
                meta.getStatistics().addTotalCloseTime(event.getTransactionTime());

                // A minimum of 0 counts as not yet set and is overwritten by the next closed time.
                if (meta.getMinDuration() > event.getTransactionTime() || meta.getMinDuration() == 0) {
                    meta.setMinDuration(event.getTransactionTime());
                }

                if (meta.getMaxDuration() < event.getTransactionTime()) {
                    meta.setMaxDuration(event.getTransactionTime());
                }
            }

            if (meta.getEventsMax() < event.getEventsCount()) {
                meta.setEventsMax(event.getEventsCount());
            }

            // eventsMin uses -1 as its unset marker, while eventsMax simply grows.
            if (meta.getEventsMin() > event.getEventsCount() || meta.getEventsMin() == -1) {
                meta.setEventsMin(event.getEventsCount());
            }
        }

        SearchDataModelTransactionsMetaStatistics statistics = meta.getStatistics();

        if (statistics != null) {
            if (statistics.getTotalCloseCount() > 0) {
                // Recomputed from the totals on every call, and the zero check keeps the division
                // defined.
                statistics.setAverageTime(statistics.getTotalCloseTime() / ((double) statistics.getTotalCloseCount()));
            }
        }
    }

    /**
     * Returns null for a row out of range or a sub-index outside a segment; for a plain row the
     * sub-index is ignored, so (2, 5) returns row 2 itself.
     */
    public SearchDataModelTransactionEvent getTransactionAt(int rowIndex, int subIndex) {
        if (rowIndex >= 0 && rowIndex < transactions.size()) {
            SearchDataModelTransactionEvent event = transactions.get(rowIndex);

            if (event instanceof SearchDataModelMultiTransactionsEvent) {
                SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
                List events = multiEvent.getTransactions();
                if (subIndex >= 0 && subIndex < events.size()) {
                    return (SearchDataModelTransactionEvent) events.get(subIndex);
                }
            } else {
                return event;
            }
        }

        return null;
    }

    @Override
    public SearchDataModelEvent getTotalEvent() {

        return getTotalTransactionsEvent();
    }

    public boolean isInititliaze() {
        return isInititliaze;
    }

    public void setInititliaze(boolean isInititliaze) {
        this.isInititliaze = isInititliaze;
    }

    public List<SearchDataModelTransactionEvent> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<SearchDataModelTransactionEvent> transactions) {
        this.transactions = transactions;
    }

    public SearchDataModelTransactionEvent getTotalTransactionsEvent() {
        return totalTransactionsEvent;
    }

    public void setTotalTransactionsEvent(SearchDataModelTransactionEvent totalTransactionsEvent) {
        this.totalTransactionsEvent = totalTransactionsEvent;
    }

    public long getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(long currentIndex) {
        this.currentIndex = currentIndex;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    /**
     * Puts each multi segment's sub-transactions in place of its row, so [A, M with 3 subs, B]
     * becomes five plain rows; the cursor is then reset.
     */
    protected void updateAllTransactions() {
        ArrayList newTrans = new ArrayList();

        for (int i = 0; i < transactions.size(); i++) {
            SearchDataModelTransactionEvent event = transactions.get(i);

            if (event instanceof SearchDataModelMultiTransactionsEvent) {
                SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
                List events = multiEvent.getTransactions();
                newTrans.addAll(events);
            } else {
                newTrans.add(event);
            }
        }

        setNewTransactions(newTrans);
    }

    /**
     * transactionCount is set to the row count, which equals the number of transactions when the
     * rows hold no multi segments, as with every caller here.
     */
    protected void setNewTransactions(ArrayList trans) {
        transactions = trans;
        transactionCount = transactions.size();
        currentIndex = 0;
        currentSubIndex = 0;
        useMultiTransactions = false;
    }

    @Override
    protected void sort(ViewInfo viewInfo) {
        // A null comparator leaves both the order and the cursor untouched.
        Comparator comp = viewInfo.viewSortComparator;

        if (comp == null) {
            return;
        }

        // Segments are flattened first so the comparator orders single transactions rather than
        // whole segments; flattening also resets the cursor.
        if (useMultiTransactions) {
            updateAllTransactions();
        }

        SearchDataModelTransactionEvent[] transactionsArr = transactions.toArray(new SearchDataModelTransactionEvent[transactions.size()]);

        if (transactionsArr.length > 1) {
            // Arrays.sort on objects is stable, so equal elements keep their relative order.
            // Results are written back with set into the same list, and when nothing was flattened
            // the cursor is not moved.
            Arrays.sort(transactionsArr, comp);

            for (int i = 0; i < transactionsArr.length; i++) {
                SearchDataModelTransactionEvent searchResultTableDataTran = transactionsArr[i];
                transactions.set(i, searchResultTableDataTran);
            }
        }
    }

    @Override
    protected void limit(ViewInfo viewInfo) {
        // -1 means no row limit
        if (viewInfo.viewRowsLimit == -1L) {
            return;
        }

        // eventsCount counts transactions, not rows. Example: with 10 events and a limit of 3, the
        // first 3 are kept when viewForward is set and the last 3 otherwise.
        if (eventsCount() > viewInfo.viewRowsLimit) {
            ArrayList<SearchDataModelEvent> newArr = new ArrayList<SearchDataModelEvent>();

            int limit = (int) viewInfo.viewRowsLimit;

            SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
            request.setNumberOfEvents(limit);

            if (viewInfo.viewForward) {
                goStart();

                SearchDataModelOperationResponse response = next(request);
                SearchDataModelEvent[] events = response.getDataEvents();
                newArr.addAll(Arrays.asList(events));
            } else {
                goEnd();

                // prev returns events nearest first, so the kept list holds the last events in
                // reverse order.
                SearchDataModelOperationResponse response = prev(request);
                SearchDataModelEvent[] events = response.getDataEvents();
                newArr.addAll(Arrays.asList(events));
            }

            setNewTransactions(newArr);
        }
    }

    @Override
    protected void filter(ViewInfo viewInfo) {
        if (viewInfo.eventsFilter == null) {
            return;
        }

        ArrayList<SearchDataModelEvent> newArr = new ArrayList<SearchDataModelEvent>();
        SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
        // Batches of 500 are read from the start until a batch comes back empty, which next
        // returns once the cursor reaches the end.
        request.setNumberOfEvents(500);

        goStart();

        // A cancel stops the scan early, and the events accepted so far still replace the list.
        while (!isCancel()) {
            SearchDataModelOperationResponse response = next(request);
            SearchDataModelEvent[] events = response.getDataEvents();

            if (events.length <= 0) {
                break;
            }

            for (SearchDataModelEvent event : events) {

                if (viewInfo.eventsFilter.accept(event)) {
                    newArr.add(event);
                }
            }

        }

        setNewTransactions(newArr);
    }

    @Override
    protected void updateViewOnlyColumns(ViewInfo viewInfo) {
        // Uses the meta field directly, so getMetaData must already have built it; each view-only
        // column becomes a string column, replacing any columns set before.
        SearchComputationColumnInfo[] viewOnlyColumns = viewInfo.viewOnlyColumns;
        SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[viewOnlyColumns.length];

        for (int i = 0; i < viewOnlyColumns.length; i++) {
            SearchComputationColumnInfo viewOnlyColumn = viewOnlyColumns[i];
            columns[i] = new SearchDataMetaColumnInfo(viewOnlyColumn.getColumnName(), "string", (String) null);
        }

        meta.setColumns(columns);
    }

    @Override
    public Object clone() {
        SearchResultTransactionsModel result = null;

        try {
            // If super.clone throws, the exception is dropped and null is returned.
            result = (SearchResultTransactionsModel) super.clone();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean isSupportTimeFrames() {
        // transactionInfo's setting takes precedence; the superclass answer is used only when no
        // transactionInfo is set.
        if (transactionInfo != null) {
            return transactionInfo.isSupportTimeFrames();
        }
        return super.isSupportTimeFrames();
    }

    @Override
    public void filter() {

        // calculate the statistics based on the filtered data
        if (isCloned && viewInfo != null) {
            SearchDataModelMeta metaData = getMetaData();
            long eventsCount = eventsCount();

            super.filter();

            if (eventsCount() < eventsCount && metaData != null) {
                SearchDataModelTransactionsMeta viewMetaData;
                try {
                    viewMetaData = (SearchDataModelTransactionsMeta) metaData.clone();
                    // The view meta keeps the pre-filter statistics as its parent, then resets its
                    // own and refills them from the remaining rows; if cloning fails, the error is
                    // logged and the old meta stays in place.
                    viewMetaData.setParentStatistics(viewMetaData.getStatistics());
                    viewMetaData.resetStatistics();
                    this.meta = viewMetaData;

                    updateAllTransactionStatistics(viewMetaData);
                } catch (CloneNotSupportedException e) {
                    log.error("Failed to clone transaction meta data ", e);
                }
            }
        } else {
            super.filter();

        }
    }
}
