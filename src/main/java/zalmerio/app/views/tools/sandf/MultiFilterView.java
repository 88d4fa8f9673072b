/*
 * Creates or edits a multi filter, a filter collection whose `MultiFilter` combines other
 * collections of the current log with OR or AND. `createView` loads the collection named by
 * `EDIT_FILTER_ID` into `fc`, or starts a new one, and lists the log's other collections as
 * candidates. It also builds the form fields `nameFld`, `listsPanel` and `combo`. The save/apply
 * link then calls `doSave` or `doApply`, which read those fields. `doApply` builds a fresh
 * `MultiFilter` into a clone of `fc` and adds it to the filter manager, and `doSave` also stores
 * the log under its parent module.
 */
package zalmerio.app.views.tools.sandf;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.SelectionListsPanel;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class MultiFilterView extends ZalmerioDefaultView {

	LogBrowsingManager lbm;
	/**
	 * The collection being edited, or a new empty one; it is set in `createView` and cloned by
	 * `doApply`.
	 */
	FilterCollection fc;
	JTextField nameFld;
	SelectionListsPanel listsPanel;
	JComboBox combo;

	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");

		if (lbm == null || lbm.getId() == null) {
			addError("You must select a log first.");
			sendRedirectToError();
			return new JPanel();
		}

		String isTempStr = getParameter("TEMP_OBJ");
		final boolean isTemp = isTempStr != null && isTempStr.equals("true");

		FilterManager fman = null;

		// When the log has a last filter view, that view's manager supplies the candidates;
		// otherwise the log's own filter manager does.
		if (lbm.isHavingLastFilterView())
			fman = lbm.getLastFilterManager();
		else
			fman = lbm.getFilterManager();

		String filterId = getParameter("EDIT_FILTER_ID");

		int numFilterc = 0;

		if (fman != null)
			numFilterc = fman.getFilterCollections().size();

		// The default name counts the existing collections; for example, with three collections it
		// is "GenMultiFilterName_3".
		String filterName = "GenMultiFilterName_"
				+ String.valueOf(numFilterc);

		// "none" clears the active filter and leaves `fc` null, so a new collection is used; any
		// other id becomes the active filter, and its collection is loaded for editing.
		if (filterId != null) {
			if (filterId.equals("none")) {
				fman.setActiveFilterId(null);
			} else {
				fman.setActiveFilterId(filterId);
				fc = fman.getFilterCollectionById(filterId);

				if (fc != null) {
					filterName = fc.getName();
				}
			}
		} else {
			// An empty id keeps the comparison in the loop below from being given null.
			filterId = "";
		}

		if (fc == null) {
			fc = new FilterCollection();
		}

		List filters = null;

		if (fc != null) {
			filters = fc.getByName("MultiFilter");
		} else {
			filters = new ArrayList();
		}

		MultiFilter multiFilter = null;

		List allcol = fman.getFilterCollections();

		// The loop runs backwards so that removing index i does not shift entries it has not
		// visited yet; it drops the collection being edited from the candidates.
		for (int i = allcol.size(); --i >= 0;) {
			if (((FilterCollection) allcol.get(i)).getId().equals(filterId))
				allcol.remove(i);
		}

		// At least two candidates must remain, matching the two-filter minimum that `doApply`
		// enforces.
		if (allcol.size() < 2) {
			addError("There must be at least two exsiting filters in order to create a Multi Filter.");
			sendRedirectToError();
			return new JPanel();
		}

		// The first `MultiFilter` in the collection fills in the form; otherwise a blank one
		// supplies the defaults.
		if (filters != null && filters.size() > 0)
			multiFilter = (MultiFilter) filters.get(0);
		else
			multiFilter = new MultiFilter(fman);

		setHeaderTitle("Multi Filter definition");

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		pnl.setLayout(gb);

		JPanel namePanel = createNamePanel(manager, filterName);
		JPanel filterPanel = createMultiFilterPanel(manager, allcol,
				multiFilter);

		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets.left = 20;
		c.insets.right = 20;
		c.insets.top = 5;

		gb.setConstraints(namePanel, c);
		pnl.add(namePanel);

		c.gridy = 1;
		c.weighty = 1.0;

		gb.setConstraints(filterPanel, c);
		pnl.add(filterPanel);

		UserSecurity security = ApplicationSecurityManager.getInstance()
				.getUserSecurity();

		final boolean isEditable = !isTemp
				&& (security == null || security.isModuleMemberEditable(lbm
						.getId()));

		// Editable logs get "save", which also stores the log; others get "apply", which changes
		// only the in-memory filters.
		String[] names = new String[] {
				(isEditable) ? "save" : "apply",
				"cancel",
				"help" };

		String[] links = new String[] { null, "javascript:history.go(-1)", null };

		LinkLabel[] linksLabels = createLinks(names, links);

		linksLabels[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isEditable)
					doSave();
				else
					doApply();

				// Any error recorded by `doSave` or `doApply` sends the user to the error page
				// instead of the log view.
				if (isError()) {
					redirectToError();
					return;
				}

				String link = "/logeye/loggers/logview.jsp";
				if (isTemp)
					link += "?TEMP_OBJ=true";

				redirect(link);
			}
		});

		return createViewPanelWithLinks(pnl, linksLabels);
	}

	protected JPanel createNamePanel(ZalmerioUIManager manager, String name) {
		JLabel lbl = manager.createHeaderLabel("Name:");
		nameFld = manager.createTextField(name, 20);
		lbl.setLabelFor(nameFld);

		JPanel pnl = new JPanel();

		SpringLayout layout = new SpringLayout();
		pnl.setLayout(layout);

		pnl.add(lbl);
		pnl.add(nameFld);

		layout.putConstraint(SpringLayout.WEST, nameFld, 10,
				SpringLayout.EAST, lbl);

		// A width of -1 with a height of 26 fixes the row height; a `SpringLayout` panel does not
		// work it out from the label and field alone.
		pnl.setPreferredSize(new Dimension(-1, 26));

		return pnl;
	}

	protected JPanel createFilterBlock(ZalmerioUIManager manager, String title,
			JPanel filterPanel) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		pnl.setLayout(gb);

		JSeparator sep = new JSeparator();
		JLabel lbl = manager.createHeaderLabel(title);

		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets.top = 5;

		gb.setConstraints(sep, c);
		pnl.add(sep);

		c.gridy = 1;

		gb.setConstraints(lbl, c);
		pnl.add(lbl);

		c.gridy = 2;
		c.weighty = 1.0;

		gb.setConstraints(filterPanel, c);
		pnl.add(filterPanel);

		return pnl;
	}

	protected JPanel createMultiFilterPanel(ZalmerioUIManager manager, List allcol,
			MultiFilter multiFilter) {

		FilterManager fman = lbm.getFilterManager();

		// The stored ids are resolved through the log's filter manager; null ids and ids with no
		// matching collection are skipped, so they do not appear as selected.
		List filterCollectionIds = multiFilter.getFilterCollectionList();

		List filterCollections = new ArrayList();

		for (int i = 0; i < filterCollectionIds.size(); i++) {
			String id = (String) filterCollectionIds.get(i);
			if (id != null) {
				FilterCollection filter = fman.getFilterCollectionById(id);
				if (filter != null)
					filterCollections.add(filter);
			}
		}

		// The left list offers all candidates, and the right list starts with the collections the
		// multi filter already uses.
		listsPanel = new SelectionListsPanel(allcol.toArray(),
				filterCollections.toArray(), "Filters", "Filters to use", true);

		listsPanel.setBorder(null);

		combo = manager.createComboBox(new Object[] { "OR", "AND" });

		JLabel lbl = manager.createLabel("Logical operation between filters");

		String selectedItem = "";

		if (multiFilter.isBooleanOpOR())
			selectedItem = "OR";
		else
			selectedItem = "AND";

		combo.setSelectedItem(selectedItem);

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		pnl.setLayout(gb);

		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.insets.top = 5;
		c.gridwidth = 2;

		gb.setConstraints(listsPanel, c);
		pnl.add(listsPanel);

		c.gridy = 1;
		c.weighty = 1.0;
		c.weightx = 0.0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets.top = 15;

		gb.setConstraints(lbl, c);
		pnl.add(lbl);

		c.gridx = 1;
		c.weightx = 1.0;
		c.insets.left = 10;

		gb.setConstraints(combo, c);
		pnl.add(combo);

		return createFilterBlock(manager, "Filters", pnl);
	}

	/**
	 * The log is stored only when `doApply` succeeds; an exception from `doApply` or from storing
	 * is caught here and turned into an error.
	 */
	protected boolean doSave() {
		boolean suc = false;

		try {
			suc = doApply();
			if (suc) {
				Module parent = SiteManagment.getInstance().getParentModule(lbm.getId());
				SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			addError("Failed to dave filter to log");
		}

		return suc;
	}

	protected boolean doApply() {
		String name = nameFld.getText();
		// The selected entries are `FilterCollection` objects and are cast as such below.
		Object[] colids = listsPanel.getSelectedList();

		if (name.trim().length() == 0)
			addError("You must name the filter.");

		// Both checks run before returning, so an empty name and too few filters are reported
		// together.
		if (colids == null || colids.length < 2)
			addError("You must select at least two filters.");

		if (isError())
			return false;

		// Clearing last filter view
		lbm.clearLastFilterView();

		FilterManager fman = lbm.getFilterManager();

		// The edit is made on a clone of `fc`, and that clone is what gets added to the manager.
		FilterCollection fcman = (FilterCollection) fc.clone();
		fcman.setName(name);

		// Removing the old multi filter
		fcman.clearAllFromName("MultiFilter");

		MultiFilter multiFilter = new MultiFilter(fman);

		for (int i = 0; i < colids.length; i++) {
			multiFilter
					.addFilteCollection(((FilterCollection) colids[i]).getId());
		}

		// Any selection other than "OR" sets AND; the combo offers only these two values.
		if (combo.getSelectedItem().toString().equalsIgnoreCase("OR"))
			multiFilter.setBooleanOpAsOR();
		else
			multiFilter.setBooleanOpAsAND();

		fcman.addFilter(multiFilter);

		fman.addFilterCollection(fcman);

		return true;
	}
}
