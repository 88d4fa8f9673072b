/*
 * Orders the data references that mark positions in query results. References of the end type sort
 * last and type 2 sorts first. When both references carry indexes, they are compared slot by slot
 * on data index, column value and repeat count, then by type. Otherwise their absolute positions
 * decide.
 */
package zalmerio.eye.data.log.db;

import java.io.Serializable;
import java.util.Comparator;

public class OnlineDBDataSourceComparator implements Comparator, Serializable {
	
	
	private static final long serialVersionUID = -7275473809758614443L;

	/**
	 * The same object compares equal, and a null sorts first.
	 */
	public int compare(Object o1, Object o2) {
		if(o1 == o2)
			return 0;
		
		if(o2 == null)
			return 1;
		
		if(o1 == null)
			return -1;
		
		OnlineDBDataReference ref1 = (OnlineDBDataReference)o1;
		OnlineDBDataReference ref2 = (OnlineDBDataReference)o2;
		
		// type 3 sorts after everything else
		if(ref1.getType() == AbstractDbInputSource.END_RESULT_TYPE || ref2.getType() == AbstractDbInputSource.END_RESULT_TYPE) {
			if(ref1.getType() == ref2.getType())
				return 0;
			
			if(ref1.getType() == AbstractDbInputSource.END_RESULT_TYPE)
				return 1;
			
			if(ref2.getType() == AbstractDbInputSource.END_RESULT_TYPE)
				return -1;
		}
		
		// type 2 sorts before everything else
		if(ref1.getType() == 2 || ref2.getType() == 2) {
			if(ref1.getType() == ref2.getType())
				return 0;
			
			if(ref1.getType() == 2)
				return -1;
			
			if(ref2.getType() == 2)
				return 1;
		}
		
		int indexesCount1 = ref1.getIndexesCount();
		int indexesCount2 = ref2.getIndexesCount();
		
		// A pair with different index counts, or different data index at any slot, is ordered by
		// the smaller count or data index first.
		if(indexesCount1 > 0 && indexesCount2 > 0) {
			if(indexesCount1 != indexesCount2)
				return indexesCount1 < indexesCount2 ? -1 : 1;
			
			for(int i=0; i < indexesCount1; i++) {
				double diff = ref1.getDataIndexAt(i) - ref2.getDataIndexAt(i);
				
				if(diff != 0)
					return diff > 0 ? 1 : -1;
				
				// When the column values are equal, the repeat counts still order the rows.
				diff = AbstractDbInputSource.compareDataRefValue(ref1.getDataRefAt(i), ref1.getDataTypeAt(i), ref2.getDataRefAt(i), ref2.getDataTypeAt(i));
				if(diff == 0) {
					diff = ref1.getDataRepeatAt(i) - ref2.getDataRepeatAt(i);
				}
				
				if(diff != 0)
					return diff > 0 ? 1 : diff < 0 ? -1 : 0;
			}
			
			// When all slots match, type 1 sorts before the after-result type.
			if(ref1.getType() != ref2.getType()) {
				if(ref1.getType() == 1 && ref2.getType() == AbstractDbInputSource.AFTER_RESULT_TYPE)
					return -1;
				
				if(ref2.getType() == 1 && ref1.getType() == AbstractDbInputSource.AFTER_RESULT_TYPE)
					return 1;
			}
			
			return 0;
		}
		
		// Used when either side has no indexes; for example, absolute references 7 and 3 give 1.
		long diff = ref1.getAbsoluteRef() - ref2.getAbsoluteRef();
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}

}
