/*
 * Orders Strings in reverse case-sensitive lexicographic order by swapping the String.compareTo
 * operands; a null or non-String argument returns -1.
 */
package zalmerio.eye.data.comparators;

import java.util.Comparator;

public class StringComparatorGreatFirst implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		
		if (obj1 == null || obj2 == null) {
			return -1;
		}
		if (!(obj1 instanceof String) || !(obj2 instanceof String)) {
			return -1;
		}

		String str1 = (String)obj1;
		String str2 = (String)obj2;
		
		return str2.compareTo(str1);
	}
}
