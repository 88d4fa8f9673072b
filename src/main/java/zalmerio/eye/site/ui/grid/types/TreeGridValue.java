/*
 * Holds a nested grid for a tree cell as a two-dimensional value array with optional row objects,
 * plus a leaf flag, a type and an image. getRowsCount and getValueAt read only the value array.
 * getRowAt reads only the row array and makes up a row for any index that has no stored row. The
 * row count therefore comes from the data, never from the rows.
 */
package zalmerio.eye.site.ui.grid.types;

import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridValue;

public class TreeGridValue extends GridValue {

	/**
	 * Used by getRowAt to name the rows it makes up.
	 */
	protected String prefix = "rowmodel_";

	protected boolean isLeaf = true;
	protected GridValue[][] data = null;
	protected GridRow[] rows = null;
	protected String type = null;
	protected String image = null;


	public GridValue[][] getData() {
		return data;
	}

	public void setData(GridValue[][] data) {
		this.data = data;
	}

	public GridRow[] getRows() {
		return this.rows;
	}

	public void setRows(GridRow[] rows) {
		this.rows = rows;
	}

	/**
	 * When the index has no stored row, returns a new GridRow named by prefix plus index, such as
	 * rowmodel_3 for row 3 with the default prefix. Such rows are not kept.
	 */
	public GridRow getRowAt(int row) {
		if (rows == null || rows.length == 0 || row < 0 || row >= rows.length) {
			return new GridRow(prefix + row);
		}
		return rows[row];
	}

	public GridValue getValueAt(int row, int col) {
		if (row < 0 || row >= this.getRowsCount() || col < 0) {
			return null;
		}
		return data[row][col];
	}

	public int getRowsCount() {
		return data == null ? 0 : data.length;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public boolean isLeaf() {
		return isLeaf;
	}

	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}


}
