/*
 * Converter for a class column that keeps an integer precision specifier, parsed from the data
 * text and written back as the data pattern, and exposes a ClassMask.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.ClassMask;
import zalmerio.eye.data.masks.MaskColumn;

public class ClassZalmerioConverter extends ZalmerioConverter
{
      protected int precision_specifier;

    public ClassZalmerioConverter()
	{
		this(0);
	}
	
	
	public ClassZalmerioConverter(int precision_specifier)
	{
		this.precision_specifier = precision_specifier;
	}
	
    public String getPattern()
    {
		return "{"+column_index +"}";
	}
	
	public void setData(String data)
	{
		// Null data leaves the precision unchanged; a non-empty remainder that is not an integer
		// makes parseInt throw NumberFormatException.
		if (data == null) return;
		setDataPattern(data);
		data = data.trim();
		data = updateBasicData(data);
		if ((data!=null)&&(data.length()>0))
		{
			precision_specifier = Integer.parseInt(data);
		}
	}
	
	public String getDataPattern()
	{
		// The pattern is only the precision number, e.g. "0" by default, without any base-class
		// part.
		return String.valueOf(precision_specifier);
	}


	public String getType() {
		return "class";
	}


	public MaskColumn getMaskColumn() {
		ClassMask mask = new ClassMask("Class");
		updateColumnName(mask);		
		return mask;
	}
    
}
