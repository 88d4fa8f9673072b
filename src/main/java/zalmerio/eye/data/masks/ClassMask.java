/*
 * Declares a mask column of type "class", named "Class" unless the name-taking constructor gives
 * another name.
 */
package zalmerio.eye.data.masks;

public class ClassMask extends MaskColumn
{
	private static final long serialVersionUID = 8613707019970285315L;

	public static final String CLASS_MASK_TYPE = "class";
	public static final String DEF_CLASS_COL_NAME = "Class";

	public ClassMask()
	{
		super(CLASS_MASK_TYPE);
		setName(DEF_CLASS_COL_NAME);
	}

	public ClassMask(String name)
	{
		super(CLASS_MASK_TYPE);
		setName(name);
	}
}
