/*
 * Holds a snapshot of a result set's column names and SQL type codes, taken from JDBC metadata by
 * updateWithMetaData and read back through zero-based accessors. Before any update both arrays are
 * empty, so getColumnCount returns 0.
 */
package zalmerio.eye.media.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ZalmerioResultSetMetaData {
	
	protected String[] columnNames = new String[0];
	
	protected int[] columnTypes = new int[0];
	
	public ZalmerioResultSetMetaData() {
		super();
	}
	
	public void updateWithMetaData(ResultSetMetaData metaData) throws SQLException {
		int size = metaData.getColumnCount();
		int[] newColumnTypes = new int[size];
		String[] newColumnNames = new String[size];
		// JDBC columns are numbered from 1, so column i+1 lands in slot i; for three columns, JDBC
		// columns 1..3 fill indices 0..2.
		for (int i = 0; i < size; i++) {
			newColumnTypes[i] = metaData.getColumnType(i+1);
			newColumnNames[i] = metaData.getColumnName(i+1);
		}
		// The fields are replaced only after the loop, so an SQLException partway through leaves
		// the previous snapshot intact.
		columnNames = newColumnNames;
		columnTypes = newColumnTypes;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public int[] getColumnTypes() {
		return columnTypes;
	}

	public int getColumnCount() {
		return (columnTypes == null) ? 0 : columnTypes.length;
	}

	// index is zero-based, unlike ResultSetMetaData
	public int getColumnType(int index) {
		return columnTypes[index];
	}

	public String getColumnName(int index) {
		return columnNames[index];
	}

}
