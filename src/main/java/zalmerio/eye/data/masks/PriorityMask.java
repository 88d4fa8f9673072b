/*
 * Priority column: a choice column of type "priority", named "Priority" unless another name is
 * given. Its choice list comes from the constructor, null for the no-argument form, and its choice
 * tag name is "Priority".
 */
package zalmerio.eye.data.masks;

public class PriorityMask extends ChoiceMask
{
	private static final long serialVersionUID = 1866486409450702964L;

	public static final String PRIORITY_TAG = "Priority";
	public static final String PRIOR_MASK_TYPE = "priority";
	public static final String DEF_PRIOR_COL_NAME ="Priority";

	public PriorityMask()
	{
		this(null);
	}
	
	public PriorityMask(String priorities[])
	{
		this(priorities, DEF_PRIOR_COL_NAME);
	}

	public PriorityMask(String priorities[], String columnName)
	{
		super(PRIOR_MASK_TYPE, priorities);
		setName(columnName);
	}

	public String[] getPriorities()
	{
		return choices;
	}

	protected String getChoiceTagName()
	{
		return PRIORITY_TAG;
	}

	
}
