/*
 * Holds a time-bucketed search result as an ordered list of slot events plus an optional total
 * slot, and lets callers page through the slots with a cursor. next and prev first run
 * checkForInit and then doOp, which reads from the list and moves currentIndex. The view-update
 * methods rewrite slot data and metadata, or hand view settings down to each slot's nested rows
 * model. updateViewTotalModel uses event keys collected from one table to filter the others: the
 * total's keys filter each slot, or in for-each mode the slots' keys filter the total. The two
 * conversion methods flatten slots and nested rows into a table model whose first column is the
 * slot time.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;

/**
 * Each element of slots is a SearchDataModelSlotEvent; totalSlotEvent, when present, is the
 * aggregate slot over the whole range, and its nested rows model drives the key filtering in
 * updateViewTotalModel.
 */
public class SearchResultOverTimeDataModel extends SearchResultDataModel {
    private static final long serialVersionUID = 2589396346055618011L;
    /**
     * Ordered slot events; the list type comes from createList, and every reader here casts
     * elements to SearchDataModelSlotEvent.
     */
    protected List slots = null;
    /**
     * Aggregate slot returned by getTotalEvent; may stay null, and every use below checks for that
     * first.
     */
    protected SearchDataModelSlotEvent totalSlotEvent = null;
    /**
     * Paging cursor: forward reads start at this index and backward reads start just before it, so
     * values from 0 to slots.size() are meaningful; setCurrentIndex stores any value without a
     * range check.
     */
    protected long currentIndex = 0;
    /**
     * Transient, so it is not serialized and getRef recreates it on first use after
     * deserialization.
     */
    protected transient SearchDataModelOverTimeRef reuseRef = null;
    protected SearchDataModelOverTimeMeta meta = new SearchDataModelOverTimeMeta();
    /**
     * Set by init; checkForInit reads it to decide whether init must still run.
     */
    protected boolean isInititliaze = false;
    protected int[][] startingCalTypes = null;
    /**
     * Column info built from a view column named "time" that has no match in meta;
     * convertOverTimeMetaToTableDataModelMeta uses it as the table's first column.
     */
    protected SearchDataMetaColumnInfo timeInfo = null;
    /**
     * When true, the table conversion formats the time column with DateUtil.dateFormatMS instead
     * of the plain "date" format.
     */
    protected boolean isMS = false;
    /**
     * Created lazily by adjustTimestampToTimeZone.
     */
    protected Calendar cal = null;

    public SearchResultOverTimeDataModel() {
        // The backing list type is fixed here by the configuration property read in createList.
        slots = createList();
    }

    /**
     * Returns the large-scale list when "largeScaleCollections.list.overtimeModel.enabled" is true
     * and a plain ArrayList otherwise; the property defaults to false. The same choice is repeated
     * in clone.
     */
    private @NotNull ArrayList createList() {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.list.overtimeModel.enabled",
                false)) {
            return XPLGLargeScaleCollectionsFactory.createLargeScaleList();
        }
        return new ArrayList<>();
    }

    /**
     * Runs init only while the flag is false and then reports the flag. next, prev, goToRef and
     * both conversion methods call it before reading slots, so any setup in init happens before
     * the first read.
     */
    protected boolean checkForInit() {
        if (!isInititliaze()) init();
        return isInititliaze();
    }

    /**
     * The base version only marks the model as initialized; it loads nothing.
     */
    protected void init() {
        isInititliaze = true;
    }

    public void cancel() {

    }

    public void close() {

    }

    public void dispose() {

    }

    /**
     * After the superclass cleanup, the slot list is released only when it is a Disposable, which
     * is the case for the large-scale list variant.
     */
    public void fulldispose() {
        super.fulldispose();

        if (slots instanceof Disposable) {
            ((Disposable) slots).dispose();
        }
    }

    /**
     * Counts slots only; the total slot is not part of slots and is not counted.
     */
    public long eventsCount() {
        return slots.size();
    }

    public SearchDataModelMeta getMetaData() {
        return meta;
    }

    /**
     * With reuse on, every call returns the same object with its index overwritten. For example, a
     * ref taken at index 4 reads 9 after a later call made at index 9, so callers must copy the
     * index before calling again.
     */
    public SearchDataModelRef getRef() {
        SearchDataModelOverTimeRef ref = null;

        if (isReuseRef()) {
            if (reuseRef == null) {
                reuseRef = new SearchDataModelOverTimeRef();
            }

            ref = reuseRef;
        } else {
            ref = new SearchDataModelOverTimeRef();
        }

        ref.setIndex(getCurrentIndex());

        return ref;
    }

    public String getType() {
        return "overTime";
    }

    public void goEnd() {
        // Places the cursor past the last slot, so a following prev returns the last slots in
        // reverse order.
        currentIndex = slots.size();
    }

    public void goStart() {
        currentIndex = 0;
    }

    /**
     * A null ref or one of another type leaves the cursor where it is, yet the method still
     * returns true.
     */
    public boolean goToRef(SearchDataModelRef ref) {
        checkForInit();

        if (ref != null && ref instanceof SearchDataModelOverTimeRef) {
            setCurrentIndex(((SearchDataModelOverTimeRef) ref).getIndex());
        }

        return true;
    }

    @Override
    public SearchDataModelEvent getTotalEvent() {
        return getTotalSlotEvent();
    }

    /**
     * Returns a new response holding up to request.getNumberOfEvents() slots read forward from the
     * cursor.
     */
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        // try to init model if needed
        checkForInit();

        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

        doOp(request, result, true);

        return result;
    }

    /**
     * Returns up to the requested number of slots read backward, nearest first.
     */
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        // try to init model if needed
        checkForInit();

        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

        doOp(request, result, false);

        return result;
    }

    /**
     * Forward reads from currentIndex and leaves it after the last slot returned. Backward first
     * decrements, so it returns slots before currentIndex in reverse order and stops at index 0.
     * Either way, at most numOfEvents slots are returned, and fewer near the ends.
     */
    protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result, boolean forward) {
        ArrayList list = new ArrayList();
        // A zero or negative count returns an empty array and leaves the cursor unchanged in both
        // directions.
        int numOfEvents = request.getNumberOfEvents();

        if (forward) {
            // Example: with 5 slots, cursor 0 and count 3, slots 0, 1 and 2 are returned and the
            // cursor ends at 3.
            while (currentIndex < slots.size() && list.size() < numOfEvents) {
                list.add(slots.get((int) currentIndex));
                ++currentIndex;
            }
        } else {
            // The size check comes before the decrement, so the cursor is not moved once the quota
            // is met. Example: 5 slots, cursor 2, count 3 gives slot 1, then slot 0, then the
            // decrement to -1 ends the loop.
            while (list.size() < numOfEvents && (--currentIndex) >= 0) {
                list.add(slots.get((int) currentIndex));
            }

            // The loop leaves -1 after running past the first slot; clamping brings the cursor
            // back to the start, so a later forward read begins at slot 0.
            if (currentIndex < 0) {
                currentIndex = 0;
            }
        }

        // The typed array passed to toArray makes the result a SearchDataModelEvent[], so the cast
        // succeeds.
        result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
    }

    public void addSlot(SearchDataModelSlotEvent slot) {
        // Slots receive the model's current meta object; updateViewOnlyColumns later gives every
        // slot a replacement meta.
        slots.add(slot);

        slot.setMeta(getMetaData());
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public SearchDataModelSlotEvent getSlotAt(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < slots.size()) {
            return (SearchDataModelSlotEvent) slots.get(rowIndex);
        }

        return null;
    }

    public void setMeta(SearchDataMetaColumnInfo[] columns) {
        // Creates the meta on demand, so column setup also works after the meta was set to null
        // through setMeta(SearchDataModelOverTimeMeta).
        if (meta == null) {
            meta = new SearchDataModelOverTimeMeta();
        }

        meta.setColumns(columns);
    }

    public boolean isInititliaze() {
        return isInititliaze;
    }

    public void setInititliaze(boolean isInititliaze) {
        this.isInititliaze = isInititliaze;
    }

    public long getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(long currentIndex) {
        this.currentIndex = currentIndex;
    }

    public SearchDataModelOverTimeMeta getMeta() {
        return meta;
    }

    public void setMeta(SearchDataModelOverTimeMeta meta) {
        this.meta = meta;
    }

    public ArrayList getSlots() {
        // The cast holds for lists made by createList, which always returns an ArrayList type, and
        // for any list passed to setSlots.
        return (ArrayList) slots;
    }

    public void setSlots(ArrayList slots) {
        this.slots = slots;
    }

    public SearchDataModelSlotEvent getTotalSlotEvent() {
        return totalSlotEvent;
    }

    public void setTotalSlotEvent(SearchDataModelSlotEvent totalSlotEvent) {
        this.totalSlotEvent = totalSlotEvent;
    }

    /**
     * Projects every slot down to the view-only columns, in view order. Example: meta columns
     * [count, avg, max] and view-only [max, count] give indexes [2, 0], so each slot's data
     * becomes formatted [max, count]. Columns with no match in meta are dropped, except that one
     * named "time" becomes timeInfo. Start time, end time and step carry over to the new meta.
     */
    protected void updateViewOnlyColumns(ViewInfo viewInfo) {
        SearchComputationColumnInfo[] viewOnlyColumns = viewInfo.viewOnlyColumns;
        SearchDataModelOverTimeMeta newMeta = new SearchDataModelOverTimeMeta();
        ArrayList newColumnsIndexes = new ArrayList();
        ArrayList newColumns = new ArrayList();

        for (int i = 0; i < viewOnlyColumns.length; i++) {
            SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i];
            // Looks up the column by its meta query in the old meta; an index below 0 means no
            // such column.
            int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());

            if (index >= 0) {
                newColumnsIndexes.add(new Integer(index));

                SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);

                // Lets the view column change the existing column info, such as its format, before
                // that info is reused in the new meta.
                searchComputationColumnInfo.updateSearchMetaColumn(colInfo);

                newColumns.add(colInfo);
            } else {
                if (searchComputationColumnInfo.getColumnName().equalsIgnoreCase("time")) {
                    timeInfo = searchComputationColumnInfo.createSearchMetaColumn();
                }
            }
        }

        // newColumns and newColumnsIndexes always grow together, so one loop over newColumns fills
        // both arrays at matching positions.
        SearchDataMetaColumnInfo[] cols = new SearchDataMetaColumnInfo[newColumnsIndexes.size()];
        int[] indexes = new int[newColumnsIndexes.size()];

        for (int i = 0; i < newColumns.size(); i++) {
            cols[i] = (SearchDataMetaColumnInfo) newColumns.get(i);
            indexes[i] = ((Integer) newColumnsIndexes.get(i)).intValue();
        }

        newMeta.setColumns(cols);
        newMeta.setStartTime(meta.getStartTime());
        newMeta.setEndTime(meta.getEndTime());
        newMeta.setStep(meta.getStep());

        if (totalSlotEvent != null) {
            // Reads by the old indexes, so this must run before the slot's data is replaced.
            Object[] newData = new Object[indexes.length];

            for (int j = 0; j < indexes.length; j++) {
                newData[j] = totalSlotEvent.getValueAt(indexes[j]);

                if (cols[j].getColumnFormat() != null)
                    newData[j] = cols[j].getColumnFormat().format(newData[j], totalSlotEvent);  // formating
            }

            totalSlotEvent.setData(newData);
            totalSlotEvent.setMeta(newMeta);


            if (totalSlotEvent != null) {
                SearchResultDataModel rowsModel = totalSlotEvent.getRowsModel();

                // Nested rows get the same view-only columns and project themselves; their own
                // data is not touched here.
                if (rowsModel != null) {
                    // set the view only columns
                    rowsModel.setViewOnlyColumns(getViewOnlyColumns());
                    // only update the view only columns
                    rowsModel.updateViewOnlyColumns();
                }
            }
        }

        // Every slot gets the same projection as the total and shares the one new meta object.
        for (int i = 0; i < slots.size(); i++) {
            SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

            Object[] newData = new Object[indexes.length];

            for (int j = 0; j < indexes.length; j++) {
                newData[j] = slot.getValueAt(indexes[j]);

                if (cols[j].getColumnFormat() != null)
                    newData[j] = cols[j].getColumnFormat().format(newData[j], slot);  // formating
            }

            slot.setData(newData);
            slot.setMeta(newMeta);

            SearchResultDataModel rowsModel = slot.getRowsModel();

            if (rowsModel != null) {
                // only update the view only columns
                rowsModel.setViewOnlyColumns(getViewOnlyColumns());
                rowsModel.updateViewOnlyColumns();
            }
        }

        // The model's meta is swapped only after all slots were rewritten, because the index
        // lookups above were made against the old meta.
        setMeta(newMeta);
    }

    /**
     * Unlike the view-only pass, this keeps every meta column. After meta.updateColumns it
     * reformats each slot, or delegates to the slot's nested rows model when there is one, so a
     * slot with nested rows keeps its own data unchanged.
     */
    protected void updateViewColumns(ViewInfo viewInfo) {
        SearchComputationColumnInfo[] viewColumns = viewInfo.viewColumns;

        meta.updateColumns(viewColumns);

        for (int i = 0; i < viewColumns.length; i++) {
            SearchComputationColumnInfo searchComputationColumnInfo = viewColumns[i];
            // The lookup runs after updateColumns, so a "time" column counts as missing only if
            // the updated meta still lacks it.
            int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());

            if (index < 0) {
                if (searchComputationColumnInfo.getColumnName().equalsIgnoreCase("time")) {
                    timeInfo = searchComputationColumnInfo.createSearchMetaColumn();
                }
            }
        }

        SearchDataMetaColumnInfo[] cols = meta.getColumns();

        if (totalSlotEvent != null) {

            SearchResultDataModel rowsModel = totalSlotEvent.getRowsModel();

            if (rowsModel != null) {
                // set the view columns
                rowsModel.setViewColumns(getViewColumns());
                // only update the view columns
                rowsModel.updateViewColumns();
            } else {
                // With no nested rows, data is rebuilt by position for every meta column, so the
                // slot's values must line up with meta column order.
                Object[] newData = new Object[cols.length];

                for (int j = 0; j < newData.length; j++) {
                    newData[j] = totalSlotEvent.getValueAt(j);

                    if (cols[j].getColumnFormat() != null)
                        newData[j] = cols[j].getColumnFormat().format(newData[j], totalSlotEvent);    // formating
                }

                totalSlotEvent.setData(newData);
            }
        }

        for (int i = 0; i < slots.size(); i++) {
            SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

            SearchResultDataModel rowsModel = slot.getRowsModel();

            if (rowsModel != null) {
                // set the view columns
                rowsModel.setViewColumns(getViewColumns());
                // only update the view columns
                rowsModel.updateViewColumns();
            } else {
                Object[] newData = new Object[cols.length];

                for (int j = 0; j < newData.length; j++) {
                    newData[j] = slot.getValueAt(j);

                    if (cols[j].getColumnFormat() != null)
                        newData[j] = cols[j].getColumnFormat().format(newData[j], slot);    // formating
                }

                slot.setData(newData);
            }
        }
    }

    /**
     * Formats values in place and does not change which columns exist. Example: a format column
     * matching meta index 2 formats data[2] of the total and of every slot, while the other
     * positions stay as they were. An unmatched "time" column again sets timeInfo.
     */
    protected void updateFormatColumns(ViewInfo viewInfo) {
        SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;

        ArrayList columnsIndexes = new ArrayList();
        ArrayList cols = new ArrayList();

        for (int i = 0; i < formatColumns.length; i++) {
            SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];
            int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());

            if (index >= 0) {
                columnsIndexes.add(new Integer(index));

                SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);

                searchComputationColumnInfo.updateSearchMetaColumn(colInfo);

                cols.add(colInfo);
            } else {
                if (searchComputationColumnInfo.getColumnName().equalsIgnoreCase("time")) {
                    timeInfo = searchComputationColumnInfo.createSearchMetaColumn();
                }
            }
        }

        int[] indexes = new int[columnsIndexes.size()];

        for (int i = 0; i < columnsIndexes.size(); i++) {
            indexes[i] = ((Integer) columnsIndexes.get(i)).intValue();
        }

        // metaCols[j] and indexes[j] refer to the same column, because both lists are filled in
        // the same branch.
        SearchDataMetaColumnInfo[] metaCols = (SearchDataMetaColumnInfo[]) cols.toArray(new SearchDataMetaColumnInfo[cols.size()]);

        if (totalSlotEvent != null) {
            // Values are written back into the array returned by getRealData instead of into a new
            // array.
            Object[] data = totalSlotEvent.getRealData();

            for (int j = 0; j < indexes.length; j++) {
                SearchDataFormat format = metaCols[j].getColumnFormat();

                if (format != null) {
                    Object obj = format.format(data[indexes[j]], totalSlotEvent);    // formating
                    data[indexes[j]] = obj;
                }
            }

            if (totalSlotEvent != null) {

                SearchResultDataModel rowsModel = totalSlotEvent.getRowsModel();

                // The nested rows model of the total receives the model's format columns and
                // formats its own rows.
                if (rowsModel != null) {
                    // set the format columns
                    rowsModel.setFormatColumns(getFormatColumns());
                    // only update the format columns
                    rowsModel.updateFormatColumns();
                }
            }
        }

        // Each slot is formatted in place the same way, then its nested rows model is told to
        // update.
        for (int i = 0; i < slots.size(); i++) {
            SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

            Object[] data = slot.getRealData();

            for (int j = 0; j < indexes.length; j++) {
                SearchDataFormat format = metaCols[j].getColumnFormat();

                if (format != null) {
                    Object obj = format.format(data[indexes[j]], slot);    // formating
                    data[indexes[j]] = obj;
                }
            }


            SearchResultDataModel rowsModel = slot.getRowsModel();

            if (rowsModel != null) {
                // set the format columns
                rowsModel.setFormatColumns(getFormatColumns());
                // only update the format columns
                rowsModel.updateFormatColumns();
            }
        }
    }

    /**
     * Applies the view to nested row tables in one of three ways. Without for-each columns, the
     * total's rows go through the whole pipeline and their event keys then limit each slot to
     * those keys. With for-each columns, each slot is sorted and limited first, and the union of
     * the slots' keys then filters the total. When there are no nested tables, the events filter
     * is applied to the slots themselves.
     */
    protected void updateViewTotalModel() {
        HashSet keysSet = null;
        boolean foreach = getForEachColumns() != null;
        // In for-each mode a total slot alone marks nested tables; otherwise the flag is set below
        // only when the total actually has a rows model.
        boolean innerTable = foreach && totalSlotEvent != null;

        if (totalSlotEvent != null && !foreach) {
            SearchResultTableDataModel rowsModel = (SearchResultTableDataModel) totalSlotEvent.getRowsModel();

            if (rowsModel != null) {
                innerTable = true;

                rowsModel.setViewSortComparator(getViewSortComparator());
                rowsModel.setViewForward(isViewForward());
                rowsModel.setViewRowsLimit(getViewRowsLimit());
                rowsModel.setViewEventsFilter(getViewEventsFilter());
                rowsModel.setRestructureInfo(getRestructureInfo());
                rowsModel.setLinkToInfo(getLinkToInfo());

                // Order matters: filtering before sorting, and sorting before percentile and
                // limit, lets the limit keep the top rows of the filtered, sorted set.
                rowsModel.filter();

                rowsModel.sort();

                rowsModel.percentile();

                rowsModel.limit();

                rowsModel.restructure();

                rowsModel.linkTo();

                // processCPU throttles the loop to the configured CPU limit; if it throws
                // InterruptedException, key collection stops and the keys gathered so far are
                // used.
                CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

                keysSet = new HashSet();
                rowsModel.goStart();

                try {
                    for (int i = 0; !isCancel() && i < rowsModel.eventsCount(); i++) {
                        // processCPU
                        cpuLimitation.processCPU();

                        SearchResultTableDataRow row = (SearchResultTableDataRow) rowsModel.getRowAt(i);
                        String key = row.getEventKey();

                        // Rows without an event key are never collected, so matching rows without
                        // keys are later dropped from the slots.
                        if (key != null) {
                            keysSet.add(key);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        try {

            if (innerTable) {
                for (int i = 0; !isCancel() && i < slots.size(); i++) {
                    SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);
                    SearchResultTableDataModel rowsModel = (SearchResultTableDataModel) slot.getRowsModel();

                    if (rowsModel != null) {
                        // Restructuring runs before key filtering, so keys are compared on the
                        // restructured rows.
                        rowsModel.setRestructureInfo(getRestructureInfo());

                        rowsModel.restructure();

                        // Keeps only slot rows whose key survived the total's pipeline. Example:
                        // if the total kept keys {a, b}, a slot with rows a, c and b keeps only a
                        // and b.
                        if (!foreach && keysSet != null) {
                            ArrayList filterRows = createList();

                            CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

                            rowsModel.goStart();

                            for (int j = 0; j < rowsModel.eventsCount(); j++) {
                                // processCPU
                                cpuLimitation.processCPU();

                                SearchResultTableDataRow row = (SearchResultTableDataRow) rowsModel.getRowAt(j);

                                String key = row.getEventKey();

                                if (key != null && keysSet.contains(key)) {
                                    filterRows.add(row);
                                }
                            }

                            rowsModel.setRows(filterRows);
                        }

                        // Settings are applied after filtering, so sort and limit act only on the
                        // rows that matched a key.
                        rowsModel.setViewForward(isViewForward());
                        rowsModel.setViewRowsLimit(getViewRowsLimit());
                        rowsModel.setViewEventsFilter(getViewEventsFilter());
                        rowsModel.setViewSortComparator(getViewSortComparator());
                        rowsModel.setForEachColumns(getForEachColumns());
                        rowsModel.setLinkToInfo(getLinkToInfo());

                        rowsModel.sort();

                        rowsModel.limit();

                        // link to operation on the table row.
                        rowsModel.linkTo();

                        // In for-each mode each slot adds its surviving keys, so keysSet becomes
                        // the union across slots, taken after each slot's sort and limit.
                        if (foreach) {
                            if (keysSet == null) {
                                keysSet = new HashSet();
                            }

                            rowsModel.goStart();

                            try {
                                for (int j = 0; !isCancel() && j < rowsModel.eventsCount(); j++) {
                                    SearchResultTableDataRow row = (SearchResultTableDataRow) rowsModel.getRowAt(j);
                                    String key = row.getEventKey();

                                    if (key != null) {
                                        keysSet.add(key);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // Example: if slot one keeps keys {x, y} and slot two keeps {y, z}, the total
                // keeps its rows x, y and z and is then sorted again.
                if (totalSlotEvent != null && foreach) {
                    SearchResultTableDataModel rowsModel = (SearchResultTableDataModel) totalSlotEvent.getRowsModel();

                    if (rowsModel != null) {
                        if (keysSet != null) {
                            ArrayList filterRows = createList();

                            CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

                            rowsModel.goStart();

                            for (int j = 0; j < rowsModel.eventsCount(); j++) {
                                // processCPU
                                cpuLimitation.processCPU();

                                SearchResultTableDataRow row = (SearchResultTableDataRow) rowsModel.getRowAt(j);

                                String key = row.getEventKey();

                                if (key != null && keysSet.contains(key)) {
                                    filterRows.add(row);
                                }
                            }

                            rowsModel.setRows(filterRows);

                        }

                        rowsModel.setViewSortComparator(getViewSortComparator());
                        rowsModel.setViewForward(isViewForward());
                        rowsModel.sort();
                    }
                }
            } else {
                // Without nested tables, only an events filter changes anything: accepting slots
                // are kept in their original order, and the list type again follows createList.
                SearchDataEventFilter filter = getViewEventsFilter();

                if (filter != null) {
                    ArrayList newSlots = createList();

                    for (int i = 0; !isCancel() && i < slots.size(); i++) {
                        SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

                        if (viewInfo.eventsFilter.accept(slot)) {
                            newSlots.add(slot);
                        }
                    }

                    this.slots = newSlots;
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * A sort comparator triggers the full pass, which already covers filter, limit, restructure
     * and linkTo.
     */
    protected void sort(ViewInfo viewInfo) {
        if (getViewSortComparator() == null) return;
        updateViewTotalModel();
    }

    protected void limit(ViewInfo viewInfo) {
        // Returns when a comparator is set, because sort already ran the full pass. A negative
        // limit means no limit, while zero still triggers the pass.
        if (getViewSortComparator() != null || getViewRowsLimit() < 0) return;

        updateViewTotalModel();
    }

    protected void percentile(ViewInfo viewInfo) {
        // Same guard as limit; a percentile number of zero or less turns the step off.
        if (getViewSortComparator() != null || getViewPercentileNumber() <= 0) return;

        updateViewTotalModel();
    }

    public void tempLimit(long viewRowsLimit) {
        // A limit of zero or less is ignored. Otherwise the pass runs under a fresh ViewInfo that
        // carries only the row limit, so sort, filter and the other view settings take their
        // ViewInfo defaults during it. The original ViewInfo is restored afterwards.
        if (viewRowsLimit <= 0) return;
        ViewInfo origViewInfo = getViewInfo();
        ViewInfo viewInfo = new ViewInfo();

        viewInfo.viewRowsLimit = viewRowsLimit;
        setViewInfo(viewInfo);

        updateViewTotalModel();

        setViewInfo(origViewInfo);
    }

    protected void filter(ViewInfo viewInfo) {
        // Skipped when a comparator is set, since that pass already filtered; also skipped when
        // there is no filter.
        if (getViewSortComparator() != null || getViewEventsFilter() == null) return;

        updateViewTotalModel();

    }

    protected void restructure(ViewInfo viewInfo) {
        // Skipped when a comparator is set or when there is no restructure info.
        if (getViewSortComparator() != null || getRestructureInfo() == null) return;

        updateViewTotalModel();
    }

    protected void linkTo(ViewInfo viewInfo) {
        // Skipped when a comparator is set or when there is no link-to info.
        if (getViewSortComparator() != null || getLinkToInfo() == null) return;

        updateViewTotalModel();
    }

    /**
     * Builds the column list for the flattened table: the time column first, then the columns of
     * the total's rows model, or else the meta's extra columns followed by its regular columns.
     * This order matches the data layout built in convertOverTimeToTableDataModel.
     */
    public SearchDataModelTableMeta convertOverTimeMetaToTableDataModelMeta() {
        checkForInit();

        SearchDataModelTableMeta searchDataModelMeta = new SearchDataModelTableMeta();
        ArrayList columnsList = new ArrayList();

        String format = "date";

        if (isMS()) {
            format = "date format (\"" + DateUtil.dateFormatMS + "\")";
        }

        // Default time column, typed "string", with either the plain date format or the
        // millisecond format.
        SearchDataMetaColumnInfo timeMeta = new SearchDataMetaColumnInfo("Time", "string", format);

        if (meta != null && timeInfo != null) {
            // A timeInfo without a format borrows the default one, and this changes timeInfo
            // itself for later calls.
            if (timeInfo.getColumnFormat() == null) {
                timeInfo.setColumnFormat(timeMeta.getColumnFormat());
            }

            timeMeta = timeInfo;
        }

        columnsList.add(timeMeta);

        // When the total has nested rows, their columns describe the rows produced per slot, so
        // the meta's own columns are not used.
        if (getTotalSlotEvent() != null && getTotalSlotEvent().getRowsModel() != null) {
            SearchResultDataModel rowsModel = getTotalSlotEvent().getRowsModel();

            if (rowsModel != null) {
                SearchDataModelMeta rowsMeta = rowsModel.getMetaData();
                SearchDataMetaColumnInfo[] cols = rowsMeta.getColumns();

                if (cols != null) {
                    for (int i = 0; i < cols.length; i++) {
                        SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
                        columnsList.add(searchDataMetaColumnInfo);
                    }
                }
            }
        } else{
            if(meta != null){
                if(meta.getExtraColumns() != null){
                    SearchDataMetaColumnInfo[] cols = meta.getExtraColumns();

                    for (int i = 0; i < cols.length; i++) {
                        SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
                        columnsList.add(searchDataMetaColumnInfo);
                    }
                }
                SearchDataMetaColumnInfo[] cols = meta.getColumns();

                if (cols != null) {
                    for (int i = 0; i < cols.length; i++) {
                        SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
                        columnsList.add(searchDataMetaColumnInfo);
                    }
                }
            }
        }

        searchDataModelMeta.setColumns((SearchDataMetaColumnInfo[]) columnsList.toArray(new SearchDataMetaColumnInfo[columnsList.size()]));

        return searchDataModelMeta;
    }

    /**
     * Produces one table row per slot that has no nested rows, and one row per nested row
     * otherwise. Each row starts with the slot time, shifted to the model's time zone when one is
     * set, followed by the slot's or row's values. Rows are flagged as time-slot data and keep
     * start and end times for the slot they came from.
     */
    public SearchResultTableDataModel convertOverTimeToTableDataModel() {
        TimeZone timeZone = null;

        if (getTimeZoneId() != null) {
            // With no time zone id, timestamps are passed through unchanged.
            timeZone = TimeZone.getTimeZone(getTimeZoneId());
        }

        checkForInit();

        SearchResultTableDataModel result = new SearchResultTableDataModel();

        SearchDataModelTableMeta searchDataModelMeta = convertOverTimeMetaToTableDataModelMeta();

        result.setMeta(searchDataModelMeta);

        long count = eventsCount();

        if (count > 0) {
            int colsCount = searchDataModelMeta.getColumnsCount();
            // The format of column 0 is fetched once and applied to every row's time value.
            SearchDataFormat format = searchDataModelMeta.getColumnInfoAt(0).getColumnFormat();

            for (int i = 0; i < count; i++) {
                SearchDataModelSlotEvent slot = getSlotAt(i);
                SearchResultDataModel rowsModel = slot.getRowsModel();

                if (rowsModel == null) {
                    SearchResultTableDataRow row = new SearchResultTableDataRow();
                    Object[] data = new Object[colsCount];
                    long slotTime = slot.getTime();
                    long slotStartTime = slot.getStartTime();
                    long slotEndTime = slot.getEndTime();

                    if (timeZone != null) {
                        slotTime = adjustTimestampToTimeZone(timeZone, slotTime);
                        slotStartTime = adjustTimestampToTimeZone(timeZone, slotStartTime);
                        slotEndTime = adjustTimestampToTimeZone(timeZone, slotEndTime);
                    }

                    data[0] = new Long(slotTime);

                    // Copies colsCount - 1 values into positions 1 and up, so the slot's data must
                    // hold at least that many values, or arraycopy throws
                    // IndexOutOfBoundsException.
                    System.arraycopy(slot.getRealData(), 0, data, 1, colsCount - 1);

                    row.setData(data);

                    // The time value is formatted after the row is added, and the row is passed to
                    // the format.
                    result.addRow(row);

                    if(format != null){
                        data[0] = format.format(data[0], row);
                    }

                    row.setStartTime(slotStartTime);
                    row.setEndTime(slotEndTime);
                    row.setTimeSlotData(true);
                } else {
                    // Rewinds the nested model so that nextEvent walks all of its rows until it
                    // returns null.
                    rowsModel.goStart();
                    SearchResultTableDataRow currentRow = null;

                    while ((currentRow = (SearchResultTableDataRow) rowsModel.nextEvent()) != null) {
                        SearchResultTableDataRow row = new SearchResultTableDataRow();
                        Object[] data = new Object[colsCount];
                        // for each row we adding the current time of the slot
                        long slotTime = slot.getTime();
                        // we keep start time and end time in order to give better data for this row
                        // because this row is element of the slot and not the slot itself.
                        long slotStartTime = slot.getStartTime();
                        long slotEndTime = slot.getEndTime();

                        if (timeZone != null) {
                            slotTime = adjustTimestampToTimeZone(timeZone, slotTime);
                            slotStartTime = adjustTimestampToTimeZone(timeZone, slotStartTime);
                            slotEndTime = adjustTimestampToTimeZone(timeZone, slotEndTime);
                        }

                        data[0] = new Long(slotTime);

                        System.arraycopy(currentRow.getRealData(), 0, data, 1, colsCount - 1);

                        row.setData(data);

                        // rolling the column over time to the table model
                        GridValueWrapper[] wrappers = currentRow.getLinkWrappers();

                        if (wrappers != null) {
                            // Link wrappers shift one place right so they stay aligned with the
                            // data after the time column was inserted at index 0; position 0 stays
                            // null.
                            GridValueWrapper[] newWrappers = new GridValueWrapper[wrappers.length + 1];

                            System.arraycopy(wrappers, 0, newWrappers, 1, wrappers.length);

                            row.setLinkWrappers(newWrappers);
                        }

                        GridValueWrapper linkWrapper = currentRow.getLinkWrapper();

                        // Only a row-level link of type Override is carried over to the new row.
                        if (linkWrapper != null && linkWrapper.getLinkToWrapper().getLinkType() == LinkType.Override) {
                            row.setLinkWrapper(linkWrapper);
                        }

                        result.addRow(row);

                        if(format != null){
                            data[0] = format.format(data[0], row);
                        }

                        // A value of -1 means the row has no time of its own, so the slot's
                        // shifted start time is used; a row's own time is copied as is.
                        if (currentRow.getStartTime() != -1) {
                            row.setStartTime(currentRow.getStartTime());
                        } else {
                            row.setStartTime(slotStartTime);
                        }

                        if (currentRow.getEndTime() != -1) {
                            row.setEndTime(currentRow.getEndTime());
                        } else {
                            row.setEndTime(slotEndTime);
                        }

                        // Every row produced from a slot carries that slot's time, even when its
                        // start and end come from the row itself.
                        row.setTime(slotTime);
                        row.setTimeSlotData(true);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds DateUtil.getTimeDiff for the zone at that instant to the epoch value; a null zone
     * returns the timestamp unchanged.
     */
    protected long adjustTimestampToTimeZone(TimeZone timeZone, long timestamp) {
        if (cal == null) cal = Calendar.getInstance();

        if(timeZone != null){
            timestamp += DateUtil.getTimeDiff(timeZone, timestamp);
        }

        return timestamp;
    }

    /**
     * After the superclass clone, copies the total and each slot through their own clone methods,
     * so edits to the copy's slots do not reach this model. Elements that are not slot events, and
     * clones that return null, are left out. Any exception is swallowed, and the method returns
     * whatever result held at that point, which is null if super.clone failed.
     */
    public Object clone() {
        SearchResultOverTimeDataModel result = null;

        try {
            result = (SearchResultOverTimeDataModel) super.clone();

            if (result != null) {
                if (totalSlotEvent != null) {
                    result.totalSlotEvent = (SearchDataModelSlotEvent) totalSlotEvent.clone();
                }

                if (slots != null && !slots.isEmpty()) {
                    ArrayList cloneSlots = null;

                    // Uses the same property as createList, so the copy's list type matches a
                    // freshly built model.
                    if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.list.overtimeModel.enabled",
                            false)) {
                        cloneSlots = (ArrayList) XPLGLargeScaleCollectionsFactory.createLargeScaleList
                                (LargeScaleListInitRequest.builder()
                                        .build());
                    } else {
                        cloneSlots = new ArrayList();
                    }

                    for (Object slot : slots) {
                        if (slot instanceof SearchDataModelSlotEvent) {
                            SearchDataModelSlotEvent event = (SearchDataModelSlotEvent) ((SearchDataModelSlotEvent) slot).clone();

                            if (event != null) {
                                cloneSlots.add(event);
                            }
                        }
                    }

                    result.slots = cloneSlots;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    public int[][] getStartingCalTypes() {
        return startingCalTypes;
    }

    public void setStartingCalTypes(int[][] startingCalTypes) {
        this.startingCalTypes = startingCalTypes;
    }

    public boolean isMS() {
        return isMS;
    }

    public void setMS(boolean isMS) {
        this.isMS = isMS;
    }

    @Override
    public boolean isAllowToSave() {
        // Always reports that the model may be saved.
        return true;
    }

    @Override
    public void optimizeMemory() {
        // One map is shared across every slot table and the total, so all calls to
        // optimizeTableModel receive the same map instance.
        Map<String, String> map = new HashMap<>();

        ArrayList slots = getSlots();

        if (slots != null) {
            for (Object slot1 : slots) {
                SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slot1;

                // The cast assumes every nested rows model is a SearchResultTableDataModel, as
                // updateViewTotalModel also does.
                SearchResultTableDataModel rowsModel = (SearchResultTableDataModel) slot.getRowsModel();

                if (rowsModel != null) {
                    rowsModel.optimizeTableModel(map);
                }
            }
        }

        // handle the total
        SearchDataModelSlotEvent totalSlotEvent = getTotalSlotEvent();

        // The total's table is optimized last, with the same map used for the slots.
        if (totalSlotEvent != null && totalSlotEvent.getRowsModel() != null) {
            SearchResultTableDataModel rowsModel = (SearchResultTableDataModel) totalSlotEvent.getRowsModel();

            rowsModel.optimizeTableModel(map);
        }
    }
}
