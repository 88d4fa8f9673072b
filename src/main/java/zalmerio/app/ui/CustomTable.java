package zalmerio.app.ui;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * CustomTable.java
 */
public class CustomTable extends JTable {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -5257273307851274021L;

	/**
	 * Creates a default table with no data.
	 */
	public CustomTable() {
		// All constructors only delegate to JTable, so this class behaves as a plain JTable apart
		// from the column span hook.
		super();
	}
	
	/**
	 * Constructs a table of default size with specified model
	 * 
	 * @param dm
	 */
	public CustomTable(TableModel dm) {
		super(dm);
	}
	
	/**
	 * Constructs a table of default size with specified models
	 * 
	 * @param dm
	 * @param cm
	 */
	public CustomTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
	}
	
	/**
	 * Constructs a table of default size with specified models
	 * 
	 * @param dm
	 * @param cm
	 * @param sm
	 */
	public CustomTable(TableModel dm, TableColumnModel cm,
			ListSelectionModel sm) {
		super(dm, cm, sm);
	}
	
	/**
	 * Constructs a table with specified number of rows and columns
	 * 
	 * @param numRows
	 * @param numColumns
	 */
	public CustomTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}
	
	/**
	 * Constructs a table with with vector data and column names
	 * 
	 * @param rowData
	 * @param columnNames
	 */
	public CustomTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
	}
	
	/**
	 * Constructs a table with array data and column names
	 * 
	 * @param rowData
	 * @param columnNames
	 */
	public CustomTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}
	
	/**
	 * Returns col span of default table column
	 * 
	 * @param row
	 * @param col
	 * @return col span
	 */
	public int getColSpan(int row, int col) {
		// Every cell spans exactly one column; subclasses override this to merge cells, and
		// callers should treat the result as at least 1.
		return 1;
	}
}
