/*
 * Group-by key that adds an optional prefix to the grouped data, so keys with equal data but
 * different prefixes stay distinct. Two keys are equal only if the superclass agrees and both
 * prefixes are null or equal. toString puts the prefix in front of the superclass text, joined by
 * "_".
 */
package zalmerio.eye.search.computation.function.delegate;

public class SearchResultGroupByPrefixValue extends SearchResultGroupByValue {

	private static final long serialVersionUID = -8937643010987127979L;
	protected Object prefix = null;

	public SearchResultGroupByPrefixValue() {
	}
	
	public SearchResultGroupByPrefixValue(Object[] data) {
		super(data);
	}
	
	public SearchResultGroupByPrefixValue(Object prefix, Object[] data) {
		super(data);
		setPrefix(prefix);
	}
	
	public Object getPrefix() {
		return prefix;
	}

	public void setPrefix(Object prefix) {
		this.prefix = prefix;
	}
	
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		boolean result = super.equals(obj);
		if (result) {
			result = (obj instanceof SearchResultGroupByPrefixValue);
			if (result) {
				SearchResultGroupByPrefixValue prefixValueObj = (SearchResultGroupByPrefixValue) obj;
				if (!(prefix == prefixValueObj.prefix || prefix != null && prefixValueObj.prefix != null && prefix.equals(prefixValueObj.prefix)))
					result = false;
			}
		}
		return result;
	}
	
	public String toString() {
		String result = super.toString();
		if (result != null && prefix != null)
			result = prefix.toString() + "_" + result;
		return result;
	}
 
	/**
	 * Prefixes are compared first, and a null prefix sorts before any other. A Comparable prefix
	 * uses its own ordering; any other prefix compares by toString. The superclass ordering
	 * decides only when the prefixes tie or o is not a prefix value.
	 */
	public int compareTo(Object o) {
		int result = 0;
		if (o instanceof SearchResultGroupByPrefixValue) {
			SearchResultGroupByPrefixValue prefixValue = (SearchResultGroupByPrefixValue) o;
			if (prefix != prefixValue.prefix) {
				if (prefix == null)
					result = -1;
				else if (prefixValue.prefix == null)
					result = 1;
				else if (prefix instanceof Comparable)
					result = ((Comparable)prefix).compareTo(prefixValue.prefix);
				else
					result = prefix.toString().compareTo(prefixValue.prefix.toString());
			}
		}
		result = result != 0 ? result : super.compareTo(o);
		return result;
	}
}
