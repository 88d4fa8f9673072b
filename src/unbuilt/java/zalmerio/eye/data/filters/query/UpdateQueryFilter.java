/*
 * Pairs a query filter with an action type that says how it should be applied to an existing
 * query. The action constants are plain ints compared by value; NotQueryFilter, for one, checks
 * for the where-to-simple action and then casts the object to its converter subclass. A new
 * instance defaults to replace.
 */
package zalmerio.eye.data.filters.query;

public class UpdateQueryFilter
{
	public static final int APPEND_AND_ACTION_TYPE = 1;
	public static final int APPEND_OR_ACTION_TYPE = 2;
	public static final int APPEND_NOT_ACTION_TYPE = 3;
	public static final int REPLACE_ACTION_TYPE = 4;
	public static final int DRILL_DOWN_ACTION_TYPE = 5;
	public static final int ZOOM_IN_ACTION_TYPE = 6;
	public static final int CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE = 7;
	public static final int OVERRIDE_ACTION_TYPE = 8;

	/**
	 * Boxed copies exist only for the first six actions; where-to-simple and override have none.
	 */
	public static final Integer APPEND_AND_ACTION_TYPE_INTEGER = Integer.valueOf(APPEND_AND_ACTION_TYPE);
	public static final Integer APPEND_OR_ACTION_TYPE_INTEGER = Integer.valueOf(APPEND_OR_ACTION_TYPE);
	public static final Integer APPEND_NOT_ACTION_TYPE_INTEGER = Integer.valueOf(APPEND_NOT_ACTION_TYPE);
	public static final Integer REPLACE_ACTION_TYPE_INTEGER = Integer.valueOf(REPLACE_ACTION_TYPE);
	public static final Integer DRILL_DOWN_ACTION_TYPE_INTEGER = Integer.valueOf(DRILL_DOWN_ACTION_TYPE);
	public static final Integer ZOOM_IN_ACTION_TYPE_INTEGER = Integer.valueOf(ZOOM_IN_ACTION_TYPE);


	protected AbstractQueryFilter updateQueryFilter = null;
	/**
	 * Nothing checks that actionType is one of the constants above.
	 */
	protected int actionType = REPLACE_ACTION_TYPE;

	public UpdateQueryFilter(){}

	public UpdateQueryFilter(AbstractQueryFilter updateQueryFilter, int actionType){
		this.updateQueryFilter = updateQueryFilter;
		this.actionType = actionType;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}


	public AbstractQueryFilter getUpdateQueryFilter() {
		return updateQueryFilter;
	}

	public void setUpdateQueryFilter(AbstractQueryFilter updateQueryFilter) {
		this.updateQueryFilter = updateQueryFilter;
	}
}
