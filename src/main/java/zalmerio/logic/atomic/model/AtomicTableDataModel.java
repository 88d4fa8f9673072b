/*
 * Tabular data model: rows are read by index, and columns have names and classes.
 */
package zalmerio.logic.atomic.model;

public interface AtomicTableDataModel extends AtomicDataModel {
	
	public int getColumnCount();
	
	public String getColumnName( int columnIndex );
	
	public int getRowCount();
	
	public Object[] getRowColumns( int rowIndex );
	
	public Object getValueAt( int rowIndex, int columnIndex );
	
	public Class getColumnClass( int columnIndex );

}
