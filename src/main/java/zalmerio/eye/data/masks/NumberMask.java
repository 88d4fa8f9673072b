/*
 * Number column whose format can round values to a configured number of fraction digits; it sorts
 * with the number comparator classes and is left out of similarity by default.
 */
package zalmerio.eye.data.masks;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.NumberComparatorGreatFirst;
import zalmerio.eye.data.comparators.NumberComparatorGreatLast;

public class NumberMask extends MaskColumn
{

	private static final long serialVersionUID = 1507436994388702920L;

	public static final String NUM_MASK_TYPE = "number";

	public static final String DEF_NUM_COL_NAME ="Number";

	public static final String MAXIMUM_FRACTION_DIGITS_ATT = "maximumFractionDigits"; 

	private static Logger log = Logger.getLogger(NumberMask.class);
	
	/**
	 * -1 means no rounding; only the maximumFractionDigits attribute changes it.
	 */
	private int maximumFractionDigits = -1;
	
	NumberFormat nf = NumberFormat.getNumberInstance();

	public NumberMask()
	{
		super(NUM_MASK_TYPE);
		setName(DEF_NUM_COL_NAME);
	}

	public Comparator getComparator(boolean ascend)
	{
		if (ascend)
		{
			return new NumberComparatorGreatLast();
		}
		else
		{
			return new NumberComparatorGreatFirst();
		}
	}

	/**
	 * With -1 a Date becomes its epoch milliseconds as a string and anything else is returned as
	 * is. Otherwise the value's toString is parsed as a Double and formatted by the default-locale
	 * NumberFormat, e.g. 2 digits turns "3.14159" into "3.14". Any failure, such as "abc" or null,
	 * returns the input unchanged.
	 */
	public Object format(Object obj)
	{
		try
		{
			if (maximumFractionDigits==-1)
			{
				if (obj instanceof Date)
				{
					Long number = new Long(((Date) obj).getTime());
					return number.toString(); 
				}
				return obj;
			}
			if (obj instanceof Date)
			{
				Double number = new Double(((Date) obj).getTime());
				nf.setMaximumFractionDigits(maximumFractionDigits);
				return nf.format(number);
			}
			Double number = new Double(obj.toString());
			nf.setMaximumFractionDigits(maximumFractionDigits);
			return nf.format(number);
			
		} catch (Exception e)
		{
			return obj;
		}
	}
	
	
	
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		String mfd = elem.getAttribute(MAXIMUM_FRACTION_DIGITS_ATT);  
		
		// An unparsable value is logged and the previous setting kept.
		if (mfd!=null && mfd.length()>0)
		{
			try
			{
				 maximumFractionDigits = Integer.parseInt(mfd);
			} catch (Exception e)
			{
				log.error("Failed to read maximum fraction digits "+mfd, e); 
			}
		}
		
	}

	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		// Written even when -1, which reads back as no rounding.
		e.setAttribute(MAXIMUM_FRACTION_DIGITS_ATT, String.valueOf(maximumFractionDigits));
		
		return e;
	}	
	
	
	
	
	
	
	public boolean getDefaultUseInSimilarity()
	{
		return false;
	}
}
