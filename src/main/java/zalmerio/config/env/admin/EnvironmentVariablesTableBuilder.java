/*
 * Edits an environment variables table through a detached set of fields. updateFromTable copies
 * the bound table's properties in, the column and row operations change them, and updateBuilder
 * writes them back. Column operations keep the header row, the data rows in the row list and the
 * key column positions in step. Because key columns are tracked by position, each column insert,
 * move or removal either shifts the stored positions or records key column names first and looks
 * their positions up again afterwards. Row lookup and removal compare the key that each row builds
 * from those positions.
 */
package zalmerio.config.env.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTable;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow;
import zalmerio.eye.util.ZalmerioUtil;

public class EnvironmentVariablesTableBuilder {

	private EnvironmentVariablesTable table;
	private String name;
	private String displayName;
	private String description;
	private String category;
	private EnvironmentVariablesTableRow headerRow;
	/**
	 * Positions of the key columns within the header row. addColumn and updateColumn sort the
	 * array after adding to it, and null means no key columns have been set.
	 */
	private int[] keyColumnsIndices;
	private List<EnvironmentVariablesTableRow> rows;
	private boolean system = false;
	/**
	 * Starts as an empty set, but setSystemKeys can replace it with null, which isSystemKey
	 * tolerates.
	 */
	private HashSet<String> systemKeys = new HashSet<String>();
	
	public EnvironmentVariablesTableBuilder() {
		super();

	}

	/**
	 * Copies every property of the bound table into the builder. When no table is set it does
	 * nothing, and the current values stay.
	 */
	public void updateFromTable() {
		if( table != null ) {
			setName(table.getName());
			setDisplayName(table.getDisplayName());
			setDescription(table.getDescription());
			setCategory(table.getCategory());
			setHeaderRow(table.getHeaderRow());
			setKeyColumnsIndices(table.getKeyColumnsIndices());
			setRows(table.getRows());
			setSystem(table.isSystem());
			setSystemKeys(table.getSystemKeys());
		}
	}
	
	public void updateBuilder() {
		updateTable();
	}

	/**
	 * Requires a table to be set, or the first setter call throws a NullPointerException. A
	 * missing name is generated from displayName before writing, so the builder's own name field
	 * keeps the generated value as well.
	 */
	protected void updateTable() {
		if (name == null)
			name = ZalmerioUtil.generateID(displayName);
		table.setName(name);
		table.setDisplayName(displayName);
		table.setDescription(description);
		table.setCategory(category);
		table.setHeaderRow(headerRow);
		table.setKeyColumnsIndices(keyColumnsIndices);
		table.setRows(rows);
		table.setSystem(system);
		table.setSystemKeys(systemKeys);
	}

	public EnvironmentVariablesTable getTable() {
		return table;
	}

	public void setTable(EnvironmentVariablesTable table) {
		this.table = table;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public EnvironmentVariablesTableRow getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(EnvironmentVariablesTableRow headerRow) {
		this.headerRow = headerRow;
	}

	public boolean isColumnExists(String name) {
		return isColumnExists(name, -1);
	}

	/**
	 * Matches header values without regard to case. A match at ignoreIndex is skipped, and -1
	 * skips nothing. Example: header {"Host","Port"} with name "port" and ignoreIndex 1 gives
	 * false, because the only match is the ignored position.
	 */
	public boolean isColumnExists(String name, int ignoreIndex) {
		if (headerRow != null && name != null) {
			String[] columnNames = headerRow.getValues();
			if (columnNames != null) {
				name = name.toLowerCase();
				for (int i = 0; i < columnNames.length; i++) {
					if (name.equals(columnNames[i].toLowerCase())) {
						if (ignoreIndex == -1 || i != ignoreIndex)
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Names that already exist, in any case, are ignored. The column's position is read back after
	 * insertion because addColumnToRow moves an out-of-range index to the end.
	 */
	public void addColumn(String name, int index, boolean isKeyColumn) {
		if (name != null && !isColumnExists(name)) {
			if (headerRow == null)
				headerRow = new EnvironmentVariablesTableRow();
			addColumnToRow(headerRow, index, name);
			int position = headerRow.getIndexByValue(name);
			if (rows != null) {
				for (int i = 0; i < rows.size(); i++) {
					addColumnToRow(rows.get(i), index, "");
				}
			}
			if (keyColumnsIndices != null) {
				// Key positions at or after the new column move right by one. Example: keys {1,3}
				// with an insert at 2 become {1,4}.
				int[] shiftedKeyColumnIndices = keyColumnsIndices.clone();
				for (int i = 0; i < shiftedKeyColumnIndices.length; i++) {
					if (shiftedKeyColumnIndices[i] >= position)
						shiftedKeyColumnIndices[i]++;
				}
				keyColumnsIndices = shiftedKeyColumnIndices;
			}
			// Appends the new position and sorts the array. Example: {1,4} plus 2 gives {1,2,4}.
			if (isKeyColumn) {
				int[] oldKeyColumnIndices = keyColumnsIndices == null ? new int[0] : keyColumnsIndices;
				int[] newKeyColumnIndices = new int[oldKeyColumnIndices.length + 1];
				System.arraycopy(oldKeyColumnIndices, 0, newKeyColumnIndices, 0, oldKeyColumnIndices.length);
				newKeyColumnIndices[newKeyColumnIndices.length - 1] = position;
				Arrays.sort(newKeyColumnIndices);
				keyColumnsIndices = newKeyColumnIndices;
			}
		}
	}

	/**
	 * A negative index or one past the end appends the value. Example: {"a","b"} with index 1 and
	 * value "" gives {"a","","b"}, and index 5 gives {"a","b",""}.
	 */
	private void addColumnToRow(EnvironmentVariablesTableRow row, int index, String value) {
		String[] existingValues = row.getValues();
		String[] newValues = new String[existingValues.length + 1];
		if (index < 0 || index > existingValues.length)
			index = existingValues.length;

		int pointer = 0;
		for (int i = 0; i < newValues.length; i++) {
			if (i == index) {
				newValues[i] = value;
			} else {
				newValues[i] = existingValues[pointer++];
			}
		}
		row.setValues(newValues);
	}

	public int getColumnIndex(String name) {
		if (headerRow != null)
			return headerRow.getIndexByValue(name);
		return -1;
	}

	/**
	 * Reports whether dropping index from the key set keeps row keys unique. It is true when there
	 * are no keys or rows, or when index is not a key. It is false when index is the only key.
	 * Otherwise each row's key is built from the remaining positions, and the first repeat fails
	 * the check. Example: keys {0,1} and rows ("a","x") and ("a","y") give "a" twice once 1 is
	 * dropped, so the result is false.
	 */
	public boolean canRemoveKeyColumn(int index) {

		if (keyColumnsIndices == null || rows == null || rows.size() == 0) {
			return true;
		}

		if (!isKeyColumn(index)) {
			return true;
		}

		if (keyColumnsIndices.length == 1) {
			return false;
		}

		int[] newKeyColumnsIndices = new int[keyColumnsIndices.length - 1];
		int pointer = 0;
		for (int i = 0; i < keyColumnsIndices.length; i++) {
			if (keyColumnsIndices[i] != index)
				newKeyColumnsIndices[pointer++] = keyColumnsIndices[i];
		}

		HashSet<String> newKeys = new HashSet<String>();
		for (int i = 0; i < rows.size(); i++) {
			EnvironmentVariablesTableRow row = rows.get(i);
			String key = row.getKey(newKeyColumnsIndices);
			if (newKeys.contains(key))
				return false;
			newKeys.add(key);
		}

		return true;
	}

	/**
	 * Renames the column found under columnKey to name, swaps it into index (-1 means last) and
	 * sets whether it is a key. Key columns are recorded by name before anything moves, with the
	 * renamed one under its new name, so their positions can be looked up after the swap.
	 */
	public void updateColumn(String columnKey, String name, int index, boolean isKeyColumn) {

		if (columnKey == null || name == null) {
			return;
		}

		int index0 = getColumnIndex(columnKey);
		boolean isKeyColumn0 = isKeyColumn(index0);

		List<String> keyColumnsNames = null;
		if (keyColumnsIndices != null && headerRow != null) {
			for (int i = 0; i < keyColumnsIndices.length; i++) {
				int keyColumnIndex = keyColumnsIndices[i];
				String columnName = headerRow.getValueByIndex(keyColumnIndex);
				if (columnName != null) {
					if (keyColumnsNames == null)
						keyColumnsNames = new ArrayList<String>();
					keyColumnsNames.add(columnName.equals(columnKey) ? name : columnName);
				}
			}
		}

		if (headerRow != null) {
			headerRow.setValue(name, index0);
			// -1 is turned into the last position of the renamed header.
			if (index == -1) {
				if (headerRow.getValues() == null)
					index = 0;
				else
					index = headerRow.getValues().length - 1;
			}
		}
		
		// Columns are swapped, not shifted. The column at index0 and the one at index exchange
		// places in the header and in every row.
		boolean positionHasChanged = index0 != index; 
		boolean isKeyColumnHasChanged = isKeyColumn0 != isKeyColumn;
		if (positionHasChanged) {
			if (headerRow != null) {
				switchColumnsInRow(headerRow, index0, index);
			}
			if (rows != null) {
				for (int i = 0; i < rows.size(); i++) {
					switchColumnsInRow(rows.get(i), index0, index);
				}
			}
		}
		
		// Key positions are rebuilt only when the table already has key columns and either the
		// position or the key flag changed.
		if (keyColumnsIndices != null && keyColumnsNames != null && (positionHasChanged || isKeyColumnHasChanged)) {
			int numberOfKeyColumns = keyColumnsIndices.length;
			if (isKeyColumnHasChanged) {
				if (isKeyColumn) {
					numberOfKeyColumns++;
					keyColumnsNames.add(name);
				} else {
					numberOfKeyColumns--;
				}
			}

			int[] newKeyColumnsIndices = new int[numberOfKeyColumns];
			int pointer = 0;
			for (int i = 0; i < keyColumnsNames.size(); i++) {
				String columnName = keyColumnsNames.get(i);
				// A column that stops being a key is skipped, which fills the slot that was taken
				// off the count. The other names are looked up in the swapped header. Example:
				// with key "Host" at 0, swapping it with "Port" at 1 gives keys {1}.
				if (!columnName.equals(name) || isKeyColumn) {
					int columnIndex = headerRow.getIndexByValue(columnName); 
					if (columnIndex >= 0) {
						newKeyColumnsIndices[pointer++] = columnIndex;
					}
				}
			}

			Arrays.sort(newKeyColumnsIndices);
			keyColumnsIndices = newKeyColumnsIndices;
		}
	}

	/**
	 * Returns without change for a null or empty row, or when either index is out of range for
	 * that row. Example: {"a","b","c"} with 0 and 2 gives {"c","b","a"}.
	 */
	private void switchColumnsInRow(EnvironmentVariablesTableRow row, int index1, int index2) {
		String[] existingValues = row.getValues();

		if (existingValues == null)
			return;
		if (existingValues.length <= 0)
			return;
		if (index1 < 0 || index1 >= existingValues.length || index2 < 0 || index2 >= existingValues.length)
			return;

		int min = Math.min(index1, index2);
		int max = Math.max(index1, index2);

		String[] newValues = new String[existingValues.length];
		String t = null;
		for (int i = 0; i < newValues.length; i++) {
			if (i == min) {
				t = existingValues[min];
				newValues[i] = existingValues[max];
			} else if (i == max) {
				newValues[i] = t;
			} else {
				newValues[i] = existingValues[i];
			}
		}

		row.setValues(newValues);
	}

	/**
	 * Returns true only when the column was found and removed. Names of the remaining key columns
	 * are taken before removal and looked up afterwards, so positions after the removed column
	 * drop by one. Example: header {"A","B","C"} with keys {0,2}: removing "B" gives {0,1}.
	 */
	public boolean removeColumn(String name) {
		if (name != null && isColumnExists(name) && headerRow != null) {
			int index = headerRow.getIndexByValue(name);
			if (index >= 0) {

				List<String> newKeyColumnIndicesNames = null;
				if (keyColumnsIndices != null) {
					for (int i = 0; i < keyColumnsIndices.length; i++) {
						if (keyColumnsIndices[i] != index) {
							String keyColumnName = headerRow.getValueByIndex(keyColumnsIndices[i]);
							if (newKeyColumnIndicesNames == null)
								newKeyColumnIndicesNames = new ArrayList<String>();
							newKeyColumnIndicesNames.add(keyColumnName);
						}
					}
				}

				removeRowColumn(headerRow, index);
				if (rows != null) {
					for (int i = 0; i < rows.size(); i++) {
						removeRowColumn(rows.get(i), index);
					}
				}

				if (newKeyColumnIndicesNames != null) {
					int[] newKeyColumnsIndices = new int[newKeyColumnIndicesNames.size()];
					for (int i = 0; i < newKeyColumnIndicesNames.size(); i++) {
						String columnName = newKeyColumnIndicesNames.get(i);
						int keyIndex = getColumnIndex(columnName);
						if (keyIndex >= 0)
							newKeyColumnsIndices[i] = keyIndex;
					}
					keyColumnsIndices = newKeyColumnsIndices;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Copies every value except the one at columnIndex into an array that is one shorter.
	 */
	private void removeRowColumn(EnvironmentVariablesTableRow row, int columnIndex) {
		String[] existingColumnNames = row.getValues();
		String[] newColumnNames = new String[existingColumnNames.length - 1];

		int pointer = 0;
		for (int i = 0; i < existingColumnNames.length; i++) {
			if (i != columnIndex)
				newColumnNames[pointer++] = existingColumnNames[i];
		}
		row.setValues(newColumnNames);
	}

	public int[] getKeyColumnsIndices() {
		return keyColumnsIndices;
	}

	public boolean isKeyColumn(int index) {
		if (keyColumnsIndices != null) {
			for (int i = 0; i < keyColumnsIndices.length; i++) {
				if (keyColumnsIndices[i] == index) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The name is turned into a position through the header, so a name the header does not hold
	 * matches only if that returned position is stored as a key.
	 */
	public boolean isKeyColumn(String name) {
		if (headerRow != null && keyColumnsIndices != null) {
			int index = headerRow.getIndexByValue(name);
			for (int i = 0; i < keyColumnsIndices.length; i++) {
				if (keyColumnsIndices[i] == index) {
					return true;
				}
			}
		}
		return false;
	}

	public void setKeyColumnsIndices(int[] keyColumnsIndices) {
		this.keyColumnsIndices = keyColumnsIndices;
	}

	public List<EnvironmentVariablesTableRow> getRows() {
		return rows;
	}

	public EnvironmentVariablesTableRow getRowByKey(String key) {
		if (rows != null && key != null) {
			for (int i = 0; i < rows.size(); i++) {
				EnvironmentVariablesTableRow row = rows.get(i);
				// With no key positions set, rows are keyed by the table's default key column.
				String rowKey = row.getKey(keyColumnsIndices == null ? EnvironmentVariablesTable.DEFAULT_KEY_COLUMN_INDEX : keyColumnsIndices);
				if (rowKey != null && rowKey.equals(key)) {
					return row;
				}
			}
		}
		return null;
	}

	public void setRows(List<EnvironmentVariablesTableRow> rows) {
		this.rows = rows;
	}

	/**
	 * The list is created on the first add.
	 */
	public void addRow(EnvironmentVariablesTableRow row) {
		if (rows == null)
			rows = new ArrayList<EnvironmentVariablesTableRow>();
		rows.add(row);
	}

	public boolean removeRow(String key) {
		if (rows == null || key == null)
			return false;
		// Scans from the end and removes only the last row whose key matches.
		for (int i = rows.size() - 1; i >= 0; i--) {
			EnvironmentVariablesTableRow row = rows.get(i);
			String rowKey = row.getKey(keyColumnsIndices);
			if (key.equals(rowKey)) {
				rows.remove(i);
				return true;
			}
		}
		return false;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public HashSet<String> getSystemKeys() {
		return systemKeys;
	}

	public void setSystemKeys(HashSet<String> systemKeys) {
		this.systemKeys = systemKeys;
	}
	
	public boolean isSystemKey(String key) {
		// A null set counts as holding no system keys.
		return(systemKeys != null && systemKeys.contains(key));
	}
	
}
