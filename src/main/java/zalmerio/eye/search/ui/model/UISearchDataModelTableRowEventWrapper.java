package zalmerio.eye.search.ui.model;

import java.io.Serializable;

/**
 * Wrapper for table row events: besides the event, the shown strings of its columns with the
 * column names and types, in the same order. All three stay null until the row is prepared.
 */
public class UISearchDataModelTableRowEventWrapper extends UISearchDataModelEventWrapper implements Serializable
{
	private static final long serialVersionUID = 7731280545869216934L;

	protected String[] columnStrs;
	protected String[] columnNames;
	protected String[] columnTypes;

	public String[] getColumnStrs() {
		return columnStrs;
	}

	public void setColumnStrs(String[] columnStrs) {
		this.columnStrs = columnStrs;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public String[] getColumnTypes() {
		return columnTypes;
	}

	public void setColumnTypes(String[] columnTypes) {
		this.columnTypes = columnTypes;
	}
}
