/*
 * A group-by value that carries one knowledge result for a prefixed group: key, name, message,
 * type, risk and a confidence level that starts at -1. Equality and ordering extend the base
 * prefix value with the name. Two values are equal only if the base calls them equal and their
 * names match, where null matches only null. Ordering compares names first, with null sorting
 * first, and falls back to the base ordering when the names tie.
 */
package zalmerio.eye.search.computation.function.analytics;

import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByPrefixValue;

public class SearchResultAnalyticsGroupByValue extends SearchResultGroupByPrefixValue
{
	private static final long serialVersionUID = 81100042846089349L;
	protected String key;
	protected String name;
	protected String message;
	protected String type;
	protected int risk;
	protected int confidenceLevel = -1;

	

	public SearchResultAnalyticsGroupByValue() 
	{
		super();
	}

	public SearchResultAnalyticsGroupByValue(Object[] data) 
	{
		super(data);
	}

	public SearchResultAnalyticsGroupByValue(Object prefix, Object[] data) 
	{
		super(prefix, data);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRisk() {
		return risk;
	}

	public void setRisk(int risk) {
		this.risk = risk;
	}
	
	

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	
	
	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public boolean equals(Object obj) 
	{	
		if (obj == this) return true;
		// Key, message, type, risk and confidence play no part here. Two values with equal base
		// data and equal names are equal even if their keys differ.
		boolean result = super.equals(obj);
		if (result)
		{	
			result = (obj instanceof SearchResultAnalyticsGroupByValue);
			if (result)
			{	
				SearchResultAnalyticsGroupByValue abalyticsValueObj = (SearchResultAnalyticsGroupByValue)obj;
				if (this.name == abalyticsValueObj.name
						|| (this.name != null && abalyticsValueObj.name != null && this.name.equals(abalyticsValueObj.name)))
				{	
					result = true;
				}
				else
				{	
					result = false;
				}	
			}	
		}
		return result;
	}	
	
	/**
	 * The name is appended with a separator, so base text "a" with name "x" gives "a*;*x". Empty
	 * base text gives just "x", and a null base result stays null.
	 */
	public String toString() 
	{
		String result = super.toString();
		if (result != null && this.name != null)
			if (result.length() > 0) result += "*;*" + name;
			else result = name;
		return result;
	}	
		
	public int compareTo(Object o) 
	{
		int result = 0;
		if (o instanceof SearchResultAnalyticsGroupByValue)
		{	
			SearchResultAnalyticsGroupByValue prefixValue = (SearchResultAnalyticsGroupByValue)o;
			// This is a reference check: the same String object, or both names null, gives 0 at
			// once. Distinct but equal strings reach compareTo and also give 0.
			if (this.name != prefixValue.name)
			{	
				if (this.name == null) result = -1;
				else if (prefixValue.name == null) result = 1;
				else if (this.name instanceof Comparable)
				{	
					result = ((Comparable)this.name).compareTo(prefixValue.name);
				}
				else
				{	
					result = this.name.compareTo(prefixValue.name);
				}	
			}	
		}	
		// Ties, and objects that are not analytics values, are decided by the base ordering.
		result = (result != 0 ? result : super.compareTo(o)); 
		return result;
	}
}
