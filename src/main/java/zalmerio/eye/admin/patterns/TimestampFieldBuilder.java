/*
 * Builds the field definition for a timestamp column. The inherited pattern holds a
 * SimpleDateFormat string, and the optional product property must be an integer. update does
 * nothing, not even the parent update, unless given a TimestampZalmerioConverter. updatePattern
 * then renders the name, the product and the date format.
 */
package zalmerio.eye.admin.patterns;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.TimestampZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TimestampFieldBuilder extends FieldBuilder
{
	public static final String TYPE = "timestamp";
	
	protected String product = "";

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
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.TimestampFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.TimestampZalmerioConverter");
		
		return elem;
	}
	public void update(ZalmerioConverter converter)
	{
		// The parent update sits inside the type check, so any other converter leaves the field
		// untouched.
		if (converter != null && converter instanceof TimestampZalmerioConverter)
		{
			super.update(converter);
			
			TimestampZalmerioConverter tstmpCoverter = (TimestampZalmerioConverter)converter;

			this.id = tstmpCoverter.getType();
			this.type = tstmpCoverter.getType();
			// pattern holds the date format, which validateFormat checks by constructing a
			// SimpleDateFormat.
			this.pattern = tstmpCoverter.getDateFormat();
			
			this.zalmerioPattern = tstmpCoverter.getZalmerioPattern();
			
			this.prop = tstmpCoverter.getProp();
			
			// With no properties, product keeps its previous value; a missing key makes it empty.
			if(this.prop != null && !this.prop.isEmpty())
			{
				this.product = this.prop.getProperty("product");
				this.product = this.product != null?this.product:"";
			}
			
			this.updatePattern();
		}
	}
	
	public void updatePattern() 
	{
		// Example: name "When", product "3" and pattern "yyyy-MM-dd" give
		// "{timestamp:When,product=3,yyyy-MM-dd}". With no product the result is
		// "{timestamp:When,yyyy-MM-dd}".
		this.zalmerioPattern = "{" + this.TYPE;
		
		if(name != null && name.length() > 0)
		{
			this.zalmerioPattern += (":" + name + ",");
		}
		
		if(product != null && product.length() > 0)
		{
			this.zalmerioPattern += ("product=" + product);
		}
		
		if(pattern != null && pattern.length() > 0)
		{
			// A comma is added only when the name's trailing comma is not already last, which is
			// the case after a product value.
			if(!this.zalmerioPattern.endsWith(","))
			{
			    this.zalmerioPattern += ",";
			}
			
			this.zalmerioPattern += pattern;
		}
		
		this.zalmerioPattern += "}";
	}
	
	public void updatePatternFromMap(Map pattInfoMap)
	{
		super.updatePatternFromMap(pattInfoMap);
		
		if(pattInfoMap != null && !pattInfoMap.isEmpty())
		{
			if(pattInfoMap.containsKey("Pattern"))
			{
				String values[] = (String[])pattInfoMap.get("Pattern");
				this.pattern = (values != null && values.length != 0)?values[0]:"";
			}
			
			if(pattInfoMap.containsKey("product"))
			{
				String values[] = (String[])pattInfoMap.get("product");
				this.product = (values != null && values.length != 0)?values[0]:"";
			}
			
			this.updatePattern();
		}
	}
	
	public String validateFormat()
	{
		String ok = "";
		
		// These checks run before the parent's, so a missing format is reported first. pattern
		// must be non-null here.
		if(this.pattern.length() == 0)
		{
			return "Please insert timestamp format";
		}
		
		try
		{
			// The constructor throws IllegalArgumentException for a pattern with an unquoted
			// letter that is not a pattern letter. The instance itself is discarded.
			new SimpleDateFormat(this.pattern);
		}
		catch(Exception e)
		{
			return "Timestamp format is illegal";
		}
		
		// product must be non-null here. "3" passes, while "3a" returns the message.
		if(this.product.length() > 0)
		{
			try
			{
				Integer.parseInt(this.product);
			}
			catch(Exception e)
			{
				return "Product is illegal";
			}			
		}
		
		String result = super.validateFormat();
		
		if(result != null && result.length() > 0)
		{
			return result;
		}
		
		return ok;
	}

	public String getProduct()
	{
		return product;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
