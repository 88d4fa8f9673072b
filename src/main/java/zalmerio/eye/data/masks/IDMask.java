/*
 * Declares a mask column of type "id", named "ID" unless the name-taking constructor gives another
 * name.
 */
package zalmerio.eye.data.masks;

public class IDMask extends MaskColumn
{
	private static final long serialVersionUID = -952465189240600107L;

	public static final String ID_MASK_TYPE = "id";
	public static final String DEF_ID_COL_NAME = "ID";

	public IDMask()
	{
		super(ID_MASK_TYPE);
		setName(DEF_ID_COL_NAME);
	}

	public IDMask(String name)
	{
		super(ID_MASK_TYPE);
		setName(name);
	}
}
