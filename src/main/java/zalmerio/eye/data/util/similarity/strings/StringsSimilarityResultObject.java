/*
 * Wraps a similarity value. It shows the value as text with digit runs masked, and offers it as a
 * single filter string when the value is a String.
 */
package zalmerio.eye.data.util.similarity.strings;

import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

public class StringsSimilarityResultObject extends SimilarityResultObject
{
	public StringsSimilarityResultObject()
	{
		super();
	}
	
	public StringsSimilarityResultObject(Object value)
	{
		super(value);
	}

	
	public String getStringRepresentation()
	{
		String s = super.getStringRepresentation();
		// Each run of digits becomes "<TEXT>", so "id 42" is shown as "id <TEXT>".
		s = s.replaceAll(StringsSimilarityQuery.DEFAULT_NUMBER_PATTERN, "<TEXT>");
		
		return s;
	}
	
	public String getString()
	{
		Object o = getValue();
		// A value that is not a String yields null, and getFilterStrings then returns null rather
		// than an array.
		if (o==null || !(o instanceof String))
			return null;
		else
			return (String) o;
	}
	
	public String createFilterString()
	{
		return getString();
	}

	public String[] getFilterStrings()
	{
		String f = createFilterString();
		if (f==null)
			return null;
		else
			return new String[]{f};
	}
}
