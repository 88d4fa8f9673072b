/*
 * Orders Date values newest first by swapping the operands of Date.compareTo; a null or non-Date
 * argument returns -1.
 */
package zalmerio.eye.data.comparators;

import java.util.Comparator;
import java.util.Date;

public class DateComparatorGreatFirst implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		if (obj1 == null || obj2 == null) {
			return -1;
		}
		if (!(obj1 instanceof Date) || !(obj2 instanceof Date)) {
			return -1;
		}

		Date date1 = (Date) obj1;
		Date date2 = (Date) obj2;
		
		return date2.compareTo(date1);
	}
}
