package zalmerio.eye.util.comparators;

/**
 * Compares strings, optionally ignoring case.
 */
public class StringComparator extends DefaultComparator {

	protected boolean isIgnoreCase = false;

	/**
	 *  Comparator contructor.
	 *  @param ascend default sort order.
	 *  @param isIgnoreCase whether case is ignored.
	 */
	public StringComparator(boolean ascend,boolean isIgnoreCase) {
		super(ascend);
		this.isIgnoreCase = isIgnoreCase;
	}

	/**Compares two objects. Assumes both are strings.
	 * @param o1 The first object.
	 * @param o2 The second object.
	 * @return a negative, zero or positive <code>int</code> value if
	 * o1 is less than, equal to, or greater than o2.
	 */
	public int doCompare(Object o1, Object o2) {
		if(isIgnoreCase){
			// A non-string argument throws ClassCastException at the cast. When ignoring case,
			// case is folded character by character.
			return ((String)o1).compareToIgnoreCase((String)o2);
		}else{
			return ((String)o1).compareTo((String)o2);
		}
	}

} // StringComparator
