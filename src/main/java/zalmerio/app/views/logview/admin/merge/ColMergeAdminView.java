/*
 * Swing admin screen where the user maps each source log's columns onto the columns of a merged
 * log. createBuilderView fetches the builder and the merged log manager, then createLogsPanel
 * draws one selectable list per source log and a list of merged columns seeded from the existing
 * merge indexing. Each merged column is a MergeColumn of (log position, column row) pairs kept in
 * selectedModel; the add, remove, unite and autodetect links edit that model. Selection listeners
 * keep the source lists and the merged list highlighting the same mapping, with logsChangeStarted
 * guarding against re-entry. doNext turns the model into MergeDescriptors and MaskColumns, stores
 * them on the merged log, and redirects.
 */
package zalmerio.app.views.logview.admin.merge;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.logview.admin.LogBuilderView;
import zalmerio.app.views.widgets.RecordMaskListModel;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;

/**
 * The view that allow admin to setup the mapping
 * between all the merged logs.
 */
public class ColMergeAdminView extends LogBuilderView implements
    ActionListener, ListSelectionListener {

  /**
   * Source logs of the merged log; position i here is the same i used for logsList and inside
   * every MergeColumn.
   */
  protected LogBrowsingManager[] logs; 
  protected JList[] logsList; 
  protected JList dstList; 

  /**
   * Holds MergeColumn entries in display order; removeColumn treats entry 0 as the date column and
   * refuses to delete it.
   */
  protected DefaultListModel selectedModel; 
  protected MergedLogBrowserManager lbm;

  protected LinkLabel addCol; 
  protected LinkLabel removeCol; 
  protected LinkLabel uniteCol; 
  protected LinkLabel autodetect; 
  /**
   * Maps each log id to its Integer position in logs, filled in createLogsPanel; buildMergeColumns
   * unboxes the lookup directly, so an id missing here throws NullPointerException.
   */
  protected HashMap logsToIndex = new HashMap(); 

  protected MergedLogBrowserBuilder builder;
  /**
   * Re-entry guard for valueChanged: set while a user selection is being propagated and cleared on
   * a later event-queue turn.
   */
  protected boolean logsChangeStarted = false; 

  /**
   * Builds the column-mapping screen. The merged log comes from the builder when it has one, else
   * from the current-log attribute; createLogsPanel reads it again and leaves the merged columns
   * empty when it is null.
   */
  protected JPanel createBuilderView() {
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    setHeaderTitle("Merge Logs Admin");
    // The builder attribute must be present; its merged log takes priority over CURRENT_LOG.
    builder = (MergedLogBrowserBuilder) getGlobalAttribute("BUILDER");
    lbm = builder.getMergeLogBrowser();
    if ( lbm == null ) {
      lbm = (MergedLogBrowserManager) getGlobalAttribute("CURRENT_LOG");
    }

    JPanel columnPanel = createLogsPanel( manager );

    JPanel pnl = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pnl.setLayout(gb);

    c.weighty = 1.0;
    c.weightx = 1.0;
    c.insets.left = 20; c.insets.top = 10;
    c.anchor = GridBagConstraints.NORTHWEST;
    gb.setConstraints(columnPanel, c);
    pnl.add( columnPanel );

    return pnl;
  }


  /**
   * Lays out the description, one list per source log, the merged-column list with its note, and
   * the action links on one GridBagLayout; it fills logs, logsToIndex, logsList, selectedModel and
   * dstList, which every other method reads.
   */
  protected JPanel createLogsPanel( ZalmerioUIManager manager ) {
    JPanel pnl = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pnl.setLayout(gb);

    JLabel lbl = manager.createDescriptionLabel(
        "Please select the table structure (columns) of the merged log."
    );
    JLabel lbl2 = manager.createDescriptionLabel("In this screen you define for each log column its target column in the merged log table. ");
    LinkLabel helpLink = manager.createLinkLabel("help",
                                   "javascript:openHelp(Merge.htm)",
                                   createRedirectLinkAction(true));
    helpLink.setFont(ZalmerioUIManager.smallBoldFont);
    helpLink.setHorizontalAlignment(SwingConstants.LEFT);
    JPanel desc2Pnl = new JPanel( new FlowLayout(FlowLayout.LEFT, 0,0 ) );
    desc2Pnl.add(lbl2);
    desc2Pnl.add(helpLink);

    c.anchor = GridBagConstraints.NORTHWEST;
    c.weightx = 1.0;
    c.gridwidth = 3;
    c.weighty = 0.0;
    gb.setConstraints(lbl, c);
    pnl.add(lbl);

    c.gridy = 1;
    gb.setConstraints(desc2Pnl, c);
    pnl.add(desc2Pnl);

    // Starting from an empty array lets the loops below skip cleanly when there is no merged log.
    logs = new LogBrowsingManager[0];
    if (lbm != null) {
      logs = lbm.getLogBrowsers();
    }

    for ( int i = 0 ; i < logs.length ; i ++ ) {
      logsToIndex.put( logs[i].getId(), new Integer(i) );
    }

    logsList = new JList[logs.length];
    c.gridwidth = 1;
    c.insets.top = 20;
    c.insets.right = 20;

    for ( int i = 0 ; i < logs.length ; i ++ ) {
      RecordMaskListModel maskModel = new RecordMaskListModel( logs[i].getRecordMask() );
      logsList[i] = manager.createList(maskModel);
      // The flag is never cleared, so selection events from this list report adjusting, which is
      // the only kind valueChanged acts on.
      logsList[i].setValueIsAdjusting(true);
      logsList[i].addListSelectionListener( this );
      JScrollPane scroll = new JScrollPane( logsList[i] );
      scroll.setPreferredSize( new Dimension( 200, 120 ) );
      JLabel logLbl = manager.createLabel( logs[i].getName() );
      JPanel logPnl = new JPanel( new BorderLayout() );
      logPnl.add( logLbl, BorderLayout.NORTH );
      logPnl.add( scroll, BorderLayout.CENTER );
      // Three log panels per row, starting below the two description rows; for example the fifth
      // log (i = 4) lands at gridy 3, gridx 1.
      c.gridy = i / 3 + 2;
      c.gridx = i % 3;
      gb.setConstraints( logPnl, c );
      pnl.add( logPnl );
    }

    selectedModel = new DefaultListModel();
    if (lbm != null) {
      RecordMask mrecMask = lbm.getRecordMask();
      MergeIndexing mergeIndexing = MergeAdminHelper.getMergeIndexing( lbm );
      buildMergeColumns( mergeIndexing, mrecMask );
    }

    dstList = manager.createList(selectedModel);
    dstList.setValueIsAdjusting(true);
    dstList.addListSelectionListener(this);
    JScrollPane scroll = new JScrollPane( dstList );
    scroll.setPreferredSize( new Dimension( 200, 120 ) );
    JLabel dstLabel = manager.createLabel("Merged log columns");
    JTextPane dstDesc = new JTextPane();
    dstDesc.setFont( ZalmerioUIManager.smallFont );
    dstDesc.setText("By clicking on a column the source\ncolumn will be markedcolumn will be marked");
    JPanel dstPnl = new JPanel( new BorderLayout() );
    GridBagLayout dst_gb = new GridBagLayout();
    GridBagConstraints dst_c = new GridBagConstraints();
    dstPnl.setLayout(dst_gb);
    dst_c.anchor = GridBagConstraints.NORTHWEST;
    dst_c.weightx = 1.0;
    dst_c.weighty = 0.0;
    dst_gb.setConstraints( dstLabel, dst_c );
    dstPnl.add( dstLabel );
    dst_c.gridy = 1;
    dst_c.weighty = 1.0;
    dst_gb.setConstraints( scroll, dst_c );
    dstPnl.add( scroll );
    dst_c.gridy = 2;
    dst_c.weighty = 0.0;
    dst_gb.setConstraints( dstDesc, dst_c );
    dstPnl.add( dstDesc );

    // The merged-column panel goes one row below the last log row, in the middle column, spanning
    // five rows so the links placed in column 0 line up beside it.
    c.gridy ++;
    c.gridx = 1;
    c.gridheight = 5;
    c.weighty = 1.0;

    gb.setConstraints( dstPnl, c );
    pnl.add( dstPnl );

    addCol = manager.createLinkLabel("add column", this);
    removeCol = manager.createLinkLabel("remove column", this);
    uniteCol = manager.createLinkLabel("unite columns", this);
    autodetect = manager.createLinkLabel("autodetect merge", this);
    addCol.setFont(ZalmerioUIManager.smallBoldFont);
    removeCol.setFont(ZalmerioUIManager.smallBoldFont);
    uniteCol.setFont(ZalmerioUIManager.smallBoldFont);
    autodetect.setFont(ZalmerioUIManager.smallBoldFont);
    addCol.setHorizontalAlignment(SwingConstants.LEFT);
    removeCol.setHorizontalAlignment(SwingConstants.LEFT);
    uniteCol.setHorizontalAlignment(SwingConstants.LEFT);
    autodetect.setHorizontalAlignment(SwingConstants.LEFT);

    JSeparator sep = new JSeparator();

    c.gridx = 0;
    c.weighty = 0.0;
    c.gridheight = 1;
    c.insets.top = 40;
    gb.setConstraints(addCol, c);
    pnl.add(addCol);

    c.gridy ++;
    c.insets.top = 2;
    gb.setConstraints(removeCol, c);
    pnl.add(removeCol);

    c.gridy ++;
    c.insets.top = 5;
    c.fill = GridBagConstraints.HORIZONTAL;
    gb.setConstraints(sep, c);
    pnl.add(sep);

    c.gridy ++;
    c.fill = GridBagConstraints.NONE;
    gb.setConstraints(uniteCol, c);
    pnl.add(uniteCol);

    c.gridy ++;
    c.weighty = 1.0;  
    c.insets.top = 2;
    gb.setConstraints(autodetect, c);
    pnl.add(autodetect);

    return ViewsCreator.createTitlePanel("Column admin", pnl, 10, null);
  }

  /**
   * Build the merged indexing.
   */
  protected void buildMergeColumns( BuildersColumnsInfo info ) {
    // Used by autodetect to load the builder's automatically computed mapping.
    buildMergeColumns( info.getMergeIndexing(), info.getRecordMask() );
  }
  /**
   * Build the merged indexing.
   */
  protected void buildMergeColumns( MergeIndexing indexing, RecordMask masks ) {
    // Rebuilds the model from scratch: one MergeColumn per descriptor that has at least one log,
    // so descriptors with no logs are dropped and later positions shift down.
    selectedModel.clear();
    int number = indexing.getDescriptorCount() ;

    for ( int i = 0 ; i < number ; i++ ) {
      MergeDescriptor desc;
      desc = desc = indexing.getDescriptorAt( i );
      Collection col = desc.getLogIdsAssociatedWithRecord();
      int [] logsIndex = new int[ col.size() ];
      int [] colsIndex = new int[ logsIndex.length ];

      Iterator logit = col.iterator();
      int count = 0;
      while ( logit.hasNext() ) {
        String logid = (String) logit.next();
        logsIndex[count] = ( (Integer) logsToIndex.get(logid) ).intValue();
        colsIndex[count] = desc.getIndexForLog( logid );
        count ++;
      }
      if ( count > 0 ) {
        MergeColumn column = new MergeColumn( logsIndex, colsIndex );
        selectedModel.addElement( column );
      }
    }
  }


  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    if ( obj == addCol ) {
      addColumn();
    } else if ( obj == removeCol ) {
      removeColumn();
    } else if ( obj == uniteCol ) {
      unitColumns();
    } else if ( obj == autodetect ) {
      autodetect();
    }
  }

  /**
   * Adds a one-pair merged column from the first source list that has a selection;
   * valueLogsChanged clears the other lists, so normally only one is selected. Nothing happens
   * when no list has a selection.
   */
  protected void addColumn() {
    int i = 0;
    while ( i < logsList.length ) {
      int colIndex = logsList[i].getSelectedIndex();
      if ( colIndex < 0 ) {
        i++;
        continue;
      }
      // A source column may belong to only one merged column.
      if ( getDstColumnIndex( i, colIndex ) >= 0 ) {
        ViewsCreator.showMessageDialog( controller.getTopView(), "You can not add a field twice.");
        return;
      }
      selectedModel.addElement( new MergeColumn( new int[] { i }, new int[] { colIndex } ) );
      break;
    }
  }

  protected void removeColumn() {
    int [] indexes = dstList.getSelectedIndices();
    for ( int i = 0 ; i < indexes.length ; i++ ) {
      if ( indexes[i] == 0 ) {
        ViewsCreator.showMessageDialog( controller.getTopView(), "Date column cann't be deleted" );
        return;
      }
    }

    // Removes from the highest index down because getSelectedIndices is ascending; with {2, 5},
    // removing 5 first keeps 2 pointing at the right entry.
    int i = indexes.length;
    while ( --i >= 0 ) {
      selectedModel.remove( indexes[i] );
    }
    // Resyncs the source-list highlights now that the selected merged entry may be gone.
    valueMergeChanged();
  }

  /**
   * Folds all selected merged columns into one, starting from an empty accumulator; a null from
   * mergeColumns stops the fold and leaves the model untouched.
   */
  protected void unitColumns() {
    int[] indexes = dstList.getSelectedIndices();

    if ( indexes.length < 2 ) {
      return;
    }

    int[] logsInd = new int[0];
    int[] logsColInd = new int[0];
    MergeColumn column = new MergeColumn( logsInd, logsColInd );
    for ( int i = 0 ; i < indexes.length ; i++ ) {
      MergeColumn col = (MergeColumn) selectedModel.getElementAt( indexes[i] );
      column = mergeColumns( column.logsIndex, column.logsColIndex, col );
      if ( column == null ) {
        break;
      }
    }
    if ( column != null && column.logsIndex.length > 0 ) {
      // Lower selected entries are removed from the end backward, and the first selected slot is
      // overwritten with the united column and reselected.
      int i = indexes.length;
      while ( --i >= 0 ) {
        if ( i > 0 ) {
          selectedModel.remove( indexes[i] );
        } else {
          selectedModel.set( indexes[i], column );
          dstList.setSelectedIndex( indexes[i] );
        }
      }
      valueMergeChanged();
    }
  }

  /**
   * Returns col's pairs appended to the given pairs, or null after showing a message when col
   * shares a log with them or has a column type differing from the first given pair. With {0},{3}
   * and col {1},{2} the result is logs {0,1}, columns {3,2}; an empty first argument skips both
   * checks.
   */
  protected MergeColumn mergeColumns( int[] logsInd, int[] logsColInd, MergeColumn col ) {
    for ( int i = 0 ; i < logsInd.length ; i++ ) {
      if ( col.isContain( logsInd[i] ) )  {
        ViewsCreator.showMessageDialog( controller.getTopView(), "You may not unite column from the same log" );
        return null;
      }
    }
    if ( logsInd.length > 0 ) {
      // The type of the first accumulated source column stands for the whole accumulator, since
      // each earlier merge already matched it.
      RecordMaskListModel.ColumnMask mask = (RecordMaskListModel.ColumnMask) logsList[logsInd[0]].
                                     getModel().
                                     getElementAt(logsColInd[0]);
      String type = mask.getColumn().getType();
      for ( int i = 0 ; i < col.logsIndex.length ; i ++ ) {
        mask = (RecordMaskListModel.ColumnMask) logsList[col.logsIndex[i]].
                                       getModel().
                                       getElementAt(col.logsColIndex[i]);
        if ( !type.equals( mask.getColumn().getType() ) ) {
          JOptionPane.showMessageDialog(controller.getTopView(),
                                        "You may not unite column from different type.");
          return null;
        }
      }
    }
    int[] newLogs = new int[logsInd.length + col.logsIndex.length];
    int[] newCols = new int[newLogs.length];
    System.arraycopy( logsInd, 0, newLogs, 0, logsInd.length );
    System.arraycopy( col.logsIndex, 0, newLogs, logsInd.length, col.logsIndex.length );
    System.arraycopy( logsColInd, 0, newCols, 0, logsColInd.length );
    System.arraycopy( col.logsColIndex, 0, newCols, logsColInd.length, col.logsColIndex.length );

    return new MergeColumn( newLogs, newCols );
  }

  /**
   * To build the merge columns automatic.
   */
  protected void autodetect() {

    BuildersColumnsInfo automaticInfo;

    // The builder computes the suggested mapping; it replaces everything currently in the model.
    automaticInfo = builder.initAutomaticMergeRecordMask();

    buildMergeColumns( automaticInfo );
  }

  public void valueChanged(ListSelectionEvent e) {
    Object obj = e.getSource();
    // Handlers below change other lists' selections, which fires valueChanged again synchronously;
    // the flag makes those nested calls return at once.
    if ( e.getValueIsAdjusting() && !logsChangeStarted ) {
      logsChangeStarted = true;
      if ( obj == dstList ) {
        valueMergeChanged();
      } else {
        valueLogsChanged( e.getSource() );
      }
      try {
        // Clearing the flag on a later event-queue turn lets those nested events finish first.
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            logsChangeStarted = false;
          }
        } );
      } catch ( Exception e1 ) {
      }
    }

  }

  /**
   * Clears every source selection not part of the selected merged column (all of them when none is
   * selected), then highlights that column's source pairs. removeColumn and unitColumns also call
   * it to resync.
   */
  public void valueMergeChanged() {
    MergeColumn col = (MergeColumn) dstList.getSelectedValue();

    for ( int i = 0 ; i < logsList.length ; i ++ ) {
      if ( logsList[i].getSelectedIndex() >= 0 &&
           ( col == null || !col.isContain( i )  ) ) {
        logsList[i].clearSelection();
      }
    }
    setMergeColumnSelected( col );
  }

  /**
   * Only sets selections that differ from the wanted row, avoiding redundant selection events.
   */
  protected void setMergeColumnSelected( MergeColumn col ) {
    if ( col != null ) {
      for ( int i = 0 ; i < col.logsIndex.length ; i++ ) {
        int logIndex = col.logsIndex[i];
        int colIndex = col.logsColIndex[i];
        if ( logsList[logIndex].getSelectedIndex() != colIndex ) {
          logsList[logIndex].setSelectedIndex( colIndex );
        }
      }
    }
  }

  /**
   * Keeps the clicked source list's selection, clears all others, and highlights the merged column
   * containing the clicked source column.
   */
  public void valueLogsChanged( Object obj ) {
    int index = -1;
    for ( int i = 0 ; i < logsList.length ; i ++ ) {
      if ( obj == logsList[i] ) {
        index = i;
      } else {
        logsList[i].clearSelection();
      }
    }
    if ( index >= 0 ) {
      selectDstColumn(index, logsList[index].getSelectedIndex() );
    }
  }



  /**
   * A deselected source list (colIndex -1) finds no match in getDstColumnIndex, so the merged
   * selection ends up cleared either way.
   */
  protected void selectDstColumn( int logIndex, int colIndex ) {
    if ( colIndex == -1 ) {
      dstList.clearSelection();
    }
    int i = getDstColumnIndex( logIndex, colIndex );
    if ( i >= 0 ) {

      if ( i != dstList.getSelectedIndex() ) {
        dstList.setSelectedIndex( i );
        setMergeColumnSelected( (MergeColumn) dstList.getModel().getElementAt( i ) );
      }
    } else {
      dstList.clearSelection();
    }

  }



  /**
   * Linear search returning the position of the first merged column containing the given pair, or
   * -1.
   */
  protected int getDstColumnIndex( int logIndex, int colIndex ) {
    for ( int i = 0 ; i < selectedModel.size() ; i ++  ) {
      MergeColumn col = (MergeColumn) selectedModel.getElementAt(i);
      if ( col.isEquals(logIndex, colIndex)  ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Commits the mapping in two passes: first one MergeDescriptor per merged column mapping log id
   * to source column, then one MaskColumn per descriptor built from the source masks. Errors abort
   * before anything on lbm is changed.
   */
  public void doNext() {
    Object[] colsdata = selectedModel.toArray();
    MergeDescriptor[] intToDesc = new MergeDescriptor[colsdata.length];
    String[] names  = new String[colsdata.length];
    MergeColumn data = null;

    for (int i = 0; i < colsdata.length; i++) {
      data = (MergeColumn) colsdata[i];
      // The merged column's name is the label of its first source column in the lists.
      String name = data.toString();
      MergeDescriptor desc = new MergeDescriptor();

      for (int j = 0; j < data.logsIndex.length; j++) {
        String logid = logs[data.logsIndex[j]].getId();
        int indexAtLog = data.logsColIndex[j];
        // A log already mapped in this descriptor means two pairs come from one log; unite
        // prevents this, but autodetected entries are not checked elsewhere.
        if ( desc.getIndexForLog( logid ) >= 0 ) {
          addError("You are not allowed merge two columns from the same log");
          redirectToError();
          return;
        }
        desc.setLogMappingToRecord( logid, indexAtLog );
      }
      intToDesc[i] = desc;
      names[i] = name;
    }

    MaskColumn [] allcols = new MaskColumn[names.length];
    // Log id to its record mask, so descriptor entries can be resolved to source MaskColumns.
    HashMap idToMask = new HashMap();
    for (int t = 0 ; t < logs.length ; t ++) {
      idToMask.put( logs[t].getId()  , logs[t].getRecordMask()  );
    }

    MaskColumn colToAdd = null;
    String id = null;
    int ind = -1;
    MaskColumn coltemp = null;

    for (int t = 0 ; t < intToDesc.length ; t++) {
      Iterator iter = intToDesc[t].getLogIdsAssociatedWithRecord().iterator();
      while ( iter.hasNext() ) {
        id = (String) iter.next();
        ind = intToDesc[t].getIndexForLog( id );
        // The first source column is cloned as the base and later columns of the same type
        // (ignoring case) are merged into it; a type mismatch records an error and keeps the base.
        if ( colToAdd == null ) {
          colToAdd = ( (RecordMask) idToMask.get( id ) ).getMaskColumn(ind).cloneMaskCol();
        } else if ( !colToAdd.getType().equalsIgnoreCase(
          ( (RecordMask) idToMask.get( id ) ).getMaskColumn(ind).getType() )  ) {
          addError("You can not merge different column type into column -" + names[t]);
        } else {
          colToAdd.mergeWithColumn(  ( (RecordMask) idToMask.get( id ) ).getMaskColumn(ind)  );
        }
      }
      // Every model entry carries at least one pair, so colToAdd is set by this point.
      allcols[t] = colToAdd;
      allcols[t].setName(names[t]);
      colToAdd = null;
    }    

    // Type errors were only collected in the loop above; the redirect happens here, before any
    // state is written.
    if ( isError() ) {
      redirectToError();
      return;
    }

    // set mapping information
    RecordMask masker = lbm.getRecordMask();
    masker.setColumns( allcols );
    MergeIndexing indexing = MergeAdminHelper.getMergeIndexing( lbm );
    indexing.setDescriptors( intToDesc );

    MergeCustomizationManager mcum = (MergeCustomizationManager) (Object) lbm.getCustomizationManager();

    // Identity mappings: merged column t is both physical and visible column t, resetting any
    // earlier column customization.
    int [] phy = new int[allcols.length];
    int [] vi = new int [allcols.length];
    for ( int t = 0 ; t < vi.length ; t ++ ) {
      phy[t] = t;
      vi[t] = t;
    }
    mcum.setCustomizationColumns( phy , vi );
    redirect( "/logeye/loggers/admin/merge/mergefieldadmin.jsp", true );
  }


  // Inner Classes
  class MergeColumn {

    int [] logsIndex;
    int [] logsColIndex;

    public MergeColumn( int [] logsIndex, int [] logsColIndex ) {
      this.logsIndex = logsIndex;
      this.logsColIndex = logsColIndex;
    }

    public String toString() {
      // Uses the first pair's list label, so it requires non-empty arrays; unitColumns' empty
      // accumulator is never shown in the list.
      return logsList[logsIndex[0]].getModel().getElementAt( logsColIndex[0] ).toString();
    }

    /**
     * True when any pair equals the given (log, column) pair.
     */
    public boolean isEquals( int logIndex, int colIndex ) {
      for ( int i = 0 ; i < logsIndex.length ; i ++ ) {
        if (  logsIndex[i] == logIndex && logsColIndex[i] == colIndex  ) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when any pair comes from the given log, whatever its column.
     */
    public boolean isContain( int logIndex ) {
      for ( int i = 0 ; i < logsIndex.length ; i ++ ) {
        if (  logsIndex[i] == logIndex  ) {
          return true;
        }
      }
      return false;
    }

  }

}
