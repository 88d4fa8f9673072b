/*
 * Displays log records in a Swing table. It adds up to three leading columns before the record
 * columns: an unparsed-line marker, a zoom icon and the line number. The inner LogTableModel wraps
 * a RecordsMaskTableModel and maps each table column to a record column by subtracting the
 * leading-column count. It also reports column spans, so an unparsed or message record fills every
 * data column. Cells whose text has several lines are kept in a map by model row and column, and a
 * click in their top-left corner opens or closes them, which changes the row height. setDataModel
 * resets that map and calls modelChanged, which sizes columns with every multi-line cell open,
 * then closes them and widens columns for spanning cells. The renderers take colours from each
 * record, draw the selected row as an outlined strip and bold the records the model marks as
 * selected.
 */
package zalmerio.app.views.logview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.CustomTable;
import zalmerio.app.ui.CustomTableUI;
import zalmerio.app.util.ZalmerioAppUtil;
import zalmerio.app.views.widgets.table.ZalmerioTableHeader;
import zalmerio.app.views.widgets.table.ZalmerioTableModel;
import zalmerio.config.Configuration;
import zalmerio.eye.SearchManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;

public class LogViewTable extends CustomTable implements ListSelectionListener {
	
	/**
	 * Expand and collapse icons drawn on multi-line cells; they are loaded from configured paths
	 * prefixed with "defaultroot".
	 */
	private static ImageIcon minusIcon;
	private static ImageIcon plusIcon;
	private static Color LINE_NUMBER_COLOR;
	private static Color DEF_CELL_COLOR;
	
	static {
		// Runs once when the class loads, so later changes to the UI properties do not reach these
		// icons and colours.
		Properties prop = Configuration.getInstance().getUIData();
		
		minusIcon = new ImageIcon("defaultroot" + prop.getProperty("logview.minus.image"));
		plusIcon = new ImageIcon("defaultroot" + prop.getProperty("logview.plus.image"));
		LINE_NUMBER_COLOR = ZalmerioUIManager.getColor("#" + prop.getProperty("logview.linenum.color"));
		DEF_CELL_COLOR = ZalmerioUIManager.getColor("#" + prop.getProperty("logview.cell.bgcolor"));
	}
	
	/**
	 * Splits cell text into lines. StringTokenizer treats each character of the separator as a
	 * delimiter, so with "\r\n" either character ends a line and empty lines are dropped.
	 */
	String sep = System.getProperty("line.separator");
	
	LogTableModel logTableModel;
	/**
	 * Maps keys from createKey (model row, model column) to MultiLineCell. setDataModel clears it
	 * and addDataModel extends it.
	 */
	HashMap multiLinesCells = new HashMap();
	SearchManager searchManager;
	
	/**
	 * Read by getPreferredSize and getPreferredScrollableViewportSize; init sets width fitting on
	 * and height fitting off.
	 */
	boolean doFitWidthToView;
	boolean doFitHeightToView;
	
	/////////////////////////////////////////////////////////////////////////////
	public LogViewTable() {
		super();
		setUI(new CustomTableUI());
		init();
	}

	/////////////////////////////////////////////////////////////////////////////
	private void init() {
		logTableModel = new LogTableModel();
		
		ZalmerioTableHeader header = new ZalmerioTableHeader(getColumnModel());
		setTableHeader(header);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setFont(new Font("Verdana", Font.PLAIN, 12));
		
		// One LogCellRenderer is both the default Object renderer and the table's editor, so its
		// isCellEditable decides which mouse events start editing.
		LogCellRenderer cell = new LogCellRenderer();
		setCellEditor(cell);
		setDefaultRenderer(Object.class, cell);
		IconCellRenderer iconRender = new IconCellRenderer();
		setDefaultRenderer(Icon.class, iconRender);
		MessageCellRenderer msgRender = new MessageCellRenderer();
		// The renderer is registered under its own class because LogTableModel.getColumnClass
		// returns that class whenever a message is shown.
		setDefaultRenderer(MessageCellRenderer.class, msgRender );
		
		doFitWidthToView = true;
		doFitHeightToView = false;
		
		// Selection colours match the normal colours, so the only sign of a selected row is the
		// border set in updateComponent.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSelectionBackground(getBackground());
		setSelectionForeground(getForeground());
		setShowGrid(false);
		setFocusable(false);
		setIntercellSpacing(new Dimension(0, 0));
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				int col =convertColumnIndexToModel(columnAtPoint(e.getPoint()));
				
				// The lookup uses the model row and model column because multiLinesCells is keyed
				// by model indices.
				MultiLineCell cell = getMultiLineCell(convertRowIndexToModel(row), col);
				if (cell != null) {
					Rectangle r = getCellRect(row, col, false);
					// Converts the click to cell-relative coordinates. For example, a click at
					// (105, 42) in a cell starting at (100, 32) gives (5, 10), which is inside the
					// 18-pixel corner, so the cell toggles.
					Point p = new Point(e.getPoint().x - r.x, e.getPoint().y - r.y);
					
					// a click on the expand/collapse icon area toggles the cell
					if (p.x < 18 && p.y < 18) {
						changeModeMultiLineCell(cell, row);
					}
				}
			}
			
			public void mouseExited(final MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(final MouseEvent e) {
				int rowIndex = convertRowIndexToModel(rowAtPoint(e.getPoint()));
				int colIndex = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
				
				// The model picks the cursor, which is a hand over the zoom column; setCursor is
				// called only when the cursor actually changes.
				Cursor cur = logTableModel.getCursor(rowIndex, colIndex);
				
				if (cur != getCursor()) {
					setCursor(cur);
				}
			};
		});

		// The model is installed last, after the renderers and listeners are in place.
		setModel(logTableModel);
	}

	/**
	 * An empty override: any request to scroll this table to a rectangle does nothing.
	 */
	public void scrollRectToVisible(Rectangle aRect) {
	}
	
	/**
	 * Handles only row selection and does no scrolling. The current selected state is read before
	 * the change so that a toggle knows whether to add or remove the row.
	 */
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		ListSelectionModel rsm = getSelectionModel();
		boolean selected = isCellSelected(rowIndex, columnIndex);
		changeSelectionModel(rsm, rowIndex, toggle, extend, selected);
	}
	
	/**
	 * With extend, toggle moves the anchor and no toggle moves the lead. Without extend, toggle
	 * flips the single row and no toggle makes it the only selected row.
	 */
	private void changeSelectionModel(
			ListSelectionModel sm, int index, boolean toggle, boolean extend, boolean selected) {
		if (extend) {
			if (toggle) {
				sm.setAnchorSelectionIndex(index);
			} else {
				sm.setLeadSelectionIndex(index);
			}
		} else {
			if (toggle) {
				if (selected) {
					sm.removeSelectionInterval(index, index);
				} else {
					sm.addSelectionInterval(index, index);
				}
			} else {
				sm.setSelectionInterval(index, index);
			}
		}
	}
	
	/**
	 * Row conversion goes through LogTableModel's sort mapping, and every model-row lookup in this
	 * table depends on it.
	 */
	public int convertRowIndexToModel(int row) {
		return logTableModel.getRowIndexToModel(row);
	}
	
	/**
	 * Icon columns get their text from the model; any other cell falls back to the component's own
	 * tooltip.
	 */
	public String getToolTipText(MouseEvent e) {
		String tip = null;
		
		Point p = e.getPoint();
		int rowIndex = rowAtPoint(p);
		int colIndex = columnAtPoint(p);
		int realColumnIndex = convertColumnIndexToModel(colIndex);
		
		tip = logTableModel.getToolTip(rowIndex, realColumnIndex);
		if (tip == null) {
			tip = super.getToolTipText(e);
		}
		
		return tip;
	}

	/**
	 * For example, row 12 and column 3 give "12_3". The underscore keeps (1, 23) and (12, 3)
	 * apart.
	 */
	private String createKey(int row, int col) {
		return String.valueOf(row) + "_" + col;
	}
	
	protected MultiLineCell getMultiLineCell(int row, int col) {
		return (MultiLineCell) multiLinesCells.get(createKey(row, col));
	}
	
	protected boolean isMultiLineCell(int row, int col) {
		return multiLinesCells.get(createKey(row, col)) != null;
	}

	protected boolean isOpenCell(int row, int col) {
		MultiLineCell cell = getMultiLineCell(row, col);
		return cell != null && cell.isOpen;
	}

	/**
	 * Replaces any existing entry for the cell, and the new entry starts closed.
	 */
	protected void addMultiLineCell(int row, int col, int numLines) {
		multiLinesCells.put(createKey(row, col), new MultiLineCell(row, col, numLines));
	}

	protected void changeModeMultiLineCell(int row, int col) {
		MultiLineCell cell = getMultiLineCell(row, col);
		if (cell != null) {
			changeModeMultiLineCell(cell, row);
		}
	}
	
	/**
	 * Opening sets this view row to the base height times the line count, e.g. 16 × 4 = 64 pixels;
	 * closing sets it back to the base height.
	 */
	protected void changeModeMultiLineCell(MultiLineCell cell, int row) {
		cell.isOpen = !cell.isOpen;
		if (cell.isOpen) {
			setRowHeight(row, getRowHeight() * cell.numLines);
		} else {
			setRowHeight(row, getRowHeight());
		}
	}
	
	/**
	 * The structure event comes first so the columns exist. All multi-line cells are then opened
	 * so the renderer measures every line, not just the first; closed cells render only their
	 * first line. Span widening runs last because it adds to the widths updateWidth has just set.
	 */
	protected void modelChanged() {
		logTableModel.fireTableStructureChanged();
		updateMultiLineCell(0, getRowCount());
		doOpenMultiLine(true);
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			updateWidth(getColumnModel().getColumn(i));
		}
		doOpenMultiLine(false);
		updateWidthWithColSpan();
	}

	/**
	 * Scans model rows in [startRow, endRow) and registers every cell that the model reports as
	 * having more than one line.
	 */
	private void updateMultiLineCell(int startRow, int endRow) {
		for (int row = startRow; row < endRow; row++) {
			for (int col = 0; col < getColumnModel().getColumnCount(); col++) {
				int numLines = logTableModel.getRowsNumbers(row, col);
				if (numLines > 1) {
					addMultiLineCell(row, col, numLines);
				}
			}
		}
	}
	
	/**
	 * Sets only the open flag; row heights are left unchanged.
	 */
	protected void doOpenMultiLine(boolean open) {
		Iterator iter = multiLinesCells.values().iterator();
		while (iter.hasNext()) {
			MultiLineCell cell = (LogViewTable.MultiLineCell) iter.next();
			cell.isOpen = open;
		}
	}
	
	public void doFitWidthToView(boolean b) {
		doFitWidthToView = b;
	}
	
	public void doFitHeightToView(boolean b) {
		doFitHeightToView = b;
	}
	
	/**
	 * Stretches the table to its parent's width when narrower, so the cell backgrounds fill the
	 * viewport; it never shrinks below the natural width.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (doFitWidthToView && getParent() != null) {
			int parentWidth = getParent().getWidth();
			if (d.width < parentWidth) {
				d.width = parentWidth;
			}
		}
		
		return d;
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		Dimension d = super.getPreferredScrollableViewportSize();
		if (doFitHeightToView) {
			d.height = getHeight();
		}
		
		return d;
	}
	
	/**
	 * Walks each row's columns, jumping by the span. Covered cells report spans of zero or less
	 * and are stepped over one at a time. When a spanning cell is wider than its columns combined,
	 * the extra goes to the last spanned column. For example, columns of 40, 60 and 100 under a
	 * 260-pixel cell leave the last column at 160.
	 */
	protected void updateWidthWithColSpan() {
		for (int i = 0; i < logTableModel.getRowCount(); i++) {
			int colSpan = 0;
			for (int j = 0; j < getColumnModel().getColumnCount(); j+= colSpan) {
				colSpan = logTableModel.getColSpan(i,j);
				if (colSpan <= 0) {
					colSpan = 1;
				}
				if (colSpan > 1) {
					Object obj = logTableModel.getValueAt(i, j);
					if (obj != null) {
						Component comp = getDefaultRenderer(logTableModel.getColumnClass(j))
							.getTableCellRendererComponent(this, obj, false, false, i, j);
						int width = comp.getPreferredSize().width;
						int totalCol;
						int totalWidth = 0;
						for (totalCol = j; totalCol < j + colSpan; totalCol++) {
							totalWidth += getColumnModel().getColumn(totalCol).getPreferredWidth();
						}
						if (width > totalWidth) {
							// When the inner loop ends, totalCol equals j + colSpan, so totalCol -
							// 1 is the last column the span covers.
							getColumnModel().getColumn(totalCol - 1).setPreferredWidth(
								getColumnModel().getColumn(totalCol - 1).getPreferredWidth() + (width - totalWidth));
						}
					}
				}
			}
		}
	}
	
	private void updateWidth(TableColumn column) {
		int index = column.getModelIndex();
		// Measures the header with its renderer so that a column is never narrower than its title.
		Component comp = getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);
		int headerWidth = comp.getPreferredSize().width;
		
		int cellWidth = calculateMaxWidth(index);
		
		// Adds 10 pixels of padding: for example, a 30-pixel header and a 52-pixel widest cell
		// give 62.
		int width = Math.max(headerWidth, cellWidth) + 10;
		column.setPreferredWidth(width);
		
		// Leading columns get equal minimum and maximum widths, which fixes their size.
		if (index < logTableModel.getExternalColumnCount()) {
			column.setMaxWidth(width);
			column.setMinWidth(width);
		}
	}

	/**
	 * Skips data cells that span columns, because updateWidthWithColSpan sizes those. Returns -1
	 * when no cell counts, and updateWidth's max then falls back to the header width.
	 */
	protected int calculateMaxWidth(int index) {
		int maxWidth = -1;
		
		for (int i = 0; i < logTableModel.getRowCount(); i++) {
			boolean isSpecial = (index >= logTableModel.getExternalColumnCount()) 
				&& (logTableModel.getColSpan(i, index) > 1);
			Object obj = logTableModel.getValueAt(i, index);
			
			if (!isSpecial && obj != null) {
				Component comp = getDefaultRenderer(logTableModel.getColumnClass(index))
					.getTableCellRendererComponent(this, obj, false, false, i, index);
				int width = comp.getPreferredSize().width;
				if (width > maxWidth) {
					maxWidth = width;
				}
			}
		}
		
		return maxWidth;
	}
	
	/**
	 * Returns the pixel width of the widest line in the table font, or -1 when the string has no
	 * tokens.
	 */
	protected int getLineMaxWidth(String str) {
		int maxWidth = -1;
		StringTokenizer tokens = new StringTokenizer(str, sep);
		while (tokens.hasMoreTokens()) {
			int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), tokens.nextToken());
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		
		return maxWidth;
	}

	public void setDataModel(RecordsMaskTableModel model) {
		setDataModel(model, null);
	}
	
	/**
	 * Row height is set after modelChanged: 20 pixels for a message, 16 otherwise.
	 * JTable.setRowHeight(int) also drops any per-row heights.
	 */
	public void setDataModel(RecordsMaskTableModel model, String message) {
		logTableModel.setModel(model, message);
		multiLinesCells.clear();
		modelChanged();
		
		if (message != null) {
			setRowHeight(20);
		} else {
			setRowHeight(16);
		}
	}

	public void addDataModel(RecordsMaskTableModel model) {
		// Appends records to the wrapped model, then registers multi-line cells and fires an
		// insert from the earlier row count. Column widths and leading columns are not recomputed,
		// unlike in setDataModel.
		logTableModel.getModel().addRecords(model.getRecords());
		int rowCount = getRowCount();
		updateMultiLineCell(rowCount, logTableModel.getRowCount());
		logTableModel.fireTableRowsInserted(rowCount, logTableModel.getRowCount());
	}

	public LogTableModel getLogTableModel() {
		return logTableModel;
	}

	/**
	 * Converts only the row; the column index is passed to the model as given.
	 */
	public int getColSpan(int row, int col) {
		return logTableModel.getColSpan(convertRowIndexToModel(row), col);
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}
	
	/**
	 * Resets each view row to the base height, then raises it to the tallest open multi-line cell
	 * in that row's model row, so heights follow rows after sorting.
	 */
	protected void updateRowsHeight() {
		for (int i = 0; i < logTableModel.getRowCount(); i ++) {
			int height = getRowHeight();
			int row = convertRowIndexToModel(i);
			setRowHeight(i, height);
			for (int j = 0; j < logTableModel.getColumnCount(); j++) {
				MultiLineCell cell = getMultiLineCell(row, j);
				if (cell != null && cell.isOpen) {
					int cellHeight = getRowHeight() * cell.numLines;
					if (cellHeight > height) {
						height = cellHeight;
						setRowHeight(i, height);
					}
				}
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	class MultiLineCell {
		int row;
		int col;
		/**
		 * Serves both as the row-height multiplier when the cell is open and as the GridLayout row
		 * count when it is rendered open.
		 */
		int numLines;
		boolean isOpen = false;
		
		public MultiLineCell(int row, int col, int numLines) {
			this.row = row;
			this.col = col;
			this.numLines = numLines;
		}
		
		public MultiLineCell(int row, int col, int numLines, boolean isOpen) {
			this(row, col, numLines);
			this.isOpen = isOpen;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	class ExternalInfo {
		boolean isUnparsed;
		boolean isZoom;
		
		public ExternalInfo(boolean isUnparsed, boolean isZoom) {
			this.isUnparsed = isUnparsed;
			this.isZoom = isZoom;
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////
	class LogTableModel extends ZalmerioTableModel {
		
		/**
		 * Codes stored in extraTypes. updateExternal always puts the line number last, and
		 * getLineColumn depends on that.
		 */
		protected final static int LINE_NUMBER_TYPE = 0;
		protected final static int EXTERNAL_UPARSED_TYPE = 1;
		protected final static int EXTERNAL_ZOOM_TYPE = 2;
		
		ImageIcon unparsedIcon = ZalmerioUIManager.getInstance().createImageIconByKey("logview.unparsed.image", 12, 12);
		ImageIcon zoomIcon = ZalmerioUIManager.getInstance().createImageIconByKey("logview.zoomin.image");
		RecordsMaskTableModel model;
		protected Integer[] extraTypes = new Integer[0];
		protected String message;
		
		public LogTableModel() {
			// The descriptions are set on the shared icon instances that getRealValueAt returns.
			unparsedIcon.setDescription("The following line is unfit with pattern");
			zoomIcon.setDescription("Zoom in");
		}
		
		public void setModel(RecordsMaskTableModel model) {
			setModel(model, null);
		}
		
		/**
		 * Sorting is cleared after the leading columns are rebuilt, since the column layout can
		 * change between models.
		 */
		public void setModel(RecordsMaskTableModel model, String message) {
			this.model = model;
			this.message = message;
			updateExternal();
			clearSorting();
		}
		
		/**
		 * A message means no leading columns. Otherwise the scan stops at the first record of
		 * special type 2. For example, such a record with filtering on gives [1, 2, 0]: three
		 * leading columns, with the line number at index 2.
		 */
		private void updateExternal() {
			if (message != null) {
				extraTypes = new Integer[0];
				return;
			}
			
			ArrayList list = new ArrayList();
			
			boolean isUnparsed = false;
			for (int i = 0; i < model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				if (rec != null && rec.isSpecialType(2)) {
					isUnparsed = true;
					break;
				}
			}
			
			if (isUnparsed) {
				list.add(new Integer(EXTERNAL_UPARSED_TYPE));
			}
			if (model.isUseFilter()) {
				list.add(new Integer(EXTERNAL_ZOOM_TYPE));
			}
			list.add(new Integer(LINE_NUMBER_TYPE));
			
			extraTypes = (Integer[]) list.toArray(new Integer[list.size()]);
		}

		public int getExternalColumnCount() {
			return extraTypes.length;
		}
		
		/**
		 * Gives -1 when there are no leading columns, as in message mode.
		 */
		public int getLineColumn() {
			return getExternalColumnCount() - 1;
		}
		
		/**
		 * Checks the bound before indexing, so any data column returns false.
		 */
		public boolean isExternalColumn(int col, int type) {
			if (col < getExternalColumnCount()
					&& extraTypes[col].intValue() == type) {
				return true;
			}
			return false;
		}

		public RecordsMaskTableModel getModel() {
			return model;
		}

		public String getColumnName(int col) {
			if (col < extraTypes.length) {
				return " ";
			}
			return model == null ? null : model.getColumnName(col - getExternalColumnCount());
		}
		
		public int getColumnCount() {
			return model == null ? 0 : model.getColumnCount() + getExternalColumnCount();
		}
		
		public int getRowCount() {
			// Message mode shows exactly one row; with no model there are no rows.
			return model == null ? 0 : message != null ? 1 : model.getRowCount();
		}
		
		/**
		 * Leading columns return a value by type: the 1-based line number, or a blank when the
		 * line is negative, and the icons. Data columns drop the leading offset, e.g. column 5
		 * with three leading columns reads model column 2.
		 */
		public Object getRealValueAt(int row, int col) {
			if (model == null) {
				return null;
			}
			
			if (row < 0 || row >= getRowCount() || (col - 1) >= getColumnCount()) {
				return null;
			}
			
			if (message != null) {
				if (row == 0 && col == 0) {
					return message;
				} else {
					return null;
				}
			}
			
			LogRecord rec = (LogRecord) model.getRecordAt(row);
			if (rec == null) {
				return "";
			}
			
			int index = col;

			if (index < getExternalColumnCount()) {
				int type = extraTypes[index];

				switch (type) {
				case LINE_NUMBER_TYPE:
					int line = rec.getLineNumber();
					String str = line < 0 ? " " : String.valueOf(line + 1);
					return str;
				case EXTERNAL_UPARSED_TYPE:
					return rec.isSpecialType(2) ? unparsedIcon : null;
				case EXTERNAL_ZOOM_TYPE:
					return zoomIcon;
				default:
					break;
				}
			} else {
				index -= getExternalColumnCount();
			}
			
			// For unparsed or message records, the cell at the first data view position shows
			// model column 0, which matches the span getColSpan gives those rows.
			if ((rec.isSpecialType(2)
					|| rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE))
					&& convertColumnIndexToView(col) == getExternalColumnCount()) {
				index = 0;
			}
			
			Object obj = model.getValueAt(row, index);
			String result = "";
			
			if (obj != null) {
				result = obj.toString();
			}
			
			return result;
		}

		/**
		 * Message mode routes every column to MessageCellRenderer; the unparsed and zoom columns
		 * render as icons.
		 */
		public Class getColumnClass(int columnIndex) {
			if (message != null) {
				return MessageCellRenderer.class;
			} else if (columnIndex < extraTypes.length) {
				int type = extraTypes[columnIndex];
				
				switch (type) {
				case EXTERNAL_UPARSED_TYPE:
				case EXTERNAL_ZOOM_TYPE:
					return Icon.class;
				default:
				}
			}
			
			return super.getColumnClass(columnIndex);
		}
		
		public int getExternalColumnType(int columnIndex) {
			return extraTypes[columnIndex];
		}
		
		/**
		 * Message mode counts every row as special; otherwise a record is special when it is of
		 * type 2 or a message type.
		 */
		public boolean isSpecialRow(int row) {
			if (message != null) {
				return true;
			}
			
			LogRecord rec = (LogRecord) model.getRecordAt(row);
			
			if (rec == null) {
				return false;
			}
			
			if (!rec.isSpecialType(2)
					&& !rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * Records of special type 1 or a message type are drawn bold by updateComponent.
		 */
		public boolean isSelectedRow(int row) {
			LogRecord rec = (LogRecord) model.getRecordAt(row);
			
			if (rec == null) {
				return false;
			}
			
			if (!rec.isSpecialType(1)
					&& !rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * A positive value is the number of columns a cell covers from here. A negative value
		 * marks a covered cell, equal to minus its distance from the spanning cell. For example,
		 * with 2 leading columns out of 5, a special record gives 3 at column 2, -1 at column 3
		 * and -2 at column 4.
		 */
		public int getColSpan(int row, int col) {
			if (message != null) {
				if (col == 0) {
					return getColumnCount();
				} else {
					return -col;
				}
			}
			
			if (model == null) {
				return 1;
			}
			
			LogRecord rec = (LogRecord) model.getRecordAt(row);
			if (rec == null) {
				return 1;
			}
			
			if (rec.isSpecialType(2)
					|| rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
				if (col == getExternalColumnCount()) {
					return getColumnCount() - getExternalColumnCount();
				} else if (col > getExternalColumnCount()) {
					return -(col - getExternalColumnCount());
				}
			}
			
			return 1;
		}
		
		/**
		 * Only the zoom column has an action: the key of the record's data reference, or null when
		 * there is none.
		 */
		public Object getAction(int row, int col) {
			if (message != null) {
				return null;
			}
			
			if (isExternalColumn(col, EXTERNAL_ZOOM_TYPE)) {
				LogRecord rec = (LogRecord) model.getRecordAt(row);
				if (rec == null) {
					return null;
				}
				DataReference ref = rec.getDataReference();
				if (ref != null) {
					return ref.getKey();
				}
			}
			
			return null;
		}
		
		public Cursor getCursor(int row, int col) {
			if (isExternalColumn(col, EXTERNAL_ZOOM_TYPE)) {
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			} else {
				return super.getCursor(row, col);
			}
		}
		
		/**
		 * Checks only columns before the line-number column, and compares by identity against the
		 * shared icon instances.
		 */
		public String getToolTip(int row, int col) {
			if (col < getExternalColumnCount() - 1) {
				Object val = getValueAt(row, col);
				if (val == unparsedIcon) {
					return "The following line is unfit with pattern";
				} else if (val == zoomIcon) {
					return "Zoom In";
				}
			}
			
			return null;
		}
		
		/**
		 * Row heights are stored per view row, so they are reapplied after a sort moves rows.
		 */
		protected void sortChanged() {
			super.sortChanged();
			updateRowsHeight();
			getTableHeader().resizeAndRepaint();
		}
		
		/**
		 * Returns null for leading columns and in message mode; data columns use the wrapped
		 * model's comparator with the offset removed.
		 */
		public Comparator getColumnComparator(int column) {
			if (message != null) {
				return null;
			}
			
			if (column >= getExternalColumnCount()) {
				return model.getColumnComparator(column - getExternalColumnCount(), true);
			} else {
				return null;
			}
		}
	};

	/////////////////////////////////////////////////////////////////////////////
	public class LogCellRenderer extends AbstractCellEditor 
			implements TableCellEditor, TableCellRenderer {
		
		/**
		 * Matte borders on the selected row leave out the inner sides, so neighbouring cells join
		 * into a single outline around the row.
		 */
		protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		protected Border middleFocusBorder = BorderFactory.createMatteBorder(1, 0, 1, 0, Color.BLACK);
		protected Border firstFocusBorder = BorderFactory.createMatteBorder(1, 1, 1, 0, Color.BLACK);
		protected Border lastFocusBorder = BorderFactory.createMatteBorder(1, 0, 1, 1, Color.BLACK);
		protected Border focusBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK);
		
		/**
		 * One label is reused for every call, so a returned component is valid only until the next
		 * render.
		 */
		JLabel lbl = new JLabel();
		JTextPane txtPane;
		
		public LogCellRenderer() {
			lbl.setVerticalAlignment(SwingConstants.TOP);
			lbl.setBackground(DEF_CELL_COLOR);
			lbl.setOpaque(true);

			txtPane = new JTextPane();
			StyledDocument doc = txtPane.getStyledDocument();
			addStylesToDocument(doc);
		}
		
		protected void addStylesToDocument(StyledDocument doc) {
			//Initialize some styles.
			Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
	
			Style regular = doc.addStyle("regular", def);
			StyleConstants.setFontFamily(def, "Verdana");
			StyleConstants.setFontSize(regular, 10);
	
			Style s = doc.addStyle("bold", regular);
			StyleConstants.setBold(s, true);
			
			s = doc.addStyle("mark", regular);
			StyleConstants.setBold(s, true);
			StyleConstants.setUnderline(s, true);
			
			s = doc.addStyle("minusIcon", regular);
			StyleConstants.setAlignment(s, StyleConstants.ALIGN_CENTER);
			ImageIcon minusIcon = ZalmerioUIManager.getInstance().createImageIconByKey("logview.minus.image");
			if (minusIcon != null) {
				StyleConstants.setIcon(s, minusIcon);
			}
			
			s = doc.addStyle("plusIcon", regular);
			StyleConstants.setAlignment(s, StyleConstants.ALIGN_CENTER);
			ImageIcon plusIcon = ZalmerioUIManager.getInstance().createImageIconByKey("logview.plus.image");
			if (plusIcon != null) {
				StyleConstants.setIcon(s, plusIcon);
			}
		}

		public Object getCellEditorValue() {
			return null;
		}
		
		/**
		 * Editing starts only from mouse events over multi-line cells.
		 */
		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent event = (MouseEvent) e;
				return isMultiLineCell(rowAtPoint(event.getPoint()), columnAtPoint(event.getPoint()));
			}
			
			return false;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			
			int realRow = convertRowIndexToModel(row);
			int realColumn = convertColumnIndexToModel(column);

			String str = value == null ? "" : value.toString();
			
			// The text is wrapped in HTML only when the search manager changed it, so the JLabel
			// renders its markup.
			if (searchManager != null) {
				String newStr = searchManager.updateStringWithSearch(str);
				if (!str.equals(newStr)) {
					str = "<html>" + newStr + "</html>";
				}
			}
			
			MultiLineCell cell = getMultiLineCell(realRow, realColumn);
			if (cell != null) {
				StringTokenizer tokens = new StringTokenizer(str, sep);
				if (cell.isOpen) {
					// an open cell shows each line in its own label
					JPanel panel = new JPanel(new GridLayout(cell.numLines, 1));
					
					updateComponent(panel, table, isSelected, hasFocus, row, column);
					
					int count = 0;
					while (tokens.hasMoreTokens()) {
						JLabel lbl = new JLabel(tokens.nextToken());
						updateComponent(lbl, table, isSelected, hasFocus, row, column);
						lbl.setBorder(null);
						panel.add(lbl);
						// Only the first line carries the collapse icon.
						if (count++ == 0 && cell.isOpen) {
							lbl.setIcon(minusIcon);
						}
					}
					
					return panel;
				} else {
					// A closed cell shows the expand icon and only its first line.
					lbl.setIcon(plusIcon);

					setValue(tokens.nextToken());
				}
			} else {
				lbl.setIcon(null);

				setValue(str);
			}
			
			updateComponent(lbl, table, isSelected, hasFocus, row, column);
		
			return lbl;
		}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			return getTableCellRendererComponent(table, value, isSelected, true, row, column);
		}
		
		/**
		 * The column is converted to a model index before the colour checks. The line-number
		 * column takes its own colour, other leading columns the default colour, and data columns
		 * the record's background; every cell takes the record's foreground.
		 */
		protected void updateComponent(JComponent comp, JTable table, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			column = convertColumnIndexToModel(column);
			int modelRow = convertRowIndexToModel(row);
			
			if (column == logTableModel.getLineColumn()) {
				comp.setBackground(LINE_NUMBER_COLOR);
			} else if (column < logTableModel.getExternalColumnCount()) {
				comp.setBackground(DEF_CELL_COLOR);
			} else {
				comp.setBackground(ZalmerioUIManager.getColor(
					logTableModel.getModel().getBackgroundColorForRecord(modelRow)));
			}
			
			comp.setForeground(ZalmerioUIManager.getColor(
					logTableModel.getModel().getForgroundColorForRecord(modelRow)));
			
			
			Font font = table.getFont();
			if (logTableModel.isSelectedRow(modelRow)) {
				font = font.deriveFont(Font.BOLD);
			}
			comp.setFont(font);
			
			if (table.isRowSelected(row)) {
				Border border = focusBorder;
				int columnCount = table.getColumnCount();
				
				// For example, with 5 columns, column 0 gets the left-closed border, column 4 the
				// right-closed one and the others top and bottom only; a single column gets a full
				// box.
				if (columnCount > 1) {
					if (column == 0) {
						border = firstFocusBorder;
					} else if (column == columnCount - 1) {
						border = lastFocusBorder;
					} else {
						border = middleFocusBorder;
					}
				}
				comp.setBorder(border);
			} else {
				comp.setBorder(noFocusBorder);
			}
		}

		/**
		 * The text is passed through ZalmerioAppUtil.getLabelCheckedString, then trimmed; null
		 * becomes empty.
		 */
		protected void setValue(Object value) {
			String str = "";
			if (value != null) {
				str = ZalmerioAppUtil.getLabelCheckedString(value.toString());
				str = str.trim();
			}
			lbl.setText(str);
		}
	}
	
	/**
	 * Its label text is never set, so cells in icon columns show only the centred icon with the
	 * usual colours and borders.
	 */
	public class IconCellRenderer extends LogCellRenderer {
		
		public IconCellRenderer() {
			super();
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Icon icon = (Icon) value;
			lbl.setIcon(icon);
			updateComponent(lbl, table, isSelected, hasFocus, row, column);
			return lbl;
		}
	}
	
	/**
	 * Draws the single message row in the header font and brown, and applies no per-row colours or
	 * borders.
	 */
	public class MessageCellRenderer extends JLabel implements TableCellRenderer {

		public MessageCellRenderer() {
			
			setFont(ZalmerioUIManager.headerFont);
			setForeground(ZalmerioUIManager.BROWN_COLOR);
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			String str = (String) value;
			setText(str == null ? "" : ZalmerioAppUtil.getLabelCheckedString(str));
			
			return this;
		}
		
	}
	
}
