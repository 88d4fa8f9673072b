/*
 * Builds the field definition for a fixed-term column and stores the term text in an extra TERM
 * attribute of its XML element. A TermZalmerioConverter supplies the name and the term, and the
 * term doubles as the name when the converter gives none. updatePattern renders the two as
 * "{term:name,term}".
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.TermZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TermFieldBuilder extends FieldBuilder
{
	public static final String TYPE = "term";
	
	public static final String ATT_TERM = "TERM";
	
	protected String term;
	
	public void setConfiguration(Element elem) 
	{
    	super.setConfiguration(elem);
    	this.setType(TYPE);
    	
		// DOM getAttribute returns an empty string for a missing attribute, so a missing TERM
		// leaves term empty rather than null.
		String _term = elem.getAttribute(ATT_TERM);

		if (_term != null) 
		{
			term = _term;
		}
    }
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type", this.getType());
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.TermFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.TermZalmerioConverter");
		
		elem.setAttribute(ATT_TERM, this.getTerm());
		
		return elem;
	}
	
	public void update(ZalmerioConverter converter)
	{
		super.update(converter);
		// converter must be non-null, since it is used here before the instanceof check below.
		this.zalmerioPattern = converter.getZalmerioPattern();
		
		if (converter != null && converter instanceof TermZalmerioConverter)
		{
			TermZalmerioConverter termConverter = (TermZalmerioConverter)converter;

			// The converter's column name always replaces the current name. If that name is empty,
			// the term is used as the name.
			name = termConverter.getColumnName();
			termConverter.getColumnIndex();
			term = termConverter.getDataPattern();
			
			if(name == null || name.length() == 0)
			{
				this.name = term;
			}
			
			this.updatePattern();
		}
	}
	

	public void updatePattern() 
	{
		// Example: name "Status" and term "OK" give "{term:Status,OK}". A null term is rendered as
		// the text "null".
		this.zalmerioPattern = "{" + this.TYPE + ":" + name + ",";
		this.zalmerioPattern += (term + "}");
	}
	
	public void updatePatternFromMap(Map pattInfoMap)
	{
		super.updatePatternFromMap(pattInfoMap);
		
		if(pattInfoMap != null && !pattInfoMap.isEmpty())
		{
			if(pattInfoMap.containsKey("term"))
			{
				String values[] = (String[])pattInfoMap.get("term");
				this.term = (values != null && values.length != 0)?values[0]:"";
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
		
		// No checks beyond the parent's apply, so an empty term passes.
		return ok;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String getTerm()
	{
		return term;
	}

	public void setTerm(String term)
	{
		this.term = term;
	}
}
