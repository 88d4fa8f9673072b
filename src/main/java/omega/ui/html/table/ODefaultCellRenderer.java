package omega.ui.html.table;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.ecs.html.TD;

/**
 * Default table cell renderer: a data cell shows its value as HTML-encoded text, a header cell its
 * column name; an empty value shows as a non-breaking space. Subclasses override the two create
 * methods to render richer cells.
 */
public class ODefaultCellRenderer {
	public static final String EMPTY_CELL = "&nbsp;";
	public static final String CELL_CLASS = "GC";
	public static final String HEADER_CELL_CLASS = "GEN_HEADER_COL";

	/**
	 * Creates cell.
	 * @param rowIndex the row whose value is to be queried
	 * @param columnIndex the column whose value is to be queried
	 * @param value the value Object to display
	 * @return object that is used as cell in table
	 */
	public TD createTableCell(int rowIndex, int columnIndex, Object value) {
		TD t = new TD();
		t.addElement(toCellText(value));
		t.setClass(CELL_CLASS);
		return t;
	}

	/**
	 * Creates header cell object.
	 * @param columnIndex the column whose value is to be queried
	 * @param value the value Object to display
	 * @return cellobject that is used as header cell in table
	 */
	public TD createTableCellHeader(int columnIndex, Object value) {
		TD t = new TD();
		t.addElement(toCellText(value));
		t.setClass(HEADER_CELL_CLASS);
		t.setNoWrap(true);
		return t;
	}

	protected String toCellText(Object value) {
		String text = (value == null) ? null : value.toString();
		if (text == null || text.trim().length() == 0) {
			return EMPTY_CELL;
		}
		return StringEscapeUtils.escapeHtml4(text);
	}
}
