/*
 * Holds one HTML table cell: a type tag, value, tooltip, column span and three mouse-event handler
 * strings. The constructors chain down to the four-argument one, which subclasses reach with their
 * own type tag.
 */
package omega.ui.html.table.data;

public class OCellData {
	public static final String DEFAULT_CELL_DATA	= "default";
	
	protected String value;
	protected String tooltip;
	protected String type;
	protected int columnSpan;
	/**
	 * The three handler strings are not set by any constructor, so they stay null until their
	 * setters run.
	 */
	protected String onMouseOver;
	protected String onClick;
	protected String onMouseOut;
	
	/**
	 * Yields an empty value of the default type with an empty tooltip and a span of 1.
	 */
	public OCellData() {
		this("");
	}
	
	
	public OCellData(String value) {
		this(DEFAULT_CELL_DATA, value, "");
	}
	
	public OCellData(String type, String value, String tooltip) {
		this(type, value, tooltip, 1);
	}
	
	public OCellData(String type, String value, String tooltip, int columnSpan) {
		this.value		= value;
		this.tooltip	= tooltip;
		this.type		= type;
		this.columnSpan = columnSpan;
	}

	
	public String getType() {
		return type;
	}


	public String getValue() {
		return value;
	}


	public String getTooltTipString() {
		return tooltip;
	}
	
	
	public String toString() {
		return getValue();
	}


	public int getColumnSpan() {
		return columnSpan;
	}


	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}


	public String getOnMouseOut() {
		return onMouseOut;
	}


	public void setOnMouseOut(String onMouseOut) {
		this.onMouseOut = onMouseOut;
	}


	public String getOnMouseOver() {
		return onMouseOver;
	}


	public void setOnMouseOver(String onMouseOver) {
		this.onMouseOver = onMouseOver;
	}


	public String getOnClick() {
		return onClick;
	}


	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}
	
}
