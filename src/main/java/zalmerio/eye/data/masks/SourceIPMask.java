/*
 * Source IP column of type "sourceip" with default name "SourceIP"; the one-argument constructor
 * takes another type but keeps that name.
 */
package zalmerio.eye.data.masks;

public class SourceIPMask extends IPMask
{

	private static final long serialVersionUID = 562001179536326118L;
	public static final String SRC_IP_MASK_TYPE = "sourceip";
	public static final String DEF_SRC_IP_COL_NAME ="SourceIP"; 

	public SourceIPMask()
	{
		super(SRC_IP_MASK_TYPE);
		setName(DEF_SRC_IP_COL_NAME);
	}

	public SourceIPMask(String type)
	{
		super(type);
		setName(DEF_SRC_IP_COL_NAME);
	}

	
	
}
