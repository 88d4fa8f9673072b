package omega.ui.html.table;

import org.apache.ecs.html.TR;

/**
 * This interface describes the behavior of a table row renderer: it creates the row element of the
 * header and of each data row.
 */
public interface ORowRenderer {
	/**
	 * Creates the row that holds the header cells.
	 */
	public TR createHeaderRow();

	/**
	 * Creates the row element of the data row rowIndex.
	 */
	public TR createRow(int rowIndex);

	/**
	 * Creates the row element of the data row rowIndex, whose cell values are columns.
	 */
	public TR createRow(int rowIndex, Object[] columns);

	/**
	 * Whether the data row rowIndex is shown as selected.
	 */
	public boolean isSelectedRow(int rowIndex);
}
