/*
 * Turns log data into JSON objects for a {"events":[ ... ]} document; getEventsSeparator supplies
 * the comma between elements. A record-mask model becomes one object per row, holding an "events"
 * array of HTML-encoded cell strings and, for merged logs, the source name. Search results are
 * dispatched by event class. Record events become column-name maps with an "ext" object of extra
 * fields. Table rows go through optional column or number formatting and HTML encoding, and may be
 * wrapped under an "event" key. updateWithExtraData reads these switches from the extra-data map
 * once, guarded by isUpdatedWithExtraData.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.NumberSearchDataFormat;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.MergeUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;

public class JSONTransformer extends TextTransformer {
    
    /**
     * Read once at class load from savedSearches.extDataKeyPrefix, empty by default; addExtraData
     * puts it in front of every extra-data key.
     */
    public static final String EXT_EXTRA_DATA_KEY_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.extDataKeyPrefix", "");
    
    /**
     * Built on the first record event and reused for every later event of this instance, so later
     * changes to listOfExts are not picked up.
     */
    SearchDataMetaQuery[] metaQueries = null;
    String[] metaQueriesNames = null;
    /**
     * Wrapping and HTML encoding start on and column formatting starts off; updateWithExtraData
     * can change all three.
     */
    boolean wrapWithEvent = true;
    boolean shouldEncodeHtml = true;
    boolean shouldApplyColumnFormat = false;
    
    /**
     * Stays null unless extra data carries numberFormat; while null, number columns are not
     * reformatted.
     */
    private NumberSearchDataFormat numberFormat = null;
    
    public JSONTransformer(){
        setFilePostFix(".json");
    }

    @Override
    public void updateWithExtraData() {
        // Wrapping and encoding stay on unless their key is present and its string form is exactly
        // true, so TRUE or yes turns them off. Column formatting is on when its key is present and
        // not exactly false, so yes turns it on.
        if(isUpdatedWithExtraData == false) {
            wrapWithEvent = getExtraData() == null || getExtraData().get("shouldWrapEvent") == null || "true".equals(String.valueOf(getExtraData().get("shouldWrapEvent")));
            shouldEncodeHtml = getExtraData() == null || getExtraData().get("shouldEncodeHtml") == null || "true".equals(String.valueOf(getExtraData().get("shouldEncodeHtml")));
            shouldApplyColumnFormat = getExtraData() != null && getExtraData().get("shouldApplyColumnFormat") != null && !"false".equals(String.valueOf(getExtraData().get("shouldApplyColumnFormat")));
            if(getExtraData() != null && getExtraData().get("numberFormat") != null) {
                try {
                    numberFormat = new NumberSearchDataFormat(getExtraData().get("numberFormat").toString());
                    // Any failure while building or initializing the number format is ignored.
                    numberFormat.init();
                } catch(Throwable e) {
                    // ignoring
                }
            }
        }
        // The superclass update runs whether or not the switches were read here.
        super.updateWithExtraData();
    }
    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.PersistentStorable#setConfiguration(org.w3c.dom.Element)
     */
    @Override
    public void setConfiguration(Element elem) {
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.PersistentStorable#getConfiguration(org.w3c.dom.Document)
     */
    @Override
    public Element getConfiguration(Document doc) {
        return null;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#getEventsSeparator()
     */
    @Override
    public String getEventsSeparator() {
        // The comma between two JSON objects inside the events array.
        return ",";
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#transformModel(zalmerio.eye.data.RecordsMaskTableModel)
     */
    @Override
    public List transformModel(RecordsMaskTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer sb = new StringBuffer();
        if (model==null) {
            return list;
        }
        if (model.getRowCount()==0)
        {
            return list;
        }
        int addition = 0;
        // For a merged manager, each row also gets its source log name under the key from
        // getSourceAttributesStr. The name is Not Available when the record has no source id, and
        // the lazily created sourcesToNames map is handed to MergeUtil on every row.
        if (lbm!=null && lbm instanceof zalmerio.eye.merge.MergedLogBrowserManager)
        {
            if (sourcesToNames==null)
                sourcesToNames = new HashMap();
            addition = 1;
        }
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        Object data = null;

        for (int ir=0;ir<rowCount;ir++)
        {
            zalmerio.eye.data.Record rec = model.getRecordAt(ir);
            // Unlike the SQL export, records with special-type bits are kept.
            if (isRecordBiggerThanRef(rec)) {
                continue;
            }

            JSONObject jsonObject = new JSONObject();            
            if (addition==1)
            {
                String sourceId = rec==null?null:rec.getSourceID();
                String sourceName = "Not Available";
                if (sourceId!=null)
                    sourceName = MergeUtil.getMergeSourceLogName(sourcesToNames, sourceId, (MergedLogBrowserManager)lbm);
                jsonObject.put(getSourceAttributesStr(), sourceName);
            }
            
            JSONArray eventsArray = new JSONArray();
            for (int ic=0;ic<colCount;ic++) {
                data = model.getValueAt(ir, ic);
                // Null cells become empty strings, and every cell is HTML-encoded regardless of
                // shouldEncodeHtml.
                data = data==null?"":data;
                String dataStr = WebUtil.doHTMLEncoding(data.toString());
                eventsArray.add(dataStr);
            }
            jsonObject.put("events", eventsArray);
            list.add(jsonObject);
        }
        return list;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#transformModel(zalmerio.eye.site.ui.grid.GridTableModel)
     */
    @Override
    public List transformModel(GridTableModel model) {
        // Returns null for grid models, not an empty list.
        return null;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#transformModel(zalmerio.eye.search.data.SearchDataModelEvent[], zalmerio.eye.search.data.SearchDataModelMeta)
     */
    @Override
    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta) {
        // The meta object is cast to the class matching each event, so a record event paired with
        // table meta, or the reverse, throws ClassCastException. Events of any other class are
        // skipped.
        final LinkedList list = new LinkedList();
        if (dataEvents==null || dataEvents.length==0 || meta==null) {
            return list;
        }
        
        final int rowCount = dataEvents.length;
        for (int ir=0;ir<rowCount;ir++)
        {
            final SearchDataModelEvent dataEvent = dataEvents[ir];
            if(dataEvent instanceof SearchDataModelRecordEvent) {
                transformRecordEvent(list, (SearchDataModelRecordEvent)dataEvent, (SearchDataModelRecordsMeta) meta);
            } else if(dataEvent instanceof SearchResultTableDataRow) {
                transformTableEvent(list, (SearchResultTableDataRow)dataEvent, (SearchDataModelTableMeta) meta);
            }
        }
        return list;
    }

    protected void transformRecordEvent(final LinkedList list, final SearchDataModelRecordEvent recordEvent, final SearchDataModelRecordsMeta recodMeta)
    {
    	SearchDataModelMeta meta = recodMeta;
    	final JSONObject event = new JSONObject();
        int colCount = meta.getColumnsCount();
        
        // When the combined records meta reports no columns, the per-log meta for this event's log
        // id supplies them.
        if(colCount == 0) {
        	meta = recodMeta.getLogSearchDataModelMeta(recordEvent.getRecResult().getLogId());
        	colCount = meta.getColumnsCount();
        }
        
        SearchDataMetaColumnInfo columnInfo = null;

        Object data = null;
        
        for (int ic=0; ic<colCount; ic++)
        {
        	columnInfo = meta.getColumnInfoAt(ic);
        	
            if(columnInfo == null) {
                continue;
            }
            data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
            
            // Numbers stay JSON numbers, nulls become empty strings and other values become their
            // toString text.
            if(data instanceof Number) {
                event.put(columnInfo.getColumnName(), data);
            } else {
                event.put(columnInfo.getColumnName(), data == null ? "" : data.toString());
            }
        }
        
        // Without listOfExts, the configured property is used, defaulting to ext.time,ext.log. A
        // String is split on commas without trimming, and a String[] is used as is. Any other type
        // leaves metaQueries null, so the lookup runs again on the next event.
        if(metaQueries == null) {
            Object listOfExts = getExtraData().get("listOfExts");            
            String[] listOfExtsForJsonTransformer = null;
            if(listOfExts == null) {
                listOfExtsForJsonTransformer = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("widgets.searchAPI.transformers.json.listOfExts", "ext.time,ext.log");
            } else if(listOfExts instanceof String) {
                listOfExtsForJsonTransformer = ((String) listOfExts).split(",");                
            } else if(listOfExts instanceof String[]) {
                listOfExtsForJsonTransformer = (String[]) listOfExts;
            }
            if(listOfExtsForJsonTransformer != null) {            
                metaQueries = new SearchDataMetaQuery[listOfExtsForJsonTransformer.length];
                metaQueriesNames = new String[listOfExtsForJsonTransformer.length];
                for(int i = 0; i < listOfExtsForJsonTransformer.length; i++) {
                    metaQueries[i] = new SearchDataMetaQuery(listOfExtsForJsonTransformer[i]);
                    
                    String name = listOfExtsForJsonTransformer[i];
                    int last = name.lastIndexOf('.');
                    // The key is the text after the last dot, so ext.time becomes time; a name
                    // whose only dot is its first character keeps the whole name.
                    if(last > 0) {
                        name = name.substring(last + 1);
                    }
                    metaQueriesNames[i] = name;
                }
            }
        }
        // The ext object is added only when at least one query exists.
        if(metaQueries != null && metaQueries.length > 0) {
            JSONObject eventExt = new JSONObject();
            for(int i = 0; i < metaQueries.length; i++) {
                SearchDataMetaQuery metaQuery = metaQueries[i];
                data = recordEvent.getDataByMeta(metaQuery);
                if(data instanceof Number) {
                    eventExt.put(metaQueriesNames[i], data);
                } else {
                    eventExt.put(metaQueriesNames[i], data == null ? "" : data.toString());
                }
            }
            event.put("ext", eventExt);
        }
        // Record events pass no extra-column queries; only the event itself is searched for extra
        // data.
        addExtraDataIfExists(recordEvent, null, event);
        list.add(event);
    }
    protected void transformTableEvent(final LinkedList list, final SearchResultTableDataRow tableEvent, final SearchDataModelTableMeta tableMeta)
    {
        JSONObject jsonObject = new JSONObject();
        String sourceAttributesStr = getSourceAttributesStr();
        // This value sits in the outer object, so it appears in the output only when wrapping is
        // on; otherwise the event object replaces the outer one.
        if(StringUtil.isNotEmpty(sourceAttributesStr)) {
            jsonObject.put("[SOURCE_ATTRIBUTES]", sourceAttributesStr);
        }
        
        final JSONObject event = new JSONObject();
        int colCount = tableMeta.getColumnsCount();
        
        List<SearchDataMetaQuery> extraColumnsMetaQueries = null;        
        
        SearchDataMetaColumnInfo columnInfo = null;
        
        Object data = null;
        
        for (int ic=0; ic<colCount; ic++)
        {
            columnInfo = tableMeta.getColumnInfoAt(ic);
            
            if(columnInfo == null) {
                continue;
            }
            data = tableEvent.getDataByMeta(columnInfo.getMetaQuery());
            // Only one step applies, in this order: null becomes an empty string, then the
            // column's own format when enabled, then the number format for columns of type number.
            // Table values always end up as strings, unlike record events.
            if(data == null) {
                data = "";
            } else if(shouldApplyColumnFormat && columnInfo.getColumnFormat() != null) {
                data = columnInfo.getColumnFormat().format(data, tableEvent);
            } else if(numberFormat != null && "number".equals(columnInfo.getColumnType())) {
                data = numberFormat.format(data, tableEvent);
            }
            String dataStr = shouldEncodeHtml? WebUtil.doHTMLEncoding(data.toString()) : data.toString();
            event.put(columnInfo.getColumnName(), dataStr);
            
            // Extra-column queries from all columns are merged into one list for
            // addExtraDataIfExists.
            if(CollectionUtils.isNotEmpty(columnInfo.getExtraColumnsMetaQueries())) {                
                if(extraColumnsMetaQueries == null) {
                    extraColumnsMetaQueries = new ArrayList<SearchDataMetaQuery>(columnInfo.getExtraColumnsMetaQueries());
                } else {
                    extraColumnsMetaQueries.addAll(columnInfo.getExtraColumnsMetaQueries());
                }
            }
        }
        addExtraDataIfExists(tableEvent, extraColumnsMetaQueries, event);
        jsonObject = wrapWithEventIfNeeded(event, jsonObject);
        list.add(jsonObject);
    }

    /**
     * Returns jsonObject with the event under "event" when wrapping is on; otherwise returns the
     * event itself and drops jsonObject.
     */
    private JSONObject wrapWithEventIfNeeded(JSONObject event, JSONObject jsonObject) {
        if(shouldWrapEvent()) {
            jsonObject.put("event", event);
        } else {
            jsonObject = event;
        }
        return jsonObject;
    }

    private boolean shouldWrapEvent() {
        return wrapWithEvent;
    }

    @Override
    protected void addExtraData(SearchDataMetaQuery searchDataMetaQuery, Object value, Object event) {
        // The key is the query's result name when set, otherwise its column name, and always
        // carries EXT_EXTRA_DATA_KEY_PREFIX.
        String columnName = searchDataMetaQuery.getColumnName();
        if(searchDataMetaQuery.getResultName() != null) {
            columnName = searchDataMetaQuery.getResultName();
        }
        ((JSONObject)event).put(EXT_EXTRA_DATA_KEY_PREFIX + columnName, value);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#writeHeaderToFile(java.io.PrintWriter, zalmerio.eye.data.RecordsMaskTableModel)
     */
    @Override
    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
        out.println("{\"events\":[");
        out.flush();
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#writeHeaderToFile(java.io.PrintWriter, zalmerio.eye.site.ui.grid.GridTableModel)
     */
    @Override
    public void writeHeaderToFile(PrintWriter out, GridTableModel model) {
        out.println("{\"events\":[");
        out.flush();
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#writeHeaderToFile(java.io.PrintWriter, zalmerio.eye.search.data.SearchResultDataModel)
     */
    @Override
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model) {
        // The search-model header opens an object, {"events":[, and the footer closes both with
        // "]}". The other two headers open the same object and use the same footer.
        out.println("{\"events\":[");
        out.flush();
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#writeFooterToFile(java.io.PrintWriter)
     */
    @Override
    public void writeFooterToFile(PrintWriter out) {
        // Closes the array and the object that every header opens.
        out.println("]}");
        out.flush();
    }

    /**
     * Ignoring the flag keeps the opening {"events":[ written, which the footer's ]} depends on.
     */
    @Override
    public void setWriteHeader(boolean writeHeader) {
        // do nothing -> override to prevent the attribute to be false
    }
}
