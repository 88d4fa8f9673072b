/*
 * Turns tabular data into lines of delimited text, one string per row, plus a header line written
 * to a PrintWriter. Every transformModel overload walks its own input shape: a records table, a
 * grid, or an array of search events. Each row goes through the same cell recipe: take the value's
 * string form, run it through the replacement map, or use the empty value when it is null. Then
 * wrap it in the prefix and suffix and separate cells with the delimiter, with none after the last
 * cell. The matching writeHeaderToFile overload must yield the same column count and order as the
 * rows it heads.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.util.TransformerUtils;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.MergeUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the formatting settings that every overload shares; subclasses such as CSVTransformer
 * reuse the row and header logic with their own delimiter, wrapping and replacements.
 */
public class DelimitedTextTransformer extends TextTransformer {
    /**
     * Placed between cells only, never after the last one; defaults to a single space.
     */
    protected String delim = " ";
    /**
     * Maps each search string to its replacement; replaceStrings applies every pair to every cell
     * and header name, and an empty map leaves text unchanged.
     */
    protected HashMap strReplacments = new HashMap();
    /**
     * Prefix and suffix wrap every cell and header, including empty-value cells; for example, with
     * quote marks as both, a value a becomes "a".
     */
    protected String preVal = "";
    protected String postVal = "";
    /**
     * Written in place of a null cell value, still wrapped in the prefix and suffix.
     */
    protected String emptyVal = "";
    /**
     * Enables per-column SearchDataFormat formatting for table rows only; complex events format
     * regardless of this flag.
     */
    protected boolean shouldApplyColumnFormat = false;

    public void updateWithExtraData() {
        // The inherited isUpdatedWithExtraData guard means the flag is read only while that is
        // false; otherwise it keeps its current value. Any entry whose string form is not exactly
        // "false" turns it on, so Boolean.TRUE, "yes" and even "FALSE" all enable formatting.
        if (!isUpdatedWithExtraData) {
            shouldApplyColumnFormat = getExtraData() != null &&
                    getExtraData().get("shouldApplyColumnFormat") != null &&
                    !"false".equals(String.valueOf(getExtraData().get("shouldApplyColumnFormat")));
        }
        super.updateWithExtraData();
    }

    public void setPreValue(String pv) {
        preVal = pv;
    }

    public void setPostValue(String pv) {
        postVal = pv;
    }

    public String getPreValue(String pv) {
        return preVal;
    }

    public String getPostValue() {
        return postVal;
    }

    public void setDelimiter(String _delim) {
        delim = _delim;
    }

    public String getDelimiter() {
        return delim;
    }

    public String getEmptyValue() {
        return emptyVal;
    }

    public void setEmptyValue(String _emptyVal) {
        emptyVal = _emptyVal;
    }

    /**
     * Delimited output keeps no XML configuration: this reads nothing, and getConfiguration
     * returns null.
     */
    public void setConfiguration(Element elem) {
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    /**
     * Builds one line per record, skipping records that isRecordBiggerThanRef rejects, so the list
     * can be shorter than the row count. A null or empty model yields an empty list.
     */
    public List transformModel(RecordsMaskTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer buf = new StringBuffer();

        if (model == null)
            return list;
        if (model.getRowCount() == 0)
            return list;

        // Becomes 1 only for a merged browser; each line then starts with a source-log cell,
        // matching the "Source Log" header that writeHeaderToFile adds under the same condition.
        int addition = 0;
        if (lbm != null && lbm instanceof MergedLogBrowserManager) {
            // The map is created lazily and kept on the instance, so MergeUtil can reuse
            // source-name lookups across rows and later calls.
            if (sourcesToNames == null) {
                sourcesToNames = new HashMap();
            }
            addition = 1;
        }

        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        String value = null;
        Object data = null;

        zalmerio.eye.data.Record rec = null;
        String sourceId = null;
        for (int ir = 0; ir < rowCount; ir++) {
            rec = model.getRecordAt(ir);
            if (isRecordBiggerThanRef(rec))
                continue;

            if (addition == 1) {
                sourceId = rec == null ? null : rec.getSourceID();
                // A record without a source ID, or a null record, gets the literal text "Not
                // Available". It bypasses both the replacement map and the empty value.
                if (sourceId == null) {
                    buf.append(preVal);
                    buf.append("Not Available");
                    buf.append(postVal);

                    buf.append(delim);
                } else {
                    data = MergeUtil.getMergeSourceLogName(sourcesToNames, sourceId, (MergedLogBrowserManager) lbm);
                    if (data != null) {
                        value = data.toString();
                        value = replaceStrings(value);
                    } else
                        value = getEmptyValue();
                    buf.append(preVal);
                    buf.append(value);
                    buf.append(postVal);

                    buf.append(delim);
                }
            }
            // All columns but the last get a trailing delimiter, and the last is written after the
            // loop without one. With three columns and a comma, this gives a,b,c.
            for (int ic = 0; ic < colCount - 1; ic++) {
                data = model.getValueAt(ir, ic);
                if (data != null) {
                    value = data.toString();
                    value = replaceStrings(value);
                } else
                    value = getEmptyValue();
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);

                buf.append(delim);
            }
            data = model.getValueAt(ir, colCount - 1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);

            list.add(buf.toString());
            // The buffer is reused across rows, so it must be emptied here, or each line would
            // also hold every earlier row.
            buf = buf.delete(0, buf.length());
        }
        return list;
    }

    /**
     * Applies each pair in HashMap key order, which is unspecified, so overlapping keys can give
     * different results. Each replacement works on the output of the previous one. Any exception
     * or error is swallowed, and the value holds whatever replacements had finished by then.
     */
    protected String replaceStrings(String value) {
        if (value == null || strReplacments.size() == 0)
            return value;
        Set set = strReplacments.keySet();
        Iterator iter = set.iterator();
        String key = null;
        String val = null;
        try {
            while (iter.hasNext()) {
                key = (String) iter.next();
                val = (String) strReplacments.get(key);
                value = ZalmerioUtil.replaceAll(value, key, val);
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        return value;
    }

    /**
     * Same cell recipe as the records overload but with no source column and no record filtering;
     * a null or empty grid yields an empty list.
     */
    public List transformModel(GridTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer buf = new StringBuffer();

        if (model == null)
            return list;
        if (model.getRowsCount() == 0)
            return list;

        int rowCount = model.getRowsCount();
        int colCount = model.getColumnsCount();
        String value = null;
        Object data = null;

        for (int ir = 0; ir < rowCount; ir++) {
            for (int ic = 0; ic < colCount - 1; ic++) {
                data = model.getValueAt(ir, ic);
                if (data != null) {
                    value = data.toString();
                    value = replaceStrings(value);
                } else
                    value = getEmptyValue();
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);

                buf.append(delim);
            }
            data = model.getValueAt(ir, colCount - 1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);

            list.add(buf.toString());

            buf = buf.delete(0, buf.length());
        }
        return list;
    }

    /**
     * Dispatches each event on its runtime type and adds at most one line per event. Events of no
     * listed type add nothing, so the list can be shorter than the array. The meta is cast to
     * match the event type, so a mismatched meta throws ClassCastException.
     */
    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta) {
        LinkedList list = new LinkedList();
        if (dataEvents == null || dataEvents.length == 0)
            return list;
        if (meta == null)
            return list;

        int rowCount = dataEvents.length;

        SearchDataModelEvent dataEvent = null;
        for (int ir = 0; ir < rowCount; ir++) {
            dataEvent = dataEvents[ir];
            if (dataEvent instanceof SearchDataModelRecordEvent) {
                transformRecordEvent(list, (SearchDataModelRecordEvent) dataEvent,
                        (SearchDataModelRecordsMeta) meta);
            } else if (dataEvent instanceof SearchDataModelSlotEvent) {
                transformSlotEvent(list, (SearchDataModelSlotEvent) dataEvent,
                        (SearchDataModelOverTimeMeta) meta);
            } else if (dataEvent instanceof SearchResultTableDataRow) {
                transformTableEvent(list, (SearchResultTableDataRow) dataEvent,
                        (SearchDataModelTableMeta) meta);
            } else if (dataEvent instanceof SearchDataModelComplexEvent) {
                transformComplexEvent(list, (SearchDataModelComplexEvent) dataEvent);
            } else if (dataEvent instanceof SearchDataModelTransactionEvent) {
                transformTransactionEvent(list, (SearchDataModelTransactionEvent) dataEvent,
                        (SearchDataModelTransactionsMeta) meta);
            }
        }
        return list;
    }

    /**
     * Looks up each column's value through its meta query. A null column info drops that cell and
     * its delimiter completely, instead of writing the empty value.
     */
    protected void transformRecordEvent(LinkedList list, SearchDataModelRecordEvent recordEvent,
                                        SearchDataModelRecordsMeta meta) {
        StringBuffer buf = new StringBuffer();
        int colCount = meta.getColumnsCount();
        String value = null;

        Object data = null;
        SearchDataMetaColumnInfo columnInfo = null;
        for (int ic = 0; ic < colCount - 1; ic++) {
            columnInfo = meta.getColumnInfoAt(ic);
            if (columnInfo == null)
                continue;
            data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);

            buf.append(delim);
        }
        columnInfo = meta.getColumnInfoAt(colCount - 1);
        if (columnInfo != null) {
            data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);
        }
        list.add(buf.toString());
    }

    /**
     * Reads slot values by position, so the slot event must supply at least as many values as the
     * meta reports columns.
     */
    protected void transformSlotEvent(LinkedList list, SearchDataModelSlotEvent slotEvent,
                                      SearchDataModelOverTimeMeta meta) {
        StringBuffer buf = new StringBuffer();
        int colCount = meta.getColumnsCount();

        String value = null;
        Object data = null;
        for (int ic = 0; ic < colCount - 1; ic++) {
            data = slotEvent.getValueAt(ic);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);

            buf.append(delim);
        }
        data = slotEvent.getValueAt(colCount - 1);
        if (data != null) {
            value = data.toString();
            value = replaceStrings(value);
        } else
            value = getEmptyValue();
        buf.append(preVal);
        buf.append(value);
        buf.append(postVal);
        list.add(buf.toString());
    }

    /**
     * Unlike the other event writers, a missing value becomes an empty string, so the empty value
     * appears only when the column info itself is null. The delimiter is added inside the loop
     * only before the last column.
     */
    protected void transformTableEvent(LinkedList list, SearchResultTableDataRow tableEvent,
                                       SearchDataModelTableMeta meta) {
        StringBuffer buf = new StringBuffer();
        int colCount = meta.getColumnsCount();

        String value = null;
        Object data = null;
        List<SearchDataMetaQuery> extraColumnsMetaQueries = null;
        SearchDataMetaColumnInfo columnInfo = null;
        for (int ic = 0; ic < colCount; ic++) {
            data = null;
            columnInfo = meta.getColumnInfoAt(ic);
            if (columnInfo != null) {
                data = tableEvent.getDataByMeta(columnInfo.getMetaQuery());
                if (data == null) {
                    data = "";
                } else if (shouldApplyColumnFormat && columnInfo.getColumnFormat() != null) {
                    data = columnInfo.getColumnFormat().format(data, tableEvent);
                }

                // Extra queries are gathered from every column in column order, duplicates kept.
                // They are appended after all regular cells, so they always sit at the end of the
                // line.
                if (CollectionUtils.isNotEmpty(columnInfo.getExtraColumnsMetaQueries())) {
                    if (extraColumnsMetaQueries == null) {
                        extraColumnsMetaQueries =
                                new ArrayList<SearchDataMetaQuery>(columnInfo.getExtraColumnsMetaQueries());
                    } else {
                        extraColumnsMetaQueries.addAll(columnInfo.getExtraColumnsMetaQueries());
                    }
                }
            }

            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);

            if (ic < colCount - 1)
                buf.append(delim);
        }

        // The buffer is passed as the event argument; addExtraData below casts it back to
        // StringBuffer to append each extra cell.
        addExtraDataIfExists(tableEvent, extraColumnsMetaQueries, buf);

        list.add(buf.toString());
    }

    /**
     * Adds a leading delimiter and then the wrapped value. The value is appended as given, with no
     * replacements and no empty-value substitution, so a null value shows as the text null.
     */
    protected void addExtraData(SearchDataMetaQuery searchDataMetaQuery, Object value, Object event) {
        StringBuffer buf = (StringBuffer) event;
        buf.append(delim);

        buf.append(preVal);
        buf.append(value);
        buf.append(postVal);
    }

    /**
     * Uses the event's precomputed column data when it is non-empty. Otherwise it builds a fixed
     * layout whose width is the number of transaction column names.
     */
    protected void transformTransactionEvent(LinkedList list, SearchDataModelTransactionEvent transactionEvent,
                                             SearchDataModelTransactionsMeta meta) {
        StringBuffer buf = new StringBuffer();
        Object[] allData = transactionEvent.getAllColumnsData();

        if (allData != null && allData.length > 0) {

            // These cells are appended directly, without replaceStrings or the empty value.
            for (int i = 0; i < allData.length; i++) {
                Object datum = allData[i];
                buf.append(preVal);
                buf.append(datum);
                buf.append(postVal);

                if (i != allData.length - 1) {
                    buf.append(delim);
                }
            }

        } else {
            String[] transactionColumnNames = TransformerUtils.getTransactionColumnNames();
            int colCount = transactionColumnNames != null ? transactionColumnNames.length : 0;
            String value = null;
            Object data = null;
            // Positions 0 to 3 are start time, end time, duration and key. Any further position
            // before the last gets the empty value, and the last cell is always the events count.
            // With five names this gives start, end, duration, key, count; with no names, only the
            // count is written.
            for (int ic = 0; ic < colCount - 1; ic++) {
                data = null;
                if (ic == 0) {
                    long startTimeMS = transactionEvent.getStartTime();
                    Date startTime = new Date(startTimeMS);
                    // Uses the shared DateUtil formatter on the epoch-millisecond times; duration
                    // goes through DateUtil.formatTime instead.
                    data = DateUtil.sdf.format(startTime);
                } else if (ic == 1) {
                    long endTimeMS = transactionEvent.getEndTime();
                    Date endTime = new Date(endTimeMS);
                    data = DateUtil.sdf.format(endTime);
                } else if (ic == 2) {
                    long duration = transactionEvent.getTransactionTime();
                    data = DateUtil.formatTime(duration);
                } else if (ic == 3) {
                    data = transactionEvent.getKey();
                }
                if (data != null) {
                    value = data.toString();
                    value = replaceStrings(value);
                } else
                    value = getEmptyValue();
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);

                buf.append(delim);
            }
            data = transactionEvent.getEventsCount();
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else
                value = getEmptyValue();
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);
        }
        list.add(buf.toString());
    }

    /**
     * Columns come from the fixed complex-event list in TransformerUtils, not from any meta. Each
     * column format is always applied, with a null second argument, before replacements run.
     */
    protected void transformComplexEvent(LinkedList list, SearchDataModelTransactionEvent transactionEvent) {
        StringBuilder buf = new StringBuilder();
        boolean isFirst = true;
        for (SearchDataMetaColumnInfo searchDataMetaColumnInfo : TransformerUtils.getComplexSearchDataMetaColumnInfo()) {
            // Writes the delimiter before every column except the first, which gives the same
            // no-trailing-delimiter result as the other writers.
            if (isFirst) {
                isFirst = false;
            } else {
                buf.append(delim);
            }
            buf.append(preVal);

            SearchDataMetaQuery metaQuery = searchDataMetaColumnInfo.getMetaQuery();
            Object dataByMeta = transactionEvent.getDataByMeta(metaQuery);
            if (dataByMeta != null) {
                SearchDataFormat columnFormat = searchDataMetaColumnInfo.getColumnFormat();
                if (columnFormat != null) {
                    dataByMeta = columnFormat.format(dataByMeta, null);
                }
                dataByMeta = replaceStrings(dataByMeta.toString());
                buf.append(dataByMeta);
            } else {
                buf.append(getEmptyValue());
            }

            buf.append(postVal);
        }
        list.add(buf.toString());
    }

    /**
     * Writes one header line and flushes. A null model writes nothing, and an exception while
     * writing is ignored.
     */
    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
        if (model == null)
            return;
        int colCount = model.getColumnCount();
        String value = null;
        StringBuffer buf = new StringBuffer();

        // Adds the same leading source-log column that transformModel adds for a merged browser,
        // so headers and rows stay aligned.
        if (lbm != null && lbm instanceof MergedLogBrowserManager) {
            value = "Source Log";
            value = replaceStrings(value);
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);

            buf.append(delim);
        }
        for (int ic = 0; ic < colCount; ic++) {
            value = model.getColumnName(ic);
            value = replaceStrings(value);

            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);
            if (ic < colCount - 1) {
                buf.append(delim);
            }
        }
        try {
            out.println(buf.toString());
            out.flush();
        } catch (Exception e) {
        }
    }

    public void writeHeaderToFile(PrintWriter out, GridTableModel model) {
        if (model == null)
            return;
        int colCount = model.getColumnsCount();
        String value = null;
        StringBuffer buf = new StringBuffer();

        for (int ic = 0; ic < colCount; ic++) {
            // A null grid column is labelled N/A, so the header keeps one cell per column.
            value = model.getColumnAt(ic) == null ? "N/A" : model.getColumnAt(ic).getName();
            value = replaceStrings(value);

            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);
            if (ic < colCount - 1) {
                buf.append(delim);
            }
        }
        try {
            out.println(buf.toString());
            out.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Column names come from one of three sources. Transactions meta uses the meta columns, or the
     * complex or transaction name list when those are absent. Any other meta uses one name per
     * meta column. Null meta, or no resulting names, writes no header.
     */
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model) {
        if (model == null)
            return;
        SearchDataModelMeta meta = model.getMetaData();
        if (meta != null) {
            String[] columnNames = null;
            if (meta instanceof SearchDataModelTransactionsMeta) {
                // A null entry stays null here and is later written as N/A, so the cell count
                // still matches the columns.
                SearchDataMetaColumnInfo[] metaColumns = meta.getColumns();
                if (metaColumns != null && metaColumns.length > 0) {
                    columnNames = new String[metaColumns.length];

                    for (int i = 0; i < columnNames.length; i++) {
                        SearchDataMetaColumnInfo searchDataMetaColumnInfo = metaColumns[i];
                        if (searchDataMetaColumnInfo == null) {
                            columnNames[i] = null;
                        } else {
                            columnNames[i] = searchDataMetaColumnInfo.getColumnName();
                        }
                    }
                } else if (model instanceof SearchResultComplexEventsModel) {
                    columnNames = TransformerUtils.getComplexColumnNames();
                } else {
                    columnNames = TransformerUtils.getTransactionColumnNames();
                }
            } else {
                // Runs before the column count is read, so any columns it sets up are counted in
                // the header.
                if (meta instanceof SearchDataModelRecordsMeta) {
                    ((SearchDataModelRecordsMeta) meta).createMergedColumns(true);
                }

                columnNames = new String[meta.getColumnsCount()];
                for (int i = 0; i < columnNames.length; i++) {
                    columnNames[i] = meta.getColumnInfoAt(i).getColumnName();
                }
            }

            if (columnNames == null || columnNames.length <= 0) {
                return;
            }

            String value = null;
            StringBuffer buf = new StringBuffer();


            for (int ic = 0; ic < columnNames.length; ic++) {
                value = columnNames[ic] == null ? "N/A" : columnNames[ic];
                value = replaceStrings(value);

                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);
                if (ic < columnNames.length - 1) {
                    buf.append(delim);
                }
            }
            try {
                out.println(buf.toString());
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Delimited output has no footer, so this writes nothing.
     */
    public void writeFooterToFile(PrintWriter out) {
    }

    /**
     * Small demonstration: builds a two-column grid with two data rows and prints the CSV lines
     * that transformModel returns, one per row.
     */
    public static void main(String[] args) {
        DelimitedTextTransformer dtt = new CSVTransformer();
        GridTableModel model = new GridTableModel();

        GridColumn[] gridColumns = new GridColumn[2];
        gridColumns[0] = GridTableHelper.createGridColumn(1, "status", -1);
        gridColumns[1] = GridTableHelper.createGridColumn(1, "count", -1);

        model.setColumns(gridColumns);
        // Data is indexed as [row][column]; the grid's row count drives how many lines come out.
        GridValue[][] data = new GridValue[2][gridColumns.length];
        GridRow[] rows = new GridRow[data.length];
        rows[0] = new GridRow(String.valueOf(System.currentTimeMillis()));
        data[0][0] = new GridValue("200");
        data[0][1] = new GridValue("220");

        data[1][0] = new GridValue("404");
        data[1][1] = new GridValue("7");

        model.setData(data);
        model.setRows(rows);

        // Runs the grid overload. The CSVTransformer subclass supplies its own settings, and the
        // lines are printed in row order.
        List result = dtt.transformModel(model);

        for (int i = 0; i < result.size(); i++) {
            System.out.println(result.get(i));
        }

    }


}
