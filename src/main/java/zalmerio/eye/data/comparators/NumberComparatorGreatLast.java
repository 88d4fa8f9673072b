/*
 * Orders numeric strings smallest first, so "2.5" comes before "10", where plain string order
 * would put "10" first. A null, non-String or unparsable argument returns -1.
 */
package zalmerio.eye.data.comparators;

import java.util.Comparator;

public class NumberComparatorGreatLast implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		
		Double d1 = null;
		Double d2 = null;

		if (obj1 == null || obj2 == null) {
			return -1;
		}
		
		if (!(obj1 instanceof String) || !(obj2 instanceof String)) {
			return -1;
		}
		else {
			d1 = getFromString((String)obj1);
			d2 = getFromString((String)obj2);
		}

		if (d1 == null || d2 == null) 
			return -1;

		return d1.compareTo(d2);
	}
	
	/**
	 * Returns null instead of throwing for text that is not a number, and compare then returns -1.
	 */
	public Double getFromString(String value) {
		try {
			return Double.valueOf(value);
		}
		catch(Exception e) {
			return null;
		}
	}

}
