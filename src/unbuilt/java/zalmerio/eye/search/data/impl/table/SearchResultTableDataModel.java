/*
 * Holds search result rows in a list, either a plain ArrayList or a large-scale list chosen by a
 * configuration flag, and serves them in pages through the cursor currentIndex, which next and
 * prev move. Rows added through addRow or setRow get this model's meta attached, so a row and the
 * model agree on the column layout. The view operations (filter, sort, limit, percentile, format,
 * view-only projection, restructure, linkTo) either rewrite the rows in place or assign a new
 * list, and some also replace the meta. The rows can also be converted into a graph model, with
 * nodes per column value and edges weighted by the last column, or into an over-time model with
 * one slot per row.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.common.PropsWrapper;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.persistancy.list.CustomSortableList;
import zalmerio.eye.persistancy.list.LargeScaleMapDBListInitRequest;
import zalmerio.eye.persistancy.list.PersistedListSortRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchResultLinkToInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureRowWrapper;
import zalmerio.eye.search.computation.function.restructure.RestructureUtil;
import zalmerio.eye.search.computation.function.restructure.XValsAndCounts;
import zalmerio.eye.search.computation.function.restructure.XvalAndCount;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphDataModel;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkToWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the result of search data model in a tabular format<br>
 * Each row of the data model represents a row of data in the search result<br>
 * Each row contain meta data ({@link SearchDataModelMeta}) which holds logical info about the row
 * and the values<br>
 */
public class SearchResultTableDataModel extends SearchResultDataModel {
    private static final long serialVersionUID = -6644429163688303662L;

    /**
     * Property key under which convertTableToGraphModel stores each edge's accumulated row weight,
     * kept as a string.
     */
    private final String TABLE_COUNT = "tableCount";
    /**
     * Raw list of SearchResultTableDataRow objects. Many view operations assign a new list here
     * instead of changing the old one, so a list taken from getRows before them may no longer be
     * the model's list.
     */
    protected List rows = null;
    /**
     * Summary row kept apart from rows: eventsCount does not count it, getTotalEvent returns it,
     * and convertTableToOverTimeModel turns it into the total slot. clear resets it to null.
     */
    protected SearchResultTableDataRow totalRowsEvent = null;
    /**
     * The current location of the iterator of rows
     */
    protected long currentIndex = 0;
    /**
     * Reference object reused when references reuse is enabled
     */
    protected transient SearchTableDataModelRef reuseRef = null;
    /**
     * The meta info of the data model columns
     */
    protected SearchDataModelTableMeta meta = new SearchDataModelTableMeta();

    /**
     * Whether this model is over time model
     */
    protected boolean overTime = false;
    /**
     * Set by init, which checkForInit calls lazily from goToRef, next, prev and
     * convertTableToOverTimeModel; subclasses can override init to do their setup once.
     */
    protected boolean isInititliaze = false;

    /**
     * Construct the class
     */
    public SearchResultTableDataModel() {
        rows = createList();
    }

    /**
     * The flag is read on every call, so each list created later follows the current setting; with
     * the default of false a plain ArrayList is returned. The factory's result is assigned to an
     * ArrayList variable, so it must be an ArrayList subtype.
     */
    private ArrayList createList() {
        ArrayList rows = null;
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                "largeScaleCollections.list.tableModel.enabled", false)) {
            rows = XPLGLargeScaleCollectionsFactory.createLargeScaleList();
        } else {
            rows = new ArrayList();
        }
        return rows;
    }

    /**
     * Returns the flag after init has run; the base init always sets it to true.
     */
    protected boolean checkForInit() {
        if (!isInititliaze()) {
            init();
        }
        return isInititliaze();
    }

    protected void init() {
        this.isInititliaze = true;
    }

    @Override
    public void clear() {
        // Rows, total row, cursor and UI prefs are reset but the meta is kept. The list is cleared
        // in place, so any other model holding the same list object also sees it emptied.
        super.clear();
        this.rows.clear();
        this.totalRowsEvent = null;
        this.currentIndex = 0;
        this.uiPrefs = null;
    }

    @Override
    public void cancel() {
        // We do nothing here!!

    }

    @Override
    public void close() {
        // We do nothing here
    }

    @Override
    public void dispose() {
        // We do nothing here!!
    }

    @Override
    public void fulldispose() {
        super.fulldispose();

        if (rows instanceof Disposable) {
        }
    }

    /**
     * @see SearchResultDataModel#eventsCount()
     */
    @Override
    public long eventsCount() {
        // Counts the current rows list, so after filter, limit or percentile it is the reduced
        // count; the total row is not included.
        return rows.size();
    }

    /**
     * @see SearchResultDataModel#getRef()
     */
    @Override
    public SearchDataModelRef getRef() {
        SearchTableDataModelRef ref = null;
        // With reuse on, every call returns the same object with its index overwritten, so a
        // reference taken earlier changes when getRef is called again.
        if (isReuseRef()) {
            if (reuseRef == null) {
                reuseRef = new SearchTableDataModelRef();
            }
            ref = reuseRef;
        } else {
            ref = new SearchTableDataModelRef();
        }

        ref.setIndex(getCurrentIndex());
        return ref;
    }

    /**
     * @see SearchResultDataModel#getType()
     */
    @Override
    public String getType() {
        return "table";
    }

    /**
     * @see SearchResultDataModel#goEnd()
     */
    @Override
    public void goEnd() {
        // Points one past the last row: next then returns nothing and prev starts at the last row.
        // With 5 rows the index becomes 5, and prev for 2 events returns rows 4 and 3, leaving the
        // index at 3.
        this.currentIndex = rows.size();
    }

    /**
     * @see SearchResultDataModel#goStart()
     */
    @Override
    public void goStart() {
        this.currentIndex = 0;
    }

    /**
     * @see SearchResultDataModel#goToRef(SearchDataModelRef)
     */
    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        checkForInit();
        // A null ref or one of another type leaves the cursor where it was; the method still
        // returns true. The index is not range checked, so an index past the end makes next return
        // an empty page.
        if ((ref != null) && (ref instanceof SearchTableDataModelRef)) {
            setCurrentIndex(((SearchTableDataModelRef) ref).getIndex());
        }
        return true;
    }

    /**
     * @see SearchResultDataModel#getTotalEvent()
     */
    @Override
    public SearchDataModelEvent getTotalEvent() {
        // May be null when no total row was set.
        return getTotalRowsEvent();
    }

    /**
     * @see SearchResultDataModel#next(SearchDataModelOperationRequest)
     */
    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        checkForInit();
        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
        // The response always gets a data array from doOp, possibly empty.
        doOp(request, result, true);
        return result;
    }

    /**
     * @see SearchResultDataModel#prev(SearchDataModelOperationRequest)
     */
    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        checkForInit();
        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
        doOp(request, result, false);
        return result;
    }

    /**
     * This is the main method that goes over the rows and get them part of the result operation
     * 
     * @param request the request data
     * @param result the response data
     * @param forward whether to go forward or backward over the rows array
     */
    protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result,
            boolean forward) {
        // Forward reads from currentIndex and leaves the index just after the last row read. With
        // 10 rows, index 8 and 5 requested, rows 8 and 9 are returned and the index becomes 10. A
        // request of zero or fewer events returns an empty array and leaves the index unchanged.
        ArrayList list = new ArrayList();
        int numOfEvents = request.getNumberOfEvents();
        if (forward) {
            while (currentIndex < rows.size() && list.size() < (numOfEvents)) {
                list.add(rows.get((int) currentIndex));
                currentIndex++;
            }
        } else {
            // Going backward moves the index before reading, so the row under the current position
            // is not repeated. Rows come back in reverse order, and the index stops at 0 once the
            // start is reached.
            while (list.size() < (numOfEvents)) {
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = 0;
                    break;
                }
                list.add(rows.get((int) currentIndex));
            }
        }
        // When nothing was read the response holds an empty array, not null.
        result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
    }

    /**
     * Adds the row to the end of the data model
     * 
     * @param row the row of data
     */
    public void addRow(SearchResultTableDataRow row) {
        // The row gets the model's meta object as it is now; the meta is shared, so later changes
        // to that object through setMeta(columns) show in the row too.
        rows.add(row);
        row.setMeta(getMetaData());

    }

    /**
     * Inserts the row at a specific position in the array
     * 
     * @param row the row of data
     * @param index the index of the insert operation
     */
    public void addRow(SearchResultTableDataRow row, int index) {
        // The index follows List.add rules: it may range from 0 to rows.size(), where rows.size()
        // appends.
        rows.add(index, row);
        row.setMeta(getMetaData());
    }

    /**
     * Set the given row in the specific index<br>
     * If there is already data the index then it will be overridden by this<br>
     * If the index is out of the existing rows range then the row is inserted at the given index
     * 
     * @param row the row to add
     * @param index index to put the row
     */
    public void setRow(SearchResultTableDataRow row, int index) {
        // Only indexes inside the existing rows are replaced; an index equal to rows.size() falls
        // to addRow and appends the row.
        if ((index < 0) || (index >= rows.size())) {
            this.addRow(row, index);
        } else {
            rows.set(index, row);
            row.setMeta(getMetaData());
        }
    }

    /**
     * Get the row at some specific index
     * 
     * @param rowIndex the index number
     * @return the row in the given index or null if no such row is in the given index
     */
    public SearchResultTableDataRow getRowAt(int rowIndex) {
        // Out-of-range indexes, including negatives, give null instead of an exception.
        if ((rowIndex < 0) || (rowIndex >= rows.size())) {
            return null;
        }
        return (SearchResultTableDataRow) rows.get(rowIndex);
    }

    public ArrayList getRows() {
        // Casts the list, so it relies on rows being an ArrayList, which holds for every list this
        // class creates.
        return (ArrayList) rows;
    }

    public void setRows(ArrayList rows) {
        // Replaces the list only: the cursor, the meta and the rows' own meta are left as they
        // were.
        this.rows = rows;
    }

    public long getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(long currentIndex) {
        // No bounds check; doOp limits reading to the rows that exist.
        this.currentIndex = currentIndex;
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        return meta;
    }

    public void setMeta(SearchDataModelTableMeta meta) {
        this.meta = meta;
    }

    public void setMeta(SearchDataMetaColumnInfo[] columns) {
        // Changes the existing meta object in place, so every row that already holds it sees the
        // new columns.
        if (this.meta == null) {
            this.meta = new SearchDataModelTableMeta();
        }
        this.meta.setColumns(columns);
    }

    public boolean isInititliaze() {
        return isInititliaze;
    }

    public void setInititliaze(boolean isInititliaze) {
        this.isInititliaze = isInititliaze;
    }

    @Override
    protected void updateViewOnlyColumns(ViewInfo info) {
        SearchComputationColumnInfo[] viewOnlyColumns = info.viewOnlyColumns;
        if (viewOnlyColumns == null) {
            return;
        }

        SearchDataModelTableMeta newMeta = new SearchDataModelTableMeta();
        ArrayList newColumnsIndexes = new ArrayList();
        ArrayList newColumns = new ArrayList();
        for (int i = 0; i < viewOnlyColumns.length; i++) {
            SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i];
            int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
            if (index >= 0) {
                newColumnsIndexes.add(new Integer(index));
                SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);
                // Updates the existing column info object, which the new meta then holds as well.
                searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
                newColumns.add(colInfo);
            }
        }

        SearchDataMetaColumnInfo[] cols = new SearchDataMetaColumnInfo[newColumnsIndexes.size()];
        int[] indexes = new int[newColumnsIndexes.size()];

        for (int i = 0; i < newColumns.size(); i++) {
            cols[i] = (SearchDataMetaColumnInfo) newColumns.get(i);
            indexes[i] = (int) ((Integer) newColumnsIndexes.get(i));
        }

        newMeta.setColumns(cols);

        try {
            CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
            // Stops early when the model is cancelled; the new meta is still set after the loop.
            for (int i = 0; !isCancel() && i < rows.size(); i++) {
                // Throttles the loop to the CPU limit; an InterruptedException from here ends the
                // loop through the catch below.
                cpuLimitation.processCPU();

                SearchResultTableDataRow row = (SearchResultTableDataRow) rows.get(i);
                // The array is indexed by old column index and maps it to the column's new
                // position; -1 marks columns dropped by the projection. If old column 2 moves to
                // position 0, entry 2 becomes 0.
                int[] linkWarppersIndexes = null;
                GridValueWrapper[] rowLinkWrappers = row.getLinkWrappers();
                if (rowLinkWrappers != null && rowLinkWrappers.length > 0) {
                    linkWarppersIndexes = new int[rowLinkWrappers.length];
                    for (int j = 0; j < linkWarppersIndexes.length; j++) {
                        linkWarppersIndexes[j] = -1;
                    }
                }

                Object[] newData = new Object[indexes.length];
                for (int j = 0; j < indexes.length; j++) {
                    newData[j] = row.getValueAt(indexes[j]);

                    // The format runs before the row's data is replaced, so it can still read the
                    // row's original columns.
                    if (cols[j].getColumnFormat() != null) {
                        newData[j] = cols[j].getColumnFormat().format(newData[j], row);
                    }

                    GridValueWrapper linkWrapper = row.getLinkWrapperAt(indexes[j]);
                    if (linkWrapper != null && linkWarppersIndexes != null) {
                        linkWarppersIndexes[indexes[j]] = j;
                    }
                }

                if (linkWarppersIndexes != null) {
                    row.updateLinkWrappersIndexes(linkWarppersIndexes);
                }

                // Data and meta are replaced together so the row's value positions match the
                // projected columns.
                row.setData(newData);

                row.setMeta(newMeta);
            }
        } catch (InterruptedException e) {
            // Interrupted
        }

        setMeta(newMeta);
    }

    @Override
    protected void updateViewColumns(ViewInfo info) {
        SearchDataModelMeta meta = getMetaData();
        SearchComputationColumnInfo[] viewColumns = info.viewColumns;
        if (viewColumns == null || viewColumns.length == 0) {
            return;
        } else {
            try {
                // The meta is cloned so that updateColumns does not change the meta object shared
                // with the rows.
                meta = (SearchDataModelMeta) meta.clone();
            } catch (CloneNotSupportedException e) {
                // Should not happen
            }
            meta.updateColumns(viewColumns);
        }

        // The view columns' formats are applied to the rows' values in place, with the column
        // layout unchanged.
        updateFormatColumns(viewColumns);
    }

    @Override
    protected void updateFormatColumns(ViewInfo viewInfo) {
        SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;
        updateFormatColumns(formatColumns);
    }

    /**
     * Unlike the view-only projection, the column layout stays the same: only the values at the
     * matched column indexes are formatted, using a column info created from each format column
     * instead of the model's own. For a format column found at index 3, each row gets data[3] =
     * format(data[3], row). Format columns not found in the meta are skipped.
     */
    protected void updateFormatColumns(SearchComputationColumnInfo[] formatColumns) {
        if (formatColumns == null) {
            return;
        }

        ArrayList columnsIndexes = new ArrayList();
        ArrayList columns = new ArrayList();

        for (int i = 0; i < formatColumns.length; i++) {
            SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];

            int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
            if (index >= 0) {
                columnsIndexes.add(new Integer(index));
                SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
                columns.add(colInfo);
            }
        }

        SearchDataMetaColumnInfo[] cols = new SearchDataMetaColumnInfo[columnsIndexes.size()];
        int[] indexes = new int[columnsIndexes.size()];

        for (int i = 0; i < columnsIndexes.size(); i++) {
            cols[i] = (SearchDataMetaColumnInfo) columns.get(i);
            indexes[i] = (int) ((Integer) columnsIndexes.get(i));
        }

        // A cloned model shares its rows list with the original, so it takes its own list before
        // the formatted copies are stored in it.
        if (isCloned) {
            ArrayList ownRows = createList();
            ownRows.addAll(rows);
            rows = ownRows;
        }
        try {
            CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
            // Cancellation stops the loop; an interrupt from the CPU limiter ends it through the
            // catch below.
            for (int i = 0; !isCancel() && i < rows.size(); i++) {
                cpuLimitation.processCPU();

                SearchResultTableDataRow row = (SearchResultTableDataRow) rows.get(i);
                // When the model is not cloned, the formatted values are written into this array
                // and no setData follows.
                Object[] data = row.getRealData();
                // When the model is cloned, each row is formatted on a copy of its data, and the
                // copy is stored in the model's own rows, so the original's rows are left unchanged.
                if (isCloned) {
                    try {
                        row = (SearchResultTableDataRow) row.clone();
                        data = Arrays.copyOf(data, data.length);
                        row.setData(data);
                        rows.set(i, row);
                    } catch (CloneNotSupportedException e) {
                        // Should not happen
                    }
                }
                for (int j = 0; j < indexes.length; j++) {
                    int index = indexes[j];
                    SearchDataFormat format = cols[j].getColumnFormat();
                    if (format != null) {
                        // The format gets the row being updated, which is the clone when the model
                        // is cloned.
                        Object obj = format.format(data[index], row);
                        data[index] = obj;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted
        }
    }

    @Override
    protected void sort(ViewInfo viewInfo) {
        Comparator comp = viewInfo.viewSortComparator;
        if (comp == null) {
            return;
        }

        List events = null;

        if (rows instanceof CustomSortableList) {
            events = (List) rows;

            PersistedListSortRequest listSortRequest = new PersistedListSortRequest(null, comp);
            ((CustomSortableList) events).sort(listSortRequest);

            rows = events;
        } else {

            SearchResultTableDataRow[] rowsArr =
                    (SearchResultTableDataRow[]) rows.toArray(new SearchResultTableDataRow[rows.size()]);
            // With zero or one row the list is left untouched. Arrays.sort is stable for objects,
            // so rows that compare equal keep their order.
            if (rowsArr.length > 1) {
                Arrays.sort(rowsArr, comp);
                rows = new ArrayList(rowsArr.length);
                for (int i = 0; i < rowsArr.length; i++) {
                    SearchResultTableDataRow searchResultTableDataRow = (SearchResultTableDataRow) rowsArr[i];
                    rows.add(searchResultTableDataRow);
                }
            }
        }
    }

    @Override
    protected void limit(ViewInfo viewInfo) {
        // A limit of -1 turns limiting off, and nothing changes unless there are more rows than
        // the limit.
        if (viewInfo.viewRowsLimit == -1) {
            return;
        }
        if (rows.size() > viewInfo.viewRowsLimit) {
            List newArr = createList();
            int limit = (int) viewInfo.viewRowsLimit;

            if (viewInfo.foreachColumns == null || viewInfo.foreachColumns.length <= 0) {
                // Without foreach columns, forward keeps the first rows and backward the last
                // ones: with 10 rows and a limit of 3, forward keeps rows 0 to 2 and backward rows
                // 7 to 9, in list order.
                if (viewInfo.viewForward) {
                    for (int i = 0; i < limit; i++) {
                        newArr.add(rows.get(i));
                    }
                } else {
                    for (int i = rows.size() - limit; i < rows.size(); i++) {
                        newArr.add(rows.get(i));
                    }
                }
            } else {
                // With foreach columns the limit applies per group. Backward walks from the last
                // row to the first, so the rows it keeps come out in reverse order.
                int start = 0;
                int end = rows.size();
                if (!viewInfo.viewForward) {
                    start = end - 1;
                    end = 0;
                }

                HashMap<String, Integer> map = new HashMap<String, Integer>();
                int i = start;
                for (boolean loop = true; loop;) {
                    SearchDataModelEvent event = (SearchDataModelEvent) rows.get(i);

                    // Null entries in the list are skipped and counted in no group.
                    if (event != null) {
                        String key = null;
                        // A single column's key is its value as a string, or "" for null. Several
                        // columns are joined with "*;*" and a null adds nothing, so values "a" and
                        // null give "a*;*".
                        StringBuffer buffer = viewInfo.foreachColumns.length == 1 ? null : new StringBuffer();
                        for (int j = 0; j < viewInfo.foreachColumns.length; j++) {
                            SearchComputationColumnInfo col = viewInfo.foreachColumns[j];
                            Object obj = event.getDataByMeta(col.getMetaQuery());
                            // The buffer exists whenever j is above 0, because then there is more
                            // than one foreach column.
                            if (j > 0) {
                                buffer.append("*;*");
                            }
                            if (buffer != null) {
                                if (obj != null) {
                                    buffer.append(obj.toString());
                                }
                            } else {
                                key = (obj == null) ? "" : obj.toString();
                            }
                        }

                        if (buffer != null) {
                            key = buffer.toString();
                        }

                        Integer countInt = map.get(key);
                        int count = (countInt == null) ? 0 : countInt;
                        // Each key keeps at most limit rows. With limit 2 and forward keys A, A,
                        // B, A, the first two A rows and the B row are kept.
                        if (count < limit) {
                            count++;
                            map.put(key, count);
                            newArr.add(event);
                        }
                    }

                    // The loop runs at least once, which holds because this branch is only reached
                    // with more rows than the limit.
                    if (viewInfo.viewForward) {
                        loop = (++i < end);
                    } else {
                        loop = (--i >= 0);
                    }
                }
            }
            rows = newArr;
        }
    }


    @Override
    protected void percentile(ViewInfo viewInfo) {
        // A percentile number of zero or less turns this step off.
        if (getViewPercentileNumber() <= 0) {
            return;
        }

        long eventsCount = eventsCount();
        if (eventsCount > 0) {
            long index = ZalmerioUtil.percentile(eventsCount, getViewPercentileNumber());

            if (index >= 0) {
                // Upper keeps rows from the index to the end, otherwise rows before it. With 100
                // rows and an index of 90, upper keeps the 10 rows 90 to 99 and lower keeps rows 0
                // to 89.
                boolean upper = getViewPercentileUpper();
                // Uses the same flag as createList, so the kept rows go into a large-scale list
                // built from the sublist.
                if (Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("largeScaleCollections.list.tableModel.enabled", false)) {
                    LargeScaleListInitRequest initRequest = null;
                    if (upper) {
                        initRequest = LargeScaleMapDBListInitRequest.builder()
                                .setExistingCollection(rows.subList((int) index, rows.size())).build();
                    } else {
                        initRequest = LargeScaleMapDBListInitRequest.builder()
                                .setExistingCollection(rows.subList(0, (int) index)).build();
                    }
                    rows = XPLGLargeScaleCollectionsFactory.createLargeScaleList(initRequest);
                } else {
                    if (upper) {
                        // The sublist is copied into a new ArrayList so the model no longer
                        // depends on the old list through a sublist view.
                        rows = new ArrayList(rows.subList((int) index, rows.size()));
                    } else {
                        rows = new ArrayList(rows.subList(0, (int) index));
                    }
                }
            }
        }
    }

    @Override
    protected void filter(ViewInfo viewInfo) {
        // A null filter means no filtering; accepted rows keep their order in a new list from
        // createList.
        if (viewInfo.eventsFilter == null) {
            return;
        }

        List newArr = createList();
        for (int i = 0; i < rows.size(); i++) {
            SearchDataModelEvent event = (SearchDataModelEvent) rows.get(i);
            if (viewInfo.eventsFilter.accept(event)) {
                newArr.add(event);
            }
        }
        rows = newArr;
    }


    /**
     * Runs once per RestructureInfo: later runs reuse the stored meta and column indexes. The meta
     * is cloned so the column changes made by restructure do not touch this model's current meta
     * object.
     */
    protected void prepareInfoForRestructure(RestructureInfo restructureInfo) {
        if (restructureInfo.isInitialized()) {
            return;
        }

        SearchDataModelMeta newMetaData = null;
        try {
            newMetaData = (SearchDataModelMeta) getMetaData().clone();
        } catch (CloneNotSupportedException e) {
            log.error("Could not cast meta in restructure", e);
        }

        // If the clone fails the info stays uninitialized and nothing is stored in it.
        if (newMetaData == null) {
            return;
        }

        restructureInfo.setMetaData(newMetaData);

        int[] xColIndices = RestructureUtil.getColumnIndices(newMetaData, restructureInfo.getRestructureXColumnInfos());
        restructureInfo.setxColIndices(xColIndices);

        Set<Integer> xColsSet = new HashSet<>();
        for (int xColIndex : xColIndices) {
            xColsSet.add(xColIndex);
        }

        // The last column is left out as the count column, so the unchanged columns are all others
        // except the x columns. With 5 columns and x columns [1], the unchanged columns are [0, 2,
        // 3], a length of 5 - 1 - 1. The x indexes are expected to be distinct and below the last
        // column, or the array size does not match.
        int[] notChangedColIndices = new int[newMetaData.getColumnsCount() - 1 - xColIndices.length];
        int j = 0;
        for (int i = 0; i < newMetaData.getColumnsCount() - 1; i++) {
            if (!xColsSet.contains(i)) {
                notChangedColIndices[j++] = i;
            }
        }

        restructureInfo.setNotChangedColIndices(notChangedColIndices);
    }

    @Override
    protected void restructure(ViewInfo viewInfo) {
        RestructureInfo restructureInfo = viewInfo.restructureInfo;

        prepareInfoForRestructure(restructureInfo);

        SearchDataModelMeta newMetaData = restructureInfo.getMetaData();

        int[] xColIndices = restructureInfo.getxColIndices();
        int[] notChangedColIndices = restructureInfo.getNotChangedColIndices();
        Map<RestructureRowWrapper, XValsAndCounts> rowWrappersWithXValsAndCountsMap = new HashMap<>();

        // The latest time among all input rows is given to every output row.
        long time = 0;
        int xValIndex = 0;

        ArrayList<SearchResultTableDataRow> oldRows = getRows();
        for (SearchResultTableDataRow oldRow : oldRows) {
            Object[] oldData = oldRow.getRealData();

            Object count = oldData[oldData.length - 1];
            time = Math.max(time, oldRow.getTime());

            String xKey = RestructureUtil.getKey(xColIndices, oldData);
            String notChangedKey = RestructureUtil.getKey(notChangedColIndices, oldData);

            // X values are numbered from 1 in first-seen order, and only on the first run; later
            // runs keep the stored numbering, and x values missing from it are skipped below.
            if (!restructureInfo.isInitialized() && !restructureInfo.getxValsMap().containsKey(xKey)) {
                restructureInfo.getxValsMap().put(xKey, ++xValIndex);
            }

            Object[] notChangedData = new Object[notChangedColIndices.length];
            for (int i = 0; i < notChangedColIndices.length; i++) {
                int notChangedColIndex = notChangedColIndices[i];
                notChangedData[i] = oldData[notChangedColIndex];
            }

            RestructureRowWrapper restructureWrapper = new RestructureRowWrapper(notChangedKey, notChangedData);
            // A row whose wrapper matches an existing map key adds its x value and count to that
            // key's XValsAndCounts instead of starting a new output row.
            rowWrappersWithXValsAndCountsMap.putIfAbsent(restructureWrapper, new XValsAndCounts());
            rowWrappersWithXValsAndCountsMap.get(restructureWrapper).add(xKey, count);
        }

        PropsWrapper propsWrapper = new PropsWrapper(restructureInfo.getRestructureParams());
        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        // Each setting comes from the restructure params, falling back to a configuration
        // property, or to a fixed value for maxValues and minValues.
        boolean showNonDefaultValues = propsWrapper.get("showNonDefault", propertiesManager.getPropertyAsBoolean(
                "complexQuery.computation.table.restructure.showNonDefaultValues", false)).booleanValue();
        boolean shouldSort = propsWrapper
                .get("sort", propertiesManager.getPropertyAsBoolean("complexQuery.computation.table.restructure.sort",
                        false))
                .booleanValue();
        double defaultValue = propsWrapper.get("defaultValue", propertiesManager.getPropertyAsDouble(
                "complexQuery.computation.table.restructure.defaultValue", 0.0)).doubleValue();
        int maxChars = propsWrapper.get("maxChars", propertiesManager.getPropertyAsInt(
                "complexQuery.computation.table.restructure.column.maxChars", 100)).intValue();
        int maxCols = propsWrapper.get("maxCols", propertiesManager
                .getPropertyAsInt("complexQuery.computation.table.restructure.maxCols", 1000)).intValue();
        int maxEmptyValues = propsWrapper.get("maxValues", -1).intValue();
        int minEmptyValues = propsWrapper.get("minValues", -1).intValue();

        // Too many distinct x values aborts the step, leaving the rows and the meta unchanged.
        if (restructureInfo.getxValsMap().size() > maxCols) {
            log.debug("To many output columns for restructure func");
            return;
        }

        // One extra string column, when enabled, lists the x values that got a count in that row.
        int newRowLength = notChangedColIndices.length + restructureInfo.getxValsMap().size();
        if (showNonDefaultValues) {
            newRowLength++;
        }
        ArrayList newRows = createList();
        Set<Map.Entry<RestructureRowWrapper, XValsAndCounts>> entries = rowWrappersWithXValsAndCountsMap.entrySet();
        // When sorting is on, output rows are ordered by the wrapper's key string.
        if (shouldSort) {
            SortedSet<Map.Entry<RestructureRowWrapper, XValsAndCounts>> sortedEntries =
                    new TreeSet<Map.Entry<RestructureRowWrapper, XValsAndCounts>>(
                            Comparator.comparing(e -> ((RestructureRowWrapper) e.getKey()).getKey()));
            sortedEntries.addAll(entries);
            entries = sortedEntries;
        }
        for (Map.Entry<RestructureRowWrapper, XValsAndCounts> rowWrapperToXValAndCount : entries) {
            RestructureRowWrapper restructureRowWrapper = rowWrapperToXValAndCount.getKey();
            Object[] notChangedData = restructureRowWrapper.getData();
            XValsAndCounts cols = rowWrapperToXValAndCount.getValue();

            int numOfNonEmptyValues = cols.size();
            // Output rows whose x-entry count is below minValues or above maxValues are dropped;
            // -1 turns each bound off, since a size is never below -1.
            if (numOfNonEmptyValues < minEmptyValues
                    || (maxEmptyValues > -1 && numOfNonEmptyValues > maxEmptyValues)) {
                continue;
            }

            SearchResultTableDataRow newRow = new SearchResultTableDataRow();
            Object[] data = new Object[newRowLength];
            // Every cell starts at defaultValue; the unchanged values are then copied over the
            // start of the row.
            Arrays.fill(data, defaultValue);

            System.arraycopy(notChangedData, 0, data, 0, notChangedData.length);
            StringJoiner nonDefaultValues = new StringJoiner(",");
            for (XvalAndCount entry : cols.getXvalAndCounts()) {
                String xVal = entry.getxVal();
                Object count = entry.getCount();
                Integer xValPos = (Integer) restructureInfo.getxValsMap().get(xVal);
                if (xValPos == null) {
                    continue;
                }
                // X positions are numbered from 1, hence the -1: with one unchanged column, x
                // position 1 lands at index 1 and position 2 at index 2.
                data[xValPos.intValue() + notChangedColIndices.length
                        - 1] = count;

                if (showNonDefaultValues) {
                    nonDefaultValues.add(xVal);
                }
            }

            if (showNonDefaultValues) {
                data[data.length - 1] = nonDefaultValues.toString();
            }

            // All output rows share the meta prepared for this RestructureInfo.
            newRow.setMeta(newMetaData);
            newRow.setTime(time);
            newRow.setData(data);
            newRows.add(newRow);
        }
        setRows(newRows);

        // Columns are built only on the first run; later runs keep the meta's columns from then.
        if (!restructureInfo.isInitialized()) {
            SearchDataMetaColumnInfo[] newColumns = new SearchDataMetaColumnInfo[newRowLength];
            for (int i = 0; i < notChangedColIndices.length; i++) {
                int notChangedColIndex = notChangedColIndices[i];
                newColumns[i] = restructureInfo.getMetaData().getColumns()[notChangedColIndex];
                // Unchanged columns are marked as group columns, and the x columns below as
                // numeric function columns.
                newColumns[i].setGroupColumn(true);
            }

            List<String> xVals = new ArrayList<String>(restructureInfo.getxValsMap().keySet());
            for (int i = 0; i < xVals.size(); i++) {
                // Names are lowercased and cut to maxChars with "..." appended when longer.
                String columnName = xVals.get(i).toLowerCase();
                if (columnName.length() > maxChars) {
                    columnName = StringUtil.truncate(columnName, maxChars) + "...";
                }

                newColumns[i + notChangedColIndices.length] =
                        new SearchDataMetaColumnInfo(columnName, "number", "");
                newColumns[i + notChangedColIndices.length].setFunctionColumn(true);
            }

            if (showNonDefaultValues) {
                newColumns[newRowLength - 1] =
                        new SearchDataMetaColumnInfo("Non Default", "string", "");
            }

            restructureInfo.getMetaData().setColumns(newColumns);

            restructureInfo.setInitialized(true);
        }

        // The model's meta becomes the restructure meta, which must be a SearchDataModelTableMeta
        // for the cast.
        setMeta((SearchDataModelTableMeta) newMetaData);
    }

    @Override
    protected void linkTo(ViewInfo viewInfo) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }

        SearchResultLinkToInfo searchResultLinkToInfo = viewInfo.searchResultLinkToInfo;
        String rowLinkFormat = searchResultLinkToInfo.getRowLinkFormat();

        for (Object rowObj : rows) {
            SearchResultTableDataRow row = (SearchResultTableDataRow) rowObj;
            GridValueWrapper rowLinkWrapper = row.getLinkWrapper();
            String[] links = null;
            // A row with no wrapper gets a new one with a single link slot; an existing wrapper's
            // link array is reused and its first entry overwritten.
            if (rowLinkWrapper == null) {
                rowLinkWrapper = new GridValueWrapper();
                links = new String[1];
            } else {
                links = rowLinkWrapper.getLinks();
            }

            String link = null;
            if (rowLinkFormat != null) {
                if (searchResultLinkToInfo.isCustomOperation()) {
                    link = rowLinkFormat;
                } else {
                    link = rowLinkFormat.toLowerCase();
                }
            }
            links[0] = link;
            rowLinkWrapper.setLinks(links);
            LinkToWrapper linkToWrapper = new LinkToWrapper(LinkType.Override);
            linkToWrapper.setLinkToColumnType(searchResultLinkToInfo.getLinkToColumnType());
            linkToWrapper.setOrigRowFormatLink(searchResultLinkToInfo.getRowLinkFormat());
            rowLinkWrapper.setLinkToWrapper(linkToWrapper);
            row.setLinkWrapper(rowLinkWrapper);
        }
    }

    public SearchResultTableDataRow getTotalRowsEvent() {
        return totalRowsEvent;
    }

    public void setTotalRowsEvent(SearchResultTableDataRow totalRowsEvent) {
        this.totalRowsEvent = totalRowsEvent;
    }

    @Override
    public Object clone() {
        SearchResultTableDataModel result = null;
        try {
            result = (SearchResultTableDataModel) super.clone();
        } catch (Exception e) {
            ;
        }
        return result;
    }

    @Override
    public SearchDataModelEvent[] getFirstLastEvents(int eventsCount) {
        SearchDataModelEvent[] result = null;
        if (rows != null && rows.size() > 0) {
            int len = (eventsCount) * 2;
            if (rows.size() < len) {
                result = (SearchDataModelEvent[]) rows.toArray(new SearchDataModelEvent[rows.size()]);
            } else {
                result = new SearchDataModelEvent[len];
                for (int i = 0; i < eventsCount; i++) {
                    result[i] = (SearchDataModelEvent) rows.get(i);
                    result[eventsCount + i] = (SearchDataModelEvent) rows.get(rows.size() + i - eventsCount);
                }
            }
        }
        return result;
    }

    public boolean isOverTime() {
        return overTime;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    /**
     * Allows to convert table model to graph model
     * 
     * @return the converted graph data model
     */
    public SearchResultGraphDataModel convertTableToGraphModel() {
        SearchResultGraphDataModel searchResultGraphDataModel = new SearchResultGraphDataModel();
        SearchResultGraph graph = new SearchResultGraph();
        SearchResultGraphNode node = null;
        SearchDataModelMeta metaData = null;

        ArrayList rows = this.getRows();
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            SearchResultTableDataRow row = (SearchResultTableDataRow) iterator.next();
            Object[] data = row.getRealData();
            int dataLen = data.length;
            SearchResultGraphNode[] nodes = new SearchResultGraphNode[dataLen - 1];
            String name = null;
            if (data == null || dataLen < 2 || !(data[dataLen - 1] instanceof Number)) {
                continue;
            }
            double d = ((Number) data[dataLen - 1]).doubleValue();
            if (Double.isNaN(d) || d <= 0) {
                continue;
            }
            for (int j = 0; j < dataLen - 1; j++) {
                Object obj = data[j];
                name = null;
                if (obj instanceof String) {
                    name = obj.toString();
                }
                // Non-string values and empty strings leave a gap in nodes, and no edge is drawn
                // across a gap.
                if (StringUtil.isEmpty(name)) {
                    continue;
                }

                metaData = row.getMeta();
                // The node is labelled with the column's name from the row's own meta.
                final String columnName = metaData.getColumnInfoAt(j).getColumnName();
                final String key = j + "_" + name;
                node = graph.getNode(key);
                if (node == null) {
                    node = new SearchResultGraphNode(key, columnName);
                    node.getData().addProperty(columnName, name);
                    graph.addNode(key, node);

                }
                nodes[j] = node;
            }
            for (int j = 0; j < nodes.length - 1; j++) {
                SearchResultGraphNode source = nodes[j];
                if (source == null) {
                    continue;
                }

                SearchResultGraphNode target = nodes[j + 1];
                if (target == null) {
                    continue;
                }
                String edgeKey = String.format("%s%s%s", source.getId(), "__-__", target.getId());
                SearchResultGraphEdge edge = graph.getEdge(edgeKey);
                // d is read again for each edge because the previous edge summed into it.
                d = ((Number) data[dataLen - 1]).doubleValue();
                if (edge == null) {
                    edge = new SearchResultGraphEdge();
                    edge.setSource(source);
                    edge.setTarget(target);
                    GraphEdgeData edgeData = new GraphEdgeData();
                    edge.setData(edgeData);
                    graph.addEdge(edgeKey, edge);
                    source.addOutgoingNeighbor(edgeKey);
                    target.addIncomingNeighbor(edgeKey);
                }
                // The edge count is summed into d, and the data set afterwards stores d.
                String tableCount = (String) edge.getData().getPropertyValue(TABLE_COUNT);
                if (tableCount != null) {
                    d += Double.parseDouble(tableCount);
                }
                // A new data object replaces the old one, holding the running total as a string.
                GraphEdgeData edgeData = new GraphEdgeData();
                edgeData.addProperty(TABLE_COUNT, String.valueOf(d));
                edge.setData(edgeData);
            }

        }
        searchResultGraphDataModel.setDataGraph(graph);
        return searchResultGraphDataModel;
    }


    /**
     * Each row becomes a slot whose start and end are the row's time, carrying the row's data and
     * a one-row table model; the total row becomes the total slot with its own start and end
     * times. Start and end of the whole model are copied when the meta is a distribution meta.
     */
    public SearchResultOverTimeDataModel convertTableToOverTimeModel() {
        checkForInit();

        SearchResultTableDataModel delegate = new SearchResultTableDataModel();
        delegate.setMeta((SearchDataModelTableMeta) getMetaData());
        SearchResultOverTimeDataModel result = new SearchResultOverTimeDataModel();
        SearchDataModelOverTimeMeta searchDataModelMeta = new SearchDataModelOverTimeMeta();
        searchDataModelMeta.setColumns(getMetaData().getColumns());
        if (getMetaData() instanceof SearchDataModelDistributionMeta) {
            SearchDataModelDistributionMeta distMeta = (SearchDataModelDistributionMeta) getMetaData();
            searchDataModelMeta.setStartTime(distMeta.getStartTime());
            searchDataModelMeta.setEndTime(distMeta.getEndTime());
        }
        result.setMeta(searchDataModelMeta);
        SearchDataModelSlotEvent slot = null;
        SearchResultTableDataModel tableModel = null;
        SearchResultTableDataRow row = null;
        long count = eventsCount();
        // With no rows neither slots nor a total slot are made, even if a total row is set.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                row = getRowAt(i);

                slot = new SearchDataModelSlotEvent();
                slot.setStartTime(row.getTime());
                slot.setEndTime(row.getTime());
                slot.setData(row.getRealData());

                tableModel = (SearchResultTableDataModel) delegate.clone();
                // Each slot's model gets a fresh list before its row is added.
                tableModel.setRows(createList());
                tableModel.addRow(row);

                slot.setRowsModel(tableModel);
                result.addSlot(slot);
            }

            row = getTotalRowsEvent();
            if (row != null) {
                slot = new SearchDataModelSlotEvent();
                slot.setStartTime(row.getStartTime());
                slot.setEndTime(row.getEndTime());
                slot.setData(row.getRealData());

                tableModel = (SearchResultTableDataModel) delegate.clone();
                tableModel.addRow(row);

                slot.setRowsModel(tableModel);
                result.setTotalSlotEvent(slot);
            }
        }

        return result;
    }

    @Override
    public void optimizeMemory() {
        // A fresh map limits the sharing to this model's own strings.
        optimizeTableModel(new HashMap<String, String>());
    }

    /**
     * Equal string values across rows are replaced by a single shared instance kept in the map;
     * the last column, used as the count elsewhere, is skipped. Passing the same map for several
     * models shares instances across all of them.
     */
    public void optimizeTableModel(Map<String, String> map) {
        long count = eventsCount();
        for (int i = 0; i < count; i++) {
            SearchResultTableDataRow row = getRowAt(i);
            Object[] realData = row.getRealData();

            for (int j = 0; j < realData.length - 1; j++) {

                if (realData[j] instanceof String) {
                    String str = map.get(realData[j].toString());
                    if (str == null) {
                        // The new String is the copy stored in the map and shared by every equal
                        // value after it.
                        str = new String(realData[j].toString());
                        map.put(realData[j].toString(), str);
                    }
                    realData[j] = str;
                }
            }
        }
    }

    @Override
    public boolean isAllowToSave() {
        // Table models can always be saved.
        return true;
    }
}
