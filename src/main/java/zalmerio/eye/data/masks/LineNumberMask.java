/*
 * Declares a mask column of type "linenumber", named "Line Number" unless the name-taking
 * constructor supplies a different name.
 */
package zalmerio.eye.data.masks;

public class LineNumberMask extends MaskColumn
{
	private static final long serialVersionUID = -8227151456055001982L;

	public static final String LINE_NUMBER_MASK_TYPE = "linenumber";
	public static final String DEF_LINE_NUMBER_COL_NAME = "Line Number";

	public LineNumberMask()
	{
		super(LINE_NUMBER_MASK_TYPE);
		setName(DEF_LINE_NUMBER_COL_NAME);
	}

	public LineNumberMask(String name)
	{
		super(LINE_NUMBER_MASK_TYPE);
		setName(name);
	}
}
