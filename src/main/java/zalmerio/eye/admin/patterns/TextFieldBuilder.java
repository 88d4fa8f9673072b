/*
 * Builds the field definition for a free-text column. It renders its pattern the same way as the
 * string builder, but with a "{text" prefix and an optional uiMessageLength taken from converter
 * properties or a parameter map. Validation checks that this length is an integer.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TextFieldBuilder extends FieldBuilder
{
	public static final String TYPE = "text";
	
	protected String uiMessageLength = "";
	
	/**
	 * @see zalmerio.eye.admin.patterns.FieldBuilder#setConfiguration(Element)
	 */
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		this.setType(TYPE);
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type", this.getType());
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.TextFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.TextZalmerioConverter");
		
		return elem;
	}
	
	public void update(ZalmerioConverter converter)
	{
		super.update(converter);
		// converter must be non-null. The pattern string taken from it is overwritten by the
		// updatePattern call at the end.
		this.zalmerioPattern = converter.getZalmerioPattern();
		
		// Only an empty name is replaced. The default is "Text " plus the one-based column index,
		// so index 4 gives "Text 5".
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
		this.prop = converter.getProp();
		
		if(this.prop != null && !this.prop.isEmpty())
		{
			this.uiMessageLength = this.prop.getProperty("uiMessageLength");
			this.uiMessageLength = this.uiMessageLength != null?this.uiMessageLength:"";
		}
		
		this.updatePattern();
	}
	
	public void updatePattern() 
	{
		// Example: name "Body", no general attributes and uiMessageLength "200" give "{text" +
		// ":Body" + "," + "uiMessageLength=200;," + "}".
		this.zalmerioPattern = "{text";
		
		if(name != null && name.length() > 0)
		{
			this.zalmerioPattern += (":" + name);
		}
		
		if(generalAttributes != null && generalAttributes.length() > 0)
		{
			this.zalmerioPattern += this.generalAttributes;		
		}


		if(this.uiMessageLength != null && this.uiMessageLength.length() > 0)
		{
		    // generalAttributes supplies its own separator after the name, so a semicolon joins
		    // the length to it. Without it, a comma opens the attribute list.
		    if(this.generalAttributes != null && this.generalAttributes.length() > 0)
			{
			    this.zalmerioPattern += ";";
            }
		    else
		    {
		        this.zalmerioPattern += ",";
		    }
			this.zalmerioPattern += ("uiMessageLength=" + this.uiMessageLength + ";,");
		}
		else if(this.generalAttributes != null && this.generalAttributes.length() > 0)
		{
		    this.zalmerioPattern += ";,";
		}
		
		this.zalmerioPattern += "}";		
	}
	
	public void updatePatternFromMap(Map pattInfoMap)
	{
		super.updatePatternFromMap(pattInfoMap);
		
		// The map is read without a null check, so pattInfoMap must be non-null here. An empty map
		// still rebuilds the pattern.
		if(pattInfoMap.containsKey("uiMessageLength"))
		{
			String values[] = (String[])pattInfoMap.get("uiMessageLength");
			this.uiMessageLength = (values != null && values.length != 0)?values[0]:"";
		}
		
		this.updatePattern();
	}
	
	public String validateFormat()
	{
		String ok = "";
		
		String result = super.validateFormat();
		
		if(result != null && result.length() > 0)
		{
			return result;
		}
		
		// uiMessageLength must be non-null here. "200" passes, while "20a" returns the message.
		if(this.uiMessageLength.length() > 0)
		{
			try
			{
				Integer.parseInt(this.uiMessageLength);
			}
			catch(Exception e)
			{
				return "Ui message length input value is illegal";
			}			
		}
		
		return ok;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public String getUiMessageLength() 
	{
		return this.uiMessageLength;
	}

	public void setUiMessageLength(String uiMessageLength) 
	{
		this.uiMessageLength = uiMessageLength;
	}
}
