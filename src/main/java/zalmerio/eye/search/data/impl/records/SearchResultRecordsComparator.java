/*
 * Orders search result records by record date, breaking ties by log id, ascending when forward is
 * set and descending otherwise. Null objects, and wrappers without a record, sort after all
 * others. A missing date or log id goes first or last depending on sortNoDateFirst, which starts
 * from a configuration property (default true) and can be changed with its setter. Direction flips
 * only the date and log id comparisons, not where nulls are placed.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.Comparator;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchResultRecordsComparator implements Comparator {

	/**
	 * Read once, when the instance is constructed.
	 */
	protected boolean sortNoDateFirst = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.merge.sortNoDateFirst", true);
	
	protected boolean forward = true;

	public SearchResultRecordsComparator() {
		
	}  
	
	public SearchResultRecordsComparator(boolean forward) {
		this.forward = forward;
	}
	
	public int compare(Object o0, Object o1) {
		
		// The same reference, including both being null, counts as equal.
		if (o0 == o1) return 0;
		
		// Null entries go after non-null ones regardless of direction or sortNoDateFirst.
		if (o0 == null) return 1;
		if (o1 == null) return -1;
		
		SearchResultRecord resultRecord0 = (SearchResultRecord)o0;
		SearchResultRecord resultRecord1 = (SearchResultRecord)o1;
		
		if (resultRecord0 == resultRecord1) return 0;
		
		if (resultRecord0 == null) return 1;
		if (resultRecord1 == null) return -1;
		
		zalmerio.eye.data.Record record0 =  resultRecord0.getRecord();
		zalmerio.eye.data.Record record1 =  resultRecord1.getRecord();
		
		if (record0 == record1) return 0;
		
		if (record0 == null) return 1;
		if (record1 == null) return -1;
		
		Date date0 = resultRecord0.getRecordDate();
		Date date1 = resultRecord1.getRecordDate();
		
		// Only the same Date object, or two nulls, returns equal here; distinct Date objects
		// holding the same time are compared below.
		if (date0 == date1) return 0;
		
		if (date0 == null) {
		   // With the flag set, an undated record comes before a dated one.
		   if (isSortNoDateFirst()) {
			return -1;	   
		   }
		   else return 1;
		}   
 		if (date1 == null) {
			   if (isSortNoDateFirst()) {
		     		return 1;	   
			   }
			   else return -1;
		}   
		   
		int result = 0;		
		
		// Example: with forward false, dates 10:00 and 11:00 give date1.compareTo(date0) > 0, so
		// the 11:00 record sorts first.
		if (isForward()) {
			result = date0.compareTo(date1); 
		} else {
			result = date1.compareTo(date0);
		}	
		
		// When the dates are equal, log ids decide, using the same null placement and direction as
		// the dates.
		if (result == 0) {
			String logId0 =  resultRecord0.getLogId();
			String logId1 = resultRecord1.getLogId();
			
			if (logId0 == logId1) return 0;
			
			if (logId0 == null) {
			   if (isSortNoDateFirst()) {
				return -1;	   
			   }
			   else return 1;
			}   
	 		if (logId1 == null) {
				   if (isSortNoDateFirst()) {
					return 1;	   
				   }
				   else return -1;
			}   
			
			if (isForward()) {
			  result = logId0.compareTo(logId1);
			} else {
			  result = logId1.compareTo(logId0);
			}	
		}	
		
	    return result;	
	}	
	
	

	public boolean isSortNoDateFirst() {
		return sortNoDateFirst;
	}

	public void setSortNoDateFirst(boolean sortNoDateFirst) {
		this.sortNoDateFirst = sortNoDateFirst;
	}
	
	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	
	
}
