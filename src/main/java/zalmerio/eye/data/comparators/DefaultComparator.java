/*
 * Compares any two objects by their toString text, and the constructor flag picks ascending or
 * descending order.
 */
package zalmerio.eye.data.comparators;

import java.util.Comparator;

public class DefaultComparator implements Comparator {

	protected boolean ascend;
	
	public DefaultComparator(boolean _ascend) {
		this.ascend = _ascend;
	}
	
	@Override
	public int compare(Object obj1, Object obj2) {
		int result = compare0(obj1, obj2);
		// Descending order negates the result of compare0, so its -1 for a null argument becomes
		// 1.
		return this.ascend ? result : -result;
	}

	public int compare0(Object obj1, Object obj2) {
		if (obj1 == null || obj2 == null) {
			return -1;
		}
		
		return obj1.toString().compareTo(obj2.toString());
	}
}
