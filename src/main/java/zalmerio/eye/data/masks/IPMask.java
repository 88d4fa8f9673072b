/*
 * Declares an IP mask column of type "ip" unless a type is passed in, named "IP" either way; it
 * sorts with string comparators and reports false for default use in similarity.
 */
package zalmerio.eye.data.masks;

import java.util.Comparator;

import zalmerio.eye.data.comparators.StringComparatorGreatFirst;
import zalmerio.eye.data.comparators.StringComparatorGreatLast;

public class IPMask extends MaskColumn
{
	private static final long serialVersionUID = -1265017153108637081L;

	public static final String IP_MASK_TYPE = "ip";
	public static final String DEF_IP_COL_NAME = "IP";

	public IPMask()
	{
		super(IP_MASK_TYPE);
		setName(DEF_IP_COL_NAME);
	}

	public IPMask(String type)
	{
		super(type);
		setName(DEF_IP_COL_NAME);
	}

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

	public boolean getDefaultUseInSimilarity()
	{
		return false;
	}
}
