package zalmerio.app.views.widgets.table;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that can show its rows sorted by one column, as the ZalmerioTableHeader asks. The
 * subclass gives the values in its own (model) row order through getRealValueAt; getValueAt reads
 * them in the sorted (view) order. A column can be sorted when getColumnComparator gives a
 * comparator for its values.
 */
public abstract class ZalmerioTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 3140912567284937716L;

	/**
	 * The sorted column, -1 when the rows are in model order.
	 */
	protected int sortedColumn = -1;

	protected boolean ascending = true;

	/**
	 * View row to model row; null when not sorted.
	 */
	protected int[] rowsIndex = null;

	/**
	 * The value at a model row.
	 */
	public abstract Object getRealValueAt(int row, int col);

	public Object getValueAt(int row, int col) {
		return getRealValueAt(getRowIndexToModel(row), col);
	}

	/**
	 * The model row shown at a view row. Rows added after the last sort keep their own index.
	 */
	public int getRowIndexToModel(int row) {
		int[] index = rowsIndex;
		if (index == null || row < 0 || row >= index.length) {
			return row;
		}
		return index[row];
	}

	/**
	 * The number of text lines of a cell's value (lines end with "\n", "\r\n" or "\r"); 0 for an
	 * empty cell.
	 */
	public int getRowsNumbers(int row, int col) {
		Object value = getValueAt(row, col);
		if (value == null) {
			return 0;
		}
		String text = value.toString();
		if (text.length() == 0) {
			return 0;
		}
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines++;
			} else if (c == '\r') {
				lines++;
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
			}
		}
		return lines;
	}

	/**
	 * The mouse cursor over a cell; the default cursor unless a subclass marks cells (such as
	 * links) with another.
	 */
	public Cursor getCursor(int row, int col) {
		return Cursor.getDefaultCursor();
	}

	/**
	 * The comparator (in ascending order) of the values of a column; null, the default, when the
	 * column cannot be sorted.
	 */
	public Comparator getColumnComparator(int column) {
		return null;
	}

	public boolean isSortingColumn(int column) {
		return getColumnComparator(column) != null;
	}

	public boolean isColumnSorted(int column) {
		return column >= 0 && sortedColumn == column;
	}

	public boolean isAscending() {
		return ascending;
	}

	/**
	 * Sorts the rows by the values of a column; a column without a comparator leaves the order as
	 * it is. Null values come last in either direction, and equal values keep their model order.
	 */
	public void sortByColumn(final int column, boolean ascending) {
		final Comparator comparator = getColumnComparator(column);
		if (comparator == null) {
			return;
		}
		int rows = getRowCount();
		final Object[] values = new Object[rows];
		Integer[] order = new Integer[rows];
		for (int i = 0; i < rows; i++) {
			values[i] = getRealValueAt(i, column);
			order[i] = Integer.valueOf(i);
		}
		final int direction = ascending ? 1 : -1;
		Arrays.sort(order, new Comparator() {
			public int compare(Object o1, Object o2) {
				Object v1 = values[((Integer) o1).intValue()];
				Object v2 = values[((Integer) o2).intValue()];
				if (v1 == null || v2 == null) {
					return v1 == v2 ? 0 : (v1 == null ? 1 : -1);
				}
				return direction * comparator.compare(v1, v2);
			}
		});
		int[] index = new int[rows];
		for (int i = 0; i < rows; i++) {
			index[i] = order[i].intValue();
		}
		this.rowsIndex = index;
		this.sortedColumn = column;
		this.ascending = ascending;
		sortChanged();
	}

	/**
	 * Back to model order.
	 */
	public void clearSorting() {
		rowsIndex = null;
		sortedColumn = -1;
		ascending = true;
		sortChanged();
	}

	/**
	 * Called after the order changed; tells the table its rows changed.
	 */
	protected void sortChanged() {
		fireTableDataChanged();
	}
}
