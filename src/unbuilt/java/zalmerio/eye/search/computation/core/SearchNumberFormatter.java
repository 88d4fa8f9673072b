/*
 * Number wrapper with an optional format string: numeric conversions go to the wrapped number and
 * give 0 when there is none, while toString renders it through String.format. Without a format the
 * number's own text is used, and without a number the default Object text.
 */
package zalmerio.eye.search.computation.core;

public class SearchNumberFormatter extends Number {

	private static final long serialVersionUID = -2205575962676618437L;
	protected String formatStr =  null;
	protected Number number = null;
	
	public SearchNumberFormatter()
	{
		
	}
	
	public SearchNumberFormatter(String formatStr ,Number number)
	{
		this.formatStr = formatStr;
		this.number = number;
	}
	
	
	public int intValue() {
		return number == null ? 0 : number.intValue();
	}


	public long longValue() {
		return number == null ? 0 : number.longValue();
	}

	
	public float floatValue() {
		return number == null ? 0 : number.floatValue();
	}


	public double doubleValue() {
		return number == null ? 0 : number.doubleValue();
	}
	
	@Override
	public int hashCode() {
		// With no number, hashing falls back to identity, matching toString's Object fallback.
		return number == null ? super.hashCode() : toString().hashCode();
	}

	/**
	 * Equality compares the formatted text of two SearchNumberFormatter objects, and hashCode
	 * follows the formatted text as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof SearchNumberFormatter) )
			return false;

		return toString().equals(obj== null ? "" : obj.toString() );
	}


	@Override
	public String toString() {
		
		if ( formatStr != null && number != null)
		{
			return String.format(formatStr, number);
		}else if ( number != null )
		{
			return number.toString();
		}
		
		return super.toString();
	}

	
	
	
}
