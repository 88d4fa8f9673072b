/*
 * Shows two lists side by side so a user can pick items from a source list into a destination
 * list, with optional links to move items up and down in the destination. The source list shows
 * whatever model it is given. The destination list always shows the internal selectedModel, which
 * gets copies of any destination items passed in. Each link reports to actionPerformed on this
 * panel, which calls the add, remove or move helpers. Every insertion goes through addToSelection,
 * so equal items never appear twice in the destination.
 */
package zalmerio.app.views.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;

public class SelectionListsPanel extends JPanel implements ActionListener{
  
  protected JList srcList;
  protected JList dstList;
  protected JLabel srcHeader;
  protected JLabel dstHeader;
  protected LinkLabel addLink;
  protected LinkLabel removeLink;
  protected LinkLabel addAllLink;
  protected LinkLabel removeAllLink;
  protected LinkLabel moveUpLink;
  protected LinkLabel moveDownLink;
  protected JScrollPane srcListScroller;
  protected JScrollPane dstListScroller;
  /**
   * Backs the destination list for the panel's whole life; setDestinationModel refills it but
   * never replaces it. It has no equal duplicates because every insertion checks contains first.
   */
  protected  DefaultListModel selectedModel;
  /**
   * Holds the Move up and Move down links so that one call to setMoveLinkVisible can show or hide
   * both.
   */
  protected JPanel movePanel;
  
  /**
   * Both lists start empty; items come later through setSourceModel and setDestinationModel.
   */
  public SelectionListsPanel(String srcTitle, String dstTitle, boolean showAllLinks){
    this(new Object[]{}, new Object[]{}, srcTitle, dstTitle, showAllLinks);
  }
  
  public SelectionListsPanel(Object[] srcList, Object[] dstList, String srcTitle, 
      String dstTitle, boolean showAllLinks){
    this(ZalmerioUIManager.getInstance().createListModel(srcList), 
        ZalmerioUIManager.getInstance().createListModel(dstList), srcTitle, dstTitle, showAllLinks);
  }
  
  public SelectionListsPanel(ListModel srcModel, 
      ListModel dstModel, String srcTitle, 
      String dstTitle, boolean showAllLinks){
    super();
    
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    
    selectedModel = new DefaultListModel();
    // The destination items are copied into selectedModel rather than installed as the model, so
    // equal items in dstModel collapse into one entry.
    addToSelection(toArray(dstModel));
    
    srcList = manager.createList(srcModel);
    dstList = manager.createList(selectedModel);
    
    srcListScroller = new JScrollPane(srcList);
    srcListScroller.setPreferredSize(new Dimension(200, 130));
    dstListScroller = new JScrollPane(dstList);
    dstListScroller.setPreferredSize(new Dimension(200, 130));
    
    srcHeader = manager.createLabel(srcTitle);
    dstHeader = manager.createLabel(dstTitle);
    
    JPanel srcPnl = new JPanel(new BorderLayout());
    srcPnl.add(srcHeader, BorderLayout.NORTH);
    srcPnl.add(srcListScroller, BorderLayout.CENTER);
    
    JPanel dstPnl = new JPanel(new BorderLayout());
    dstPnl.add(dstHeader, BorderLayout.NORTH);
    dstPnl.add(dstListScroller, BorderLayout.CENTER);
    
    addLink = manager.createLinkLabel("add", this);
    removeLink = manager.createLinkLabel("remove", this);
    addAllLink = manager.createLinkLabel("add all", this);
    removeAllLink = manager.createLinkLabel("remove all", this);
    moveUpLink = manager.createLinkLabel("Move up", this);
    moveDownLink = manager.createLinkLabel("Move down", this);
    
    Font f = ZalmerioUIManager.smallFont.deriveFont(Font.BOLD); 
    addLink.setFont(f);
    removeLink.setFont(f);
    addAllLink.setFont(f);
    removeAllLink.setFont(f);
    moveUpLink.setFont(f);
    moveDownLink.setFont(f);
    
    // The row count matches the number of links added below: two, or four when the add all and
    // remove all links are shown.
    JPanel linksPnl = new JPanel(new GridLayout(showAllLinks ? 4 : 2, 1, 0, 5));
    linksPnl.add(addLink);
    linksPnl.add(removeLink);
    if(showAllLinks) {
      linksPnl.add(addAllLink);
      linksPnl.add(removeAllLink);
    }
    
    movePanel = new JPanel(new GridLayout(2, 1, 0, 5));
    movePanel.add(moveUpLink);
    movePanel.add(moveDownLink);
    
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(gb);
    
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    gb.setConstraints(srcPnl, c);
    add(srcPnl);
    
    c.gridx = 1;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    // The constraints object is reused, so this left inset of 10 also applies to the destination
    // and move columns added after it.
    c.insets.left = 10;
    gb.setConstraints(linksPnl, c);
    add(linksPnl);
    
    c.gridx = 2;
    c.weightx = 1;
    // The row still grows in height because the source column has weighty 1, and the destination
    // panel fills that height since its fill is BOTH.
    c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    gb.setConstraints(dstPnl, c);
    add(dstPnl);
    
    c.gridx = 3;
    c.weightx = 1;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    gb.setConstraints(movePanel, c);
    add(movePanel);
  
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    // Reordering is off until a caller opts in.
    setMoveLinkVisible(false);
  }
  
  /**
   * Items already in the destination stay there even if the new source model does not contain
   * them.
   */
  public void setSourceModel(ListModel model) {
    srcList.setModel(model);
  }
  
  public void setDestinationModel(ListModel model) {
    // Clearing first makes the destination match the given model exactly, minus any equal
    // duplicates.
    selectedModel.clear();
    addToSelection(toArray(model));
  }
  
  protected Object[] toArray(ListModel model) {
    Object[] result = new Object[model.getSize()];
    for (int i = 0; i < result.length; i++) {
      result[i] = model.getElementAt(i);
    }
    
    return result;
  }
  
  /**
   * Picks the action by comparing the event source with each link. Adding leaves the source list
   * unchanged, so added items stay visible there, and adding them again has no effect.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    
    if (source == addLink) addToSelection(srcList.getSelectedValues());
    else if (source == removeLink) removeFromSelection(dstList.getSelectedValues());
    else if (source == addAllLink) addToSelection(toArray(srcList.getModel()));
    else if (source == removeAllLink) selectedModel.clear();
    else if (source == moveUpLink) moveUp();
    else if (source == moveDownLink) moveDown();
    
  }
  
  protected void addToSelection(Object[] items) {
    if(items == null) return;
    for(int i=0; i<items.length; i++) addToSelection(items[i]);
  }
  
  protected void addToSelection(Object item) {
    // The contains check uses equals, not identity.
    if(!selectedModel.contains(item)) selectedModel.addElement(item);
  }
  
  protected void removeFromSelection(Object[] items) {
    if(items == null) return;
    for(int i=0; i<items.length; i++) removeFromSelection(items[i]);
  }
  
  protected void removeFromSelection(Object item) {
    // An item that is not in the destination is ignored.
    selectedModel.removeElement(item);
  }
  
  /**
   * Returns a new array in the order shown, so it reflects any moveUp or moveDown reordering.
   */
  public Object[] getSelectedList() {
    return selectedModel.toArray();
  }
  
  public void addSourceSelectionListener(ListSelectionListener l) {
    srcList.addListSelectionListener(l);
  }
  
  public void addDestenationSelectionListener(ListSelectionListener l) {
    dstList.addListSelectionListener(l);
  }

  public void setMoveLinkVisible(boolean b){
	  movePanel.setVisible(b);
  }
  
  /**
   * Both lists always share the same selection mode.
   */
  public void setMultiLineSelection(boolean b) {
    if(b) {
      srcList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      dstList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    else {
      srcList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      dstList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
  }
  
  /**
   * Swaps the first selected destination item with the one above it and moves the selection with
   * it. For example, with [A, B, C] and B selected, the list becomes [B, A, C] and index 0 is
   * selected, so repeated clicks keep moving B upward.
   */
  public void moveUp(){
	  int index = dstList.getSelectedIndex();
	  if(index > 0){
		  Object obj = selectedModel.getElementAt(index);
		  selectedModel.setElementAt(selectedModel.getElementAt(index - 1), index);
		  selectedModel.setElementAt(obj, index - 1);
		  dstList.setSelectedIndex(index - 1);
	  }
  }
  
  
  public void moveDown(){
	  int index = dstList.getSelectedIndex();
	  // Does nothing when there is no selection (index -1) or when the last item is selected, so
	  // index + 1 always stays in range.
	  if(index >= 0 && index < selectedModel.getSize() - 1){
		  Object obj = selectedModel.getElementAt(index);
		  selectedModel.setElementAt(selectedModel.getElementAt(index + 1), index);
		  selectedModel.setElementAt(obj, index + 1);
		  dstList.setSelectedIndex(index + 1);
	  }
  }
  

}
