/*
 * Holds search results as a table of rows and serves them page by page through a cursor,
 * currentIndex, that next and prev move forward and back. When delegateDataModel is set, paging,
 * counting and refs go to it instead of the local rows, and several view steps (limit,
 * getFirstLastEvents, convertTableToOverTimeModel) read from it to build local rows. The view
 * steps (sort, limit, percentile, filter, restructure, linkTo, column projection and formatting)
 * each replace or rewrite the rows list and, for some, the shared meta that every added row points
 * to. The rows can also be turned into a graph model or an over-time model. The next, prev,
 * goToRef and convertTableToOverTimeModel methods run checkForInit first, so init runs lazily
 * before the first read.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.apache.commons.lang3.ArrayUtils;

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
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchResultLinkToInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureRowWrapper;
import zalmerio.eye.search.computation.function.restructure.RestructureUtil;
import zalmerio.eye.search.computation.function.restructure.XValsAndCounts;
import zalmerio.eye.search.computation.function.restructure.XvalAndCount;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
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

public class SearchResultTableDataModel extends SearchResultDataModel {

    private static final long serialVersionUID = -6644429163688303662L;

    /**
     * Key under which convertTableToGraphModel stores an edge's running row total, kept as a
     * string in the edge data.
     */
    private final String TABLE_COUNT = "tableCount";

    /**
     * Raw list of rows; getRowAt and most view steps cast its elements to
     * SearchResultTableDataRow, and getRows casts the list itself to ArrayList. View steps replace
     * this reference with a new list rather than editing it in place.
     */
    protected List rows = null;

    /**
     * Summary row returned by getTotalEvent and wrapped by getTotalEventAsModel; clear resets it
     * to null.
     */
    protected SearchResultTableDataRow totalRowsEvent = null;

    /**
     * Paging cursor into rows: after a forward read it is the index of the next row to return, and
     * doOp keeps it between 0 and rows.size().
     */
    protected long currentIndex = 0;

    /**
     * Lazily created by getRef when isReuseRef is on; the same object is handed out each time with
     * its index overwritten, so a ref kept from an earlier call changes too.
     */
    protected transient SearchTableDataModelRef reuseRef = null;

    protected SearchDataModelTableMeta meta = new SearchDataModelTableMeta();

    protected boolean overTime = false;

    /**
     * Set by init; checkForInit reads it so init runs only until it reports success.
     */
    protected boolean isInititliaze = false;

    public SearchResultTableDataModel() {
        // The list kind is fixed here by the configuration read in createList, so the setting is
        // taken once per model.
        rows = createList();
    }

    private ArrayList createList() {
        // With the large-scale flag on, rows go into the factory's large-scale list; otherwise,
        // including when the property is absent, a plain ArrayList is used.
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.list.tableModel.enabled", false)) {
            return XPLGLargeScaleCollectionsFactory.createLargeScaleList();
        }
        return new ArrayList();
    }

    /**
     * Returns true at once when already initialized; otherwise runs init and returns the flag, so
     * an init override that leaves the flag false makes the next call try again.
     */
    protected boolean checkForInit() {
        if (isInititliaze())
            return true;
        init();
        return isInititliaze();
    }

    protected void init() {
        isInititliaze = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.search.data.SearchResultDataModel#clear()
     */
    @Override
    public void clear() {
        // Parent state is cleared first, then the paging cursor goes back to 0 so a later next
        // starts from the first row.
        super.clear();
        rows.clear();
        totalRowsEvent = null;
        currentIndex = 0L;
        uiPrefs = null;
    }

    @Override
    public void cancel() {
        if (delegateDataModel != null) {
            delegateDataModel.cancel();
        }
    }

    @Override
    public void close() {
        if (delegateDataModel != null) {
            delegateDataModel.close();
        }
    }

    @Override
    public void dispose() {
        if (delegateDataModel != null) {
            delegateDataModel.dispose();
        }
    }

    @Override
    public void fulldispose() {
        super.fulldispose();
        if (delegateDataModel != null) {
            delegateDataModel.fulldispose();
        }
        // Rows that are Disposable are not disposed by the shown code.
        if (rows instanceof Disposable) {
        }
    }

    @Override
    public long eventsCount() {
        if (delegateDataModel != null) {
            return delegateDataModel.eventsCount();
        }
        return rows.size();
    }

    @Override
    public SearchDataModelRef getRef() {
        if (delegateDataModel != null) {
            return delegateDataModel.getRef();
        }
        SearchTableDataModelRef ref = null;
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

    @Override
    public String getType() {
        return "table";
    }

    @Override
    public void goEnd() {
        if (delegateDataModel != null) {
            delegateDataModel.goEnd();
        }
        currentIndex = rows.size();
    }

    @Override
    public void goStart() {
        if (delegateDataModel != null) {
            delegateDataModel.goStart();
        }
        currentIndex = 0L;
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        checkForInit();
        if (delegateDataModel != null) {
            return delegateDataModel.goToRef(ref);
        }
        if (ref != null && ref instanceof SearchTableDataModelRef) {
            setCurrentIndex(((SearchTableDataModelRef) ref).getIndex());
        }
        return true;
    }

    @Override
    public SearchDataModelEvent getTotalEvent() {
        return getTotalRowsEvent();
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        checkForInit();
        if (delegateDataModel != null) {
            return delegateNext(request);
        }

        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
        doOp(request, result, true);
        return result;
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        checkForInit();
        if (delegateDataModel != null) {
            return delegatePrev(request);
        }

        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
        this.doOp(request, result, false);
        return result;
    }

    /**
     * Fills the response from the local rows and moves the cursor. Forward example: 10 rows,
     * cursor 8, request 5 gives rows 8 and 9 and leaves the cursor at 10. Backward example: cursor
     * 3, request 5 gives rows 2, 1, 0 in that order; the next step reaches -1, so the cursor
     * resets to 0 and the loop stops.
     */
    protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result, boolean forward) {
        ArrayList list = new ArrayList();
        int numOfEvents = request.getNumberOfEvents();
        if (forward) {
            // Rows are fetched by int index, so the long cursor is cast down before each get.
            while (currentIndex < rows.size() && list.size() < numOfEvents) {
                list.add(rows.get((int) currentIndex));
                currentIndex++;
            }
        } else {
            // Backward paging moves the index first, so after a prev the index points at the
            // earliest row returned. It stops at 0 when the start is passed.
            while (list.size() < numOfEvents) {
                currentIndex--;
                if (currentIndex >= 0) {
                    list.add(rows.get((int) currentIndex));
                } else {
                    currentIndex = 0;
                    break;
                }

            }
        }
        // The collected rows are copied into a typed array and passed through transformResult
        // before the caller sees them.
        result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
        transformResult(result);
    }

    public void addRow(SearchResultTableDataRow row) {
        // Each added row is pointed at the model's current meta object, so all rows added here
        // share it.
        rows.add(row);
        row.setMeta(getMetaData());
    }

    public void addRow(SearchResultTableDataRow row, int index) {
        rows.add(index, row);
        row.setMeta(getMetaData());
    }

    /**
     * Replaces the row in place when the index is in range; any other index goes to addRow, where
     * index == size appends and, on a plain ArrayList, a negative or larger index throws
     * IndexOutOfBoundsException.
     */
    public void setRow(SearchResultTableDataRow row, int index) {
        if (index < 0 || index >= rows.size()) {
            addRow(row, index);
        } else {
            rows.set(index, row);
            row.setMeta(getMetaData());
        }
    }

    public SearchResultTableDataRow getRowAt(int rowIndex) {
        // Out-of-range indexes give null rather than an exception.
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return (SearchResultTableDataRow) rows.get(rowIndex);
    }

    /**
     * Returns the live list, not a copy, so changes by the caller show in the model.
     */
    public ArrayList getRows() {
        return (ArrayList) this.rows;
    }

    /**
     * The cursor is left unchanged, so it may point past the end of a shorter list.
     */
    public void setRows(ArrayList rows) {
        this.rows = rows;
    }

    public long getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(long currentIndex) {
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
        // A missing meta is created first so the columns always have a holder.
        if (meta == null) {
            meta = new SearchDataModelTableMeta();
        }
        meta.setColumns(columns);
    }

    public boolean isInititliaze() {
        return isInititliaze;
    }

    public void setInititliaze(boolean isInititliaze) {
        this.isInititliaze = isInititliaze;
    }

    @Override
    protected void updateViewOnlyColumns(SearchResultDataModel.ViewInfo info) {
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
            // View-only columns not found in the current meta are dropped without notice.
            if (index >= 0) {
                newColumnsIndexes.add(index);
                SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);
                // The matched column info is updated from the computation column before it goes
                // into the new meta.
                searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
                newColumns.add(colInfo);
            }
        }

        SearchDataMetaColumnInfo cols[] = new SearchDataMetaColumnInfo[newColumnsIndexes.size()];
        int indexes [] = new int[newColumnsIndexes.size()];
        for (int i = 0; i < newColumns.size(); i++) {
            cols[i] = (SearchDataMetaColumnInfo) newColumns.get(i);
            indexes[i] = (Integer) newColumnsIndexes.get(i);
        }

        newMeta.setColumns(cols);

        try {
            // CPULimitation paces the row loop; an InterruptedException from processCPU, or
            // isCancel turning true, ends the loop early.
            CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
            for (int i = 0; !isCancel() && i < rows.size(); i++) {
                cpuLimitation.processCPU();
                SearchResultTableDataRow row = (SearchResultTableDataRow) rows.get(i);
                int linkWrappersIndexes[] = null;
                GridValueWrapper[] rowLinkWrappers = row.getLinkWrappers();
                if (rowLinkWrappers != null && rowLinkWrappers.length > 0) {
                    // Each slot starts at -1, meaning the column at that old index is not kept in
                    // the projected row.
                    linkWrappersIndexes = new int[rowLinkWrappers.length];
                    for (int j = 0; j < linkWrappersIndexes.length; j++) {
                        linkWrappersIndexes[j] = -1;
                    }
                }

                Object newData[] = new Object[indexes.length];
                for (int j = 0; j < indexes.length; j++) {
                    newData[j] = row.getValueAt(indexes[j]);
                    if (cols[j].getColumnFormat() != null) {
                        // The format gets both the raw cell value and the whole row.
                        newData[j] = cols[j].getColumnFormat().format(newData[j], row);
                    }
                    GridValueWrapper linkWrapper = row.getLinkWrapperAt(indexes[j]);
                    if (linkWrapper != null && linkWrappersIndexes != null) {
                        // Maps an old column index to its new position so the row's link wrappers
                        // can be re-indexed.
                        linkWrappersIndexes[indexes[j]] = j;
                    }
                }

                if (linkWrappersIndexes != null) {
                    row.updateLinkWrappersIndexes(linkWrappersIndexes);
                }

                // New data and new meta are set together so the row's values line up with its
                // column list.
                row.setData(newData);
                row.setMeta(newMeta);
            }
        }
        catch (InterruptedException e) {
        }

        // The model meta is replaced only after the row loop, so rows and model end with the same
        // column set.
        setMeta(newMeta);

    }

    @Override
    protected void updateViewColumns(SearchResultDataModel.ViewInfo info) {

        SearchDataModelMeta meta = getMetaData();
        SearchComputationColumnInfo[] viewColumns = info.viewColumns;
        if (viewColumns == null || viewColumns.length == 0) {
            return;
        }
        try {
            meta = (SearchDataModelMeta) meta.clone();
        }
        catch (CloneNotSupportedException e) {
        }

        // update the columns on meta level
        meta.updateColumns(viewColumns);
        // do update also for all rows

        updateFormatColumns(viewColumns);
    }

    @Override
    protected void updateFormatColumns(SearchResultDataModel.ViewInfo viewInfo) {
        SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;
        updateFormatColumns(formatColumns);
    }

    /**
     * Reformats matching cells in place, column count unchanged. Each format column found in the
     * meta gets a fresh column info from createSearchMetaColumn, and its format is applied to that
     * cell in every row. Example: a format for column b at index 1 sets data[1] = format(data[1],
     * row) for each row.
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
            // Format columns not present in the meta are skipped.
            if (index >= 0) {
                columnsIndexes.add(index);
                SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
                columns.add(colInfo);
            }
        }

        SearchDataMetaColumnInfo cols[] = new SearchDataMetaColumnInfo[columnsIndexes.size()];
        int indexes [] = new int[columnsIndexes.size()];
        for (int i = 0; i < columnsIndexes.size(); i++) {
            cols[i] = (SearchDataMetaColumnInfo) columns.get(i);
            indexes[i] = (Integer) columnsIndexes.get(i);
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
            for (int i = 0; !isCancel() && i < rows.size(); i++) {
                cpuLimitation.processCPU();
                SearchResultTableDataRow row = (SearchResultTableDataRow) rows.get(i);
                // The row's own data array is edited in place below unless the model is a clone.
                Object[] data = row.getRealData();
                if (isCloned) {
                    // For a cloned model each row is cloned and its data array copied, so the
                    // original row keeps its values; if cloning fails, the original row's array is
                    // formatted instead.
                    try {
                        row = (SearchResultTableDataRow) row.clone();
                        data = Arrays.copyOf(data, data.length);
                        row.setData(data);
                        rows.set(i, row);
                    }
                    catch (CloneNotSupportedException e) {
                    }
                }
                for (int j = 0; j < indexes.length; j++) {
                    int index = indexes[j];
                    SearchDataFormat format = cols[j].getColumnFormat();
                    if (format != null) {
                        Object obj = format.format(data[index], row);
                        data[index] = obj;
                    }
                }
            }
        }
        catch (InterruptedException e) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * zalmerio.eye.search.data.SearchResultDataModel#sort(zalmerio.eye.search.data.
     * SearchResultDataModel.ViewInfo)
     */
    @Override
    protected void sort(SearchResultDataModel.ViewInfo viewInfo) {
        // Without a comparator the row order stays as it is.
        Comparator comp = viewInfo.viewSortComparator;
        if (comp == null) {
            return;
        }
        List events = null;

        // A CustomSortableList sorts itself through a PersistedListSortRequest; any other list is
        // copied to an array, sorted, and rebuilt as a new ArrayList.
        if (rows instanceof CustomSortableList) {
            events = rows;
            PersistedListSortRequest listSortRequest = new PersistedListSortRequest(null, comp);
            ((CustomSortableList) events).sort(listSortRequest);
            rows = events;
        } else {
            SearchResultTableDataRow[] rowsArr = (SearchResultTableDataRow[]) rows.toArray(new SearchResultTableDataRow[rows.size()]);
            if (rowsArr.length > 1) {
                // Arrays.sort with a comparator is stable, so rows the comparator ranks equal keep
                // their earlier order. Lists of 0 or 1 rows are left untouched.
                Arrays.sort(rowsArr, comp);
                rows = new ArrayList(rowsArr.length);
                for (int i = 0; i < rowsArr.length; i++) {
                    SearchResultTableDataRow row = rowsArr[i];
                    rows.add(row);
                }
            }
        }

    }

    @Override
    protected void limit(SearchResultDataModel.ViewInfo viewInfo) {
        if (viewInfo.viewRowsLimit == -1) {
            return;
        }

        // Local copy of the field; the field itself is replaced only at the end with the new list.
        List rows = this.rows;

        if (rows.size() > viewInfo.viewRowsLimit || delegateDataModel != null && rows.size() == 0) {
            List newArr = createList();
            int limit = (int) viewInfo.viewRowsLimit;
            // With foreach columns, up to limit rows are kept for each distinct combination of
            // those columns' values; otherwise rows are kept from the head, or from both head and
            // tail.
            if (viewInfo.foreachColumns != null && viewInfo.foreachColumns.length > 0) {
                int start = 0;
                int end = rows.size();
                // Reading backward starts at the last row; the loop ends when the index drops
                // below 0.
                if (!viewInfo.viewForward) {
                    start = end - 1;
                    end = 0;
                }

                if (delegateDataModel != null) {
                    // The delegate is rewound to the side the read starts from, and events are
                    // then taken one at a time with nextEvent or prevEvent.
                    if (viewInfo.viewForward) {
                        delegateDataModel.goStart();
                    } else {
                        delegateDataModel.goEnd();
                    }
                }
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                // The loop has no condition of its own: it ends when the delegate returns null or
                // the local index leaves the list.
                for (int i = start; true;) {
                    SearchDataModelEvent event = null;
                    if (delegateDataModel != null) {
                        if (viewInfo.viewForward) {
                            event = nextEvent();
                        }else {
                            event = prevEvent();
                        }
                    }else {
                        event = (SearchDataModelEvent) rows.get(i);
                    }
                    if (event != null) {
                        String key = null;
                        // A single foreach column uses its value as the key, with null as an empty
                        // string; several columns are joined with "*;*", a null adding nothing.
                        // Example: values "a" and null give "a*;*".
                        StringBuffer buffer = viewInfo.foreachColumns.length == 1 ? null :new StringBuffer();
                        for (int j = 0; j < viewInfo.foreachColumns.length; j++) {
                            SearchComputationColumnInfo col = viewInfo.foreachColumns[j];
                            Object obj = event.getDataByMeta(col.getMetaQuery());
                            if (j > 0) {
                                buffer.append("*;*");
                            }
                            if (buffer != null) {
                                if (obj != null) {
                                    buffer.append(obj.toString());
                                }
                            } else {
                                key = obj == null ? "" : obj.toString();
                            }
                        }
                        if (buffer!=null) {
                            key = buffer.toString();
                        }
                        // Per-key counter; example with limit 2 and keys x, x, x, y: the first two
                        // x rows and the y row are kept, the third x is dropped.
                        Integer countInt = map.get(key);
                        int count = countInt == null ? 0 : countInt;
                        if (count < limit) {
                            count++;
                            map.put(key, count);
                            newArr.add(event);
                        }
                    }else {
                        // A null event ends the read for a delegate; for local rows it is skipped
                        // and the loop moves on.
                        if (delegateDataModel!=null) {
                            break;
                        }
                    }
                    if (delegateDataModel==null) {
                        if (viewInfo.viewForward) {
                            i++;
                            if (i >= end) {
                                break;
                            }
                        }else {
                            i--;
                            if (i < 0) {
                                break;
                            }
                        }
                    }


                }
            } else {
                boolean viewForward = viewInfo.viewForward;
                // With a delegate and no local rows, events are read from the delegate; in every
                // other case this branch only runs when rows.size() exceeds limit.
                if (delegateDataModel != null && rows.size() == 0) {
                    SearchDataModelEvent[] firstEvents = limitUsingDelegate(limit, viewForward);
                    // First-and-last mode keeps limit events from each end. In both directions the
                    // head goes into the output first and the tail after it.
                    if (viewInfo.isViewRowsLimitFirstAndLast) {
                        SearchDataModelEvent[] lastEvents = limitUsingDelegate(limit, !viewForward);
                        if (viewForward) {
                            addAfterFirstAndLast(newArr, firstEvents, lastEvents);
                        }else {
                            addAfterFirstAndLast(newArr, lastEvents, firstEvents);
                        }

                    } else {
                        Collections.addAll(newArr, firstEvents);
                    }

                }else {
                    List firstEvents = limitUsingCurrentRows(rows, limit, viewForward);
                    if (viewInfo.isViewRowsLimitFirstAndLast) {
                        List lastEvents = limitUsingCurrentRows(rows, limit, !viewForward);
                        if (viewForward) {
                            addAfterFirstAndLast(newArr, firstEvents, lastEvents);
                        }else {
                            addAfterFirstAndLast(newArr, lastEvents, firstEvents);
                        }
                    }else {
                        newArr.addAll(firstEvents);
                    }
                }

            }
            // The model now owns the limited rows and stops delegating, so later paging, counting
            // and refs use the local list.
            this.rows = newArr;
            delegateDataModel = null;
        }
    }

    /**
     * The tail array is reversed so that events read backward, nearest the end first, are added in
     * forward order after the head.
     */
    private void addAfterFirstAndLast(List newArr, SearchDataModelEvent[] firstEvents, SearchDataModelEvent[] lastEvents) {
        Collections.addAll(newArr, firstEvents);
        ArrayUtils.reverse(lastEvents);
        Collections.addAll(newArr, lastEvents);
    }

    private void addAfterFirstAndLast(List newArr, List firstEvents, List lastEvents) {
        newArr.addAll(firstEvents);
        // The tail list is already in forward order, so it is added as it is.
        newArr.addAll(lastEvents);
    }

    /**
     * Moves this model (its cursor and the delegate) to the start or end, then asks the delegate
     * for up to limit events in that direction. A null response or null event array gives an empty
     * array.
     */
    private SearchDataModelEvent[] limitUsingDelegate(int limit,boolean viewForward) {
        SearchDataModelOperationRequest searchDataModelOperationRequest = new SearchDataModelOperationRequest();
        searchDataModelOperationRequest.setNumberOfEvents(limit);
        SearchDataModelOperationResponse response = null;
        if (viewForward) {
            goStart();
            response = delegateNext(searchDataModelOperationRequest);
        }else {
            goEnd();
            response = delegatePrev(searchDataModelOperationRequest);
        }

        if (response != null) {
            SearchDataModelEvent dataEvents[] = response.getDataEvents();
            if (dataEvents != null) {
               return dataEvents;
            }
        }
        return new SearchDataModelEvent[0];
    }

    /**
     * Copies the first limit rows when reading forward, or the last limit rows, still in forward
     * order, when reading backward. Example: 10 rows, limit 3, backward gives rows 7, 8, 9.
     * Callers pass a limit below rows.size(), so every index is in range.
     */
    private List limitUsingCurrentRows(List rows, int limit, boolean viewForward) {
        List newArr = new ArrayList();
        if (viewForward) {
            for (int i = 0; i < limit; i++) {
                newArr.add(rows.get(i));
            }
        }else {
            for (int i = rows.size() - limit; i < rows.size(); i++) {
                newArr.add(rows.get(i));
            }
        }
        return newArr;
    }

    @Override
    protected void percentile(SearchResultDataModel.ViewInfo viewInfo) {
        if (getViewPercentileNumber() <= 0.0) {
            return;
        }

        long eventsCount = eventsCount();

        // Example: with 100 rows and a computed index of 90, upper keeps rows 90 to 99 and lower
        // keeps rows 0 to 89.
        if (eventsCount > 0) {
            // The index from ZalmerioUtil.percentile splits the rows. Upper keeps rows from index to
            // the end, otherwise rows before index. A negative index leaves the rows unchanged.
            long index = ZalmerioUtil.percentile(eventsCount, getViewPercentileNumber());
            if (index >= 0) {
                boolean upper = getViewPercentileUpper();
                // Same flag as createList, so the rows stay in a large-scale list when that
                // setting is on.
                if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.list.tableModel.enabled", false)) {
                    LargeScaleListInitRequest initRequest = null;
                    if (upper) {
                        initRequest = LargeScaleMapDBListInitRequest.builder().setExistingCollection(rows.subList((int) index, rows.size())).build();
                    }else {
                        initRequest = LargeScaleMapDBListInitRequest.builder().setExistingCollection(rows.subList(0, (int)index)).build();
                    }
                    rows = XPLGLargeScaleCollectionsFactory.createLargeScaleList(initRequest);
                }else {
                    if (upper) {
                        // The sublist is copied into a new ArrayList so the kept rows no longer
                        // depend on the old list.
                        rows = new ArrayList(rows.subList((int) index, rows.size()));
                    }else {
                        rows = new ArrayList(rows.subList(0, (int) index));
                    }
                }

            }
        }
    }

    @Override
    protected void filter(SearchResultDataModel.ViewInfo viewInfo) {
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
     * Fills restructureInfo once: a cloned meta, the x column indexes, the count column index and
     * the indexes of the columns kept as they are. Later calls return at once, so every
     * restructure with the same info uses the same layout.
     */
    protected void prepareInfoForRestructure(RestructureInfo restructureInfo) {
        if (restructureInfo.isInitialized()) {
            return;
        }

        SearchDataModelMeta newMetaData = null;
        try {
            newMetaData  = (SearchDataModelMeta) getMetaData().clone();
        }catch (CloneNotSupportedException e) {
           log.error("Could not cast meta in restructure", e);
        }

        if (newMetaData == null) {
            // If the meta could not be cloned, nothing is recorded and the info stays
            // uninitialized.
            return;
        }

        restructureInfo.setMetaData(newMetaData);

        int[] xColIndices = RestructureUtil.getColumnIndices(newMetaData, restructureInfo.getRestructureXColumnInfos());

        restructureInfo.setxColIndices(xColIndices);

        // The count column defaults to the last column of the meta.
        int countColIndex = newMetaData.getColumnsCount() - 1;

        PropsWrapper propsWrapper = new PropsWrapper(restructureInfo.getRestructureParams());
        // The "func" parameter, falling back to configuration, can name another count column;
        // "XPLG_DEFAULT" keeps the last column, as does a name not found in the meta.
        String countColName = propsWrapper.get("func",
                Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.table.restructure.func", "XPLG_DEFAULT"));
        if (StringUtil.isNotEmpty(countColName) && !"XPLG_DEFAULT".equals(countColName)) {
            int colIndex = newMetaData.getColumnIndexByMeta(new SearchDataMetaQuery(countColName));
            if (colIndex > -1) {
                countColIndex = colIndex;
            }
        }

        restructureInfo.setCountColIndex(countColIndex);

        Set<Integer> xColsSet = new HashSet<>();
        for (int xColIndex : xColIndices) {
            xColsSet.add(xColIndex);
        }

        // Kept columns are all columns minus the x columns and the count column; if the count
        // column is itself an x column it was subtracted twice, so one is added back. Example: 5
        // columns, x = [1], count 4 gives size 3 and indexes [0, 2, 3]; with count 1 instead, size
        // 4 and [0, 2, 3, 4].
        int notChangeColIndicesName = newMetaData.getColumnsCount() - xColIndices.length - 1;
        if(xColsSet.contains(countColIndex)) {
            notChangeColIndicesName++;
        }

        int[] notChangedColIndices = new int[notChangeColIndicesName];

        for (int i = 0, j = 0; i < newMetaData.getColumnsCount(); i++) {
            if (!xColsSet.contains(i) && i != countColIndex ) {
                notChangedColIndices[j++] = i;
            }
        }

        restructureInfo.setNotChangedColIndices(notChangedColIndices);

    }

    @Override
    protected void restructure(SearchResultDataModel.ViewInfo viewInfo) {

        RestructureInfo restructureInfo = viewInfo.restructureInfo;
        prepareInfoForRestructure(restructureInfo);

        PropsWrapper propsWrapper = new PropsWrapper(restructureInfo.getRestructureParams());
        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        // Each setting comes from the restructure parameters first and configuration second;
        // maxValues and minValues default to -1, meaning no bound.
        boolean showNonDefaultValues = propsWrapper.get("showNonDefault", propertiesManager.getPropertyAsBoolean("complexQuery.computation.table.restructure.showNonDefaultValues", false));
        boolean shouldSort = propsWrapper.get("sort", propertiesManager.getPropertyAsBoolean("complexQuery.computation.table.restructure.sort", false));
        double defaultValue = propsWrapper.get("defaultValue", propertiesManager.getPropertyAsDouble("complexQuery.computation.table.restructure.defaultValue", 0.0));
        int maxChars = propsWrapper.get("maxChars", propertiesManager.getPropertyAsInt("complexQuery.computation.table.restructure.column.maxChars", 100));
        int maxCols = propsWrapper.get("maxCols", propertiesManager.getPropertyAsInt("complexQuery.computation.table.restructure.maxCols", 1000));
        int maxEmptyValues = propsWrapper.get("maxValues", -1);
        int minEmptyValues = propsWrapper.get("minValues", -1);

        SearchDataModelMeta newMetaData = restructureInfo.getMetaData();

        int[] xColIndices = restructureInfo.getxColIndices();
        int[] notChangedColIndices = restructureInfo.getNotChangedColIndices();

        Map<RestructureRowWrapper, XValsAndCounts> rowWrappersWithXValsAndCountsMap = new HashMap<>();

        // The newest time among all input rows; every output row gets this same time.
        long time = 0L;

        int xValIndex = 0;

         ArrayList< SearchResultTableDataRow > oldRows = getRows();
         // collect data
         for (SearchResultTableDataRow oldRow : oldRows) {
             Object[] oldData = oldRow.getRealData();
             Object count = oldData[restructureInfo.getCountColIndex()];
             time = Math.max(time, oldRow.getTime());
             String xKey = RestructureUtil.getKey(xColIndices, oldData);
             String notChangedKey = RestructureUtil.getKey(notChangedColIndices, oldData);
             // x values get column numbers only on the first run, starting at 1; on later runs the
             // stored mapping is reused, and x values missing from it are skipped further down.
             if (!restructureInfo.isInitialized() && !restructureInfo.getxValsMap().containsKey(xKey)) {
                 restructureInfo.getxValsMap().put(xKey, ++xValIndex);
             }

             Object[] notChangedData = new Object[notChangedColIndices.length];
             for (int i = 0; i < notChangedColIndices.length; i++) {
                 int notChangedColIndex = notChangedColIndices[i];
                 notChangedData[i] = oldData[notChangedColIndex];
             }
             RestructureRowWrapper restructureWrapper = new RestructureRowWrapper(notChangedKey, notChangedData);
             // Input rows whose wrappers are equal share one XValsAndCounts, which collects each x
             // value with its count.
             rowWrappersWithXValsAndCountsMap.putIfAbsent(restructureWrapper, new XValsAndCounts());
             rowWrappersWithXValsAndCountsMap.get(restructureWrapper).add(xKey, count);
         }

         // Too many distinct x values leaves the rows and meta unchanged, with only a debug log
         // entry.
         if (restructureInfo.getxValsMap().size() > maxCols) {
             log.debug("To many output columns for restructure func");
             return;
         }

         // Output layout: kept columns, then one column per x value, then an optional "Non
         // Default" column listing which x values were present.
         int newRowLength = notChangedColIndices.length +  restructureInfo.getxValsMap().size();
         if (showNonDefaultValues) {
             newRowLength++;
         }


         ArrayList newRows = createList();
         Set set = rowWrappersWithXValsAndCountsMap.entrySet();
         Iterator entryIterator = null;

         // With sorting on, output rows follow the natural string order of their kept-column keys;
         // otherwise they follow HashMap iteration order, which is not defined.
         if (shouldSort) {
             SortedSet<Map.Entry<RestructureRowWrapper, XValsAndCounts>> sortedEntries = new TreeSet<>(
                     Comparator.comparing(e -> (e.getKey()).getKey())
             );
             sortedEntries.addAll(set);
             entryIterator = sortedEntries.iterator();
         }else {
             entryIterator = set.iterator();
         }

         while(entryIterator.hasNext()) {
             Map.Entry rowWrapperToXValAndCount = (Map.Entry)entryIterator.next();

             RestructureRowWrapper restructureRowWrapper = (RestructureRowWrapper)rowWrapperToXValAndCount.getKey();
             Object[] notChangedData = restructureRowWrapper.getData();

             XValsAndCounts cols = (XValsAndCounts)rowWrapperToXValAndCount.getValue();

             int numOfNonEmptyValues = cols.size();
             // Rows whose number of present x values falls below minValues or above maxValues
             // (when set) are left out.
             if (numOfNonEmptyValues < minEmptyValues || (maxEmptyValues > -1 && numOfNonEmptyValues > maxEmptyValues)) {
                 continue;
             }

             SearchResultTableDataRow newRow = new SearchResultTableDataRow();
             Object[] data = new Object[newRowLength];
             // Every cell starts as the default value, so x columns with no count for this row
             // show that default.
             Arrays.fill(data, defaultValue);
             System.arraycopy(notChangedData, 0, data, 0, notChangedData.length);

             StringJoiner nonDefaultValues = new StringJoiner(",");

             for (XvalAndCount entry : cols.getXvalAndCounts()) {
                 String xVal = entry.getxVal();
                 Object count = entry.getCount();
                 Integer xValIdx = restructureInfo.getxValsMap().get(xVal);
                 if (xValIdx == null) {
                     continue;
                 }
                 // x value indices in the map start at 1
                 data[xValIdx + notChangedColIndices.length - 1] = count;
                 if (showNonDefaultValues) {
                     nonDefaultValues.add(xVal);
                 }
             }

             if (showNonDefaultValues) {
                 // Comma-joined list of the x values this row had, in the order they were
                 // collected.
                 data[data.length - 1] = nonDefaultValues.toString();
             }

             newRow.setMeta(newMetaData);
             newRow.setTime(time);
             newRow.setData(data);

             newRows.add(newRow);
         }

        setRows(newRows);

        if (!restructureInfo.isInitialized()) {
            // Column infos are built only on the first run: kept columns are marked as group
            // columns, and each x value becomes a "number" function column named by its
            // lower-cased key, cut to maxChars plus "..." when longer.
            SearchDataMetaColumnInfo[] newColumns = new SearchDataMetaColumnInfo[newRowLength];

            for (int i = 0; i < notChangedColIndices.length; i++) {
                int notChangedColIndex = notChangedColIndices[i];
                newColumns[i] =  restructureInfo.getMetaData().getColumns()[notChangedColIndex];
                newColumns[i].setGroupColumn(true);
            }

            List<String> xVals = new ArrayList<>(restructureInfo.getxValsMap().keySet());

            for (int i = 0; i < xVals.size(); i++) {
                String columnName = xVals.get(i).toLowerCase();
                if (columnName.length() > maxChars) {
                    columnName = StringUtil.truncate(columnName, maxChars) + "...";
                }
                newColumns[i + notChangedColIndices.length] = new SearchDataMetaColumnInfo(columnName, "number", "");
                newColumns[i + notChangedColIndices.length].setFunctionColumn(true);
            }

            if (showNonDefaultValues) {
                newColumns[newRowLength - 1] = new SearchDataMetaColumnInfo("Non Default", "string", "");
            }

            restructureInfo.getMetaData().setColumns(newColumns);
            restructureInfo.setInitialized(true);
        }

        // The model now uses the restructured meta, which is cast to the table meta type.
        setMeta((SearchDataModelTableMeta)newMetaData);

    }

    @Override
    protected void linkTo(ViewInfo viewInfo) {
        // Nothing to link when there are no rows.
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        SearchResultLinkToInfo searchResultLinkToInfo = viewInfo.searchResultLinkToInfo;
        String rowLinkFormat = searchResultLinkToInfo.getRowLinkFormat();
        // Each row's first link becomes the row link format, lower-cased unless it is a custom
        // operation, and is wrapped as an Override link-to; links after the first in an existing
        // wrapper are kept.
        for (Object rowObj : rows) {
            SearchResultTableDataRow row = (SearchResultTableDataRow) rowObj;
            GridValueWrapper rowLinkWrapper = row.getLinkWrapper();
            String links[];
            if (rowLinkWrapper == null) {
                rowLinkWrapper = new GridValueWrapper();
                // A row without a wrapper gets a new one with a single link slot.
                links = new String[1];
            }else {
                links = rowLinkWrapper.getLinks();
            }

            String link = null;
            if (rowLinkFormat != null) {
                // for custom operations we should not lower case link like /view/operation/Custom/Item4
                if (searchResultLinkToInfo.isCustomOperation()) {
                    link = rowLinkFormat;
                }else {
                    link = rowLinkFormat.toLowerCase();
                }
            }
            // A null format stores a null first link.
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
        }
        catch (Exception e) {
        }
        return result;
    }

    @Override
    public SearchDataModelEvent[] getFirstLastEvents(int eventsCount) {
        SearchDataModelEvent[] result = null;
        List rows = this.rows;
        // analyze whether need to materialize rows
        if (delegateDataModel != null) {
            // whether need to materialize rows
            rows = new ArrayList();
            long delegateEventsCount = delegateDataModel.eventsCount();
            if (delegateEventsCount == -1) {
                SearchDataResult dataResult = delegateDataModel.getDataResult();
                if (dataResult != null) {
                    IndexSearchResults indexResults = dataResult.getIndexResults();
                    if (indexResults != null) {
                        long numberOfEventsMatched = indexResults.getNumberOfEventsMatched();
                        if (numberOfEventsMatched > 0) {
                            delegateEventsCount = numberOfEventsMatched;
                        }
                    }
                }
            }
            // The position is saved so the reads below do not move the caller's place.
            SearchDataModelRef ref = getRef();
            int len = eventsCount * 2;
            goStart();
            SearchDataModelOperationRequest searchDataModelOperationRequest = new SearchDataModelOperationRequest();
            searchDataModelOperationRequest.setNumberOfEvents(len);
            SearchDataModelOperationResponse op = next(searchDataModelOperationRequest);
            SearchDataModelEvent[] dataEvents = op.getDataEvents();
            if (dataEvents != null && dataEvents.length > 0) {
                // check if we are able to move to end
                if (dataEvents.length == len) {
                    goEnd();
                    searchDataModelOperationRequest.setNumberOfEvents(eventsCount);
                    op = prev(searchDataModelOperationRequest);
                    SearchDataModelEvent[] lastDataEvents = op.getDataEvents();
                    if (lastDataEvents != null) {
                        for (int i = 0; i < lastDataEvents.length; i++) {
                            // prev returns events nearest the end first, so the i-th one goes to
                            // position len-1-i. Example: eventsCount 2, len 4: the last event
                            // lands at index 3 and the one before it at index 2.
                            dataEvents[dataEvents.length - 1 - i] = lastDataEvents[i];
                        }
                    }

                }
                result = new SearchDataModelEvent[dataEvents.length];
                for (int i = 0; i < dataEvents.length; i++) {
                    rows.add(dataEvents[i]);
                }
            } else {
                result = new SearchDataModelEvent[0];
            }
            if (ref != null) {
                this.goToRef(ref);
            } else {
                this.goStart();
            }
        }
        // Example: 10 rows and eventsCount 3 give rows 0, 1, 2 and 7, 8, 9; with 5 rows all 5 come
        // back.
        if (rows != null && rows.size() > 0) {
            int len = eventsCount * 2;
            if (rows.size() < len) {
                result = (SearchDataModelEvent[]) rows.toArray(new SearchDataModelEvent[rows.size()]);
            } else {
                // take the first and the last events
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

    public SearchResultGraphDataModel convertTableToGraphModel() {
        // Builds a graph from rows whose last cell is a positive number. Each non-empty string
        // cell before it becomes a node keyed by column index and value, so one value in two
        // columns gives two nodes. Nodes in neighbouring columns are joined by an edge whose
        // tableCount sums the weights of all rows that share that edge.
        SearchResultGraphDataModel searchResultGraphDataModel = new SearchResultGraphDataModel();
        SearchResultGraph graph = new SearchResultGraph();
        SearchResultGraphNode node = null;
        SearchDataModelMeta metaData = null;
        ArrayList rows = getRows();
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            SearchResultTableDataRow row = (SearchResultTableDataRow) iterator.next();
            Object[] data = row.getRealData();
            int dataLen = data.length;
            SearchResultGraphNode[] nodes = new SearchResultGraphNode[dataLen - 1];
            if (data != null && dataLen >= 2 && (data[dataLen - 1] instanceof Number)) {
                double d = ((Number) data[dataLen - 1]).doubleValue();
                // NaN, zero and negative weights drop the row.
                if (Double.isNaN(d) || d <= 0) {
                    continue;
                }
                for (int j = 0; j < dataLen - 1; j++) {
                    Object obj = data[j];
                    String name = null;
                    if (obj instanceof String) {
                        name = obj.toString();
                    }
                    if (!StringUtil.isEmpty(name)) {
                        metaData = row.getMeta();
                        String columnName = metaData.getColumnInfoAt(j).getColumnName();
                        // Example: "web" in column 0 gives key "0_web" and the node is labelled
                        // with that column's name.
                        String key = j + "_" + name;
                        node = graph.getNode(key);
                        if (node == null) {
                            node = new SearchResultGraphNode(key, columnName);
                            node.getData().addProperty(columnName, name);
                            graph.addNode(key, node);
                        }
                        nodes[j] = node;
                    }
                }

                for (int j = 0; j < nodes.length - 1; j++) {
                    SearchResultGraphNode source = nodes[j];
                    if (source != null) {
                        // Only adjacent non-null nodes are joined, so a non-string or empty cell
                        // breaks the chain at that point.
                        SearchResultGraphNode target = nodes[j + 1];
                        if (target != null) {
                            String edgeKey = String.format("%s%s%s", source.getId(), "__-__", target.getId());
                            SearchResultGraphEdge edge = graph.getEdge(edgeKey);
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
                            // The previous total is parsed back from its string and added to; the
                            // edge data is then replaced by an object holding only the new total.
                            // Example: rows [a, x, 3] and [a, x, 2] leave tableCount "5.0".
                            String tableCount = (String) edge.getData().getPropertyValue(TABLE_COUNT);
                            if (tableCount != null) {
                                d = Double.parseDouble(tableCount) + d;
                            }
                            GraphEdgeData edgeData = new GraphEdgeData();
                            edgeData.addProperty(TABLE_COUNT, String.valueOf(d));
                            edge.setData(edgeData);

                        }
                    }
                }

            }
        }
        searchResultGraphDataModel.setDataGraph(graph);
        return searchResultGraphDataModel;
    }

    public SearchResultOverTimeDataModel convertTableToOverTimeModel() {
        // Each row becomes a slot with start and end set to the row time, the row data, and a
        // one-row table model cloned from a template that uses this model's meta. A distribution
        // meta also passes its start and end time to the new meta.
        checkForInit();
        SearchResultTableDataModel delegate = new SearchResultTableDataModel();
        delegate.setMeta((SearchDataModelTableMeta) this.getMetaData());
        SearchResultOverTimeDataModel result = new SearchResultOverTimeDataModel();
        SearchDataModelOverTimeMeta searchDataModelMeta = new SearchDataModelOverTimeMeta();
        searchDataModelMeta.setColumns(this.getMetaData().getColumns());
        if (this.getMetaData() instanceof SearchDataModelDistributionMeta) {
            SearchDataModelDistributionMeta distMeta = (SearchDataModelDistributionMeta) this.getMetaData();
            searchDataModelMeta.setStartTime(distMeta.getStartTime());
            searchDataModelMeta.setEndTime(distMeta.getEndTime());
        }
        result.setMeta(searchDataModelMeta);
        if (this.delegateDataModel != null) {
            this.delegateDataModel.goStart();
            SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
            // The delegate is read 100 events per page; a short page or a null event array ends
            // the read.
            request.setNumberOfEvents(100);
            SearchDataModelOperationResponse next = this.delegateDataModel.next(request);
            SearchDataModelSlotEvent totalSlot = new SearchDataModelSlotEvent();
            while (next != null) {
                SearchDataModelEvent[] dataEvents = next.getDataEvents();
                if (dataEvents == null) {
                    return result;
                }
                for (SearchDataModelEvent dataEvent : dataEvents) {
                    if (dataEvent instanceof SearchResultTableDataRow) {
                        SearchResultTableDataRow row = (SearchResultTableDataRow) dataEvent;
                        SearchDataModelSlotEvent slot = new SearchDataModelSlotEvent();
                        slot.setStartTime(row.getTime());
                        slot.setEndTime(row.getTime());
                        slot.setData(row.getRealData());
                        SearchResultTableDataModel tableModel = (SearchResultTableDataModel) delegate.clone();
                        tableModel.setRows(createList());
                        tableModel.addRow(row);
                        slot.setRowsModel(tableModel);
                        result.addSlot(slot);
                        // A start of -1 counts as unset, so the first row's start time is taken;
                        // later rows only widen the range.
                        if (totalSlot.getStartTime() == -1 || row.getStartTime() < totalSlot.getStartTime()) {
                            totalSlot.setStartTime(row.getStartTime());
                        }
                        if (row.getEndTime() > totalSlot.getEndTime()) {
                            totalSlot.setEndTime(row.getEndTime());
                        }
                        // The total slot's data is overwritten with each row, so it ends with the
                        // last row's data.
                        totalSlot.setData(row.getRealData());
                    }
                }
                if (dataEvents.length < request.getNumberOfEvents()) {
                    next = null;
                }else {
                    next = this.delegateDataModel.next(request);
                }
                if (totalSlot != null) {
                    result.setTotalSlotEvent(totalSlot);
                }

            }
            return result;
        }
        // Without a delegate, the local rows are used and the total slot comes from
        // totalRowsEvent, if there is one.
        long count = this.eventsCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                SearchResultTableDataRow row = this.getRowAt(i);
                SearchDataModelSlotEvent slot = new SearchDataModelSlotEvent();
                slot.setStartTime(row.getTime());
                slot.setEndTime(row.getTime());
                slot.setData(row.getRealData());
                SearchResultTableDataModel tableModel = (SearchResultTableDataModel) delegate.clone();
                tableModel.setRows(createList());
                tableModel.addRow(row);
                slot.setRowsModel(tableModel);
                result.addSlot(slot);
            }
            SearchResultTableDataRow row = this.getTotalRowsEvent();
            if (row != null) {
                SearchDataModelSlotEvent slot = new SearchDataModelSlotEvent();
                slot.setStartTime(row.getStartTime());
                slot.setEndTime(row.getEndTime());
                slot.setData(row.getRealData());
                // handle rowsModel
                SearchResultTableDataModel tableModel = (SearchResultTableDataModel) delegate.clone();
                tableModel.addRow(row);
                slot.setRowsModel(tableModel);
                result.setTotalSlotEvent(slot);
            }
        }
        return result;
    }

    @Override
    public void optimizeMemory() {
        // Starts the string deduplication with a fresh map.
        optimizeTableModel(new HashMap());
    }

    /**
     * Replaces equal string cells with one shared instance per distinct value, using the map as
     * the pool; passing the same map to several models shares the pool between them. The last cell
     * of each row is not touched.
     */
    public void optimizeTableModel(Map<String, String> map) {
        long count = this.eventsCount();
        for (int i = 0; i < count; i++) {
            SearchResultTableDataRow row = this.getRowAt(i);
            Object[] realData = row.getRealData();
            for (int j =0; j < realData.length - 1; j++) {
                if ((realData[j] instanceof String)) {
                    String str = map.get(realData[j].toString());
                    if (str == null) {
                        // The first occurrence stores a new String copy, and every later equal
                        // value in any row is pointed at that copy.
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
        return true;
    }

    @Override
    public SearchDataEventTransformer createDefaultEventTransformer() {
        // The transformer gets this model's current meta, so a later change of meta does not reach
        // a transformer created earlier.
        SearchDataTableEventTransformer transformer = new SearchDataTableEventTransformer();
        transformer.setResultMeta(getMetaData());
        return transformer;
    }

    @Override
    public boolean supportDelegateModel() {
        return true;
    }

    @Override
    public SearchResultDataModel getTotalEventAsModel() {
        SearchResultTableDataRow totalRowsEvent = getTotalRowsEvent();
        if (totalRowsEvent != null) {
            SearchResultTableDataModel result = new SearchResultTableDataModel();
            result.setMeta((SearchDataModelTableMeta) totalRowsEvent.getMeta());
            result.addRow(totalRowsEvent);
            return result;
        }
        return null;
    }
}
