/*
 * Builds the field definition for a plain string column. Values come from an XML element, a
 * converter or a map of string arrays. updatePattern renders the name, the general attributes and
 * an optional uiMessageLength into the pattern string, and validateFormat checks that this length
 * is an integer.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class StringFieldBuilder extends FieldBuilder 
{
	public static final String TYPE = "string";
	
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
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.StringFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.StringZalmerioConverter");
		
		return elem;
	}
	
	public void update(ZalmerioConverter converter)
	{
		super.update(converter);
		
		// converter must be non-null, because nothing here checks it. The inherited pattern is
		// fixed to "{string}" on every update. The converter's pattern string set next is
		// overwritten by updatePattern at the end.
		this.pattern = "{string}";
		this.zalmerioPattern = converter.getZalmerioPattern();
		
		// A name equal to "String" is treated like an empty one and replaced with "Text " plus the
		// one-based column index, so index 0 gives "Text 1".
		if(this.name == null || this.name.length() == 0 || this.name.equals("String"))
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
		
		// With no properties, uiMessageLength keeps its previous value; a missing key makes it
		// empty.
		if(this.prop != null && !this.prop.isEmpty())
		{
			this.uiMessageLength = this.prop.getProperty("uiMessageLength");
			this.uiMessageLength = this.uiMessageLength != null?this.uiMessageLength:"";
		}
		
		this.updatePattern();
	}
	
	public void updatePattern() 
	{
		// Example: name "Msg", generalAttributes ",x=1" and uiMessageLength "80" give
		// "{string:Msg,x=1;uiMessageLength=80;,}". Without the attributes the result is
		// "{string:Msg,uiMessageLength=80;,}", and with neither it is "{string:Msg}".
		this.zalmerioPattern = "{string";
		
		if(name != null && name.length() > 0)
		{
			this.zalmerioPattern += (name.equals("DUMMY")?":DUMMY":(":" + name));
		}
		
		if(generalAttributes != null && generalAttributes.length() > 0)
		{
			this.zalmerioPattern += this.generalAttributes;		

		}
		
		if(this.uiMessageLength != null && this.uiMessageLength.length() > 0)
		{
		    // generalAttributes is appended as it stands, so it carries its own separator after
		    // the name. A semicolon joins uiMessageLength to it. With no attributes, a comma opens
		    // the list instead.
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
		
		// A null or empty map skips both the lookup and the rebuild.
		if(pattInfoMap != null && !pattInfoMap.isEmpty())
		{
			if(pattInfoMap.containsKey("uiMessageLength"))
			{
				String values[] = (String[])pattInfoMap.get("uiMessageLength");
				this.uiMessageLength = (values != null && values.length != 0)?values[0]:"";
			}
			
			this.updatePattern();
		}
	}
	
	public String validateFormat()
	{
		String ok = "";
		
		String result = super.validateFormat();
		
		if(result != null && result.length() > 0)
		{
			return result;
		}
		
		// uiMessageLength must be non-null here. It is parsed only to check that it is an integer:
		// "80" passes and "8x" returns the message.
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
	
	public String getUiMessageLength() 
	{
		return this.uiMessageLength;
	}

	public void setUiMessageLength(String uiMessageLength) 
	{
		this.uiMessageLength = uiMessageLength;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
