/*
 * Extends the records model to build per-log metadata and records, and releases the log browsing
 * managers it opens. createRecordMetaData assembles metadata for a set of log ids, reusing per-log
 * entries cached in metaForSteamingReuse and adding entries for logs seen for the first time. When
 * the temp flag is set, createRecord disposes each created record's manager right away. dispose
 * releases the managers still held in logIdsToSearchRecordsResults and empties that map.
 */
package zalmerio.eye.search.data.impl.records;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchResultDataRefCreator extends SearchResultRecordsModel {

	private static final long serialVersionUID = -5630416005136484338L;
	
	/**
	 * When true, the manager attached to a newly created record is disposed immediately after
	 * creation.
	 */
	protected boolean isTemp = false;
	
	public SearchDataModelMeta createRecordMetaData(String[] logIds) {
		// Creates the shared cache on first use. For example, a call with ids A and B opens
		// managers for both, and a later call with A and C opens one only for C.
		if (metaForSteamingReuse == null) {
			metaForSteamingReuse = new SearchDataModelRecordsMeta(); 
		}
		SearchDataModelRecordsMeta meta = new SearchDataModelRecordsMeta();
		updateRecordMetaData(logIds, meta);
		return meta;
	}
	
	private void updateRecordMetaData(String[] logIds, SearchDataModelRecordsMeta meta) {
	   if (meta == null) meta = new SearchDataModelRecordsMeta();
	   SearchDataModelRecordsMeta reuseMeta = metaForSteamingReuse;
	   for (int i = 0; i < logIds.length; i++) {
		   String logId = logIds[i];
		   SearchDataModelMeta logSearchDataModelMeta = null;
		   // A null log id skips the cache lookup and goes straight to opening a manager.
		   if (reuseMeta != null && logId != null) logSearchDataModelMeta = reuseMeta.getLogSearchDataModelMeta(logId);
		   if (logSearchDataModelMeta != null) {			   
			   meta.addLogSearchDataModelMeta(logId, logSearchDataModelMeta);
		   } else {
			   // Any failure while opening a manager or reading its info is swallowed. That log is
			   // left out of the result and out of the cache, and the remaining ids are still
			   // processed.
			   try {
				   LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
				   if (lbm != null) {
			      	   meta.addLogMetaInfo(lbm, getSearchResultLogInfo(lbm));
			      	   // The manager is needed only to read its metadata, so it is released before
			      	   // the new entry is copied into the cache.
			      	   lbm.dispose();
			      	   SearchDataModelMeta newLogMeta = meta.getLogSearchDataModelMeta(logId);
			      	   if (reuseMeta != null) reuseMeta.addLogSearchDataModelMeta(logId, newLogMeta);
				   }   	
				} catch (Exception e) {
					// skip
				}   
		   }	   
	   }   
	}
	
	public SearchDataModelRecordEvent createRecord(String logId, String logRef, long time, boolean forceExpandData) {
		SearchDataModelRecordEvent result = super.createRecord(logId, logRef,  time, forceExpandData);
		// Disposal happens only when a record was actually produced and carries a result record.
		if (result != null && isTemp && result.getRecResult() != null) {
			LogBrowsingManager lbm = result.getRecResult().getLbm();
			if (lbm != null) lbm.dispose();
		}	
		return result;		
	}
	
	public boolean isTemp() {
		return isTemp;
	}

	public void setTemp(boolean isTemp) {
		this.isTemp = isTemp;
	}

	public void dispose() {
		// Superclass cleanup runs first, then every manager still held per log id is disposed
		// before the map is cleared.
		super.dispose();
		if (logIdsToSearchRecordsResults != null) {			
			for (Object value : logIdsToSearchRecordsResults.values()) {				
				SearchResultRecord resultRecord = (SearchResultRecord)value;
				LogBrowsingManager lbm = resultRecord.getLbm();
				if (lbm != null) {
					lbm.dispose();
				}
			}
			logIdsToSearchRecordsResults.clear();			
		}	
	}
	
	
	
}
