/*
 * Turns record table rows, grid rows and search result events into text lines by filling a
 * user-supplied template. For each row, the template in format is copied and every [ColumnName]
 * token is replaced by that column's value as text; null values become empty strings. Search
 * record events may switch to the column metadata of the log they came from, and date values there
 * can be rendered through that log's date mask. No header, footer or XML configuration is
 * produced, so the output is only the filled lines.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.ZalmerioUtil;

public class CustomTransformer extends TextTransformer {
    
    /**
     * Template for one output line; it defaults to empty, which makes every row an empty line.
     */
    protected String format = "";
    
    public CustomTransformer() {
        super();
    }
    
    /**
     * Rows for which isRecordBiggerThanRef returns true are skipped, and a null or empty model
     * gives an empty list. Example: with format [Time] [Msg] and a row whose cells are 10:00 and
     * boot, the line is 10:00 boot.
     */
    public List transformModel(RecordsMaskTableModel model) {
        LinkedList list = new LinkedList();                
        if (model == null) return list;
        if (model.getRowCount() == 0) return list;        
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();                
        String value = null;
        String line = null;
        Object data = null;
        for (int ir=0; ir<rowCount; ir++) {                       
            zalmerio.eye.data.Record rec = model.getRecordAt(ir);
            if (isRecordBiggerThanRef(rec)) continue;
            
            // Each row starts again from the unfilled template, and tokens that name no model
            // column stay in the line as written.
            line = new String(format);
            for (int ic=0; ic<colCount; ic++) {                         
              data = model.getValueAt(ir, ic);
              if (data != null) {
                  value = data.toString();
              } else {
                  value = "";
              }
              // The token is the column name as the model reports it, wrapped in square brackets.
              line = ZalmerioUtil.replaceAll(line, "[" + model.getColumnName(ic) + "]", value);              
            }
            list.add(line);                                    
        }        
        return list;
    }   
         
    
    /**
     * Fills the template the same way as the record version, but emits every row without record
     * filtering. Column names come from the grid's GridColumn array at the same index.
     */
    public List transformModel(GridTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer buf = new StringBuffer();
        if (model == null) return list;
        if (model.getRowsCount() == 0) return list;        
        int rowCount = model.getRowsCount();
        int colCount = model.getColumnsCount();
        String value = null;
        String line = null;
        Object data = null;
        GridColumn[] cols = model.getColumns();
        
        for (int ir=0; ir<rowCount; ir++) {
            
            line = new String(format);
            for (int ic=0; ic<colCount; ic++) {                         
              data = model.getValueAt(ir, ic);
              if (data != null) {
                  value = data.toString();
              } else {
                  value = "";
              }
              line = ZalmerioUtil.replaceAll(line, "[" + cols[ic].getName() + "]", value);              
            }
            list.add(line);                                    
        }        
        return list;        
    }    
    
    /**
     * No events or no metadata gives an empty list; otherwise each event adds exactly one line, in
     * event order.
     */
    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta) {
        LinkedList list = new LinkedList();
        
        if (dataEvents == null || dataEvents.length == 0 || meta == null)
            return list;        
        
        int rowCount = dataEvents.length;

        for (int ir=0; ir<rowCount; ir++) {
            transformSearchEvent(list, dataEvents[ir], meta);
        }

        return list;
    }                                   
        
    /**
     * Fills one template copy for a single event and appends it to list. Columns whose info is
     * null are skipped, so their tokens stay unfilled.
     */
    protected void transformSearchEvent(LinkedList list,
            SearchDataModelEvent event, SearchDataModelMeta meta) {        
        SearchResultRecord recResult = null;
        // For record events, the per-log metadata of the event's log replaces the shared records
        // metadata when it is found, so column names and indexes follow that log.
        if (event instanceof SearchDataModelRecordEvent &&
                meta instanceof SearchDataModelRecordsMeta) {  
            recResult = ((SearchDataModelRecordEvent)event).getRecResult();
            if (recResult != null) {
                String logId = recResult.getLogId();
                if (logId != null) {
                    SearchDataModelMeta tmp = ((SearchDataModelRecordsMeta)meta).getLogSearchDataModelMeta(logId);
                    if (tmp != null) {
                        meta = tmp;
                    }
                }                
            }            
        }                        
        int colCount = meta.getColumnsCount();
        SearchDataMetaColumnInfo columnInfo = null;
        String value = null;
        String line = new String(format);        
        for (int ic=0; ic<colCount; ic++) {                
            columnInfo = meta.getColumnInfoAt(ic);
            if (columnInfo != null) {
                Object data = event.getDataByMeta(columnInfo.getMetaQuery());
                // A Date in a column with no explicit format is rendered by the DateMask at the
                // same column index in the log's record mask. Any other value, or a missing mask
                // or non-date mask column, falls back to toString.
                if (data != null && recResult != null &&
                        data instanceof Date && 
                        columnInfo.getColumnFormat() == null &&
                        recResult.getLbm() != null) {                    
                    RecordMask mask = recResult.getLbm().getRecordMask();
                    if (mask != null) {
                        MaskColumn col = mask.getMaskColumn(ic);
                        if (col != null && col instanceof DateMask) {
                            data = col.format(data);
                        }
                    }                                        
                }
                if (data != null) {
                    value = data.toString();
                } else {
                    value = "";
                }
                line = ZalmerioUtil.replaceAll(line, "[" + columnInfo.getColumnName() + "]", value);                
            }
        }
        list.add(line);        
    }                    
    
    /**
     * No header line is written for any model type; the template alone defines the output.
     */
    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
        
    }
    
    public void writeHeaderToFile(PrintWriter out, GridTableModel model) {
        
    }
    
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model) {
        
    }
    
    public Element getConfiguration(Document doc) {
        return null;
    }

    public void writeFooterToFile(PrintWriter out) {
        
    }

    public void setConfiguration(Element elem) {
        
    }

    public String getFormat() {    
        return format;
    }

    /**
     * A literal backslash followed by t, as typed in a text field, becomes a real tab, so [A]\t[B]
     * separates the two values with a tab; null is stored as is.
     */
    public void setFormat(String format) {
        if (format != null) {
            format = format.replaceAll("\\\\t","\t");
        }
        this.format = format;
    }        
}
