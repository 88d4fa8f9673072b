package omega.ui.html.table;

import omega.ui.models.OTableModel;

import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.THead;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * Renders an OTableModel as an HTML table (Apache ECS elements). render() builds the table - a
 * header row of column names, then one row per model row - and getHtml() returns the last table
 * built. Rows come from the row renderer and cells from the cell renderer; a cell with a colspan
 * attribute covers that many columns. Subclasses override render or addCells for other layouts.
 */
public class OHtmlTable {

	protected OTableModel model = null;

	protected TableRenderer trender = new TableRenderer();

	protected BodyRenderer brender = new BodyRenderer();

	/**
	 * Null means plain rows.
	 */
	protected ORowRenderer rrender = null;

	protected ODefaultCellRenderer crender = new ODefaultCellRenderer();

	protected String id = null;

	protected boolean showHeader = true;

	/**
	 * The table built by the last render, swapped in under the lock when complete.
	 */
	protected Table currentTable = null;

	public OHtmlTable(OTableModel _model) {
		if (_model == null) {
			throw new IllegalArgumentException("Model must not be null.");
		}
		this.model = _model;
	}

	public void render() {
		Table table = trender.createTable();
		if (getID() != null && getID().trim().length() > 0) {
			table.setID(getID());
		}

		int rowcount = model.getRowCount();
		int colcount = model.getColumnCount();

		if (showHeader) {
			THead thead = new THead();
			TR hrow = rrender != null ? rrender.createHeaderRow() : new TR();
			addHeaderCells(hrow, colcount);
			thead.addElement(hrow);
			table.addElement(thead);
		}

		TBody tbody = brender.createTableBody();
		for (int t = 0; t < rowcount; t++) {
			TR trow = rrender != null ? rrender.createRow(t, model.getRowColumns(t)) : new TR();
			addCells(trow, t, colcount);
			tbody.addElement(trow);
		}
		table.addElement(tbody);

		synchronized (this) {
			currentTable = table;
		}
	}

	protected void addHeaderCells(TR trow, int colcount) {
		for (int i = 0; i < colcount;) {
			TD hcell = crender.createTableCellHeader(i, model.getColumnName(i));
			trow.addElement(hcell);
			i += getColSpan(hcell);
		}
	}

	protected void addCells(TR trow, int row, int colcount) {
		for (int i = 0; i < colcount;) {
			TD dcell = crender.createTableCell(row, i, model.getValueAt(row, i));
			trow.addElement(dcell);
			i += getColSpan(dcell);
		}
	}

	/**
	 * The number of columns a cell covers: its colspan, or 1.
	 */
	protected static int getColSpan(TD cell) {
		String str = cell.getAttribute("colspan");
		if (str != null && str.length() > 0) {
			try {
				int span = Integer.parseInt(str.trim());
				return span > 0 ? span : 1;
			} catch (NumberFormatException e) {
				return 1;
			}
		}
		return 1;
	}

	/**
	 * The HTML of the last rendered table, or an empty string before the first render.
	 */
	public synchronized String getHtml() {
		return currentTable == null ? "" : currentTable.toString();
	}

	public OTableModel getModel() {
		return model;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public ORowRenderer getRowRenderer() {
		return rrender;
	}

	public void setRowRenderer(ORowRenderer rrender) {
		this.rrender = rrender;
	}

	public ODefaultCellRenderer getCellRenderer() {
		return crender;
	}

	public void setCellRenderer(ODefaultCellRenderer crender) {
		this.crender = crender;
	}

	/**
	 * Creates the table element: no border, no cell spacing or padding, full width.
	 */
	public static class TableRenderer {
		public Table createTable() {
			Table table = new Table();
			table.setBorder(0);
			table.setCellSpacing(0);
			table.setCellPadding(0);
			table.setWidth("100%");
			return table;
		}
	}

	public static class BodyRenderer {
		public TBody createTableBody() {
			return new TBody();
		}
	}
}
