/*
 * Wraps a log record found by a search together with the search result it came from and the index
 * of its date field. It supplies two shared comparators that order such records by date. Both
 * first compare getRecordDate values when neither is -1, then fall back to special-type checks,
 * then to the Date objects in the date-index fields. Only the date comparisons are reversed
 * between them; the special-type and missing-index branches are the same in both.
 */
package zalmerio.eye.data.index;

import java.util.Comparator;
import java.util.Date;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.LogRecord;

public class LogSearchRecord extends LogRecord {

	private static final long serialVersionUID = -1485383377781996611L;
	
	/**
	 * The comparators hold no state, so one instance of each is shared through the static getters.
	 */
	private static LogSearchRecordDateAscendingComparator ascendComparator = new LogSearchRecordDateAscendingComparator();
	private static LogSearchRecordDateDecendingComparator decendComparator = new LogSearchRecordDateDecendingComparator();
	
	public static LogSearchRecordDateAscendingComparator getLogSearchRecordDateAscendingComparator() {
		return ascendComparator;
	}
	public static LogSearchRecordDateDecendingComparator getLogSearchRecordDateDecendingComparator() {
		return decendComparator;
	}
	
	protected LogSearchResult logSearch = null;
	
	/**
	 * -1 means no date field is known, so the comparators cannot read a Date from this record.
	 */
	protected int dateIndex = -1;
	
	protected LogRecord record;
	
	public LogSearchRecord(LogRecord record, LogSearchResult _logSearch) {
		super(record);
		logSearch = _logSearch;
	}

	public LogSearchRecord(LogRecord record, LogSearchResult _logSearch, int _dateIndex) {
		super(record);
		logSearch = _logSearch;
		dateIndex = _dateIndex;
	}

	/**
	 * Needs a non-null search result, since the id is read from it.
	 */
	public String getLogId() {
		return logSearch.getLogId();
	}

	public LogSearchResult getLogSearchResult() {
		return logSearch;
	}

	public void setLogSearchResult(LogSearchResult logSearch) {
		this.logSearch = logSearch;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	public static class LogSearchRecordDateAscendingComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			LogSearchRecord	ls1 = (LogSearchRecord)o1;
			LogSearchRecord ls2 = (LogSearchRecord)o2;
			
			long  lsd1 = ls1.getRecordDate();
			long  lsd2 = ls2.getRecordDate();
			
			// Example: record dates 100 and 200 give -1 here and 1 in the descending comparator; a
			// -1 on either side skips to the checks below.
			if(lsd1 != -1 && lsd2 != -1) {
				if(lsd1 > lsd2) {
					return 1;
				} else if(lsd1 < lsd2) {
					return -1;
				} else {
					return 0;
				}
			}
			
			// Two records that are both special types 2 or 4 compare equal; otherwise the special
			// type of the second record is checked first.
			if((ls1.isSpecialType(2) || ls1.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) && (ls2.isSpecialType(2) || ls2.isSpecialType(Record.MESSAGE_SPECIAL_TYPE))) {
				return 0;
			}
			if(ls2.isSpecialType(2) || ls2.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				System.out.println("ls2");
				return -1;
			}

			if(ls1.isSpecialType(2) || ls1.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				System.out.println("ls1");
				return 1;
			}
			
			int d1Ind = ls1.getDateIndex();
			int d2Ind = ls2.getDateIndex();
			
			// A record with no date index sorts before one that has it; two without one compare
			// equal.
			if(d1Ind < 0 && d2Ind < 0) {
				return 0;
			} else if(d1Ind < 0) {
				return -1;
			} else if(d2Ind < 0) {
				return 1;
			}
			
			// Both fields must hold Date objects, since they are cast and compared directly.
			Date d1 = (Date)ls1.getFieldAt(d1Ind);
			Date d2 = (Date)ls2.getFieldAt(d2Ind);
			
			return d1.compareTo(d2);
			
		}		
	}

	public static class LogSearchRecordDateDecendingComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			LogSearchRecord	ls1 = (LogSearchRecord)o1;
			LogSearchRecord ls2 = (LogSearchRecord)o2;
			
			long  lsd1 = ls1.getRecordDate();
			long  lsd2 = ls2.getRecordDate();
			
			if(lsd1 != -1 && lsd2 != -1) {
				if(lsd1 > lsd2) {
					return -1;
				} else if(lsd1 < lsd2) {
					return 1;
				} else {
					return 0;
				}
			}
			
			if((ls1.isSpecialType(2) || ls1.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) && (ls2.isSpecialType(2) || ls2.isSpecialType(Record.MESSAGE_SPECIAL_TYPE))) {
				return 0;
			}
			if(ls2.isSpecialType(2) || ls2.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				System.out.println("ls2");
				return -1;
			}

			if(ls1.isSpecialType(2) || ls1.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				System.out.println("ls1");
				return 1;
			}
			
			int d1Ind = ls1.getDateIndex();
			int d2Ind = ls2.getDateIndex();
			
			// Same as in the ascending comparator, not reversed: a record without a date index
			// still comes first.
			if(d1Ind < 0 && d2Ind < 0) {
				return 0;
			} else if(d1Ind < 0) {
				return -1;
			} else if(d2Ind < 0) {
				return 1;
			}
			
			Date d1 = (Date)ls1.getFieldAt(d1Ind);
			Date d2 = (Date)ls2.getFieldAt(d2Ind);
			
			return d2.compareTo(d1);
			
		}		
	}
}
