/*
 * Converts between data-flow events and search result rows in both directions.
 * convertToTableRowEvent builds a table row from a DataFlowEvent. It reuses a caller's column meta
 * and an Object[] result when they are present, and otherwise asks the context's data extractor
 * for the column names and each column's value. convertToDataFlowEvent goes the other way: it
 * takes a JSON meta, or builds one from the event's type, and a log-record message built from the
 * event's column values, and hands both to DataFlowUtil.createDataFlowEvent.
 */
package zalmerio.eye.data.dataflow.util.complex;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class DataFlowEventConverter {

    public static SearchResultTableDataRow convertToTableRowEvent(DataFlowEvent event, DataFlowContext dataFlowContext, SearchDataModelMeta meta) {
        SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();

        // A meta counts as usable only when it is non-null and already has columns; otherwise a
        // fresh table meta is built here and given columns below.
        boolean needToCreateMeta = isNeedToCreateMeta(meta);
        if(needToCreateMeta) {
            meta = new SearchDataModelTableMeta();
        }
        Object[] data = null;
        boolean needToCreateData = true;
        // An Object[] result becomes the row data as is, so its positions are taken to line up
        // with the meta's columns.
        if(event.getResult() instanceof Object[]) {
            data = (Object[])event.getResult();
            needToCreateData = false;
        }
        // The extractor is asked only for what is missing, and both arrays are indexed by position
        // in allColumnNames so column i's meta and value match; for names ["host","msg"],
        // columnInfos[0] is named "host" and data[0] holds the extractor's value for "host".
        if(needToCreateMeta || needToCreateData) {
            DataFlowEventDataExtractor dataExtractor = dataFlowContext.getDataExtractor();
            List<String> allColumnNames = dataExtractor.getAllColumnNames(event);
            SearchDataMetaColumnInfo[] columnInfos = null;
            if(needToCreateMeta) {
                columnInfos = new SearchDataMetaColumnInfo[allColumnNames.size()];
            }
            if(needToCreateData) {
                data = new Object[allColumnNames.size()];
            }
            for(int i=0; i<allColumnNames.size();i++) {
                String columnName = allColumnNames.get(i);
                if(needToCreateMeta) {
                    SearchDataMetaColumnInfo columnInfo = new SearchDataMetaColumnInfo();
                    columnInfo.setColumnName(columnName);
                    // Built columns are always typed "string" with no format, whatever the
                    // extracted values are.
                    columnInfo.setColumnType("string");
                    columnInfo.setColumnFormat(null);
                    columnInfos[i] = columnInfo;
                }
                if(needToCreateData) {
                    Object dataByColumnName = dataExtractor.getDataByColumnName(event, columnName);
                    data[i] = dataByColumnName;
                }
            }
            // Only a freshly built meta gets columns set; a caller's meta that already has columns
            // is left as it was.
            if(needToCreateMeta) {
                meta.setColumns(columnInfos);
            }
        }

        // The meta may be the caller's own object, so the row and the caller share it.
        tableDataRow.setMeta(meta);
        tableDataRow.setData(data);
        return tableDataRow;
    }

    public static boolean isNeedToCreateMeta(SearchDataModelMeta meta) {
        return meta == null || meta.getColumns() == null;
    }

    /**
     * Passing null makes the meta come from the event itself.
     */
    public static DataFlowEvent convertToDataFlowEvent(SearchDataModelEvent event) {
        return convertToDataFlowEvent(event, null);
    }

    /**
     * A supplied JSON meta is used unchanged, while the data message is always rebuilt from the
     * event.
     */
    public static DataFlowEvent convertToDataFlowEvent(SearchDataModelEvent event, JSONObject dataFlowEventMeta) {
        if(dataFlowEventMeta == null) {
            dataFlowEventMeta = createDataFlowMeta(event);
        }
        DataMessage dataFlowData = createDataFlowData(event);
        return DataFlowUtil.createDataFlowEvent(dataFlowData, dataFlowEventMeta);
    }

    /**
     * Record events get their meta from their "ext.log id" value through DataFlowUtil. Table rows
     * get a JSON object with one column entry per meta column, the lbmId "NO_LMB" and empty
     * "ftypes" and "exts" objects. Any other event, null included, throws a RuntimeException.
     */
    private static JSONObject createDataFlowMeta(SearchDataModelEvent event) {
        if(event instanceof SearchDataModelRecordEvent) {
            String lbmId = (String)event.getDataByMeta(new SearchDataMetaQuery("ext.log id"));
            return DataFlowUtil.createDataFlowMeta(lbmId);
        }
        JSONObject meta = new JSONObject();
        JSONArray columns = new JSONArray();
        String lbmId = "NO_LMB";
        JSONObject ftypesObj = new JSONObject();
        JSONObject extsObj = new JSONObject();
        if(event instanceof SearchResultTableDataRow) {
            SearchDataMetaColumnInfo[] tableMetaColumns = event.getCurrentMetaColumns();
            // A null or empty column array still yields a meta, with an empty "columns" array.
            if(ArrayUtils.isNotEmpty(tableMetaColumns)) {
                for(int i=0; i<tableMetaColumns.length; i++) {
                    SearchDataMetaColumnInfo tableMetaColumn = tableMetaColumns[i];
                    // Each column entry is given its index i as its position, so it keeps the
                    // table's column order.
                    JSONObject oneColumn = DataFlowUtil.createOneColumn(tableMetaColumn.getColumnName(),
                        tableMetaColumn.getColumnType(), i);
                    columns.add(oneColumn);
                }
            }
            meta.put("columns", columns);
            meta.put("lbmId", lbmId);
            meta.put("ftypes", ftypesObj);
            meta.put("exts", extsObj);
            return meta;
        } else {
            throw new RuntimeException("Tried to create meta for " + (event == null ? "null event" : event.getClass()) + " event");
        }
    }

    /**
     * The column values become both the LogRecord and a text message, with each value passed
     * through String.valueOf and the results joined by single spaces; for ["a", 5, null] the
     * message is "a 5 null".
     */
    private static DataMessage createDataFlowData(SearchDataModelEvent event) {
        Object[] allColumnsData = event.getAllColumnsData();
        LogRecord logRecord = new LogRecord(allColumnsData);
        LogRecordDataMessage logRecordDataMessage = new LogRecordDataMessage(logRecord);
        logRecordDataMessage.setMessage(Arrays.stream(allColumnsData).map(String::valueOf).collect(Collectors.joining(" ")));
        return logRecordDataMessage;
    }

}
