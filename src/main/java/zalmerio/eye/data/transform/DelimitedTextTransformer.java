/*
 * Renders table models, grid models and search result events as delimited text, one string per
 * row, and writes an optional header line to a PrintWriter. Every field is built the same way:
 * preVal, then the value after the strReplacments substitutions (or emptyVal for null), then
 * postVal. delim goes between fields but not after the last one. For merged log browsers, an extra
 * leading Source Log field carries each record's source log name, and the header writer adds the
 * matching title. Search events are dispatched by concrete type to per-kind row builders, each of
 * which expects the metadata subtype that matches its event.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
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
 * Defaults to space-separated, unquoted fields with no substitutions; subclasses such as
 * CSVTransformer change these in their constructor.
 */
public class DelimitedTextTransformer extends TextTransformer {

    /**
     * Separator between fields; a single space unless a subclass or caller sets another.
     */
    protected String delim = " ";

    /**
     * Maps each search string to its replacement and is applied to every value and header name; it
     * is empty by default, so values pass through unchanged.
     */
    protected HashMap strReplacments = new HashMap();

    /**
     * Text placed before and after each value; CSVTransformer sets both to a double quote.
     */
    protected String preVal = "";

    protected String postVal = "";

    /**
     * Written in place of a null cell, still surrounded by preVal and postVal like any other
     * value.
     */
    protected String emptyVal = "";

    public DelimitedTextTransformer() {
        super();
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

    public void setConfiguration(Element elem) {

    }

    public Element getConfiguration(Document doc) {
    	return null;
    }

    /**
     * Builds one line per row and skips records for which isRecordBiggerThanRef returns true. With
     * CSV settings, cells a, b"c and null give the line "a","b""c","" when emptyVal is empty.
     */
    public List transformModel(RecordsMaskTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer buf = new StringBuffer();
        if (model == null) return list;
        if (model.getRowCount() == 0) return list;        
        int addition = 0;
        // For merged browsers, addition flags one extra leading field per row. sourcesToNames is
        // created on first need and then kept on the instance, so later calls hand MergeUtil the
        // same map.
        if (lbm != null && lbm instanceof MergedLogBrowserManager) {
            if (sourcesToNames == null) sourcesToNames = new HashMap();
            addition = 1;
        }  
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();        
        String value = null;
        Object data = null;
        
        for (int ir=0; ir<rowCount; ir++) {            
            zalmerio.eye.data.Record rec = model.getRecordAt(ir); 
            if (isRecordBiggerThanRef(rec)) continue;                                
            if (addition == 1) {
                String sourceId = (rec == null) ? null : rec.getSourceID();
                
                // A null record, or one without a source id, still gets the field, filled with Not
                // Available, so the fields stay aligned with the header.
                if (sourceId == null) {
                    buf.append(preVal);
                    buf.append("Not Available");
                    buf.append(postVal);
                    buf.append(delim);
                } else {
                    data = MergeUtil.getMergeSourceLogName(sourcesToNames, sourceId, (MergedLogBrowserManager)lbm);
                           
                    if (data != null) {
                          value = data.toString();
                          value = replaceStrings(value);
                    } else {
                          value = getEmptyValue();
                    }                                      

                      buf.append(preVal);
                      buf.append(value);
                      buf.append(postVal);
                      buf.append(delim);
                }
              }
            // All but the last column end with delim. The last column is written after the loop so
            // the line has no trailing delimiter, which assumes at least one column because index
            // colCount-1 is read unconditionally.
            for (int ic=0; ic<colCount-1; ic++) {  
                             
              data = model.getValueAt(ir, ic);
              if (data != null) {
                  value = data.toString();
                  value = replaceStrings(value);
              } else {
                  value = getEmptyValue();
              }                

              buf.append(preVal);
              buf.append(value);
              buf.append(postVal);
              buf.append(delim);
            }       
            
            data = model.getValueAt(ir, colCount-1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else {
                value = getEmptyValue();
            }
           
            
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);                        

            list.add(buf.toString());
            // The same buffer is cleared and reused for the next row.
            buf = buf.delete(0, buf.length());
        }        
        return list;
    }   
    
    /**
     * Applies every pair in strReplacments in the HashMap's iteration order, which is unspecified,
     * so with several keys one replacement may act on another's output. Any exception or error is
     * swallowed, and the value as replaced so far is returned. Null input or an empty map returns
     * the value unchanged.
     */
    protected String replaceStrings(String value) {
        if ((value == null) ||
                (strReplacments.size() == 0))
            return value;
        Set set = strReplacments.keySet();
        Iterator iter = set.iterator();
        try {
            String key = null;
            String val = null;
            while (iter.hasNext()) {
                key = (String)iter.next();
                val = (String)strReplacments.get(key);
                value = ZalmerioUtil.replaceAll(value, key, val);
            }
        } catch (Exception e) {            
        } catch (Throwable e) {            
        }
        return value;
    }
    
    /**
     * Uses the same field layout as the record version, but with no record filtering and no source
     * column.
     */
    public List transformModel(GridTableModel model) {
        LinkedList list = new LinkedList();
        StringBuffer buf = new StringBuffer();
        if (model == null) return list;
        if (model.getRowsCount() == 0) return list;        
        int rowCount = model.getRowsCount();
        int colCount = model.getColumnsCount();
        String value = null;
        Object data = null;
        for (int ir=0; ir<rowCount; ir++) {
            for (int ic=0; ic<colCount-1; ic++) {                         
              data = model.getValueAt(ir, ic);
              if (data != null) {
                  value = data.toString();
                  value = replaceStrings(value);
              } else {
                  value = getEmptyValue();
              }
              buf.append(preVal);
              buf.append(value);
              buf.append(postVal);
              buf.append(delim);
            }
            
            data = model.getValueAt(ir, colCount-1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else {
                value = getEmptyValue();
            }
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);                                    

            list.add(buf.toString());
            buf = buf.delete(0, buf.length());
        }        
        return list;        
    }    
    
    /**
     * Each event adds one line, chosen by its concrete type, and events of any other type add
     * nothing. Because meta is cast to match the event's kind, a mismatched metadata type throws
     * ClassCastException.
     */
    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta) {
        LinkedList list = new LinkedList();
        
        if (dataEvents == null || dataEvents.length == 0 || meta == null)
            return list;        
        
        int rowCount = dataEvents.length;

        for (int ir=0; ir<rowCount; ir++) {
        	SearchDataModelEvent dataEvent = dataEvents[ir];
            if (dataEvent instanceof SearchDataModelRecordEvent) {
                transformRecordEvent(list, (SearchDataModelRecordEvent)dataEvent, (SearchDataModelRecordsMeta)meta);
            } else if (dataEvent instanceof SearchDataModelSlotEvent) {
                transformSlotEvent(list, (SearchDataModelSlotEvent)dataEvent, (SearchDataModelOverTimeMeta)meta);
            } else if (dataEvent instanceof SearchResultTableDataRow) {
                transformTableEvent(list, (SearchResultTableDataRow)dataEvent, (SearchDataModelTableMeta)meta);
            } else if (dataEvent instanceof SearchDataModelTransactionEvent){
            	transformTransactionEvent(list, (SearchDataModelTransactionEvent)dataEvent, (SearchDataModelTransactionsMeta)meta);
            }
        }

        return list;
    }            
    
    /**
     * Reads values through each column's meta query. A null column info among the leading columns
     * drops that field and its delimiter entirely, so the line then has fewer fields than columns.
     */
    protected void transformRecordEvent(LinkedList list,
            SearchDataModelRecordEvent recordEvent, SearchDataModelRecordsMeta meta) {
            StringBuffer buf = new StringBuffer();
            int colCount = meta.getColumnsCount();
            SearchDataMetaColumnInfo columnInfo = null;
            String value = null;
            for (int ic=0; ic<colCount-1; ic++) {
                columnInfo = meta.getColumnInfoAt(ic);
                if (columnInfo != null) {
	                Object data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
	                if (data != null) {
	                    value = data.toString();
	                    value = replaceStrings(value);
	                } else {
	                    value = getEmptyValue();
	                }
	                buf.append(preVal);
	                buf.append(value);
	                buf.append(postVal);                    
	                buf.append(delim);
                }
            }            
            columnInfo = meta.getColumnInfoAt(colCount-1);
            if (columnInfo != null) {
	            Object data = recordEvent.getDataByMeta(columnInfo.getMetaQuery());
	            
	            if (data != null) {
	                value = data.toString();
	                value = replaceStrings(value);
	            } else {
	                value = getEmptyValue();
	            }
	            buf.append(preVal);
	            buf.append(value);
	            buf.append(postVal);                                    
            }            	            
    
            list.add(buf.toString());        
    }
    
    /**
     * Slot events are read purely by position: field i is the slot event's value at index i, for
     * as many columns as the over-time metadata reports.
     */
    protected void transformSlotEvent(LinkedList list,
            SearchDataModelSlotEvent slotEvent, SearchDataModelOverTimeMeta meta) {
            StringBuffer buf = new StringBuffer();
            int colCount = meta.getColumnsCount();                        
            String value = null;
            for (int ic=0; ic<colCount-1; ic++) {                         
                Object data = slotEvent.getValueAt(ic);
                if (data != null) {
                    value = data.toString();
                    value = replaceStrings(value);
                } else {
                    value = getEmptyValue();
                }
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);                    
                buf.append(delim);
            }
            Object data = slotEvent.getValueAt(colCount-1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else {
                value = getEmptyValue();
            }
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);                                    
    
            list.add(buf.toString());        
    }        
    
    /**
     * Uses the same positional reading as slot events, here for table rows against the table
     * metadata's column count.
     */
    protected void transformTableEvent(LinkedList list,
            SearchResultTableDataRow tableEvent, SearchDataModelTableMeta meta) {
            StringBuffer buf = new StringBuffer();
            int colCount = meta.getColumnsCount();                        
            String value = null;
            for (int ic=0; ic<colCount-1; ic++) {                         
                Object data = tableEvent.getValueAt(ic);
                if (data != null) {
                    value = data.toString();
                    value = replaceStrings(value);
                } else {
                    value = getEmptyValue();
                }
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);                    
                buf.append(delim);
            }
            Object data = tableEvent.getValueAt(colCount-1);
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else {
                value = getEmptyValue();
            }
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);                                    
    
            list.add(buf.toString());        
    }        
    
    /**
     * Builds one transaction line, either from the event's own column data or from a fixed
     * fallback layout.
     */
    protected void transformTransactionEvent(LinkedList list,
    		SearchDataModelTransactionEvent transactionEvent, SearchDataModelTransactionsMeta meta) {
    	StringBuffer buf = new StringBuffer();
    	
    	Object[] allData = transactionEvent.getAllColumnsData();
    	// Per-column data is written in order as-is, without replaceStrings or emptyVal, and
    	// StringBuffer writes a null element as the text null.
    	if (allData != null && allData.length > 0){
    		for (int i = 0;i<allData.length;i++){
    			Object datum = allData[i];
    			buf.append(preVal);
        		buf.append(datum);
        		buf.append(postVal);
        		if (i != allData.length-1) buf.append(delim);
    		}
    	} else {
    		// The fallback fields are start time, end time, duration and key by index, and the
    		// event count is always the last field. With three names the line is start, end,
    		// count; with more than five, the extra middle fields get emptyVal.
    		int colCount = transactionColumnNames.length;                        
            String value = null;
            for (int ic=0; ic<colCount-1; ic++) {                         
                Object data = null;
            	if (ic == 0) {
            		// Times are epoch milliseconds, formatted with the shared DateUtil.sdf
            		// formatter.
            		Date startTime = new Date(transactionEvent.getStartTime());
            		data = DateUtil.sdf.format(startTime);
            	} else if (ic == 1) {
            		Date endTime = new Date(transactionEvent.getEndTime());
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
                } else {
                    value = getEmptyValue();
                }
                buf.append(preVal);
                buf.append(value);
                buf.append(postVal);                    
                buf.append(delim);
            }
            Object data = transactionEvent.getEventsCount();
            if (data != null) {
                value = data.toString();
                value = replaceStrings(value);
            } else {
                value = getEmptyValue();
            }
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);
    	}
    	
        list.add(buf.toString());        
    }        
  
    
    /**
     * The header for the record model puts a Source Log title first for merged browsers, matching
     * the extra field transformModel adds, then each column name with substitutions applied. Any
     * exception from writing is ignored.
     */
    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
        if (model == null) return;
        int colCount = model.getColumnCount();                        
        String value = null;
        StringBuffer buf = new StringBuffer();
        if (this.lbm != null && this.lbm instanceof MergedLogBrowserManager) {
            value = "Source Log";
            value = replaceStrings(value);
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);            
            buf.append(delim);            
        } 
        for (int ic=0; ic<colCount; ic++) {                         
            value = model.getColumnName(ic);        
            value = replaceStrings(value);
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);        
            if (ic < (colCount-1)) {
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
        if (model == null) return;
        int colCount = model.getColumnsCount();                        
        String value = null;
        StringBuffer buf = new StringBuffer();
        
        for (int ic=0; ic<colCount; ic++) {                         
            // A missing GridColumn is titled N/A, so the header keeps one field per column.
            value = model.getColumnAt(ic) == null ? "N/A" : 
                model.getColumnAt(ic).getName();
            value = replaceStrings(value);
            buf.append(preVal);
            buf.append(value);
            buf.append(postVal);        
            if (ic < colCount-1) {
                buf.append(delim);
            }
        }
        try {
            out.println(buf.toString());
            out.flush();
        } catch (Exception e) {
            
        }                
    }
    
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model) {
        if (model == null) return;
        SearchDataModelMeta meta = model.getMetaData();                
        if (meta != null) {
        	String[] columnNames = null;
        	// Transaction headers use the metadata's own column names when it has any and
        	// otherwise fall back to transactionColumnNames, the same list the row builder falls
        	// back to.
        	if (meta instanceof SearchDataModelTransactionsMeta){
            	SearchDataMetaColumnInfo[] metaColumns = meta.getColumns();
            	if (metaColumns != null && metaColumns.length > 0){
            		columnNames = new String[metaColumns.length];
            		for (int i = 0; i < columnNames.length; i++){
            			SearchDataMetaColumnInfo searchDataMetaColumnInfo = metaColumns[i];
            			if (searchDataMetaColumnInfo == null){
            				columnNames[i] = null;
            			} else {
            				columnNames[i] = searchDataMetaColumnInfo.getColumnName();
            			}
            		}
            	} else {
            		columnNames = transactionColumnNames;
            	}
        	} else {
        		// createMergedColumns(true) runs before getColumnsCount, so the count and names
        		// are read after the records metadata has built its merged columns.
        		if (meta instanceof SearchDataModelRecordsMeta){
        			((SearchDataModelRecordsMeta)meta).createMergedColumns(true);
        		}
                columnNames = new String[meta.getColumnsCount()];
                for (int i = 0; i < columnNames.length; i++){
                	columnNames[i] = meta.getColumnInfoAt(i).getColumnName();
                }
        	}
        	if (columnNames != null && columnNames.length > 0) {
                String value = null;
                StringBuffer buf = new StringBuffer();
                
                for (int ic=0; ic<columnNames.length; ic++) {                         
                    // Null names become N/A, and an empty name list writes no header line at all.
                    value = columnNames[ic] == null ? "N/A" : columnNames[ic];
                    value = replaceStrings(value);
                    buf.append(preVal);
                    buf.append(value);
                    buf.append(postVal);        
                    if (ic < columnNames.length-1) {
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
    }
       
    public void writeFooterToFile(PrintWriter out) {
        
    }
    
    /**
     * A CSV transformer turns a two-column, two-row grid of status codes and counts into lines
     * printed to standard output.
     */
    public static void main(String[] args) {
        DelimitedTextTransformer dtt = new CSVTransformer();
        GridTableModel model = new GridTableModel();
        GridColumn[] gridColumns = new GridColumn[2];
        gridColumns[0] = GridTableHelper.createGridColumn(1, "status", -1);
        gridColumns[1] = GridTableHelper.createGridColumn(1, "count", -1);
        model.setColumns(gridColumns);

        GridValue[][] data = new GridValue[2][gridColumns.length];
        GridRow[] rows = new GridRow[data.length];
        rows[0] = new GridRow(String.valueOf(System.currentTimeMillis()));
        data[0][0] = new GridValue("200");
        data[0][1] = new GridValue("220");
        data[1][0] = new GridValue("404");
        data[1][1] = new GridValue("7");
        model.setData(data);
        model.setRows(rows);
        List result = dtt.transformModel(model);
        for (int i=0; i<result.size(); i++) {
            System.out.println(result.get(i));
        }
    }
}
