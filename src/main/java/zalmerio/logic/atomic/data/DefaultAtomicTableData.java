package zalmerio.logic.atomic.data;

import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;

/**
 * Atomic table data held in memory as a table of values, as computed by a transform function from
 * the cells of another table. Cells that nothing wrote stay null.
 */
public class DefaultAtomicTableData extends AbstractAtomicTableData implements AtomicTableDataModel {

	private static final long serialVersionUID = -1285734101943372556L;

	public static final String COLUMN_NAME_PREFIX = "Column";

	protected Object[][] values;

	/**
	 * @param values the cells, by row then column; null gives an empty table
	 */
	public DefaultAtomicTableData(Object[][] values) {
		this.values = values == null ? new Object[0][0] : values;
	}

	public int getRowCount() {
		return values.length;
	}

	/**
	 * The width of the widest row.
	 */
	public int getColumnCount() {
		int result = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length > result)
				result = values[i].length;
		}
		return result;
	}

	/**
	 * Columns have no names of their own: column 0 is "Column1", column 1 "Column2" and so on.
	 */
	public String getColumnName(int columnIndex) {
		return COLUMN_NAME_PREFIX + (columnIndex + 1);
	}

	public Object[] getRowColumns(int rowIndex) {
		return values[rowIndex];
	}

	/**
	 * A cell outside a shorter row reads as null.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object[] row = values[rowIndex];
		if (row == null || columnIndex >= row.length)
			return null;
		return row[columnIndex];
	}

	/**
	 * The type is taken from the value in row 0, so an empty table or a null cell there gives
	 * null.
	 */
	public Class getColumnClass(int columnIndex) {
		if (values.length == 0)
			return null;
		Object obj = getValueAt(0, columnIndex);
		if (obj == null)
			return null;
		else
			return obj.getClass();
	}

	/**
	 * Copies every non-null cell of another table into this one, growing this table when the
	 * other is larger; cells the other leaves null keep their value here. Other data is ignored.
	 */
	public void merge(DataModel model) {
		if (!(model instanceof AtomicTableDataModel) || model == this)
			return;
		AtomicTableDataModel other = (AtomicTableDataModel) model;
		int rows = Math.max(getRowCount(), other.getRowCount());
		int cols = Math.max(getColumnCount(), other.getColumnCount());
		Object[][] merged = new Object[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				Object value = null;
				if (i < other.getRowCount() && j < other.getColumnCount())
					value = other.getValueAt(i, j);
				if (value == null && i < getRowCount())
					value = getValueAt(i, j);
				merged[i][j] = value;
			}
		}
		values = merged;
	}
}
