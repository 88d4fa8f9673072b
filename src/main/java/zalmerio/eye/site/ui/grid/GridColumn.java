package zalmerio.eye.site.ui.grid;

/**
 * A grid table column: its title, its type (one of GridTableHelper's column types), its width
 * ("*" or a number of pixels), the data, column and sort types the client grid uses, its
 * alignment, whether its cells hold HTML, and the client-side filter shown over it.
 */
public class GridColumn {

	protected int type = -1;

	protected String name = "";

	protected String width = "*";

	protected String dataType = null;

	protected String columnType = null;

	protected String sortType = null;

	protected String align = null;

	protected boolean isHTML = false;

	protected String clientColumnFilter = null;

	public GridColumn() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public boolean isHTML() {
		return isHTML;
	}

	public void setHTML(boolean isHTML) {
		this.isHTML = isHTML;
	}

	public String getClientColumnFilter() {
		return clientColumnFilter;
	}

	public void setClientColumnFilter(String clientColumnFilter) {
		this.clientColumnFilter = clientColumnFilter;
	}

	public String toString() {
		return name;
	}
}
