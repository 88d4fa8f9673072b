/*
 * Converter for a column whose values come from a fixed list of choices, exposed as a ChoiceMask.
 * setData keeps the raw text, lets the base class take its part, and splits the rest on ';' into
 * the choice list; createDataPattern writes that list back after the base pattern.
 */
package zalmerio.eye.admin.converters;

import java.util.StringTokenizer;

import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;

public class ChoiceZalmerioConverter extends ZalmerioConverter
{
	
	protected String[] choices;
	
	public ChoiceZalmerioConverter()
	{
		this(new String[0]);	
	}
	
	public ChoiceZalmerioConverter(String[] choices)
	{
		// A null array is replaced by an empty one, so the other methods never see null choices.
		this.choices = choices;	
		if (this.choices == null)
		   this.choices = new String[0];
	}
  	
  public String getPattern()
  {
	return "{"+column_index +"}";
  }
  
   protected String createDataPattern()
  {
	  StringBuffer result = new StringBuffer(super.createDataPattern());
	  // Choices follow the base pattern after a comma; base "x" with choices a and b gives
	  // "x,a;b", and an empty base gives just "a;b".
	  if (result.length()>0) result.append(",");
	  for (int i = 0; i < choices.length; i++)
	  {
		  result.append(choices[i]);
		  if (i < choices.length - 1)
		    result.append(";");
	  }
	  
	  return result.toString();
  }
  
  public void setData(String data)
  {
	  // Null or empty data leaves the current choices unchanged.
	  if ((data!=null)&&(data.length()>0))
	  {
		 setDataPattern(data);
		 data = updateBasicData(data);
		 parseData(data);
	  }
  }
  
  protected void parseData(String data)
  {
		 // Tokens are not trimmed and empty segments are dropped: "a; b;;c" gives "a", " b", "c".
		 StringTokenizer tokens = new StringTokenizer(data, ";");
		 int num = tokens.countTokens();
		 choices = new String[num];
		 for (int i = 0; i < num; i++)
			 choices[i] = tokens.nextToken();
  }

  public String getType()
  {
	  return "choice";
  }

  public MaskColumn getMaskColumn()
  {
	  ChoiceMask mask = new ChoiceMask(choices);
	  updateColumnName(mask);
	  return mask;
  }

public String[] getChoices() {
	return choices;
}

public void setChoices(String[] choices) {
	this.choices = choices;
}
    
}
