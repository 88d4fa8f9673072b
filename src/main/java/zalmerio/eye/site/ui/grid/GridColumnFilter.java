package zalmerio.eye.site.ui.grid;

/**
 * Filter on one column of a grid table: a row passes when the value of the row in that column is
 * accepted for the filter data.
 */
public abstract class GridColumnFilter
{
	protected int column = -1;

	/**
	 * Whether the value passes the filter for the given filter data.
	 */
	public abstract boolean accept(GridValue value, Object filterData);

	/**
	 * Tests the value at the row (a visible row position) in the column of this filter.
	 */
	public boolean accept(GridTableModel model, int row, Object filterData)
	{
		return accept(model.getValueAt(row, column), filterData);
	}

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}
}
