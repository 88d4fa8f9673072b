package zalmerio.eye.site.ui.grid;

/**
 * One cell of a grid table. The grid text is what the grid shows; link cells encode it as
 * "text^link^target" (see LinkGridValue). A cell may also carry the raw value it was made from, a
 * tooltip, an inline style such as "color:#2788f4", a column span, and a dummy flag for cells
 * covered by a span.
 */
public class GridValue {

	protected String gridText = "";

	protected Object value = null;

	protected String tooltip = null;

	protected String style = null;

	protected String colSpan = null;

	protected boolean dummy = false;

	public GridValue() {
	}

	public GridValue(String gridText) {
		setGridText(gridText);
	}

	public GridValue(Object value) {
		setValue(value);
	}

	public String getGridText() {
		return gridText;
	}

	public void setGridText(String gridText) {
		this.gridText = gridText == null ? "" : gridText;
	}

	/**
	 * The value the cell was made from; for a cell made from text only, its grid text.
	 */
	public Object getValue() {
		return value != null ? value : gridText;
	}

	/**
	 * Sets the value and shows it as the grid text.
	 */
	public void setValue(Object value) {
		this.value = value;
		setGridText(value == null ? "" : value.toString());
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getColSpan() {
		return colSpan;
	}

	public void setColSpan(String colSpan) {
		this.colSpan = colSpan;
	}

	public boolean isDummy() {
		return dummy;
	}

	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}

	public String toString() {
		return gridText;
	}
}
