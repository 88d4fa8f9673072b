/*
 * Swing view that pages through the records of one log, held by a LogBrowsingManager, and shows
 * them in a table with controls for search, go-to-line, paging, filters, zoom and tailing. Every
 * control sets the string field op, and sometimes leapsize or a parameter, then calls updateView,
 * which stops tailing and hands updateData to an update worker. updateData runs the manager query
 * that op selects and posts updateViewWithData to the event thread, which installs the table model
 * and rebuilds the filter box, go-to panel and title row. Tailing runs a TailThread that calls
 * updateTailData on the event thread every two seconds.
 */
package zalmerio.app.views.logview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import zalmerio.app.common.DefaultDataUpdater;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.ZalmerioRootView;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.logview.LogEyeHelper;

/**
 * View holding the current log manager in lb and the pending operation in op; it also serves as
 * the listener for the navigation and customize links.
 */
public class LogView extends ZalmerioDefaultView implements
		ActionListener {

	/**
	 * Bold font for the title label built by createTitleLabel.
	 */
	protected static final Font LOG_HEADER_FONT = new Font("Verdana",Font.BOLD,16);
	
	/**
	 * Header panel from the base class; updateTitlePanel clears and refills it after each data
	 * update.
	 */
	JPanel titlePanel;
	LinkLabel prevBut;
	LinkLabel firstBut;
	LinkLabel nextBut;
	LinkLabel lastBut;
	/**
	 * Page-size choices; actionPerformed parses the selected item into leapsize.
	 */
	JComboBox numRecordsCombo;
	LogViewTable logTable;
	JScrollPane tableView;
	/**
	 * Also read by the table's getPreferredSize, so the table is never narrower than the controls.
	 */
	JComponent controlPanel;
	/**
	 * Outer container whose content is rebuilt by updateGoToPanel, because the go-to controls
	 * depend on dfBuilder.
	 */
	JPanel goToPanel;
	JComboBox filterBox;
	/**
	 * Holds the Zoom Out link; updateViewWithData shows it only while lb has a last filter view.
	 */
	JPanel zoomoutPanel;
	LinkLabel tailLink;
	
	JTextField searchField;
	
	/**
	 * Log being browsed; while it is null, updateData returns without doing anything.
	 */
	LogBrowsingManager lb;
	
	/**
	 * Reference builder from the last update; it sets the number of go-to boxes and supplies the
	 * key for the GOTO operation.
	 */
	DataReferenceBuilder dfBuilder;
	
	RecordsMaskTableModel RMModel;
	/**
	 * Non-null only while tailing; stopTailThread disposes it and sets it back to null.
	 */
	TailThread tailThread=null;

	/**
	 * Selects the query in updateData: NEXT, PREV, CURRENT, LAST, START, ZOOM_IN, TAIL,
	 * LAST_FILTER_VIEW or GOTO, compared ignoring case. initData replaces it with the start
	 * operation from the log's customization.
	 */
	String op="CURRENT";
	/**
	 * Rows per fetch; navigation links take it from numRecordsCombo and the tail link resets it to
	 * 25.
	 */
	int leapsize=25;
	/**
	 * Set from the TEMP_OBJ parameter in createView; when true, TEMP_OBJ=true is appended to the
	 * filter and customize links.
	 */
	boolean isTemp=false;		
	
	@Override
	protected JPanel createFooter() {
		return null;
	}
	
	@Override
	public void init() {
		super.init();
		initData();
	}
	
	/**
	 * Runs the base init without initData, so there is no license check, no manager lookup and no
	 * data load.
	 */
	public void initExt() {
		super.init();
	}
	
	/**
	 * Checks the license, picks the log manager and its module, then loads the first page
	 * synchronously; every failure adds errors and redirects to the error page before any data is
	 * touched.
	 */
	protected void initData() {
		if (!SiteManagment.getInstance().getZalmerioManagment().isValidToBeActive()) {
			addError("Your license is not valid. Please check for license constraints!");
			addError("For license upgrades visit us at http://www.vendor.example");
			sendRedirectToError();
			return;
		}
		  
		// Reuses the manager stored as CURRENT_LOG unless the logid parameter names another log.
		// For example, stored id "a" with parameter "a" is reused, while parameter "b" triggers a
		// new lookup. With nothing stored and no parameter, the lookup returns null and the error
		// path runs.
		String id = getParameter("logid");
		LogBrowsingManager man = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
		if (man==null||id!=null) {
			if (man==null||man.getId()==null||!man.getId().equals(id)) {
				man = getLogBrowsingManager(id);
				if (man==null) {
					addError("You may not see the log. Please check for license constraints!");
					addError("It is probable that maximum number of active users was reached.");
                	addError("Please try again later.");
					addError("For license upgrades visit us at http://www.vendor.example");
		            sendRedirectToError();
		            return;
				}
			}
		}
		
		// Keeps CURRENT_MODULE when it contains this log; otherwise it stores the parent module of
		// the requested id.
		Module mod = null;
		Module curmod = (Module) getGlobalAttribute("CURRENT_MODULE");
		try {
			if (curmod!=null) {
				if (!curmod.isChild(man.getId())) {
					mod = SiteManagment.getInstance().getParentModule(id);
					setGlobalAttribute("CURRENT_MODULE", mod);
					curmod = mod;
				}
			} else {
				mod = SiteManagment.getInstance().getParentModule(id);
				setGlobalAttribute("CURRENT_MODULE", mod);
				curmod = mod;
			}
			
		} catch (IOException e) {
			// A failed module lookup is only logged; loading the log continues.
			log.error("Failed to find parent module for log id - " + id, e);
		}
		
		op = man.getCustomizationManager().getStartOperation();
		// setLogBrowsing sets fonts on logTable and searchField, so createView must already have
		// built them.
		setLogBrowsing(man);
		
		// Called directly rather than through updateView, so this first load runs on the calling
		// thread.
		updateData();
	}
	
	@Override
	protected JPanel createHeader() {
		titlePanel = super.createHeader();
		return titlePanel; 
	}

	/**
	 * Places comps left to right in one row with zero horizontal weight, then adds an empty panel
	 * with weight 1 that takes the spare width so comps stay packed to the left. With two comps
	 * they sit at gridx 0 and 1 and the filler at 2.
	 */
	protected void updateTitlePanel(JComponent[] comps) {
		titlePanel.removeAll();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		titlePanel.setLayout(gb);
		
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		
		for (int i=0;i<comps.length;i++) {
			c.gridx = i;
			gb.setConstraints(comps[i], c);
			titlePanel.add(comps[i]);
		}
				
		c.weightx = 1.0;
		JPanel pnl = new JPanel(new BorderLayout());
		c.gridx = comps.length;
		gb.setConstraints(pnl, c);
		titlePanel.add(pnl);
		
		titlePanel.revalidate();
		titlePanel.repaint();
	}
	
	/**
	 * Builds a legend entry: a link that opens the log with the given id, on a panel whose
	 * background is the named legend color. The label's top, bottom and right borders are painted
	 * in the view's background color.
	 */
	protected JComponent createLegendComp(String value,String id,String color) {
		LinkLabel lbl = ZalmerioUIManager.getInstance().createLinkLabel(value, "/logeye/loggers/logview.jsp?logid="+id, createRedirectLinkAction());
		lbl.setForeground(Color.BLACK);
		lbl.setFont(ZalmerioUIManager.mediumFont);
		lbl.setBorder(BorderFactory.createMatteBorder(5, 0, 5, 5, getBackground()));
		
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setBackground(ZalmerioUIManager.getColor(color));
		
		pnl.add(lbl);
		return pnl;
	}
	
	@Override
	protected JLabel createTitleLabel() {
		JLabel lbl = ZalmerioUIManager.getInstance().createLabel("");
		lbl.setForeground(ZalmerioUIManager.BROWN_COLOR);
		lbl.setFont(LOG_HEADER_FONT);
		return lbl;
	}
	
	/**
	 * Reads TEMP_OBJ before building the controls, because createExternalPanel uses isTemp for the
	 * customize link. The control row gets no vertical weight and the table gets weight 1, so the
	 * table takes the extra height.
	 */
	@Override
	protected JPanel createView() {				
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle("Log View - ");
		
		String isTempStr = getParameter("TEMP_OBJ");
		isTemp = isTempStr!=null&&isTempStr.equals("true");
		
		controlPanel = createControlPanel(manager);
		JComponent tablePanel = createTableView(manager);
		
		JPanel mainPnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		mainPnl.setLayout(gb);
		
		Dimension minimumSize = new Dimension(100, 30);
		controlPanel.setMinimumSize(minimumSize);
		
		c.weightx=1.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.BOTH;
		c.insets.left=0;
		c.weighty=0.0;
		
		gb.setConstraints(controlPanel, c);
		mainPnl.add(controlPanel);
		
		c.gridy=1;
		c.weighty=1.0;
		gb.setConstraints(tablePanel, c);
		mainPnl.add(tablePanel);
		
		return mainPnl;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if (lb!=null) {
		  lb.dispose();
		  lb=null;
		}
		stopTailThread();
	}
	
	/**
	 * Two rows in a GridLayout: search and go-to on the first, navigation, filters and external
	 * links on the second. The last component of each row has weightx 1 and takes the spare width.
	 */
	private JComponent createControlPanel(ZalmerioUIManager manager) {
		JPanel firstPanel =new JPanel();
		
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		firstPanel.setLayout(gb);
		
		JComponent searchComp = createSearchPanel(manager);
		JComponent gotoComp = createGoToPanel(manager);
		
		c.weightx = 0.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.NONE;
		c.insets.left=20;
		gb.setConstraints(searchComp, c);
		firstPanel.add(searchComp);
		
		c.gridx=1;
		c.weightx=1.0;
		gb.setConstraints(gotoComp, c);
		firstPanel.add(gotoComp);
		
		JPanel secondPanel =new JPanel();
		
		gb = new GridBagLayout();
		c = new GridBagConstraints();
		
		secondPanel.setLayout(gb);
		
		JComponent navComp = createNavigationPanel(manager);
		JComponent filterComp = createFilterPanel(manager);
		JComponent externalComp = createExternalPanel(manager);
		
		c.weightx = 0.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.NONE;
		c.insets.left=40;
		gb.setConstraints(navComp, c);
		secondPanel.add(navComp);
		
		c.gridx=1;
		c.insets.left=20;
		gb.setConstraints(filterComp, c);
		secondPanel.add(filterComp);
		
		c.gridx=2;
		c.weightx=1.0;
		c.insets.left=10;
		gb.setConstraints(externalComp, c);
		secondPanel.add(externalComp);
		
		JPanel panel = new JPanel(new GridLayout(2, 1));
		panel.add(firstPanel);
		panel.add(secondPanel);
		
		return panel;
	}
	
	/**
	 * All four arrow links report to this view's actionPerformed; the combo items are page sizes
	 * that are later parsed as integers.
	 */
	private JComponent createNavigationPanel(ZalmerioUIManager manager) {
		
		JPanel panel = new JPanel();

		prevBut = manager.createLinkLabel(null, null,
				manager.createImageIconByKey("logview.prev.image"), this);
		firstBut = manager.createLinkLabel("", null,
				manager.createImageIconByKey("logview.firstarrow.image"), this);
		nextBut = manager.createLinkLabel("", null,
				manager.createImageIconByKey("logview.next.image"), this);
		lastBut = manager.createLinkLabel("", null,
				manager.createImageIconByKey("logview.lastarrow.image"), this);
		numRecordsCombo = manager.createComboBox(new String[] { "25", "50",
				"100", "250", "500" });
		panel.add(firstBut);
		panel.add(prevBut);
		panel.add(numRecordsCombo);
		panel.add(nextBut);
		panel.add(lastBut);

		return panel;
	}

	private JComponent createTableView(ZalmerioUIManager manager) {

		// Widens the table's preferred size to the control panel's width; narrower content would
		// otherwise leave the scroll pane only partly filled.
		logTable  = new LogViewTable() {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				if (controlPanel!=null&&logTable!=null) {
					int w = controlPanel.getPreferredSize().width;
					if (d.width<w)
						d.width=w;
				}
				return d;
			}
		};
		
		tableView = new JScrollPane(logTable);
		tableView.setBackground(getBackground());
		tableView.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

		// A click asks the table model for an action at the clicked model row and column. A
		// non-null result is stored as the zoomInKey parameter, and the ZOOM_IN operation loads
		// the records behind it.
		logTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = logTable.convertRowIndexToModel(logTable
						.rowAtPoint(e.getPoint()));
				int col = logTable.convertColumnIndexToModel(logTable
						.columnAtPoint(e.getPoint()));
				String zoomKey = (String) logTable.getLogTableModel().getAction(
						row, col);
				if (zoomKey != null) {
					setParameter("zoomInKey",zoomKey);
					op = "ZOOM_IN";
					updateView();
				}
			}

		});

		return tableView;
	}

	private JComponent createSearchPanel(ZalmerioUIManager manager) {
		JPanel panel = new JPanel();
		JLabel searchLbl = manager.createLabel("Search:");
		searchField = manager.createTextField("", 20);
		searchLbl.setLabelFor(searchField);

		// Both Enter in the field and the go link reload the current page; updateData reads the
		// search text itself.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				op="CURRENT";
				updateView();
			};
		};
		searchField.addActionListener(l);
		
		LinkLabel searchLink = manager.createLinkLabel("go", l);

		panel.add(searchLbl);
		panel.add(searchField);
		panel.add(searchLink);

		return panel;
	}

	private JComponent createGoToPanel(ZalmerioUIManager manager) {
		goToPanel = new JPanel(new BorderLayout()); 
		goToPanel.add(createGoToInnerPanel(manager));
		
		return goToPanel;
	}
	
	/**
	 * Replaces the go-to controls, because the depth and choices come from dfBuilder, which each
	 * update replaces.
	 */
	private JComponent updateGoToPanel() {
		goToPanel.removeAll();
		goToPanel.add(createGoToInnerPanel(ZalmerioUIManager.getInstance()));
		goToPanel.revalidate();
		goToPanel.repaint();
		
		return goToPanel;
	}
	
	/**
	 * Builds nothing but an empty panel while dfBuilder is null. Otherwise a builder of depth n
	 * gets n-1 combo boxes and one text field for the last level; depth 3, for example, gives two
	 * combos and a field.
	 */
	private JComponent createGoToInnerPanel(ZalmerioUIManager manager) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER,10,5));

		if (dfBuilder!=null) {
			JLabel gotoLbl = manager.createLabel("Go To Line:");
			panel.add(gotoLbl);
			
			final int deep = dfBuilder.getDeepLength();
			final JComboBox[] goToBoxes = new JComboBox[deep-1];
			
			for (int i=0;i<deep-1;i++) {
				goToBoxes[i] = manager.createComboBox(new DFBuilderModel(dfBuilder));
				panel.add(goToBoxes[i]);
			}
				
			final JTextField goToFld = manager.createTextField("", 5);
			panel.add(goToFld);
			
			ActionListener l = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Walks the builder chain: each level gets its value, from a combo or from the
					// last field, and the walk moves to that level's selected child. It stops
					// early when no child exists. With depth 3, combo 0 sets dfBuilder, combo 1
					// sets its child and the field sets the grandchild.
					DataReferenceBuilder tmpBuilder = dfBuilder;
					
					
					for (int i=0;i<deep;i++) {
						String val = null;
						if (i<deep-1) {
							val = goToBoxes[i].getSelectedItem().toString();
						} else {
							val = goToFld.getText();
						}
						if (val!=null) {
							tmpBuilder.setValue(val);
	        				tmpBuilder = tmpBuilder.getSelectedtDataReferenceBuilder();
	        				if (tmpBuilder==null)
	        					break;
						}
					}
	        		// updateData then reads the reference key that this walk left in dfBuilder.
	        		op="GOTO";
	        		updateView();
				};
			};
			goToFld.addActionListener(l);
			
			LinkLabel searchLink= manager.createLinkLabel("go", l);

			panel.add(searchLink);
		}
		
		return panel;
	}

	private JComponent createFilterPanel(final ZalmerioUIManager manager) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
		
		JLabel filterLbl = manager.createLabel("Active Filter:");
		filterBox = manager.createComboBox(new FilterBoxModel());
		
		filterLbl.setLabelFor(filterBox);
	
		LinkLabel editFilterLink=manager.createLinkLabel("Edit", null);
		LinkLabel newFilterLink=manager.createLinkLabel("New", null);
		LinkLabel multiFilterLink=manager.createLinkLabel("Multi", null);
		LinkLabel removeFilterLink=manager.createLinkLabel("Remove", null);
		
		removeFilterLink.setFont(ZalmerioUIManager.smallBoldFont);
		removeFilterLink.setVerticalAlignment(SwingConstants.BOTTOM);

		LinkLabel zoomOutLink=manager.createLinkLabel("Zoom Out", null);
		
		// Maps the clicked link to a filter page. The id is "none" when the "None" entry is
		// selected. For a temporary object, TEMP_OBJ=true is appended after "?" or "&", depending
		// on whether the link already has a query.
		ActionListener filter_l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				String link=null;
				Object filter = filterBox.getSelectedItem();
				String id="none";
				if (filter instanceof FilterCollection)
					id=((FilterCollection)filter).getId();
				
				if (obj==editFilterLink) {
					link = "/logeye/tools/sandf/searchAndFilter.jsp?EDIT_FILTER_ID="+id;
				} else if (obj == newFilterLink) {
					link = "/logeye/tools/sandf/searchAndFilter.jsp";
				} else if (obj == multiFilterLink) {
					link = "/logeye/tools/sandf/multiFilter.jsp";
				} else if (obj == removeFilterLink) {
					link = "/logeye/tools/sandf/searchAndFilterAction.jsp?REMOVE_FILTER_ID="+id;
				}
				if (isTemp) { 
					if (link.indexOf("?")==-1)
						link=link+"?";
					else
						link=link+"&";
					
					link=link+"TEMP_OBJ=true";
				}
				if (link!=null)
				  redirect(link);
			}
		};
		editFilterLink.addActionListener(filter_l);
		newFilterLink.addActionListener(filter_l);
		multiFilterLink.addActionListener(filter_l);
		removeFilterLink.addActionListener(filter_l);
		
		// Zoom Out returns to the view saved before the last zoom through the LAST_FILTER_VIEW
		// operation.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj==zoomOutLink) {
					op="LAST_FILTER_VIEW";
					updateView();
				}
			}
		};
		zoomOutLink.addActionListener(l);
		
		zoomoutPanel = new JPanel(new BorderLayout());
		zoomoutPanel.add(manager.createLabel("( "),BorderLayout.WEST);
		zoomoutPanel.add(zoomOutLink, BorderLayout.CENTER);
		zoomoutPanel.add(manager.createLabel(" )"),BorderLayout.EAST);
		
		// When the selected filter's id is not the manager's active id, the last filter view is
		// cleared, the new filter is activated and the current page reloads. The "None" entry
		// gives a null id.
		filterBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				Object obj = cb.getSelectedItem();
				String id = null;
				if (obj instanceof FilterCollection)
					id = ((FilterCollection)obj).getId();
				String oldId = lb.getFilterManager().getActiveFilterId();
				if (oldId!=id) {
					op="CURRENT";
					lb.clearLastFilterView();
					setActiveFilterId(id);
					updateView();
				}
			}
		});

		panel.add(filterLbl);
		panel.add(filterBox);
		panel.add(editFilterLink);
		panel.add(manager.createLabel("/"));
		panel.add(newFilterLink);
		panel.add(manager.createLabel("/"));
		panel.add(multiFilterLink);
		panel.add(manager.createLabel(" "));
		panel.add(removeFilterLink);
		panel.add(zoomoutPanel);
		// Hidden until updateViewWithData finds a last filter view.
		zoomoutPanel.setVisible(false);

		return panel;
	}

	private JComponent createExternalPanel(ZalmerioUIManager manager) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER,10,5));

		// The link text doubles as the state. "Tail" stops any old thread, loads the last 25
		// records and then starts polling every 2000 ms. The thread is created after updateView
		// because updateView stops any running tail thread. Any other text stops tailing.
		tailLink = manager.createLinkLabel("Tail", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (tailLink.getText().equals("Tail")) {
					if (tailThread!=null)
						stopTailThread();
					tailLink.setText("Stop Tail");
					op="TAIL";
					leapsize=25;
					updateView();
					tailThread = new TailThread(2000);
					tailThread.start();
				} else {
					stopTailThread();
				}
			}
		});
				
		// The customize link goes through actionPerformed, whose LinkLabel branch redirects to its
		// link.
		String cusLink = "/logeye/loggers/admin/logUIadmin.jsp";
		if (isTemp)
			cusLink = cusLink+"?TEMP_OBJ=true";
		
		LinkLabel customizeLink = manager.createLinkLabel("Customize", cusLink, this);

		panel.add(tailLink);
		panel.add(customizeLink);

		return panel;
	}

	public LogBrowsingManager getLogBrowsing() {
		return lb;
	}

	public void setLogBrowsing(String id) {
		setLogBrowsing(getLogBrowsingManager(id));
	}

	/**
	 * Stores the manager as the CURRENT_LOG global attribute and switches the table and search
	 * fonts to ones matching its charset; null removes the attribute.
	 */
	public void setLogBrowsing(LogBrowsingManager manager) {
		lb = manager;
		if (lb!=null)
		{
			setGlobalAttribute("CURRENT_LOG", lb);
			logTable.setFont(
					ZalmerioUIManager.getInstance().getCharsetFont(lb.getCharset(),ZalmerioUIManager.mediumFont));
			searchField.setFont(ZalmerioUIManager.getInstance().getCharsetFont(lb.getCharset(),searchField.getFont()));
		} else {
			removeGlobalAttribute("CURRENT_LOG");
		}
	}

	/**
	 * Returns null for a null or blank id, and when the lookup throws; the exception is logged.
	 */
	public LogBrowsingManager getLogBrowsingManager(String id) {
		if (id == null || id.trim().length() == 0)
			return null;
		try {
			return SiteManagment.getInstance()
					.getLogBrowserManager(id);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Arrow links set op and read the page size; for example, Next with "100" selected gives op
	 * NEXT with leapsize 100. Any other LinkLabel source redirects to its link.
	 */
	public void actionPerformed(ActionEvent event) {
		boolean doUpdate = false;
		if (event.getSource() == prevBut) {
			op = "PREV";
			doUpdate = true;
		} else if (event.getSource() == nextBut) {
			op = "NEXT";
			doUpdate = true;
		} else if (event.getSource() == firstBut) {
			op = "START";
			doUpdate = true;
		} else if (event.getSource() == lastBut) {
			op = "LAST";
			doUpdate = true;
		} 
		if (doUpdate) {
			leapsize = Integer.parseInt(numRecordsCombo.getItemAt(
					numRecordsCombo.getSelectedIndex()).toString());
			updateView();
		} else if (event.getSource() instanceof LinkLabel ) {
			LinkLabel linkLbl = (LinkLabel)event.getSource();
			redirect(linkLbl.getLink());
		}
	}
	
	public void setActiveFilterId(String activeFilterId) {
	  lb.getFilterManager().setActiveFilterId(activeFilterId);
	}
	
	/**
	 * Resets the link text even when no thread is running, so the tail link always reads "Tail"
	 * afterwards.
	 */
	public void stopTailThread() {
		if (tailThread!=null) {
			tailThread.dispose();
			tailThread = null;
		}
		tailLink.setText("Tail");
	}
	
	/**
	 * Any explicit update ends tailing; the data load runs inside the update worker, not directly
	 * on this thread.
	 */
	public void updateView(){
		if (tailThread!=null)
			stopTailThread();
		createUpdateWorker(new DefaultDataUpdater(this) {
			@Override
			public void update() {
				updateData();
			}

			@Override
			public void updateFinished() {
				super.updateFinished();
			}
		});
	}
	
	/**
	 * Runs the query that op selects, with a blank search treated as null, and records which of
	 * next, prev or current applies. That choice picks the empty-result message: NEXT with zero
	 * rows, for example, gives "- End Of Log -". UI changes are posted to the event thread at the
	 * end.
	 */
	protected void updateData() {
		DataReferenceBuilder builder = dfBuilder;
		
    	if (lb==null) {
			return;
    	}
		String search = searchField.getText();
		if (search == null || search.trim().length() == 0)
			search = null;
		boolean next=false,prev=false,current=false;
		RecordsMaskTableModel model = null;

		if (op.equalsIgnoreCase("NEXT")) {
			next=true;
			model = lb.getNextEntries(leapsize, search);
		} else if (op.equalsIgnoreCase("PREV")) {
			prev=true;
			model = lb.getPrevEntries(leapsize, search);
		} else if (op.equalsIgnoreCase("CURRENT")) {
			current=true;
			model = lb.getCurrentEntries(leapsize, search);
		} else if (op.equalsIgnoreCase("LAST")) {
			current=true;
			model = lb.getLastEntries(leapsize, search);
		} else if (op.equalsIgnoreCase("START")) {
			current=true;
			model = lb.getFirstEntries(leapsize, search);
		} else if (op.equalsIgnoreCase("ZOOM_IN")) {
			String zoomInKey = getParameter("zoomInKey");
			model = lb.getZoomInEntries(leapsize, zoomInKey);
			search=null;
		} else if (op.equalsIgnoreCase("TAIL")) {
			model = lb.getLastEntries(leapsize);
			search=null;
		} else if (op.equalsIgnoreCase("LAST_FILTER_VIEW")) {
			model = lb.getLastFilterEntries(leapsize);
		} else if (op.equalsIgnoreCase("GOTO")) {
			// A null reference key falls back to the current page and its empty-page message.
			String key = builder.getReferenceKey();
			if (key==null) {
				current=true;
				model = lb.getCurrentEntries(leapsize, search);
			} else {
				model = lb.getGoToEntries(leapsize, key);
			}
		}
		
		String displayMessage=null;
		// Every op branch above is expected to set model; an op string matching none of them
		// leaves it null, and no message is set then.
		if (model != null && model.getRowCount() == 0) {
			if (next)
				displayMessage="- End Of Log -";
			else if (prev)
				displayMessage="- Beginning Of Log -";
			else if (current)
				displayMessage="- No Records To Display -";
		}
		
		// A fresh builder is taken after the query so the go-to controls follow the new position;
		// all values are final copies for the posted Runnable.
		final DataReferenceBuilder finalBuilder = builder = LogEyeHelper.getDataReferenceBuilder(lb);
		final RecordsMaskTableModel finalModel = model;
		final String message = displayMessage;
		SwingUtilities.invokeLater (new Runnable () {
			public void run(){
				updateViewWithData(finalModel, finalBuilder, message);
			}
		});
	}
	
	/**
	 * Runs on the event thread. dfBuilder is replaced before updateGoToPanel rebuilds from it. A
	 * non-empty search field becomes a SearchManager for highlighting. The header reads "Log View
	 * - name - title". With a non-empty legend, the row is the title label plus one legend entry
	 * per value (two values give three comps); otherwise it is the show-menu link and the title
	 * label.
	 */
	public void updateViewWithData(RecordsMaskTableModel model,
			DataReferenceBuilder builder, String message) {
		RMModel = model;
		dfBuilder = builder;
      	zoomoutPanel.setVisible(lb.isHavingLastFilterView());
		updateFilter();
		updateGoToPanel();
      	
      	if (model!=null) {
      		String mark = searchField.getText();
    		SearchManager searchManager = null;
      		if (mark!=null&&mark.trim().length()>0) {
      			searchManager = new SearchManager(mark);
      		}
      		logTable.setSearchManager(searchManager);
      		logTable.setDataModel(RMModel, message);            
      		String title = RMModel.getTitle();
      		if (title == null)
      			title = "";
			String name = lb.getName();
			String legend = lb.getLegend().getHtml();
			
			setHeaderTitle("Log View - " + name + " - " + title);
			JComponent[] comps = new JComponent[]{createShowMenuLink(),titleLabel};
			if (legend.length()>0) {
				String[] values = lb.getLegend().getValues();
				String[] ids = lb.getLegend().getIds();
				String[] colors = lb.getLegend().getColors();
				comps = new JComponent[values.length+1];
				comps[0] = titleLabel;
				for (int i=0;i<values.length;i++)
					comps[i+1] = createLegendComp(values[i],ids[i],colors[i]);
			}
      		updateTitlePanel(comps);
      	}
	}
	
	/**
	 * The link's own link string holds the state: "showMenu" while the menu frame is visible,
	 * empty otherwise. Each click flips that string and the icon and shows or hides the frame.
	 * When the top view is not a ZalmerioRootView, a plain LinkLabel with no action is returned.
	 */
	protected LinkLabel createShowMenuLink () {
		if (controller.getTopView() instanceof ZalmerioRootView) {
			ZalmerioRootView rootView = (ZalmerioRootView)controller.getTopView();
			ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
			
			ActionListener l = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					LinkLabel link = (LinkLabel)e.getSource();
					ZalmerioRootView rootView = (ZalmerioRootView)controller.getTopView();
					boolean showMenu = link.getLink().equals("showMenu");
					link.setLink(showMenu?"":"showMenu");
					link.setIcon(ZalmerioUIManager.getInstance().createImageIconByKey(showMenu?"logview.unexpandframe.image":"logview.expandframe.image"));
					rootView.showMenuFrame(!showMenu);
				}
			};
			
			boolean showMenu = rootView.isMenuFrameVisible();
			return manager.createLinkLabel("", showMenu?"showMenu":"", 
					manager.createImageIconByKey(showMenu?"logview.expandframe.image":"logview.unexpandframe.image"), 
							l);
		}
		
		return new LinkLabel();
	}
	
	/**
	 * Runs on the event thread from TailThread. Below the row limit it appends only new entries.
	 * Above it, updateData posts its own reload.
	 */
	protected void updateTailData() {
		
		// past 500 rows the table is reloaded with the last entries instead of growing further
		if (logTable.getModel().getRowCount()>500) {
			op = "TAIL";
			updateData();
		} else {
			RecordsMaskTableModel RMModel = lb.getNewEntries(leapsize);
			if (RMModel!=null)
				logTable.addDataModel(RMModel);			
		}
		
		// Queued after any update already posted, so the scroll to the bottom happens after the
		// new rows are in the table.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tableView.getVerticalScrollBar().setValue(
						tableView.getVerticalScrollBar()
								.getMaximum());
			}
		});
	}
	
	/**
	 * Uses the string "None", the model's element 0, when there is no manager or no active filter;
	 * otherwise it selects the active filter's collection.
	 */
	public void updateFilter() {
    	String id = lb==null?null:lb.getFilterManager().getActiveFilterId();
    	Object selectedObj = null;
    	if (id==null) {
    		selectedObj = "None";
    	} else {
    		selectedObj = lb.getFilterManager().getFilterCollectionById(id);
    	}
        filterBox.setSelectedItem(selectedObj);
	}

	/**
	 * Polls for new entries: it sleeps, then runs updateTailData on the event thread and waits for
	 * it to finish. dispose clears the flag and interrupts the sleep; the resulting exception is
	 * swallowed and the loop ends.
	 */
	class TailThread extends Thread {

		long sleepTime;
		boolean isRunning = true;

		public TailThread(long sleepTime) {
			this.sleepTime = sleepTime;
		}

		public void run() {
			try {
				while (isRunning) {
					Thread.sleep(sleepTime);
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							updateTailData();
						}
					});
				}
			} catch (Exception e) {
			}
		}

		public void dispose() {
			try {
				isRunning = false;
				interrupt();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Live view of the manager's filter collections with a leading "None" entry: index 0 is "None"
	 * and index i is collection i-1. Three collections give size 4; without a manager the size is
	 * 1.
	 */
	public class FilterBoxModel extends DefaultComboBoxModel {
		public FilterBoxModel() {
			if (getSize() > 0) {
				setSelectedItem(getElementAt(0));
			}
		}

		public FilterCollection getFilterAt(int index) {
			return (FilterCollection) lb.getFilterManager().getFilterCollections().get(index);
		}

		public Object getElementAt(int index) {
			if (index == 0)
				return "None";
			if (lb != null) {
				FilterCollection col = getFilterAt(index - 1);
				return col;
			}
			return null;
		}

		public int getSize() {
			return (lb == null ? 1 : lb.getFilterManager()
					.getFilterCollections().size() + 1);
		}
	}

	/**
	 * Combo model over one builder's reference keys. The initial selection is the builder's
	 * selected index, or index 0 when that is -1 and at least one key exists.
	 */
	public class DFBuilderModel extends DefaultComboBoxModel {
		DataReferenceBuilder builder;

		public DFBuilderModel(DataReferenceBuilder builder) {
			this.builder = builder;
			int selectedIndex = builder.getSelectedIndex();
        	if (selectedIndex==-1)
        		selectedIndex=0;
			
			if (getSize() > 0) {
				super.setSelectedItem(getElementAt(selectedIndex));
			}
		}

		public Object getElementAt(int index) {
			return builder.getReferenceKeyAt(index);
		}

		public int getSize() {
			return builder.getReferencesCount();
		}
		
		public DataReferenceBuilder getBuilder() {
			return builder;
		}

	}

}
