/*
 * Geo group value tagged with an external prefix, which is included in its equality, ordering and
 * string form.
 */
package zalmerio.eye.search.computation.function.geoip;

public class SearchResultGroupGeoIPByPrefixValue extends SearchResultGroupGeoIPByValue {

	private static final long serialVersionUID = -2763705584883624595L;
	
	protected Object prefix = null;
	
	public SearchResultGroupGeoIPByPrefixValue() {
	}
	
	public SearchResultGroupGeoIPByPrefixValue(Object[] data) {
		super(data);
	}
	
	public SearchResultGroupGeoIPByPrefixValue(Object prefix, Object[] data) {
		super(data);
		setPrefix(prefix);
	}

	public Object getPrefix() {
		return prefix;
	}

	public void setPrefix(Object prefix) {
		this.prefix = prefix;
	}

	/**
	 * Requires both the inherited equality and a matching prefix: two null prefixes match, a
	 * single null does not, and an object that is not a prefix value is never equal.
	 */
	public boolean equals(Object obj) {
		
		if (obj == this)
			return true;
		
		boolean result = super.equals(obj);
		
		if (result) {
			
			result = obj instanceof SearchResultGroupGeoIPByPrefixValue;
			
			if (result) {
				SearchResultGroupGeoIPByPrefixValue prefixValueObj = (SearchResultGroupGeoIPByPrefixValue)obj;
				result = 
					prefix == prefixValueObj.prefix ||
					(prefix != null && prefixValueObj.prefix != null && prefix.equals(prefixValueObj.prefix));
			}
		}
		return result;
	}
	
	public String toString() {
		String result = super.toString();
		// The prefix is prepended with an underscore, so prefix A and base text X give A_X; a null
		// prefix leaves the base text as it is.
		if (result != null && prefix != null)
			result = prefix.toString() + "_" + result;
		return result;
	}

	/**
	 * Prefixes decide first: the same reference ties, a null sorts before a non-null, Comparable
	 * prefixes use their compareTo, and others compare by toString. On a tie, or when o is not a
	 * prefix value, the inherited compareTo decides.
	 */
	public int compareTo(Object o) {
		
		int result = 0;
		
		if (o instanceof SearchResultGroupGeoIPByPrefixValue) {
			SearchResultGroupGeoIPByPrefixValue prefixValue = (SearchResultGroupGeoIPByPrefixValue)o;
			
			if (prefix != prefixValue.prefix) {

				if (prefix == null)
					result = -1;
				else
				if (prefixValue.prefix == null)
					result = 1;
				else {
					
					if (prefix instanceof Comparable) {
						result = ((Comparable)prefix).compareTo(prefixValue.prefix);
					}
					else {
						result = prefix.toString().compareTo(prefixValue.prefix.toString());
					}
				}
			}
		}

		result = result != 0 ? result : super.compareTo(o);
		return result;
	}
}
