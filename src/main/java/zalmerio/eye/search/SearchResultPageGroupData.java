/*
 * Collects the search result records of one page group in two ways: in arrival order, and grouped
 * by log id. For each log id it also keeps a two-slot array holding the first and the latest data
 * reference seen. addSearchResultRecord updates all three structures in one call, and
 * getDataReferences reads the pair back by log id.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchResultPageGroupData {
	protected int pageGroup;
	protected HashMap searchResultRecordsByLogId = new HashMap();
	protected List searchResultRecords = new ArrayList();
	protected HashMap dataReferencesByLogId = new HashMap();
	
	public SearchResultPageGroupData(int pageGroup){
		this.pageGroup = pageGroup;		
	}

	public HashMap getSearchResultRecordsByLogId() {
		return searchResultRecordsByLogId;
	}

	public void setSearchResultRecordsByLogId(HashMap searchResultRecordsByLogId) {
		this.searchResultRecordsByLogId = searchResultRecordsByLogId;
	}

	public List getSearchResultRecords() {
		return searchResultRecords;
	}

	public void setSearchResultRecords(List searchResultRecords) {
		this.searchResultRecords = searchResultRecords;
	}
	
	public void addSearchResultRecord(SearchResultRecord searchResultRecord){
		searchResultRecords.add(searchResultRecord);
		
		// Creates the list for a log id the first time a record for that log arrives.
		List logSearchResultRecords = (List)searchResultRecordsByLogId.get(searchResultRecord.getLogId());
		if (logSearchResultRecords == null){
			logSearchResultRecords = new ArrayList();
			searchResultRecordsByLogId.put(searchResultRecord.getLogId(), logSearchResultRecords);			
		}
		logSearchResultRecords.add(searchResultRecord);
		
		// Slot 0 keeps the first record's reference for this log and slot 1 the most recent one.
		// Records A, B and C for one log leave [A, C], and a single record A leaves [A, A].
		DataReference[] dataReferences = (DataReference[])dataReferencesByLogId.get(searchResultRecord.getLogId());
		boolean isFirst = false;
		if (dataReferences == null){			
			isFirst = true;
			dataReferences = new DataReference[2];			
			dataReferencesByLogId.put(searchResultRecord.getLogId(), dataReferences);			
		}	
		
		DataReference dataReference = searchResultRecord.getDataReference();
		if (isFirst){
			dataReferences[0] = dataReference;
			dataReferences[1] = dataReference;
		}else{
			dataReferences[1] = dataReference;
		}
	}
	
	/**
	 * Returns null for a log id that has had no record added.
	 */
	public DataReference[] getDataReferences(String logId){
		return (DataReference[])dataReferencesByLogId.get(logId);
	}
	
	/**
	 * dataReferencesByLogId is not cleared, so after clear() a new record for a known log only
	 * updates slot 1, and slot 0 still holds the reference from before the clear.
	 */
	public void clear(){
		searchResultRecords.clear();				
		searchResultRecordsByLogId.clear();
	}
	
}
