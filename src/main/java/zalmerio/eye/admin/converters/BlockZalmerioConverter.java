/*
 * Converter that marks the start or end of a block, with optional key=value properties; it takes
 * no column, returning no mask column and an empty pattern. setData parses text of the form
 * start|end[,key=value;key=value], and getDataPattern rebuilds such text from the stored type and
 * properties.
 */
package zalmerio.eye.admin.converters;

import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import zalmerio.eye.data.masks.MaskColumn;

public class BlockZalmerioConverter extends ZalmerioConverter {
	

	public static final String START_BLOCK_LITERAL = "start";
	
	public static final String END_BLOCK_LITERAL = "end";
	
	public static final String EMPTINESS_BLOCK_PROPERTY = "emptiness";
	
	protected Properties prop = new Properties();
	
	protected boolean isStartBlock = true;

	public String getType() {
		return "block";
	}

	public String getPattern() {
		return "";
	}

	public MaskColumn getMaskColumn() {
		return null;
	}
	
	public String getDataPattern()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(isStartBlocking()?START_BLOCK_LITERAL:END_BLOCK_LITERAL);
		Set set = prop.keySet();
		// Keys come from the Properties hash table, so their order may differ from the parsed
		// input; e.g. an end block with emptiness=true yields "end,emptiness=true".
		String[] props = (String[])set.toArray(new String[set.size()]);
		if (props.length > 0) {
			buffer.append(",");
			for (int i = 0; i < props.length; i++)
			{
				buffer.append(props[i]);
				buffer.append("=");
				buffer.append(prop.getProperty(props[i]));
				if (i < props.length - 1) 
					buffer.append(";");
			}
		}
		return buffer.toString();
	}

public void setData(String data) {		
		// format: start|end[,key=value;key=value...]
		StringTokenizer tokens = new StringTokenizer(data, ",");
		
		if (tokens.hasMoreTokens()) {
			// The type is matched after trimming and lowercasing, so " Start " counts as start;
			// any other word throws.
			String str = tokens.nextToken().trim().toLowerCase();
			if (START_BLOCK_LITERAL.equals(str))
				isStartBlock = true;
			else if (END_BLOCK_LITERAL.equals(str))
				isStartBlock = false;
			else
				throw new IllegalArgumentException("block must have a type of start or end");
			setPropertiesData(tokens);
		} else
			throw new IllegalArgumentException("block must have a type of start or end");
		
	}
	
	protected void setPropertiesData(StringTokenizer tokens ) {
		
		prop = new Properties();
		
		if (tokens.hasMoreTokens())
		{
			// Switching the delimiter to ';' makes the next token start at the ',' after the type,
			// which is why a leading comma is stripped; "start,a=1;b=2" yields "a=1" and then
			// "b=2".
			String str = tokens.nextToken(";");
			if (str.startsWith(","))
				str = str.substring(1, str.length());
			addPropertyData(str);
		}
		
		while (tokens.hasMoreTokens())
			addPropertyData(tokens.nextToken(";"));

	}
	
	protected void addPropertyData(String data) {		
		// Keys and values are both lowercased; blank segments are skipped, and a segment with no
		// '=' or starting with '=' throws, while "k=" stores an empty value.
		data = data.trim().toLowerCase();
		if (data.length() > 0)
		{
			int index = data.indexOf("=");
			if (index <= 0)
				throw new IllegalArgumentException("Wrong property fromat ("+data+") , block should a property from a format of key=value");
			String key = data.substring(0, index);
			String value = data.substring(index+1, data.length());
			prop.setProperty(key, value);
		}
	}
	
	 /**
	  * The next converter gets this converter's own index because a block takes no column; next
	  * must be set before this is called.
	  */
	 protected void setNextColumnIndex()
	   {
		   next.setColumnIndex(column_index);
	 }

	public boolean isStartBlocking() {		
		return isStartBlock;
	}
	
	public String getProperty(String key)
	{
		return prop.getProperty(key);
	}
	
	public boolean isEmptiness()
	{
		String str = prop.getProperty(EMPTINESS_BLOCK_PROPERTY);
		// Only the exact value "true" counts; parsed values are lowercased, so "TRUE" in the input
		// also counts.
		return (str != null)&&(str.equals("true"));
	}
	
	public void setEmptiness(boolean emmptiness)
	{
		if (prop == null) prop = new Properties();
		prop.setProperty(EMPTINESS_BLOCK_PROPERTY,String.valueOf(emmptiness));
	}

	public boolean isStartBlock() {
		return isStartBlock;
	}

	public void setStartBlock(boolean isStartBlock) {
		this.isStartBlock = isStartBlock;
	}
	
	

	
}
