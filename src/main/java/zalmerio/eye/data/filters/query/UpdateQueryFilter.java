/*
 * Pairs a query filter with an int action type that says how the filter should update a query,
 * with the codes 1 to 8 naming the actions. The no-argument constructor leaves the filter null and
 * the action at REPLACE_ACTION_TYPE, while the other constructor sets both fields.
 */
package zalmerio.eye.data.filters.query;

public class UpdateQueryFilter
{
	public final static int APPEND_AND_ACTION_TYPE = 1;
	public final static int APPEND_OR_ACTION_TYPE = 2;
	public final static int APPEND_NOT_ACTION_TYPE = 3;
	public final static int REPLACE_ACTION_TYPE = 4;
	public final static int DRILL_DOWN_ACTION_TYPE = 5;
	public final static int ZOOM_IN_ACTION_TYPE = 6;
	public final static int CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE = 7;
	public final static int OVERRIDE_ACTION_TYPE = 8;
	/**
	 * Boxed Integer forms exist only for codes 1 to 6; CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE and
	 * OVERRIDE_ACTION_TYPE have none.
	 */
	public static final Integer APPEND_AND_ACTION_TYPE_INTEGER = new Integer(APPEND_AND_ACTION_TYPE);
	public static final Integer APPEND_OR_ACTION_TYPE_INTEGER = new Integer(APPEND_OR_ACTION_TYPE);
	public static final Integer APPEND_NOT_ACTION_TYPE_INTEGER = new Integer(APPEND_NOT_ACTION_TYPE);
	public static final Integer REPLACE_ACTION_TYPE_INTEGER = new Integer(REPLACE_ACTION_TYPE);
	public static final Integer DRILL_DOWN_ACTION_TYPE_INTEGER = new Integer(DRILL_DOWN_ACTION_TYPE);
	public static final Integer ZOOM_IN_ACTION_TYPE_INTEGER = new Integer(ZOOM_IN_ACTION_TYPE);

	protected AbstractQueryFilter updateQueryFilter = null;
	/**
	 * The constructor and setter do not check this value against the constants, so any int is
	 * accepted.
	 */
	protected int actionType = REPLACE_ACTION_TYPE;

	public UpdateQueryFilter()
	{
		
	}
	public UpdateQueryFilter(AbstractQueryFilter updateQueryFilter, int actionType)
	{
		this.updateQueryFilter = updateQueryFilter;
		this.actionType = actionType;
	}
	
	public int getActionType() 
	{
		return actionType;
	}
	public void setActionType(int actionType) 
	{
		this.actionType = actionType;
	}
	public AbstractQueryFilter getUpdateQueryFilter()
	{
		return updateQueryFilter;
	}
	public void setUpdateQueryFilter(AbstractQueryFilter updateQueryFilter)
	{
		this.updateQueryFilter = updateQueryFilter;
	}
}
