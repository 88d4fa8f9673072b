/*
 * Static helpers that build common panels: rows of links or components, titled sections, a table
 * drawn as coloured grid cells, a modal message dialog, and a worker that runs a DataUpdater. The
 * helpers keep no state and each call builds new components. Alignment arguments use this class's
 * own CENTER, LEFT and RIGHT codes, which convertToFlowConstraint turns into FlowLayout values.
 */
package zalmerio.app.views.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableModel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.util.DataUpdater;
import zalmerio.app.util.SwingWorker;

public class ViewsCreator {
	
  /**
   * createTableRowsPanel uses this colour for the header cells, and alternates the even and uneven
   * colours below for data rows.
   */
  public static final Color TABLE_HEADER_COLOR =
    ZalmerioUIManager.getColor("#FFB13E");
    
    
  public static final Color TABLE_EVEN_COLOR =
    ZalmerioUIManager.getColor("#ffe1aa");
    
  public static final Color TABLE_UNEVEN_COLOR =
  	Color.WHITE;
  
  /**
   * These codes are not FlowLayout's own alignment values, so they must go through
   * convertToFlowConstraint before use.
   */
  public static final int CENTER = 0;
  public static final int LEFT = 1;
  public static final int RIGHT = 2;
  
  
  /**
   * Any code other than the three constants falls back to FlowLayout.CENTER.
   */
  protected static int convertToFlowConstraint(int constraint) {
    int cons = FlowLayout.CENTER;
      
    switch(constraint) {   
      case CENTER : cons = FlowLayout.CENTER; break;
      case LEFT : cons = FlowLayout.LEFT; break;
      case RIGHT: cons = FlowLayout.RIGHT; break;
      default:break;
    }
    
    return cons;
  }
  
  /**
   * The gap sets the horizontal spacing between components; the vertical gap is always 0.
   */
  public static JPanel createLinksPanel(JComponent[] comps, int constraint, int gap) {
    int cons = convertToFlowConstraint(constraint);
    JPanel pnl = new JPanel(new FlowLayout(cons, gap, 0));
    for (int i = 0; i < comps.length; i++)
      pnl.add(comps[i]);
    
    return pnl;
  }
  
  public static JPanel createLinksPanel(JComponent[] comps) {
      return createLinksPanel(comps, CENTER);
  }
  
  /**
   * Uses the equal-width grid layout of createComponentsPanel, with its fixed spacing, rather than
   * a flow row with a chosen gap.
   */
  public static JPanel createLinksPanel(JComponent[] comps, int constraint) {
    return createComponentsPanel(comps, constraint);  
  }
  
  /**
   * Puts the components in a single-row grid so that every cell has the same width, with a
   * horizontal gap of 20. It then wraps that grid in a FlowLayout panel so the grid keeps its
   * preferred size and is aligned by the given code.
   */
  public static JPanel createComponentsPanel(JComponent[] comps, int constraint) {
    JPanel pnl = new JPanel();
    pnl.setLayout(new GridLayout(1, comps.length, 20, 5));
  
    for (int i = 0; i < comps.length; i++)
      pnl.add(comps[i]);
    
    int cons = convertToFlowConstraint(constraint);
    
    JPanel p = new JPanel(new FlowLayout(cons));
    p.add(pnl);
  
    return p;
  }
  
  /**
   * Uses a title gap of 10 and no separator.
   */
  public static JPanel createTitlePanel(String title, JPanel panel, Border border) {
    return createTitlePanel(title, panel, 10, border);
  }
  
  public static JPanel createTitlePanel(String title, JPanel panel, int titleGap, Border border) {
    return createTitlePanel(title, panel, false, titleGap, border);
  }
  
  public static JPanel createTitlePanel(String title, JPanel panel, boolean addSep, int titleGap, Border border) {
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    
    JPanel pnl = new JPanel();
    
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pnl.setLayout(gb);
    
    JSeparator sep = new JSeparator();
    
    JLabel lbl = manager.createHeaderLabel(title);
    
    c.weightx = 1;
    c.weighty = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.BOTH;
    // With a separator the rows are separator 0, label 1, content 2. Without one, the content sits
    // directly under the label on row 1.
    if(addSep) {
      c.gridy = 0;
      gb.setConstraints(sep, c);
      pnl.add(sep);
    }
    else {
      // incremented below so the label lands on row 0
      c.gridy = -1;
    }
     
    c.gridy++;
    gb.setConstraints(lbl, c);
    pnl.add(lbl);
  
    c.gridy++;
    // Only the content row takes extra vertical space, and only the content gets the titleGap top
    // inset.
    c.weighty = 1;
    c.insets.top = titleGap;
    gb.setConstraints(panel, c);
    pnl.add(panel);
    
    pnl.setBorder(border);
    
    return pnl;
  }
  
  
  /**
   * Draws the table model as a grid of panels. Row 0 holds the column names; data row i goes on
   * grid row i + 1. A filler below the data takes up spare height, so the rows stay at the top.
   */
  public static JPanel createTableRowsPanel(TableModel model) {
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    JPanel pnl = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pnl.setLayout(gb);
    
    int cols = model.getColumnCount();
    int rows = model.getRowCount();
    
    c.weightx = 1;
    c.weighty = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.BOTH;
    // The 10-pixel gap separates only the header row from the data.
    c.insets.bottom = 10;
    
    JLabel lbl = null;
    JPanel cellPnl = null;
    
    for(int i=0; i<cols; i++) {
      c.gridx = i;
      cellPnl = createCellPanel(manager, TABLE_HEADER_COLOR, model.getColumnName(i));
      gb.setConstraints(cellPnl, c);
      pnl.add(cellPnl);
    }
    
    // The header row alone sets how spare width is shared among the columns, because each column
    // takes the largest weightx among its cells.
    c.weightx = 0;
    c.insets.bottom = 0;
    Color color = null;
    
    for(int i=0; i<rows; i++) {
    	
      // The first data row (i = 0) uses the even colour, the second uses the uneven one, and so
      // on.
      color = i % 2 == 0 ? TABLE_EVEN_COLOR : TABLE_UNEVEN_COLOR;
      
      c.gridy = i + 1;
      for(int j=0; j<cols; j++) {
        c.gridx = j;
        cellPnl = createCellPanel(manager, color, model.getValueAt(i, j));
        gb.setConstraints(cellPnl, c);
        pnl.add(cellPnl);
      }
    }
    
    c.weighty = 1;
    // gridy now points one past the last data row. With 3 rows the data fills rows 1 to 3 and the
    // filler goes on row 4; with no rows the filler goes on row 1. The filler spans all columns.
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = cols;
    JPanel emptyPnl = new JPanel();
    gb.setConstraints(emptyPnl, c);
    pnl.add(emptyPnl);
    return pnl;
  }
  
  /**
   * Component values are placed as they are. Any other value is shown as a label of its toString
   * text, and null becomes an empty label.
   */
  public static JPanel createCellPanel(ZalmerioUIManager manager, Color bg, Object obj) {
    JComponent comp = null;
    
    if(obj instanceof JComponent)
      comp = (JComponent)obj;
    else {
      String name = obj == null ? "" : obj.toString();
      comp = manager.createLabel(name);
    }
    return createCellPanel(bg, comp);
  }
  
  public static JPanel createCellPanel(Color bg, JComponent comp) {
    JPanel pnl = new JPanel(new BorderLayout());
    pnl.add(comp, BorderLayout.CENTER);
    pnl.setBackground(bg);
    // The component gets the same background as its wrapper, so the cell colour runs behind it.
    comp.setBackground(bg);
    
    return pnl;
  }
  
  /**
   * Shows the message in a text pane with a single ok link instead of standard option buttons.
   */
  public static void showMessageDialog(Component parentComponent, String message) {
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    JLabel lbl = manager.createLabel(message);
    lbl.setHorizontalAlignment(JLabel.CENTER);
    
    JTextPane txtPane = new JTextPane();
    txtPane.setText(message);
    txtPane.setFont(ZalmerioUIManager.mediumBoldFont);
    txtPane.setBorder(BorderFactory.createEmptyBorder(15, 0, 5, 0));
    
    // The link is created without a listener because the dialog it must hide does not exist yet;
    // the listener is added once the dialog is built.
    LinkLabel okLink = manager.createLinkLabel("ok", null);
    
    JPanel pnl = new JPanel(new BorderLayout());
    pnl.add(txtPane, BorderLayout.CENTER);
    pnl.add(okLink, BorderLayout.SOUTH);
    pnl.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
    
    JOptionPane pane = new JOptionPane(pnl, JOptionPane.PLAIN_MESSAGE);
    // An empty options array stops JOptionPane from adding its default buttons, so the ok link is
    // the only way to dismiss the dialog from its content.
    pane.setOptions(new Object[] {});
    pane.setBackground(Color.WHITE);
    pane.setBorder(null);
    
    final JDialog dialog = pane.createDialog(parentComponent, "Message");
    
    okLink.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    });
    
    // The dialog from createDialog is modal, so this call blocks until the ok link hides it.
    dialog.show();
    
  }
  
  /**
   * Wraps a DataUpdater in a worker: construct runs update and returns null, and finished reports
   * updateFinished.
   */
  public static SwingWorker createUpdateWorker(final DataUpdater listener) {
    return new SwingWorker() {
      public Object construct() {
      	// updateStarted is posted to the Swing event thread, so it can run after update has
      	// already begun on the calling thread.
      	SwingUtilities.invokeLater(new Runnable(){
      		public void run(){
      			listener.updateStarted();
      		}
      	});
      	listener.update();
        return null;
      }
      
      public void finished() {
        listener.updateFinished();
      }
    };
  }
}
