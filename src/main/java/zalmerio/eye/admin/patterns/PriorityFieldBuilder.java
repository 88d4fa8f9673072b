/*
 * Builds the field definition for a priority column. When read from an XML element it forces its
 * type to priority, and when written back it adds class and converter keys. From a
 * PriorityZalmerioConverter it copies id, type and choices, then rebuilds its pattern string from
 * the name, the general attributes and the choice list. Validation requires a non-empty choicesStr
 * before the parent's checks run.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.PriorityZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class PriorityFieldBuilder extends ChoicesFieldBuilder
{
    public static final String TYPE = "priority";
    
    public void setConfiguration(Element elem) 
    {
    	super.setConfiguration(elem);
    	// The type is set after the parent has read the element, so it is priority whatever the
    	// parent set.
    	this.setType(TYPE);
    }
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type", this.getType());
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.PriorityFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.PriorityZalmerioConverter");
		
		return elem;
	}
	
	public void update(ZalmerioConverter converter)
	{
		super.update(converter);
		
		// The parent update runs for every converter. Only a PriorityZalmerioConverter replaces
		// id, type and choices and rebuilds the pattern, and both id and type take the converter's
		// getType value.
		if (converter != null && converter instanceof PriorityZalmerioConverter)
		{
			PriorityZalmerioConverter priorityCoverter = (PriorityZalmerioConverter)converter;

			this.id = priorityCoverter.getType();
			this.type = priorityCoverter.getType();
			this.choices = priorityCoverter.getChoices();
			this.updatePattern();
		}
	}
	
	protected void updateName(ZalmerioConverter converter)
	{		
		// Only fills in a default; an existing non-empty name is kept and the converter is not
		// read.
		if(this.name == null || this.name.length() == 0)
		{
			this.name = "Priority";
		}
	}
	
	public void updatePattern() 
	{
		// Example: name "Urgency", no general attributes and choices {"High","Low"} give
		// "{priority" + ":Urgency" + "," + "High;Low" + "}", which is
		// "{priority:Urgency,High;Low}".
		this.zalmerioPattern = "{priority";
		
		if(this.name == null || this.name.length() == 0)
		{
			this.name = "Priority";
		}
		
		this.zalmerioPattern += (":" + this.name);
		
		if(this.generalAttributes != null && this.generalAttributes.length() > 0)
		{
			this.zalmerioPattern += (this.generalAttributes + ";");
		}
		
		this.zalmerioPattern += ",";
		
		// With a null choices array nothing appears between the comma and the closing brace.
		// Choices are joined by semicolons, with none after the last.
		for (int i = 0; this.choices != null && i < this.choices.length; i++) 
		{
			this.zalmerioPattern += this.choices[i];
			
			if(i < this.choices.length - 1)
			{
				this.zalmerioPattern += ";";
			}
		}
		
		this.zalmerioPattern += "}";
	}
	
	public void updatePatternFromMap(Map pattInfoMap)
	{
		super.updatePatternFromMap(pattInfoMap);
		this.updatePattern();
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}	
	
	public String validateFormat()
	{
		String ok = "";
		
		// This checks the raw choicesStr text, not the parsed choices array, and it runs before
		// the parent checks, so this message wins over any parent error.
		if(this.choicesStr == null || this.choicesStr.length() == 0)
		{
			return "Please insert priorites";
		}
		
		String result = super.validateFormat();
		
		if(result != null && result.length() > 0)
		{
			return result;
		}
		
		return ok;
	}
}
