package zalmerio.eye.util.comparators;

import java.util.Comparator;

/**
 * Base comparator with a sort order: compare orders nulls first, leaves the comparison of two
 * values to doCompare, and reverses the result when descending. The default doCompare uses the
 * values' natural order when they are Comparable with each other, and their text otherwise.
 */
public class DefaultComparator implements Comparator {

	protected boolean ascend = true;

	/**
	 * @param ascend default sort order.
	 */
	public DefaultComparator(boolean ascend) {
		this.ascend = ascend;
	}

	public int compare(Object o1, Object o2) {
		int result;
		if (o1 == o2) {
			result = 0;
		} else if (o1 == null) {
			result = -1;
		} else if (o2 == null) {
			result = 1;
		} else {
			result = doCompare(o1, o2);
		}
		return ascend ? result : -result;
	}

	/**
	 * Compares two non-null objects in ascending order.
	 */
	public int doCompare(Object o1, Object o2) {
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
			return ((Comparable) o1).compareTo(o2);
		}
		return o1.toString().compareTo(o2.toString());
	}

	public boolean isAscend() {
		return ascend;
	}

	public void setAscend(boolean ascend) {
		this.ascend = ascend;
	}
}
