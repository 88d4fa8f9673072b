/*
 * A standalone, serializable analytics value with the same fields as the group-by subtype, but its
 * identity rests on the key alone. equals, hashCode, toString and compareTo read only the key, so
 * values with equal keys collapse in hash collections and sort together whatever their name, risk
 * or other fields. clone is a field-by-field copy; the fields are strings and ints.
 */
package zalmerio.eye.search.computation.function.analytics;

import java.io.Serializable;

public class SearchResultAnalyticsValue implements Serializable, Comparable, Cloneable
{

	private static final long serialVersionUID = 8109219014703276487L;
	protected String key;
	protected String name;
	protected String message;
	protected String type;
	protected int risk;
	protected int confidenceLevel = -1;
	public SearchResultAnalyticsValue()
	{
		super();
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
	@Override
	public boolean equals(Object obj) 
	{	
		if (obj == this) return true;
		boolean result = (obj instanceof SearchResultAnalyticsValue);
		if (result)
		{	
			SearchResultAnalyticsValue abalyticsValueObj = (SearchResultAnalyticsValue)obj;
			// Keys match when both are null or both are non-null and equal. Every other field is
			// ignored.
			if (this.key == abalyticsValueObj.key
					|| (this.key != null && abalyticsValueObj.key != null && this.key.equals(abalyticsValueObj.key)))
			{	
				result = true;
			}
			else
			{	
				result = false;
			}	
		}	
		return result;
	}
	public String toString() 
	{
		// A null key prints as an empty string.
		return (key == null ? "" : key);		
	}
	@Override
	public int hashCode()
	{
		// Consistent with equals, since both depend only on the key; a null key hashes to 0.
		return (key == null ? 0 : key.hashCode());
	}
	@Override
	public int compareTo(Object o) {
		int result = 0;
		if (o instanceof SearchResultAnalyticsValue)
		{	
			SearchResultAnalyticsValue prefixValue = (SearchResultAnalyticsValue)o;
			// A null key sorts before any non-null key. An object that is not a
			// SearchResultAnalyticsValue leaves result at 0 and so compares as equal.
			if (this.key != prefixValue.key)
			{	
				if (this.key == null) result = -1;
				else if (prefixValue.key == null) result = 1;
				else if (this.key instanceof Comparable)
				{	
					result = ((Comparable)this.key).compareTo(prefixValue.key);
				}
				else
				{	
					result = this.key.compareTo(prefixValue.key);
				}	
			}	
		}	
		return result;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	
	
	
	
}
