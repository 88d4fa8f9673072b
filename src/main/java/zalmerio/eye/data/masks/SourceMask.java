/*
 * Column of type "source", or a given type, named "Source", which sorts with string comparators
 * and is left out of similarity by default.
 */
package zalmerio.eye.data.masks;

import java.util.Comparator;

import zalmerio.eye.data.comparators.StringComparatorGreatFirst;
import zalmerio.eye.data.comparators.StringComparatorGreatLast;

public class SourceMask extends MaskColumn
{

	private static final long serialVersionUID = -1265017153108637081L;
	public static final String SOURCE_MASK_TYPE = "source";
	public static final String DEF_SOURCE_COL_NAME ="Source"; 

	public SourceMask()
	{
		super(SOURCE_MASK_TYPE);
		setName(DEF_SOURCE_COL_NAME);
	}

	public SourceMask(String type)
	{
		super(type);
		setName(DEF_SOURCE_COL_NAME);
	}

	/**
	 * Replaces the shared default comparators with a fresh string comparator on each call, chosen
	 * by direction.
	 */
	public Comparator getComparator(boolean ascend)
	{
		if (ascend)
		{
			return new StringComparatorGreatLast();
		}
		else
		{
			return new StringComparatorGreatFirst();
		}
	}
	
	
	/**
	 * False here keeps a column without a useInSimilarity attribute out of similarity, through
	 * both the field initializer and the setConfiguration default.
	 */
	public boolean getDefaultUseInSimilarity()
	{
		return false;
	}	
	
}
