package zalmerio.app.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

/**
 * Table UI that paints merged cells: for a {@link CustomTable}, a cell whose getColSpan is more
 * than 1 is painted once over that many columns, and the columns it covers are not painted on
 * their own. Other tables paint as with the basic UI.
 */
public class CustomTableUI extends BasicTableUI {

	public void paint(Graphics g, JComponent c) {
		Rectangle clip = g.getClipBounds();
		int rowCount = table.getRowCount();
		int colCount = table.getColumnCount();
		if (clip == null || rowCount <= 0 || colCount <= 0) {
			return;
		}

		int firstRow = table.rowAtPoint(clip.getLocation());
		int lastRow = table.rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
		if (firstRow == -1) {
			firstRow = 0;
		}
		if (lastRow == -1) {
			lastRow = rowCount - 1;
		}

		for (int row = firstRow; row <= lastRow; row++) {
			int col = 0;
			while (col < colCount) {
				int span = getColSpan(row, col);
				// A span is at least one column and stops at the last column.
				if (span < 1) {
					span = 1;
				}
				if (col + span > colCount) {
					span = colCount - col;
				}
				Rectangle cellRect = table.getCellRect(row, col, false);
				for (int k = 1; k < span; k++) {
					cellRect = cellRect.union(table.getCellRect(row, col + k, false));
				}
				if (cellRect.intersects(clip)) {
					paintCell(g, cellRect, row, col);
					paintGrid(g, cellRect);
				}
				col += span;
			}
		}
		rendererPane.removeAll();
	}

	protected int getColSpan(int row, int col) {
		if (table instanceof CustomTable) {
			return ((CustomTable) table).getColSpan(row, col);
		}
		return 1;
	}

	/**
	 * The cell being edited shows its editor component; every other cell is painted by its
	 * renderer.
	 */
	protected void paintCell(Graphics g, Rectangle cellRect, int row, int col) {
		if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == col) {
			Component component = table.getEditorComponent();
			if (component != null) {
				component.setBounds(cellRect);
				component.validate();
			}
		} else {
			TableCellRenderer renderer = table.getCellRenderer(row, col);
			Component component = table.prepareRenderer(renderer, row, col);
			rendererPane.paintComponent(g, component, table, cellRect.x, cellRect.y,
					cellRect.width, cellRect.height, true);
		}
	}

	/**
	 * Draws the bottom and right border of a cell in the grid color, for the lines the table shows.
	 */
	protected void paintGrid(Graphics g, Rectangle cellRect) {
		boolean horizontal = table.getShowHorizontalLines();
		boolean vertical = table.getShowVerticalLines();
		if (!horizontal && !vertical) {
			return;
		}
		g.setColor(table.getGridColor());
		int right = cellRect.x + cellRect.width - 1;
		int bottom = cellRect.y + cellRect.height - 1;
		if (horizontal) {
			g.drawLine(cellRect.x, bottom + table.getRowMargin(), right, bottom + table.getRowMargin());
		}
		if (vertical) {
			int x = right + table.getColumnModel().getColumnMargin();
			g.drawLine(x, cellRect.y, x, bottom);
		}
	}
}
