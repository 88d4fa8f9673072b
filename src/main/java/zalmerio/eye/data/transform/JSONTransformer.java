/*
 * Turns log records and search results into JSON objects, one per row or event, for export in a
 * file framed by a header and a footer. A records table model gives one object per kept row, with
 * HTML-encoded cell strings in an "events" array and, for merged logs, the row's source name.
 * Arrays of search events are sent by concrete type to a record path or a table path, and grid
 * models produce no list. Record events keep numbers as JSON numbers and gain an "ext" object; its
 * field list is resolved on first use and then kept in instance fields. Every header and the
 * footer wrap the output in {"events":[ ... ]}.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.MergeUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;

public class JSONTransformer extends TextTransformer 
{
    public JSONTransformer() 
    {
        super();
        // Output files written by this transformer get the .json suffix.
        setFilePostFix(".json");
    }

    //=============================
    // impl of TextTransformer
    //=============================

    
    public void setConfiguration(Element elem)
    {
    }
    
    public Element getConfiguration(Document doc)
    {
        // No settings are kept, so there is nothing to export.
        return(null);
    }
    
    public String getEventsSeparator()
    {
        // A comma is what JSON needs between array elements inside the "[" opened by the header
        // and the "]" written by the footer.
        return(",");
    }
    
    public List transformModel(RecordsMaskTableModel model)
    {
        // Each list element is a JSONObject for one kept row; a null or empty model gives an empty
        // list, never null.
        LinkedList list = new LinkedList();

        StringBuffer sb = new StringBuffer();
        
        if(model == null)
            return(list);
        
        if(model.getRowCount() == 0)
            return(list);
        
        int addition = 0; 
        
        // addition acts as a flag. It is 1 only when the manager merges several logs, and then
        // each object also names the row's source log. sourcesToNames is created lazily here and
        // handed to MergeUtil on every lookup.
        if(lbm != null && lbm instanceof MergedLogBrowserManager)
        {
            if(sourcesToNames == null)
                sourcesToNames = new HashMap();
            
            addition = 1;
        }            
        

        //------------------
        //Add all events
        //------------------
        
        Record rec = null;

        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        
        Object data  = null;
        String dataStr  = null;
        
        String sourceId = null;
        String sourceName = null;

        for(int ir = 0; ir < rowCount; ir++)
        {
            rec = model.getRecordAt(ir);
             
            // Rows this check rejects produce no object at all, so the list can be shorter than
            // rowCount.
            if(isRecordBiggerThanRef(rec))
                continue;
            
            JSONObject jsonObject = new JSONObject();
            
            if(addition == 1)
            {
                sourceId = rec == null ? null : rec.getSourceID();
                // This default is kept when the record or its source id is null; with a source id,
                // the name comes from MergeUtil instead.
                sourceName = "Not Available";
                
                if (sourceId != null)
                {
                    sourceName = MergeUtil.getMergeSourceLogName(sourcesToNames, sourceId, (MergedLogBrowserManager)lbm);
                }
                
                // The key is whatever getSourceAttributesStr returns, so a merged row looks like
                // {"<key>": "<source name>", "events": [...]}.
                jsonObject.put(getSourceAttributesStr(), sourceName); 
            } 
            
            JSONArray eventsArray = new JSONArray();
            
            for(int ic = 0; ic < colCount; ic++)
            {
                data = model.getValueAt(ir, ic);
                
                // Null cells become empty strings, and every cell is stored as HTML-encoded text,
                // so numbers also end up as JSON strings.
                data = data == null ? "" : data;
                
                dataStr = WebUtil.doHTMLEncoding(data.toString());
                             
                eventsArray.add(dataStr);
            }

            jsonObject.put("events",eventsArray);
            
            list.add(jsonObject);  
        }
        
        return(list);
    }
    
    
    public List transformModel(GridTableModel model)
    {
    	// Grid models are not exported as JSON; callers receive null here rather than an empty
    	// list.
    	return null;
    }
    
    
    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta)
    {
        LinkedList list = new LinkedList();
        
        if(dataEvents == null || dataEvents.length == 0)
            return(list);
        
        if(meta == null)
            return(list);
        
        int rowCount = dataEvents.length;
        SearchDataModelEvent dataEvent = null;
        
        for(int ir = 0; ir < rowCount; ir++)
        {
            dataEvent = dataEvents[ir];
        
            // meta is cast to match the event, so record events need a SearchDataModelRecordsMeta
            // and table rows need a SearchDataModelTableMeta; a mismatch throws
            // ClassCastException. Events of any other type are skipped.
            if(dataEvent instanceof SearchDataModelRecordEvent)
            {
                transformRecordEvent(list, 
                                     (SearchDataModelRecordEvent)dataEvent, 
                                     (SearchDataModelRecordsMeta)meta);
                
                continue;
            }

            if(dataEvent instanceof SearchResultTableDataRow)
            {
                transformTableEvent(list, 
                                    (SearchResultTableDataRow)dataEvent, 
                                    (SearchDataModelTableMeta)meta);
                
                continue;
            }
        }
        
        return(list);
    }
    
    
    /**
     * Ext queries and their output keys are parallel arrays. They are filled on the first record
     * event that resolves a list and reused for every later event on this instance.
     */
    SearchDataMetaQuery[] metaQueries = null;
    String[] metaQueriesNames = null;
    
    
    protected void transformRecordEvent(LinkedList list, 
                                        SearchDataModelRecordEvent recordEvent, 
                                        SearchDataModelRecordsMeta recodMeta)
    {
        SearchDataModelMeta meta = recodMeta;
        
        JSONObject event  = new JSONObject();
        
        int colCount = meta.getColumnsCount();
        
        // no columns in the combined meta - use the meta of the record's log
        if(colCount == 0)
        {
            // When the combined meta has no columns, the meta of the record's own log, looked up
            // by the result's log id, supplies them instead.
            meta = recodMeta.getLogSearchDataModelMeta(recordEvent.getRecResult().getLogId());
            colCount = meta.getColumnsCount();
        }

        SearchDataMetaColumnInfo columnInfo = null;
        Object data  = null;

        for(int ic = 0; ic < colCount; ic++)
        {
            columnInfo = meta.getColumnInfoAt(ic);
            
            // Columns without info are skipped and leave no key in the object.
            if(columnInfo == null)
            {
                continue;
            }
                        
            data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
            
            // Numbers stay JSON numbers; anything else becomes its toString text, and null becomes
            // "". Unlike the table path, there is no HTML encoding here.
            if (data instanceof Number)
            {
                event.put(columnInfo.getColumnName(), data);
            }
            else
            {
                event.put(columnInfo.getColumnName(), data == null ? "" : data.toString());
            }
        }
        
        // Resolution runs only while metaQueries is null. The extra-data entry "listOfExts" is
        // used first, either as a comma-separated String or as a String[]. Otherwise the
        // configuration property applies, with default "ext.time,ext.log". If listOfExts has any
        // other type, nothing is built and the lookup repeats on the next event.
        if(metaQueries == null)
        {
            // creating ext ...
           Object listOfExts = getExtraData().get("listOfExts"); 
           
           String[] listOfExtsForJsonTransformer = null;
           
           if (listOfExts == null )
               listOfExtsForJsonTransformer = Configuration.getInstance().getPropertiesManager()
                                                                         .getPropertyAsStringArray(
                                                                                            "widgets.searchAPI.transformers.json.listOfExts", 
                                                                                            "ext.time,ext.log");
           else if (listOfExts instanceof String)
               listOfExtsForJsonTransformer = ((String)listOfExts).split(",");
           else if (listOfExts instanceof String[])
               listOfExtsForJsonTransformer = (String[]) listOfExts;
           
           if (listOfExtsForJsonTransformer != null)
           {
               metaQueries = new SearchDataMetaQuery[listOfExtsForJsonTransformer.length];
               metaQueriesNames = new String[listOfExtsForJsonTransformer.length];
               for (int i = 0; i < listOfExtsForJsonTransformer.length; i++)
               {
                   metaQueries[i] = new SearchDataMetaQuery(listOfExtsForJsonTransformer[i]);
                   String name = listOfExtsForJsonTransformer[i];
                   // The key is the text after the last dot, so "ext.time" becomes "time". A name
                   // with no dot, or with only a leading dot (last == 0), is kept whole.
                   int last = name.lastIndexOf('.');
                   if (last > 0)
                   {
                       name = name.substring(last + 1);
                   }
                   
                   metaQueriesNames[i] = name;
               }
           }
           
        }
        
        // An empty query list leaves out "ext". Two queries with the same last segment share a
        // key, and the later value replaces the earlier one.
        if( metaQueries != null && metaQueries.length > 0)
        {
            JSONObject eventExt = new JSONObject();
            
            for (int i = 0; i < metaQueries.length; i++)
            {
                SearchDataMetaQuery metaQuery = metaQueries[i];
                
                data = recordEvent.getDataByMeta(metaQuery);
                
                if (data instanceof Number)
                {
                    eventExt.put(metaQueriesNames[i], data);
                }
                else
                {
                    eventExt.put(metaQueriesNames[i], data == null ? "" : data.toString());
                }
            }
            
            // A resulting object looks like {"colA": 5, "ext": {"time": ..., "log": ...}}.
            event.put("ext", eventExt);
        }
        

        
        list.add(event);
    }
    
    
    
    protected void transformTableEvent(LinkedList list, 
                                       SearchResultTableDataRow tableEvent, 
                                       SearchDataModelTableMeta tableMeta)
    {
        // Each table row becomes {"[SOURCE_ATTRIBUTES]": <attribute string>, "event": {column:
        // value}}. The first key is present only when the attribute string is non-empty.
        JSONObject event  = new JSONObject();
        JSONObject jsonObject  = new JSONObject();
        
        String sourceAttributesStr = getSourceAttributesStr();
        
        
        if(StringUtil.isNotEmpty(sourceAttributesStr))
        {
            jsonObject.put("[SOURCE_ATTRIBUTES]", sourceAttributesStr);
        }
        
        SearchDataModelMeta meta = tableMeta;
        
        int colCount = meta.getColumnsCount();
        
        SearchDataMetaColumnInfo columnInfo = null;
        Object data  = null;
        String dataStr  = null;

        for(int ic = 0; ic < colCount; ic++)
        {
            columnInfo = meta.getColumnInfoAt(ic);
            
            if(columnInfo == null)
            {
                continue;
            }
                        
            data = tableEvent.getDataByMeta(columnInfo.getMetaQuery());
            
            // As in the records-table path, null becomes "" and every value is an HTML-encoded
            // string, so numbers are not kept as JSON numbers here.
            data = data == null ? "" : data;
            
            dataStr = WebUtil.doHTMLEncoding(data.toString());
            
            event.put(
                      columnInfo.getColumnName(), 
                      dataStr);
        }

        jsonObject.put("event", event);
        
        list.add(jsonObject);
    }
    
    
    /**
     * Record, grid and search-result exports all open {"events":[.
     * The single footer "]}" closes each of these forms.
     */
    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model)
    {
    	out.println("{\"events\":[");
        // Flushing pushes the opening text out at once; the model argument is not read.
        out.flush();
    }
    
    public void writeHeaderToFile(PrintWriter out, GridTableModel model)
    {
    	out.println("{\"events\":[");
        out.flush();
    }
    
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model)
    {
        out.println("{\"events\":[");
        out.flush();
    }

    
    public void writeFooterToFile(PrintWriter out)
    {
    	// This closes both the array and the outer object opened by any of the three headers.
    	out.println("]}");
        out.flush();
    }
    
    /**
     * Header writing cannot be turned off, because the flag is ignored.
     */
    public void setWriteHeader(boolean writeHeader)
    {
        //nothing - always write 
    }
}
