/*
 * Static helpers that load a single log record as a search event and build column metadata for a
 * log. getEvent(String, String) opens a manager for the log with an offline-load request, decodes
 * the reference key, and passes both to getEvent(lbm, df). That method positions the data builder
 * at the reference and wraps the first record read into an event carrying fresh metadata for the
 * log. createLogMeta converts each mask column and maps each field type of a column to that
 * column's index under a "ftype." key.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchResultRecordsModelHelper {

   /**
    * Returns null when no manager or linear data builder is available, or when the key cannot be
    * decoded into a reference; exceptions from the managers propagate to the caller.
    */
   public static SearchDataModelRecordEvent getEvent(String logId, String ref) throws Exception {
   	 LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
   	 lbmRequest.setLbmId(logId);
	 // The manager is not disposed here; when an event is built, it is stored in the event's
	 // SearchResultRecord.
	 LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
	 if (lbm != null && lbm.getLinearDataBuilder() != null) {
	   DataReference df = DataReference.createInstanceFromKey(ref);
	   if (df != null) {
	     return getEvent(lbm, df);
	   }
	 } 
	
	 return null;
   }  
   
   public static SearchDataModelRecordEvent getEvent(LogBrowsingManager lbm, DataReference df) throws Exception {
     if (lbm != null && lbm.getLinearDataBuilder() != null && df != null) {	
	    // The builder must be positioned at the reference before the single-entry read, so that
	    // the read starts at that record.
	    lbm.getLinearDataBuilder().goTo(df);
	    RecordsMaskTableModel entries = lbm.getNextEntries(1, null, false, df);
		if (entries != null) {				
		    List records = entries.getRecords();
		    if (records != null && !records.isEmpty()) {
		    	SearchDataModelRecordsMeta meta = new SearchDataModelRecordsMeta();				
	       		// The metadata is built without log info, so updateExtraData receives null for it.
	       		meta.addLogMetaInfo(lbm, null);			       				
		    	Iterator iterator = records.iterator();
		    	// Returns on the first record, so at most one event is produced, even if more
		    	// entries come back.
		    	while (iterator.hasNext()) {
		        	Object record = iterator.next();
		        	LogRecord rec = (LogRecord)record;
		        	SearchResultRecord resultRecord = new SearchResultRecord();
		    		resultRecord.setLogId(lbm.getId());
		    		resultRecord.setLbm(lbm);
		    		resultRecord.setRecord(rec);
		    		resultRecord.setDataReference(rec.getDataReference());
		    		// The record's long date value goes through the Date(long) constructor, which
		    		// reads it as milliseconds since the epoch.
		    		resultRecord.setRecordDate(new Date(rec.getRecordDate()));	    		
		    		SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(resultRecord);
		    		event.setMeta(meta);
		    		return event;
		    	}
		    }
	    }  	
	 } 
     return null;
   }

   public static SearchDataModelMeta createLogMeta(LinearBrowsingManager lbm, SearchResultLogInfo logInfo) {
	     if (lbm != null) {
		  RecordMask  mask = lbm.getRecordMask();
		  if (mask != null) {
		     // Created only when some column declares field types, so updateNamesToColumns runs
		     // only in that case.
		     Map<String,Integer> fTypesMap = null; 
			 SearchDataModelMeta logMeta = new SearchDataModelMeta();
			 // One converted entry per mask column, kept at the same position as in the mask.
			 SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[mask.getCulomnsNumber()];
			 for (int i = 0; i < columns.length; i++) {
			    MaskColumn col = mask.getMaskColumn(i);
				columns[i] = SearchDataMetaColumnInfo.convertMaskColumn(col);
			    if (col != null) {
			    	String[] fieldTypes = col.getFieldTypesList();
			    	if (fieldTypes != null && fieldTypes.length > 0) {
			    		if (fTypesMap == null) fTypesMap = new HashMap<String,Integer>();
			    		for (int j = 0; j < fieldTypes.length; j++) {
							String string = fieldTypes[j];
							// Example: if column 2 lists types "ip" and "host", the map gets
							// ftype.ip→2 and ftype.host→2; if a later column lists the same type,
							// HashMap.put keeps the later index.
							fTypesMap.put("ftype." + string, new Integer(i));
			    		}
			    	}	
			    }   
			 }
			 logMeta.setColumns(columns);
			 if (fTypesMap != null) {
			    logMeta.updateNamesToColumns(fTypesMap);
			 }	
			 // logInfo may be null, as when called from getEvent.
			 logMeta.updateExtraData(lbm, logInfo);			
			 return logMeta;
		  }	
	    }
	   // Returned when there is no manager or the manager has no record mask.
	   return null; 
       }
   
}
