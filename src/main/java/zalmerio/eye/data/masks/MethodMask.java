/*
 * Column of type "method", named "Method" unless a name is passed, which inherits all parsing,
 * formatting and comparison from MaskColumn.
 */
package zalmerio.eye.data.masks;

public class MethodMask extends MaskColumn
{

	private static final long serialVersionUID = 7232075545023467016L;
	public static final String METHOD_MASK_TYPE = "method";
	public static final String DEF_METHOD_COL_NAME ="Method";

	public MethodMask()
	{
		super(METHOD_MASK_TYPE);
		setName(DEF_METHOD_COL_NAME);
	}

	public MethodMask(String name)
	{
		super(METHOD_MASK_TYPE);
		setName(name);
	}

	
	
}
