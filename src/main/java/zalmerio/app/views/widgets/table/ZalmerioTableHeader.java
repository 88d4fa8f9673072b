/*
 * Renders and drives the header of a table whose model is a ZalmerioTableModel. For each column
 * the renderer lays out an optional cancel icon and direction icon before the title. The mouse
 * listeners measure the pointer x within the column against the same layout. A title-width region,
 * widened by 22 pixels when the column is sorted, asks the model to sort, and the first 12 pixels
 * of a sorted column clear sorting. convertToRealX turns header coordinates into column-relative
 * ones for both listeners, and all sort state is read from the model.
 */
package zalmerio.app.views.widgets.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import zalmerio.app.common.ZalmerioUIManager;

/**
 * Header for tables backed by ZalmerioTableModel: draws sort icons in sorted columns and turns
 * clicks on the title area into sort requests.
 */
public class ZalmerioTableHeader extends JTableHeader {

    protected Color headerBG = ZalmerioUIManager.getColor("#FFB13E");

    protected Color headerFG = ZalmerioUIManager.getColor("#A52A2A");
    /**
     * Ascending and descending icons; the renderer picks one from the model's current direction.
     */
    protected ImageIcon sortasceImg = ZalmerioUIManager.getInstance().createImageIconByKey("logview.header.sortascending.image");

    protected ImageIcon sortdescImg = ZalmerioUIManager.getInstance().createImageIconByKey("logview.header.sortdescending.image");

    /**
     * Loaded at 12 by 12 pixels, matching the 12-pixel strip that clears sorting in mouseClicked.
     */
    protected ImageIcon cancelsortImg = ZalmerioUIManager.getInstance().createImageIconByKey("logview.header.stopsort.image", 12, 12);

    public ZalmerioTableHeader() {
        super();

        // Both constructors run init, so styling and the mouse listeners are installed whichever
        // one is used.
        init();
    }

    public ZalmerioTableHeader(TableColumnModel cm) {
        super(cm);
        init();
    }

    protected void init() {
        setBackground(Color.WHITE);
        setFont(new Font("Verdana", Font.BOLD, 14));
        // Users cannot drag header columns into a new order.
        setReorderingAllowed(false);

        addMouseListenerToHeaderInTable();
    }

    /**
     * Returns a renderer that builds a new panel and labels on every call instead of reusing
     * components.
     */
    protected TableCellRenderer createDefaultRenderer() {
        return new TableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                JPanel pnl = new JPanel();
                GridBagLayout gb = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();

                pnl.setLayout(gb);
                c.gridx = 0;
                c.anchor = GridBagConstraints.WEST;
                // Icons take only their preferred width; the title label later gets weightx 1 so
                // it absorbs the remaining space.
                c.weightx = 0;

                JLabel lbl = new JLabel();
                if (table != null) {
                    pnl.setBackground(table.getBackground());
                    JTableHeader header = table.getTableHeader();
                    // Header colors apply only when the table has a header; otherwise the label
                    // keeps its defaults on a panel matching the table background.
                    if (header != null) {
                        lbl.setForeground(headerFG);
                        lbl.setBackground(headerBG);
                        lbl.setFont(header.getFont());
                        pnl.setBackground(headerBG);
                    }

                    if (table.getModel() instanceof ZalmerioTableModel) {
                        ZalmerioTableModel zalmerioModel = (ZalmerioTableModel) table.getModel();
                        // Only a sorted column gets icons; other columns show the title alone at
                        // gridx 0.
                        boolean isSorted = zalmerioModel.isColumnSorted(column);
                        if (isSorted) {

                            boolean isAscending = zalmerioModel.isAscending();

                            // The cancel icon at gridx 0 fills the leftmost strip that a click
                            // treats as clear sorting; the direction icon follows at gridx 1 and
                            // the title is pushed to gridx 2.
                            JLabel stopLbl = new JLabel(cancelsortImg);
                            JLabel sortLbl = new JLabel(isAscending ? sortasceImg : sortdescImg);

                            gb.setConstraints(stopLbl, c);
                            pnl.add(stopLbl);

                            c.gridx = 1;
                            gb.setConstraints(sortLbl, c);
                            pnl.add(sortLbl);

                            c.gridx = 2;

                        }
                    }

                }

                // A null header value shows as an empty title.
                String txt = value == null ? "" : value.toString();

                lbl.setText(txt);

                lbl.setHorizontalAlignment(JLabel.LEFT);

                c.weightx = 1;
                gb.setConstraints(lbl, c);
                pnl.add(lbl);

                return pnl;
            }
        };
    }

    /**
     * Shows the model column name under the pointer, mapping the view column to its model index
     * first; a blank name, or a point past the last column, yields null and no tooltip appears.
     */
    public String getToolTipText(MouseEvent e) {

        String tip = null;
        Point p = e.getPoint();
        int index = columnModel.getColumnIndexAtX(p.x);

        if (index >= 0) {
            int realIndex = columnModel.getColumn(index).getModelIndex();

            String result = getTable().getModel().getColumnName(realIndex);

            return (result.trim().length() == 0) ? null : result;
        } else {
            return null;
        }

    }

    /**
     * Installs a click listener that sorts or clears sorting and a motion listener that shows a
     * hand cursor over the same clickable zone; init calls it once per header.
     */
    public void addMouseListenerToHeaderInTable() {
        MouseAdapter listMouseListener = new java.awt.event.MouseAdapter() {

            /**
             * Invoked when a mouse button has been clicked (pressed
             * and released) on a component.
             */
            public void mouseClicked(java.awt.event.MouseEvent e) {

                JTable tableView = getTable();

                if (table.getModel() instanceof ZalmerioTableModel) {

                    ZalmerioTableModel zalmerioModel = (ZalmerioTableModel) table.getModel();

                    TableColumnModel columnModel = tableView.getColumnModel();
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    // convertColumnIndexToModel returns -1 when the click lies past the last
                    // column, and the check below filters that out.
                    int column = tableView.convertColumnIndexToModel(viewColumn);

                    // Only events with click count 1 act, so the second event of a double click is
                    // ignored and the direction flips just once.
                    if (e.getClickCount() == 1 && column != -1) {

                        // Columns the model does not mark as sortable ignore clicks.
                        if (!zalmerioModel.isSortingColumn(column)) {
                            return;
                        }

                        int startX = convertToRealX(e);
                        boolean isSorted = zalmerioModel.isColumnSorted(column);

                        int w;
                        // Example for a sorted column with a 60-pixel title: x below 12 clears
                        // sorting, x from 12 to 81 flips the direction, and x of 82 or more does
                        // nothing.
                        if (isSorted) {

                            // click on the cancel-sort icon clears sorting
                            if (startX < 12) {
                                zalmerioModel.clearSorting();
                            } else {
                                // The clickable width is the title text width in the header font,
                                // widened by 22 pixels for the icons drawn before the title.
                                w = SwingUtilities.computeStringWidth(getFontMetrics(getFont()),
                                                                      zalmerioModel.getColumnName(column));
                                if (isSorted) {
                                    w += 22;
                                }

                                if (startX < w) {
                                    zalmerioModel.sortByColumn(column, !zalmerioModel.isAscending());
                                }
                            }
                        } else {

                            // Unsorted columns have no icons, so only the title width counts, and
                            // a click inside it always starts an ascending sort.
                            w = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), zalmerioModel.getColumnName(column));

                            if (startX < w) {
                                zalmerioModel.sortByColumn(column, true);
                            }

                        }
                    }
                }
            }

            // Restores the normal cursor when the pointer leaves the header, so a hand cursor set
            // in mouseMoved does not linger.
            public void mouseExited(java.awt.event.MouseEvent evt) {
                getTable();

                setCursor(Cursor.getDefaultCursor());
            }

        };

        addMouseListener(listMouseListener);

        MouseMotionAdapter listMouseMotionListener = new java.awt.event.MouseMotionAdapter() {

            /**
             * Invoked when the mouse has been moved (with
             * no buttons down) on a component.
             */
            public void mouseMoved(java.awt.event.MouseEvent e) {

                JTable tableView = getTable();

                if (table.getModel() instanceof ZalmerioTableModel) {
                    ZalmerioTableModel zalmerioModel = (ZalmerioTableModel) table.getModel();

                    TableColumnModel columnModel = tableView.getColumnModel();
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    int column = tableView.convertColumnIndexToModel(viewColumn);

                    // Uses the same width rule as mouseClicked, so the hand cursor marks exactly
                    // where a click would sort or clear sorting.
                    if (column > -1 && zalmerioModel.isSortingColumn(column)) {
                        int startX = convertToRealX(e);

                        boolean isSorted = zalmerioModel.isColumnSorted(column);
                        int w = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), zalmerioModel.getColumnName(column));

                        if (isSorted) {
                            w += 22;
                        }

                        if (startX < w) {
                            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        } else {
                            setCursor(Cursor.getDefaultCursor());
                        }
                    } else {
                        setCursor(Cursor.getDefaultCursor());
                    }

                }
            }

        };
        addMouseMotionListener(listMouseMotionListener);
    }

    /**
     * Returns the event x relative to the left edge of the column under the pointer by subtracting
     * the widths of every column to its left. Example: with columns 100 and 80 wide, a click at x
     * 130 falls in view column 1 and returns 30. When no column is under x, viewColumn is -1, the
     * loop is skipped and the raw x is returned.
     */
    protected int convertToRealX(MouseEvent e) {

        JTable tableView = getTable();

        TableColumnModel columnModel = tableView.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());

        int colX = 0;

        TableColumnModel cm = getColumnModel();
        for (int i = 0; i < viewColumn; i++) {
            colX += cm.getColumn(i).getWidth();
        }

        Point p = e.getPoint();
        return p.x - colX;
    }


}
