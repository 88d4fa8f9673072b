/*
 * Gives one consistent order over search record events, table rows and flattened Object[] records
 * (column values, then time, log id and reference key). compare turns each operand into an array,
 * using null for events. It then compares the column slots with the wrapped comparator, or slot by
 * slot with a MultiComparator's sub-comparators. With no comparator it falls back to time. Ties
 * are broken by log id, then by data-reference key. comp is transient, so after Java
 * deserialization ordering uses only time, log id and reference key.
 */
package zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb;

import java.io.Serializable;
import java.util.Comparator;

import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.MultiComparator;
import zalmerio.eye.util.StringUtil;

public class SearchComputationRepositoryRecordsListComparator implements Comparator<Object>, Serializable {
	
	private static final long serialVersionUID = 4996466082850914816L;
	protected transient Comparator comp = null; //subclasses can use this  

    public SearchComputationRepositoryRecordsListComparator(Comparator comp) {
    	this.comp = comp;
    }
    
    @Override
    public int compare(Object o1, Object o2) {    	    		    		
    	// Nulls sort after every non-null value.
    	if (o1 == o2) return 0;
    	if (o1 == null) return 1;
    	if (o2 == null) return -1;    
    	Object[] arr1 = getObjArrayFromEvent(o1);
    	Object[] arr2 = getObjArrayFromEvent(o2);	    	
    	int result = 0;
    	// Taken from the first array, else the second; two events give 0.
    	int len = arr1 == null ? (arr2 == null ? 0 : arr2.length) : arr1.length;    	
    	// With 5 slots, column slots 0 and 1 are compared, stopping at the first non-zero result.
    	// An event operand is passed whole in place of its slot value.
    	if (comp != null && len > 3) {
    		for (int i = 0; i < len - 3 && result == 0; i++) {
    			// Sub-comparator i handles slot i, so an array with more columns than
    			// sub-comparators throws ArrayIndexOutOfBoundsException.
    			if (comp instanceof MultiComparator) {
    				result = ((MultiComparator)comp).getComparators()[i].compare(
        					arr1 == null ? o1 : arr1[i], arr2 == null ? o2 : arr2[i]);    
    			}
    			else {
    				result = comp.compare(
        					arr1 == null ? o1 : arr1[i], arr2 == null ? o2 : arr2[i]);
    			}
    		}
    	}
    	else {
    		if (comp != null) {
    			// Only when neither side has slots, for example two events, is comp applied to the
    			// whole objects. Arrays of 1 to 3 slots go straight to the tie-breakers.
    			if(len <= 0) {
    				result = comp.compare(o1, o2);
    			}
    		}
    		else {
    	    	// With no comparator, order is by time, where a missing time counts as -1.
    	    	long time1 = getTime(o1, arr1);
    	    	long time2 = getTime(o2, arr2);
    	    	result = Long.compare(time1, time2);    			
    		}
    	}
    	// Equal keys fall back to log id and then reference key, so distinct records rarely
    	// compare as 0.
    	if (result == 0) {
    		String str1 = getLogId(o1, arr1);
    		String str2 = getLogId(o2, arr2);
    		result = StringUtil.compare(str1, str2);
    		if (result == 0) {
    			str1 = getRefKey(o1, arr1);
    			str2 = getRefKey(o2, arr2);
    			result = StringUtil.compare(str1, str2);    			
    		}
    	}
    	return result;
    }

	/**
	 * Reads the last slot of an array. For an event it uses the data-reference key, and for any
	 * other object it gives null.
	 */
	private String getRefKey(Object o, Object[] arr) {
			String str = null;
			if (arr != null && arr.length >= 1) {
				str = (String)arr[arr.length - 1];    				
			}
			else {
				if (o instanceof SearchDataModelRecordEvent) {
					SearchDataModelRecordEvent event = (SearchDataModelRecordEvent)o;
			    	SearchResultRecord rec = event.getRecResult();
					str = rec == null || rec.getDataReference() == null ? null : 
						rec.getDataReference().getKey();
				}
			}
			return str;
	}

	private String getLogId(Object o, Object[] arr) {
		String str = null;
		if (arr != null && arr.length >= 2) {
			str = (String)arr[arr.length - 2];    				
		}
		else {
			if (o instanceof SearchDataModelRecordEvent) {
				SearchDataModelRecordEvent event = (SearchDataModelRecordEvent)o;
		    	SearchResultRecord rec = event.getRecResult();
		    	str = rec == null ? null : rec.getLogId();
			}
		}
		return str;
	}

	/**
	 * A null time slot, or an object that is neither an array nor an event, gives -1.
	 */
	private long getTime(Object o, Object[] arr) {
		long time = -1;
		if (arr != null && arr.length >= 3) {
			time = arr[arr.length - 3] == null ? -1 : (Long)arr[arr.length - 3];
		}
		else {
			if(o instanceof SearchDataModelRecordEvent) {
				SearchDataModelRecordEvent event = (SearchDataModelRecordEvent)o;
		    	time = event.getTime();    			
			}
		}
		return time;
	}
	
	/**
	 * Events return null, so the getters read event fields directly. A table row gives its column
	 * data, with null turned into an empty array. Any other object is cast to Object[] and throws
	 * ClassCastException if it is not one.
	 */
	private Object[] getObjArrayFromEvent(Object o) {

    	Object[] arr;
    	if (o instanceof SearchDataModelRecordEvent) {
    		arr = null;
    	}
    	else if (o instanceof SearchResultTableDataRow) {
    		arr = ((SearchResultTableDataRow)o).getAllColumnsData();
    		if (arr == null) {
    			arr = new Object[0];
    		}
    	}
    	else {
    		arr = (Object[])o;
    	}    	
		return arr;
	}

	/**
	 * Orders two events by log id, then by the data reference's string form, treating a missing
	 * reference as "". Any other pair of distinct objects returns 0.
	 */
	public int compare0(Object o1, Object o2) {
		int result = 0;							
		if (result == 0) {
			if (o1 == o2) {
				return 0;
			}				
			if ((o1 instanceof SearchDataModelRecordEvent) && (o2 instanceof SearchDataModelRecordEvent)) {
				SearchDataModelRecordEvent event1 = (SearchDataModelRecordEvent)o1;
				SearchDataModelRecordEvent event2 = (SearchDataModelRecordEvent)o2;
				SearchResultRecord rec1 = event1.getRecResult();
				SearchResultRecord rec2 = event2.getRecResult();
				String str1 = rec1.getLogId();
				String str2 = rec2.getLogId(); 
				result = str1.compareTo(str2);
				if (result == 0) {
					str1 = rec1.getDataReference() == null ? "" :
						rec1.getDataReference().toString();
					str2 = rec2.getDataReference() == null ? "" :
						rec2.getDataReference().toString();
					result = str1.compareTo(str2);
				}
			}				
		}
		return result;
	}
}
