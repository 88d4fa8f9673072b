/*
 * Builds a Swing form for editing one named filter collection of the current log browser, then
 * writes the edited filters back into it. createView takes the log browsing manager from a global
 * attribute and picks an existing collection by the EDIT_FILTER_ID parameter, sending multi-filter
 * collections to another page. It then scans the record mask columns to decide which priority,
 * date, choice and text sections to show. Each section's input panel is a FilterPanel subclass
 * appended to filtersList, and doApply rebuilds the collection by asking every such panel for its
 * Filter. doSave runs doApply first and, on success, registers the log browser with the admin site
 * manager.
 */
package zalmerio.app.views.tools.sandf;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.CalendarWidget;
import zalmerio.app.views.widgets.RecordMaskListModel;
import zalmerio.app.views.widgets.SelectionListsPanel;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.ChoiceFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.PriorityFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.PriorityMask;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

/**
 * Responsible for setting filter parameters of a log browser.
 *
 */
public class FilterView extends ZalmerioDefaultView {
	LogBrowsingManager lbm;
	FilterCollection fc;
	JTextField nameFld;
	/**
	 * Every FilterPanel created by the create*Panel methods is appended here: priority, then date,
	 * then choice panels in column order, then the four text rows. doApply reads it in that order,
	 * so it must be filled by createView before any apply.
	 */
	ArrayList filtersList = new ArrayList();
	
	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		// A missing log, or one without an id, sends the user to the error page, and null is
		// returned instead of a view.
		lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
		if (lbm == null || lbm.getId() == null) {
			addError("You must select a log first.");
			sendRedirectToError();
			return null;
		}
		
		String isTempStr = getParameter("TEMP_OBJ");
		// Temporary mode is on only when the parameter is exactly "true"; any other value or a
		// missing parameter means false.
		final boolean isTemp = (isTempStr != null && isTempStr.equals("true"));
		
		FilterManager fman = null;
		// The form reads from the last filter manager when the log has one, otherwise from its
		// regular filter manager.
		if (lbm.isHavingLastFilterView())
			fman = lbm.getLastFilterManager();
		else
			fman = lbm.getFilterManager();
		
		int numFilterc = 0;
		if (fman != null)
			numFilterc = fman.getFilterCollections().size();
		// The default name is based on how many collections exist, for example "GenFilterName_3"
		// when there are three.
		String filterName = "GenFilterName_" + String.valueOf(numFilterc); 
		String filterId = getParameter("EDIT_FILTER_ID");
		// The value "none" is treated the same as no id, so a new collection is built.
		if (filterId != null && !filterId.equals("none")) {
			fman.setActiveFilterId(filterId);
			fc = fman.getFilterCollectionById(filterId); 
			List isMulti = null;

			if (fc != null)
				isMulti = fc.getByName("MultiFilter");
			// A collection holding any "MultiFilter" entry is edited on another page; the redirect
			// keeps the id and the temporary flag.
			if (isMulti != null && isMulti.size() > 0) {
				String path = "/logeye/tools/sandf/multiFilter.jsp?EDIT_FILTER_ID=" + filterId;
				if (isTemp)
					path += "&TEMP_OBJ=true";
				sendRedirect(path);
				return null;
			}
				
			if (fc != null)
				filterName = fc.getName();
		}
		// With no id, or an id that is not found, an empty collection is used, so every getByName
		// lookup below works on an empty collection.
		if (fc == null)
			fc = new FilterCollection();
		setHeaderTitle("Filter definition");
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
		RecordMask mask;
		
		PriorityMask priorityMask = null;
		int priorityColIndex = -1;
		int dateColIndex = -1;
		HashMap colsMap = new HashMap();
		
		ArrayList list = new ArrayList();
		
		//get the name panel
		list.add(createNamePanel(manager, filterName));

		
		//get the columns
		mask = lbm.getRecordMask();
		// If several columns are priority or date columns, the last of each kind wins. choiceList
		// stays aligned with column positions and holds null for non-choice columns.
		int cnum = mask.getCulomnsNumber();
		ChoiceMask[] choiceList = new ChoiceMask[cnum];
		boolean findChoice = false;
		for (int i = 0; i < cnum; i++) {
			MaskColumn col = mask.getMaskColumn(i);
			if (col instanceof PriorityMask) {
				priorityMask = (PriorityMask) col;
				priorityColIndex = i;
			}
			else if (col instanceof ChoiceMask) {
				choiceList[i] = (ChoiceMask) col;
				findChoice = true;
			} 
			else if (col instanceof DateMask)
				dateColIndex = i;

		}
		
		// Stored choice filters are placed by their own column index, so each index must be below
		// the column count; two filters for one column leave the later one.
		ChoiceFilter[] choice_filters = new ChoiceFilter[choiceList.length];
		if (findChoice) {
			List chlf = fc.getByName("ChoiceFilter");
			if (chlf != null) {
				ChoiceFilter cf = null;
				for (int i = 0; i < chlf.size(); i++) {
					cf = (ChoiceFilter) chlf.get(i);
					choice_filters[cf.getColIndex()] = cf;
					cf = null;
				}
			}
		}
		
		//get priority filter
		PriorityFilter prtfl = null;
		List l;
		// Only the first stored PriorityFilter is shown, and likewise only the first DateFilter
		// below.
		l = fc.getByName("PriorityFilter");
		if (l != null && l.size() > 0)
			prtfl = (PriorityFilter) l.get(0);
		
		//get date filter
		DateFilter datefl = null;
		l = fc.getByName("DateFilter");
		if (l != null && l.size() > 0)
			datefl = (DateFilter) l.get(0);
		
		//get all string filters
		List strfl = fc.getByName("StringFilter");
		// An empty list stands in for no string filters so that createTextPanel can call size()
		// without a null check.
		if (strfl == null)
			strfl = new ArrayList();
		
		
		//creates filter panels
		if (priorityMask != null)
			list.add(createPriorityPanel(manager, priorityMask, prtfl, priorityColIndex));
		// The date section appears only when the mask has a DateMask column; each choice column
		// gets its own section, in column order.
		if (dateColIndex >= 0)
			list.add(createDatePanel(manager, datefl, dateColIndex));		
		for(int i = 0; i < choiceList.length; i++) 
			if (choiceList[i] != null)
				list.add(createChoicePanel(manager, choiceList[i], choice_filters[i], i));
		list.add(createTextPanel(manager, strfl));
		
		
		//create layout
		c.weightx = 1;
		// Each section gets its own grid row, and only the last row takes the extra vertical
		// space, so all sections stay packed at the top.
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets.left = 20;
		c.insets.right = 20;
		c.insets.top = 5;
		
		for (int i = 0; i < list.size(); i++) {
			JPanel filterPnl = (JPanel) list.get(i);
			c.gridy = i;
			if (i == list.size() - 1)
				c.weighty = 1;
			gb.setConstraints(filterPnl, c);
			pnl.add(filterPnl);
		}
		
		//Link panel
		UserSecurity security = ApplicationSecurityManager.getInstance().getUserSecurity();
		// The form may save only when it is not temporary and either no user security exists or
		// the module member is editable; otherwise the first link reads "apply".
		final boolean isEditable = !isTemp && (security == null || security.isModuleMemberEditable(lbm.getId()));
		
		String[] names = new String[] {isEditable? "save" : "apply", "cancel", "help"};
		// The first link has no target because its click is handled by the listener below.
		String[] links = new String[] {null,  "javascript:history.go(-1)", "javascript:openHelp(Filter.htm)"}; 
		LinkLabel[] linksLabels = createLinks(names, links);
		
		// Errors recorded by addError during save or apply send the user to the error page;
		// otherwise they return to the log view, keeping TEMP_OBJ when set.
		linksLabels[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isEditable)
					doSave();
				else
					doApply();
				
				if (isError())
					redirectToError();
				else {
					String link = "/logeye/loggers/logview.jsp";
					if (isTemp)
						link += "?TEMP_OBJ=true";
					redirect(link);
				}
			}
		});
		
		return createViewPanelWithLinks(pnl, linksLabels);
	}
	
	
	/**
	 * Stacks a separator, a header label and the given panel in rows 0 to 2, and lets the panel
	 * row take any extra height.
	 */
	protected JPanel createFilterBlock(ZalmerioUIManager manager, String title, JPanel filterPanel) {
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
		c.insets.top = 5;

		gb.setConstraints(sep, c);
		pnl.add(sep);
		c.gridy = 1;
		gb.setConstraints(lbl, c);
		pnl.add(lbl);
		c.gridy = 2;
		c.weighty = 1;
		gb.setConstraints(filterPanel, c);
		pnl.add(filterPanel);
		
		return pnl;
	}
	
	/**
	 * Stores the text field in nameFld, which doApply reads as the collection name; the row height
	 * is fixed at 26 pixels.
	 */
	protected JPanel createNamePanel(ZalmerioUIManager manager, String name) {
		JLabel lbl = manager.createHeaderLabel("Name:");
		nameFld = manager.createTextField(name, 20);
		lbl.setLabelFor(nameFld);
		JPanel pnl = new JPanel();
		SpringLayout layout = new SpringLayout();
		pnl.setLayout(layout);
		pnl.add(lbl);
		pnl.add(nameFld);
		layout.putConstraint(SpringLayout.WEST, nameFld, 10, SpringLayout.EAST, lbl);
		pnl.setPreferredSize(new Dimension(-1, 26));
		
		return pnl;
	}
	
	
	/**
	 * Placing the panel at WEST of a BorderLayout keeps it at its preferred width instead of
	 * stretching across the block.
	 */
	protected JPanel createChoicePanel(ZalmerioUIManager manager, ChoiceMask chmask, ChoiceFilter filter, int colIndex) {
		ChoiceFilterPanel choicePanel = new ChoiceFilterPanel(manager, chmask.getChoices(), filter, colIndex);
		filtersList.add(choicePanel);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(choicePanel, BorderLayout.WEST);
	
		return createFilterBlock(manager, "Choice", pnl);
	}
	
	protected JPanel createPriorityPanel(ZalmerioUIManager manager, PriorityMask mask, PriorityFilter filter, int colIndex) {
		PriorityFilterPanel priorityPanel = new PriorityFilterPanel(manager, mask.getPriorities(), filter, colIndex);
		filtersList.add(priorityPanel);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(priorityPanel, BorderLayout.WEST);
		
		return createFilterBlock(manager, "Priorities", pnl);
	}
	
	protected JPanel createDatePanel(ZalmerioUIManager manager, DateFilter filter, int colIndex) {
		DateFilterPanel datePanel = new DateFilterPanel(manager, filter, colIndex);
		filtersList.add(datePanel);
		
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(datePanel, BorderLayout.WEST);
		
		return createFilterBlock(manager, "Date and Time", pnl);
	}

	
	/**
	 * Builds four text-filter rows that share one column selection panel and one pair of radio
	 * buttons. The radios set whether every row searches all columns, and the destination list is
	 * preloaded with the columns of the first stored string filter only.
	 */
	protected JPanel createTextPanel(ZalmerioUIManager manager, List filters) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
		JRadioButton allRadio = manager.createRadioButton("search in all columns");
		JRadioButton specificRadio = manager.createRadioButton("search in these columns");
		allRadio.setVerticalAlignment(SwingConstants.TOP);
		specificRadio.setVerticalAlignment(SwingConstants.TOP);
		ButtonGroup group = new ButtonGroup();
		
		group.add(allRadio);
		group.add(specificRadio);
		allRadio.setSelected(true);
		
		//search if there is filters with specific columns
		int[] dstIndexes = null;
		// Example: if the first stored filter has column indexes {2, 5}, the specific radio is
		// selected and columns 2 and 5 start in the destination list.
		if (filters.size() > 0) {
			StringFilter filter = (StringFilter) filters.get(0);
			dstIndexes = filter.getColumnsIndexes();
		}
		if (dstIndexes == null)
			dstIndexes = new int[0];
		if (dstIndexes.length > 0)
			specificRadio.setSelected(true);
		
		
		RecordMask mask = lbm.getRecordMask();
		RecordMaskListModel srcModel = new RecordMaskListModel(mask);
		RecordMaskListModel dstModel = new RecordMaskListModel(mask, dstIndexes);
		SelectionListsPanel selectionPanel = new SelectionListsPanel(srcModel, dstModel, "Columns", "Only", true);
		
		// Only four rows exist, and doApply clears every StringFilter before refilling, so only
		// the first four stored string filters survive an apply.
		StringFilterPanel[] stringPanels = new StringFilterPanel[4];
		for (int i = 0; i < stringPanels.length; i++) {
			stringPanels[i] = new StringFilterPanel(manager, selectionPanel);
			filtersList.add(stringPanels[i]);
			if (i < filters.size()) {
				StringFilter filter = (StringFilter) filters.get(i);
				stringPanels[i].init(filter);
			}
			// allRadio is selected at this point only if the first stored filter had no column
			// indexes, so every row gets the all-columns choice that the first filter
			// implies.
			stringPanels[i].setAllChoice(allRadio.isSelected());
		}
			
		// Any radio action other than one from specificRadio switches every row back to searching
		// all columns.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean isAllChoice = true;
				if (e.getSource() == specificRadio)
					isAllChoice = false;
				for (int i = 0; i < stringPanels.length; i++)
					stringPanels[i].setAllChoice(isAllChoice);
			}
		};
		
		// Picking a column in the source list implies a column-specific search, so the specific
		// radio is selected and every row drops the all-columns mode.
		selectionPanel.addSourceSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				specificRadio.setSelected(true);
				
				for (int i = 0; i < stringPanels.length; i++)
					stringPanels[i].setAllChoice(false);
			}
		});
		
		allRadio.addActionListener(l);
		specificRadio.addActionListener(l);
		
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets.top = 5;

		for (int i = 0; i < stringPanels.length; i++) {
			c.gridy = i;
			// The insets stay set after each change, so row 0 has a top gap of 5 and rows 1 to 3
			// have a gap of 2.
			if (i == 1) 
				c.insets.top = 2;
			gb.setConstraints(stringPanels[i], c);	
			pnl.add(stringPanels[i]);
		}
		
		// Rows 4 and 5 hold the radios. The selection panel in row 6 keeps its natural size (no
		// fill, weightx 0) but takes the leftover height.
		c.gridy = 4;
		c.insets.top = 5;
		gb.setConstraints(allRadio, c);
		pnl.add(allRadio);
		c.gridy = 5;
		c.insets.top = 2;
		gb.setConstraints(specificRadio, c);
		pnl.add(specificRadio);
		c.gridy = 6;
		c.weighty = 1;
		c.weightx = 0;
		c.insets.top = 5;
		c.fill = GridBagConstraints.NONE;
		gb.setConstraints(selectionPanel, c);
		pnl.add(selectionPanel);	
		
		
		return createFilterBlock(manager, "Text", pnl);
	}
	
	/**
	 * doApply runs first, and the log browser is stored only if it succeeds. An exception records
	 * an error, and the click handler checks isError rather than this return value.
	 */
	protected boolean doSave() {
		boolean suc = false;
		try {
			suc = doApply();
			if (suc) {
				Module parent = SiteManagment.getInstance().getParentModule(lbm.getId());				
				SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			addError("Failed to dave filter to log");
		}
		return suc;
	}
	
	/**
	 * The result is built on a clone of fc. The four filter kinds this form edits are cleared, and
	 * other entries in the collection are kept. Each panel adds at most one filter; a panel that
	 * has nothing to add returns null and is skipped. Panels may record errors while building
	 * filters, so isError is checked only after every panel has run, and the collection is added
	 * to the log's filter manager only when no error was recorded.
	 */
	protected boolean doApply() {
		//save filters info in the lbm object
		String filterName = nameFld.getText().trim();
		if (filterName.length() == 0) {
			addError("You must name the filter.");
			return false;
		}
		
		FilterCollection fcman = (FilterCollection) fc.clone();
		fcman.setName(filterName);
		fcman.clearAllFromName("StringFilter");
		fcman.clearAllFromName("PriorityFilter");
		fcman.clearAllFromName("DateFilter");
		fcman.clearAllFromName("ChoiceFilter");
		
		for (int i = 0; i < filtersList.size(); i++) {
			FilterPanel panel = (FilterPanel) filtersList.get(i);
			Filter f = panel.getFilter();
			if (f != null) {
				fcman.addFilter(f);
			}
		}
		if (isError())
			return false;
		else {
			lbm.getFilterManager().addFilterCollection(fcman);
			return true;
		}
	}

	
	
	/**
	 * The base panel yields no filter; doApply skips null results, so a subclass returns null
	 * whenever its inputs are empty.
	 */
	class FilterPanel extends JPanel{
		public FilterPanel() {
			super();
		}
		public Filter getFilter() {
			return null;
		}
		
	}
	
	
	/**
	 * One "Show records that <operation> the text <value>" row. It yields a StringFilter only when
	 * the trimmed text is non-empty.
	 */
	class StringFilterPanel extends FilterPanel {
		JComboBox opBox;
		JTextField txtFld;
		SelectionListsPanel selectionPanel;
		/**
		 * Starts in all-columns mode until setAllChoice is called by createTextPanel or its
		 * listeners.
		 */
		boolean isAllChoice = true;
		
		public StringFilterPanel(ZalmerioUIManager manager, SelectionListsPanel selectionPanel) {
			super();
			this.selectionPanel = selectionPanel;
			JLabel firstLbl = manager.createLabel("Show records that");
			opBox = manager.createComboBox(new String[] {"contain", "not contain", "equals", "not equals"});
			firstLbl.setLabelFor(opBox);
			JLabel secondLbl = manager.createLabel("the text");
			txtFld = manager.createTextField("", 15);
			// The text field's font is chosen from the log's charset so that values in that
			// charset can be shown.
			txtFld.setFont(manager.getCharsetFont(lbm.getCharset(), txtFld.getFont()));
			secondLbl.setLabelFor(txtFld);
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			add(firstLbl);
			add(opBox);
			add(secondLbl);
			add(txtFld);
			layout.putConstraint(SpringLayout.WEST, opBox, 10, SpringLayout.EAST, firstLbl);
			layout.putConstraint(SpringLayout.WEST, secondLbl, 10, SpringLayout.EAST, opBox);
			layout.putConstraint(SpringLayout.WEST, txtFld, 10, SpringLayout.EAST, secondLbl);
			setPreferredSize(new Dimension(-1, 26));
		}
		
		public StringFilterPanel(ZalmerioUIManager manager, SelectionListsPanel selectionPanel, StringFilter filter) {
			this(manager, selectionPanel);
			init(filter);
		}
		
		/**
		 * A null filter leaves the row blank, with the operation box on its first item, "contain".
		 */
		public void init(StringFilter filter) {
			if (filter != null) {
				txtFld.setText(filter.getValue());
				opBox.setSelectedItem(filter.getOperation());
			}
		}
		
		public void setAllChoice(boolean isAllChoice) {
			this.isAllChoice = isAllChoice;
		}
		
		/**
		 * Example: text " error " becomes "error". In all-columns mode the column indexes stay
		 * null; otherwise they come from the shared selection panel's chosen list, so every row
		 * uses the same columns, for example [1, 3].
		 */
		public Filter getFilter() {
			StringFilter filter = null;
			String txt = txtFld.getText().trim();
			if (txt.length() > 0) {
				filter = new StringFilter();
				String op = (String) opBox.getSelectedItem();
				int[] indexes = null;
				if (!isAllChoice) {
					Object[] columns = selectionPanel.getSelectedList();
					indexes = new int[columns.length];
					for (int i = 0;  i < indexes.length; i++) {
						RecordMaskListModel.ColumnMask mask = (RecordMaskListModel.ColumnMask) columns[i];
						indexes[i] = mask.getColumnIndex();
					}
				}
				filter.setValue(txt);
				filter.setOperation(op);
				filter.setForColumns(indexes);
			}
			return filter;
		}
	}
	
	
	/**
	 * Shows the column's choices in a source list and an initially empty destination list; the
	 * destination entries become the filter's values.
	 */
	class ChoiceFilterPanel extends FilterPanel {
		protected SelectionListsPanel listsPanel;
		protected String[] choices;
		protected int colIndex;
		
		public ChoiceFilterPanel(ZalmerioUIManager manager, String[] choices, int colIndex){
			super();
			listsPanel = new SelectionListsPanel(choices, new Object[0], "From name", "To name", true);
			this.choices = choices;
			this.colIndex = colIndex;
			add(listsPanel);
		}
		
		
		public ChoiceFilterPanel(ZalmerioUIManager manager, String[] choices, ChoiceFilter filter, int colIndex) {
			this(manager, choices, colIndex);
			init(filter);
		}
		
		/**
		 * Restored values follow the mask's choice order, not the stored filter's order, and
		 * values no longer among the choices are dropped.
		 */
		public void init(ChoiceFilter filter) {
			if (filter != null) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < choices.length; i++)
					if (filter.isExsit(choices[i]))
						list.add(choices[i]);
				listsPanel.setDestinationModel(ZalmerioUIManager.getInstance().createListModel(list.toArray()));
			}
		}
		
		/**
		 * An empty or null destination list yields no filter, so this column stays unfiltered.
		 */
		public Filter getFilter() {
			ChoiceFilter filter = null;
			Object[] items = listsPanel.getSelectedList();
			if (items != null && items.length > 0) {
				filter = new ChoiceFilter(lbm.getRecordMask(), colIndex);
				String[] choices = new String[items.length];
				System.arraycopy(items, 0, choices, 0, items.length);
				filter.setValues(choices);
			}
			
			return filter;
		}
	}
	
	/**
	 * Uses the same pair of lists with the mask's priorities, but builds a PriorityFilter and
	 * restores it with the isExsit check on its priorities.
	 */
	class PriorityFilterPanel extends ChoiceFilterPanel {
		public PriorityFilterPanel(ZalmerioUIManager manager, String[] priorities, int colIndex) {
			super(manager, priorities, colIndex);
		}
		
		public PriorityFilterPanel(ZalmerioUIManager manager, String[] priorities, PriorityFilter filter, int colIndex) {
			this(manager, priorities, colIndex);
			init(filter);
		}
		
		public void init(PriorityFilter filter) {
			if (filter != null) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < choices.length; i++)
					if (filter.isExsit(choices[i]))
						list.add(choices[i]);
				listsPanel.setDestinationModel(ZalmerioUIManager.getInstance().createListModel(list.toArray()));
			}
		}
		
		public Filter getFilter() {
			PriorityFilter filter = null;
			Object[] items = listsPanel.getSelectedList();
			if (items != null && items.length > 0) {
				filter = new PriorityFilter(lbm.getRecordMask(), colIndex);
				String[] priorities = new String[items.length];
				System.arraycopy(items, 0, priorities, 0, items.length);
				filter.setPriorities(priorities);
			}
			
			return filter;
		}
	}
	
	/**
	 * Offers two modes chosen by radio buttons: an absolute range with an optional after bound and
	 * an optional before bound, or a relative window of the last N minutes, hours or days.
	 */
	class DateFilterPanel extends FilterPanel {
		/**
		 * The pattern uses a twenty-four-hour clock, so text it formats is parsed back to the
		 * same time; the calendar link and init both round-trip through this one
		 * instance.
		 */
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		JRadioButton datesRadio;
		JRadioButton lastRadio;
		JCheckBox afterChk;
		JCheckBox beforeChk;
		JTextField afterFld;
		JTextField beforeFld;
		JTextField lastFld;
		JComboBox lastCombo;
		int colIndex;
		
		public DateFilterPanel(ZalmerioUIManager manager, DateFilter filter, int colIndex) {
			this(manager, colIndex);
			init(filter);
		}
		
		public DateFilterPanel(ZalmerioUIManager manager, int colIndex) {
			this.colIndex = colIndex;
			//create radio buttos
			datesRadio = manager.createRadioButton("Dates limit");
			lastRadio = manager.createRadioButton("show records from the last");
			datesRadio.setSelected(true);
			datesRadio.setVerticalAlignment(SwingConstants.TOP);
			lastRadio.setVerticalAlignment(SwingConstants.TOP);
			ButtonGroup group = new ButtonGroup();
			group.add(datesRadio);
			group.add(lastRadio);
			
			
			//create components for radioButtons
			afterChk = manager.createCheckBox("<html>Show records that arrive <b>after</b><html>");
			beforeChk = manager.createCheckBox("<html>Show records that arrive <b>before</b><html>");

			afterChk.setFont(ZalmerioUIManager.smallFont);
			beforeChk.setFont(ZalmerioUIManager.smallFont);
			
			// Both date fields start with the current time, but they are ignored until their
			// checkboxes are ticked.
			String dateStr = format.format(new Date());
			afterFld = manager.createTextField(dateStr, 15);
			beforeFld = manager.createTextField(dateStr, 15);

			JPanel afterPnl = createDatePanel(manager, afterChk, afterFld);
			JPanel beforePnl = createDatePanel(manager, beforeChk, beforeFld);
			// createLastPanel places lastRadio inside its own row, so that radio sits next to the
			// amount field rather than under datesRadio.
			JPanel lastPanel = createLastPanel(manager);
			
			GridBagLayout gb = new GridBagLayout();
	        GridBagConstraints c = new GridBagConstraints();
	        setLayout(gb);
	        
	        c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.BOTH;
			
			gb.setConstraints(datesRadio, c);
			add(datesRadio);	
			c.gridy = 1;
			c.insets.top = 5;
			gb.setConstraints(afterPnl, c);
			add(afterPnl);
			c.gridy = 2;
			gb.setConstraints(beforePnl, c);
			add(beforePnl);
			
			c.gridy = 3;
			c.weighty = 1;
			c.insets.top = 20;
			gb.setConstraints(lastPanel, c);
			add(lastPanel);
		}
		
		private JPanel createLastPanel(final ZalmerioUIManager manager) {
			JPanel pnl = new JPanel();
			SpringLayout layout = new SpringLayout();
			pnl.setLayout(layout);
			
			lastFld = manager.createTextField("", 5);
			lastCombo = manager.createComboBox(new String[] {"minutes", "hours", "days"});
			// Focusing the amount field or the unit box selects the relative mode, so typing there
			// switches modes without clicking the radio.
			FocusListener l = new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					lastRadio.setSelected(true);
				}
			};
			lastFld.addFocusListener(l);
			lastCombo.addFocusListener(l);
			
			pnl.add(lastRadio);
			pnl.add(lastFld);
			pnl.add(lastCombo);
			
			layout.putConstraint(SpringLayout.WEST, lastFld, 10, SpringLayout.EAST, lastRadio);
			layout.putConstraint(SpringLayout.WEST, lastCombo, 10, SpringLayout.EAST, lastFld);
			pnl.setPreferredSize(new Dimension(600, 26));
			
			return pnl;
		}
		
		/**
		 * The calendar link parses the field's current text and passes null to the widget when the
		 * text does not parse. A date picked in the widget is written back in the same format, and
		 * a null result leaves the text unchanged.
		 */
		private JPanel createDatePanel(ZalmerioUIManager manager, JCheckBox chk, final JTextField fld) {
			JPanel pnl = new JPanel();
			SpringLayout layout = new SpringLayout();
			pnl.setLayout(layout);
			
			LinkLabel link = manager.createLinkLabel("calendar", null);
			link.setFont(ZalmerioUIManager.smallBoldFont);
			link.setVerticalAlignment(SwingConstants.BOTTOM);
			
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Date d = null;
					try {
						d = format.parse(fld.getText().trim());
					} catch (Exception e1) {}
					d = CalendarWidget.showCalenderWidget(controller.getTopView(), d);
					if (d != null) 
						fld.setText(format.format(d));
				}
			};
			link.addActionListener(l);
			
			pnl.add(chk);
			pnl.add(fld);
			pnl.add(link);
			
			layout.putConstraint(SpringLayout.WEST, chk, 20, SpringLayout.WEST, pnl);
			layout.putConstraint(SpringLayout.WEST, fld, 10, SpringLayout.EAST, chk);
			layout.putConstraint(SpringLayout.WEST, link, 10, SpringLayout.EAST, fld);
			layout.putConstraint(SpringLayout.NORTH, link, 5, SpringLayout.NORTH, pnl);
			pnl.setPreferredSize(new Dimension(600, 26));
			
			return pnl;
		}
		
		
		
		/**
		 * A time type of -1 marks an absolute range, and each stored bound ticks its checkbox. Any
		 * other type restores the relative mode, checking days, then hours, and falling back to
		 * minutes.
		 */
		public void init(DateFilter filter) {
			if (filter != null) {
				if (filter.getTimeType() == -1) {
					datesRadio.setSelected(true);
					Date minDate = filter.getMinDate();
					if (minDate != null) {
						afterChk.setSelected(true);
						afterFld.setText(format.format(minDate));
					}
					Date maxDate = filter.getMaxDate();
					if (maxDate != null) {
						beforeChk.setSelected(true);
						beforeFld.setText(format.format(maxDate));
					}
				}
				else {
					lastRadio.setSelected(true);
					lastFld.setText(String.valueOf(filter.getTimeGap()));
					if (filter.isDays())
						lastCombo.setSelectedItem("days");
					else if (filter.isHours())
						lastCombo.setSelectedItem("hours");
					else
						lastCombo.setSelectedItem("minutes");
				}
			}
		}
		
		/**
		 * In range mode, a filter is built only if at least one ticked bound parses. Unparsable
		 * text records an error and leaves that bound null.
		 */
		public Filter getFilter() {
			DateFilter filter = null;
			if (datesRadio.isSelected()) {
				Date minDate = null;
				Date maxDate = null;
				if (afterChk.isSelected()) {
					String txt = afterFld.getText().trim();
					if (txt.length() > 0) {
						try {
							minDate = format.parse(txt);
						} catch (Exception e) {
							addError("The 'from' date filed is in a wrong format. It should be similar to this format - MM/dd/yyyy HH:mm:ss");
						}
					}
				}
				if (beforeChk.isSelected()) {
					String txt = beforeFld.getText().trim();
					if (txt.length() > 0) {
						try {
							maxDate = format.parse(txt);
						} catch (Exception e) {
							addError("The 'to' date filed is in a wrong format. It should be similar to this format - MM/dd/yyyy HH:mm:ss");
						}
					}
				}


				if (minDate != null || maxDate != null) {
					filter = new DateFilter(lbm.getRecordMask(), colIndex);
					filter.setMinDate(minDate);
					filter.setMaxDate(maxDate);
				}
			}
			else if (lastRadio.isSelected()) {
				String timeAmount = lastFld.getText().trim();
				// -1 marks "no amount". Trace: empty or non-numeric text gives no filter, and
				// non-numeric text records an error. "-3" records an error and gives no filter.
				// "0" records an error but still builds a filter, so doApply refuses the whole
				// collection. "15" with "hours" gives a gap of 15 in hours.
				long time = -1;
				if (timeAmount.length() > 0) {
					try {
						time = Long.parseLong(timeAmount);
						if (time <= 0) 
							addError("The time filed must be a possitive number");
					} catch (Exception e) {
						addError("The time filed must be a valid number");
					}
				}

				if (time >= 0) {
					filter = new DateFilter(lbm.getRecordMask(), colIndex);
					filter.setTimeGap(time);
					String timeType = (String) lastCombo.getSelectedItem();  
					// The unit is matched case-insensitively against the box's three fixed items.
					if (timeType.equalsIgnoreCase("minutes"))
						filter.setTimeTypeMinutes();
					else if (timeType.equalsIgnoreCase("hours"))
						filter.setTimeTypeHours();
					else if (timeType.equalsIgnoreCase("days"))
						filter.setTimeTypeDays();
				}
			}

			return filter;
		}
	}
}
