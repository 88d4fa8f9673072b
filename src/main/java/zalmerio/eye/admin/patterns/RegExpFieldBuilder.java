/*
 * Builds the field definition for a column matched by a regular expression. It loads from a
 * RegExpZalmerioConverter or from a map of string arrays, then renders the reference index or
 * name, the general attributes, the multi-line flag and the expression into a pattern string.
 * refIndex doubles as an error marker: -1 means unset, and -2 means the map held a non-numeric
 * index, which validateFormat later reports.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.RegExpZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class RegExpFieldBuilder extends FieldBuilder
{
	public static final String TYPE = "regexp";
	
	public static final String ATT_EXPRESSION = "dateFormat";
	public static final String ATT_REF_INDX = "refIndex";
	public static final String ATT_REF_NAME = "refName";
	public static final String ATT_COL_TYPE = "columnType";
	
	/**
	 * -1 means no index. -2 is set by updatePatternFromMap when the value does not parse. Any
	 * value of zero or more is written into the pattern in preference to refName.
	 */
	protected int refIndex = -1;
	protected String refName = "";
	/**
	 * Only the getter and setter use this field. The expression that goes into the pattern and is
	 * validated is the inherited pattern field.
	 */
	protected String regexp = "";
	protected boolean isMultiLine = false;
	protected String columnType = "";	
	
	public void update(ZalmerioConverter converter)
	{
		super.update(converter);
		
		// Only a RegExpZalmerioConverter fills the fields below; any other converter gets only the
		// parent update.
		if (converter != null && converter instanceof RegExpZalmerioConverter)
		{
			RegExpZalmerioConverter regexpCoverter = (RegExpZalmerioConverter)converter;
			this.id = regexpCoverter.getType();
			this.type = regexpCoverter.getType();

			// The default name is "Text " plus the one-based column index, so index 2 gives "Text
			// 3". If reading the index throws, the name is just "Text ".
			if(this.name == null || this.name.length() == 0)
			{
				String colIndxStr = "";
				
				try
				{
					colIndxStr = String.valueOf(converter.getColumnIndex() + 1);
				}
				catch(Exception e)
				{
					colIndxStr = "";
				}

				this.name = "Text " + colIndxStr;
			}
			this.pattern = regexpCoverter.getDataPattern();
			
			// Keeps what follows the first comma when that comma is not at position 0: "x,a+b"
			// becomes "a+b", while ",a+b" is kept whole.
			if(this.pattern != null && this.pattern.length() > 0 && this.pattern.indexOf(",") > 0)
			{
				int indx = this.pattern.indexOf(",");
				this.pattern = this.pattern.substring(indx + 1, this.pattern.length());
			}
			
			// The converter's pattern string is kept as given; update does not call updatePattern.
			this.zalmerioPattern = regexpCoverter.getZalmerioPattern();
			
			this.prop = regexpCoverter.getProp();

			// With no properties, columnType and refName keep their earlier values. A missing key
			// makes the field an empty string.
			if(this.prop != null && !this.prop.isEmpty())
			{
				this.columnType = this.prop.getProperty(ATT_COL_TYPE);
				this.columnType = this.columnType != null?this.columnType:"";
				
				this.refName = this.prop.getProperty(ATT_REF_NAME);
				this.refName = this.refName != null?this.refName:"";
			}
						
			this.isMultiLine = regexpCoverter.isMultiLine();			
			this.refIndex = regexpCoverter.getRefIndex();
		}
	}	
	
	public void updatePattern() 
	{
		// Example: name "Col", refIndex 2, generalAttributes ",a=1", multi-line on and pattern
		// "\d+" give "{regexp:Col," + "refIndex=2;a=1;multiLine=true" + ";," + "\d+}". With no
		// attributes the result is "{regexp:Col,\d+}".
		this.zalmerioPattern = "{" + this.TYPE + ":" + name + ",";
		
		StringBuffer buffer = new StringBuffer();
		
		// refIndex takes precedence. refName is written only when refIndex is negative, and that
		// includes the -2 marker.
		if(this.refIndex >= 0)
		{
		    buffer.append(ATT_REF_INDX + "=" + String.valueOf(this.refIndex));
        }
		else if(this.refName != null && this.refName.length() > 0)
		{
		    buffer.append(ATT_REF_NAME + "=" + this.refName);
		}
		
		if(generalAttributes != null && generalAttributes.length() > 0)
		{
		    if(buffer.length() > 0)
            {
		        buffer.append(";");
            }
		    
		    // A leading comma is dropped because the comma after the name has already been
		    // written.
		    if (generalAttributes.startsWith(","))
            {
		        buffer.append(generalAttributes.substring(1));
            }
            else
            {
        		buffer.append(generalAttributes);
            }
		}
		
		if(isMultiLine)
		{
		    if(buffer.length() > 0)
            {
		        buffer.append(";");
            }
		    buffer.append("multiLine=true");		
		}
		
		// ";," closes the attribute list and separates it from the expression. It is left out when
		// no attribute was added.
		if(buffer.length() > 0)
		{
		    buffer.append(";,");
		}
		
		this.zalmerioPattern += buffer.toString() + this.pattern + "}";
	}
	
	public void updatePatternFromMap(Map pattInfoMap)
	{
		super.updatePatternFromMap(pattInfoMap);
		
		if(pattInfoMap != null && !pattInfoMap.isEmpty())
		{
			if(pattInfoMap.containsKey("Pattern"))
			{
				String values[] = (String[])pattInfoMap.get("Pattern");
				// Only the first array element is used. A null or empty array clears the field.
				this.pattern = (values != null && values.length != 0)?values[0]:"";
			}
			
			if(pattInfoMap.containsKey("refIndx"))
            {
                String values[] = (String[])pattInfoMap.get("refIndx");
                String _refIndx = (values != null && values.length != 0)?values[0]:"";
                
                // An empty entry leaves refIndex unchanged. A non-numeric entry sets -2, so
                // validateFormat reports it instead of an exception being thrown here.
                if(_refIndx != null && _refIndx.length() > 0)
                {
                    try
                    {
                    	this.refIndex = Integer.parseInt(_refIndx);
                    }
                    catch(Exception e)
                    {
                        this.refIndex = -2;
                    }
                }
            }
			
			if(pattInfoMap.containsKey("refName"))
            {
                String values[] = (String[])pattInfoMap.get("refName");
                this.refName = (values != null && values.length != 0)?values[0]:"";
            }
			
			if(pattInfoMap.containsKey("columnType"))
            {
                String values[] = (String[])pattInfoMap.get("columnType");
                this.columnType = (values != null && values.length != 0)?values[0]:"";
            }
			
			if(pattInfoMap.containsKey("isMultiLine"))
            {
                String values[] = (String[])pattInfoMap.get("isMultiLine");
                String _isMultiLine = (values != null && values.length != 0)?values[0]:"";
                
                // Only the exact text "true" turns the flag on. Any other value, including "TRUE",
                // turns it off.
                this.isMultiLine = (_isMultiLine!= null && _isMultiLine.equals("true"));
            }
			
			// The pattern is rebuilt only when the map has entries; an empty or null map leaves
			// zalmerioPattern as it was.
			this.updatePattern();
		}
	}
	
	public String validateFormat()
	{
		String ok = "";
		
		// The parent's checks run first, so their message is returned before any regexp-specific
		// one.
		String result = super.validateFormat();
		
		if(result != null && result.length() > 0)
		{
			return result;
		}
		
		// pattern must be non-null here, or this line throws instead of returning a message.
		if(this.pattern.length() == 0)
		{
			return "Please insert regexp value.";
		}
		
		try
		{
			// Compiling serves only as a syntax check and the result is discarded. A malformed
			// expression throws PatternSyntaxException, which is caught below.
			Pattern.compile(this.pattern);
		}
		catch(Exception e)
		{
			return "Pattern input value is illegal";
		}
		
		// -2 is the marker that updatePatternFromMap leaves for an index that did not parse.
		if(this.refIndex == -2)
		{
		    return "Ref index input value is illegal";
		}
		
		return ok;
	}

	/**
     * @see zalmerio.eye.admin.patterns.FieldBuilder#setConfiguration(Element)
     */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// The type is set after the parent reads the element, so it is always regexp.
		this.setType(TYPE);
	}

	public String getColumnType()
	{
		return columnType;
	}

	public void setColumnType(String columnType)
	{
		this.columnType = columnType;
	}
	
    public boolean isMultiLine()
    {
        return isMultiLine;
    }
    
    public void setMultiLine(boolean isMultiLine)
    {
        this.isMultiLine = isMultiLine;
    }

	public int getRefIndex()
	{
		return refIndex;
	}

	public void setRefIndex(int refIndex)
	{
		this.refIndex = refIndex;
	}

	public String getRefName()
	{
		return refName;
	}

	public void setRefName(String refName)
	{
		this.refName = refName;
	}

	public String getRegexp()
	{
		return regexp;
	}

	public void setRegexp(String regexp)
	{
		this.regexp = regexp;
	}	
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
