package omega.ui.models;

/**
 * A table model interface.
 */
public interface OTableModel {
	
	/**
	 * This method returns number of columns.
	 * 
	 * @return number of columns.
	 */
	public int getColumnCount();
	
	/**
	 * This method returns name of column.
	 * 
	 * @param columnIndex index of column starting from 0.
	 * @return column name or empty string if index is invalid. 
	 */
	public String getColumnName(int columnIndex);
	
	/**
	 * This method returns number of rows.
	 * 
	 * @return number of rows.
	 */
	public int getRowCount();
	
	/**
	 * This method returns content of row.
	 * 
	 * @param rowIndex index of row starting from 0.
	 * @return row content.
	 */
	public Object[] getRowColumns(int rowIndex);
	
	/**
	 * This method returns the value at rowIndex, columnIndex position.
	 * 
	 * @param rowIndex index of row starting from 0.
	 * @param columnIndex index of column starting from 0.
	 * @return content.
	 */
	public Object getValueAt(int rowIndex, int columnIndex);
	
	/**
	 * This method sets value at rowIndex, columnIndex position.
	 * @param aValue new value.
	 * @param rowIndex row index.
	 * @param columnIndex column index.
	 * 
	 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex); 	
	
	/**
	 * This method sorts the table like sentence (from 'z' to 'a').
	 * @param columnIndex coulmn index  for sorting. 
	 */
	public void sortGreatFirst(int columnIndex);

	/**
	 * This method sorts the table like sentence (from 'a' to 'z').
	 * @param columnIndex coulmn index  for sorting. 
	 */	
	public void sortGreatLast(int columnIndex);
}
