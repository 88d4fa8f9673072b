/*
 * Pulls log records page by page from the LogBrowsingManager held in the query info, as candidates
 * for similarity comparison, and exposes that info's column sets and record mask. getNextRecord
 * keeps its cursor across calls in model, currPosition and recordsFetched, and it stops after
 * maxRecordsToFetch records. The getters return null when no query info has been set.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public class LogRecordsSimilarityQuery extends SimilarityQuery {

	/**
	 * Matches a run of digits in which each digit may carry one punctuation character before or
	 * after it, so "1,000" or "-3.5" match as a single token.
	 */
	public final static String DEFAULT_NUMBER_PATTERN = "(\\p{Punct}?\\d\\p{Punct}?)+";
	protected int maxRecordsToFetch = 20;
	protected RecordsMaskTableModel model = null;
	protected int recordsFetched = 0;
	protected int currPosition = 0;
	public LogRecordsSimilarityQuery(Object obj1, Object obj2) {
		super(obj1, obj2);
		
	}
	public LogRecordsSimilarityQuery() {
	}
	
	 
	/**
	 * The first call loads 100 entries. Each later call returns the row at currPosition until
	 * maxRecordsToFetch rows have been handed out. When a page runs out, the next 100 are fetched,
	 * the cursor resets, and the method calls itself again. With the default of 20, the 21st call
	 * returns null even if the page still holds rows. Null also comes back when the first load
	 * gives no model or a later page is empty.
	 */
	public LogRecord getNextRecord() {
		if ( model == null && recordsFetched == 0) {
			model = getLbm().getFirstEntries(100);
		}
		if ( model != null ) {
			if ( recordsFetched == maxRecordsToFetch ) {
				return null;
			}
			if ( currPosition >= model.getRowCount()) {
				model = getLbm().getNextEntries(100);
				currPosition = 0;
				if ( model.getRowCount() == 0) {
					return null;
				}
				return getNextRecord();
			} else {
				recordsFetched++;
				System.out.println("fetched so far " + recordsFetched + " records");
				return (LogRecord) model.getRecordAt(currPosition ++);
			}
		}
		return null;
		
	}
	@Override
	public Object getNextObject() {
		return getNextString();
	}

	public LogRecord getLogRecord1() {
		return (LogRecord) super.getObj1();
	}
	
	public LogRecord getLogRecord2() {
		return (LogRecord) super.getObj2();
	}
	
	
    public String getNextString() {
    	return null;
	}
    
    public LogBrowsingManager getLbm() {
    	LogRecordsSimilarityQueryInfo info = getLogRecordsSimilarityQueryInfo();
    	if ( info == null ) { return null; }
    	return info.getLbm();
    }

    public RecordMask getRecordMask() {
    	LogBrowsingManager lbm = getLbm();
    	if (lbm == null) { return null; }
    	return lbm.getRecordMask();
    }
	
    /**
     * The cast throws ClassCastException if queryInfo was set to another SimilarityQueryInfo
     * subtype.
     */
    protected LogRecordsSimilarityQueryInfo getLogRecordsSimilarityQueryInfo() {
    	return (LogRecordsSimilarityQueryInfo) queryInfo;
    }    
    
    public Set getExcludeColumns() {
		LogRecordsSimilarityQueryInfo info = getLogRecordsSimilarityQueryInfo();
		if ( info == null ) {
			return null;
		}
		return info.getExcludeColumns();
	}
	public Set getIncludeColumns() {
		LogRecordsSimilarityQueryInfo info = getLogRecordsSimilarityQueryInfo();
		if ( info == null ) {
			return null;
		}
		return info.getIncludeColumns();}
	

	public int getMaxRecordsToFetch() {
		return maxRecordsToFetch;
	}
	public void setMaxRecordsToFetch(int maxRecordsToFetch) {
		this.maxRecordsToFetch = maxRecordsToFetch;
	}
}
