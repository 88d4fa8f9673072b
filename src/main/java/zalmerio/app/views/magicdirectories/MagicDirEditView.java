/*
 * Builds the form that adds or edits one magic directory, then validates and saves it through the
 * manager when "ok" is clicked. createView picks the entry to show and stores it in md: a new
 * MagicDir when OP is ADD or no MAGICDIR_ID is given, otherwise the entry the manager returns for
 * that id. It then builds the "General" and "Filter" panels, whose fields start from md's values.
 * actionPerformed reads those same fields back, so createView must run first. All validation
 * errors are collected with addError and checked with isError before md is changed.
 */
package zalmerio.app.views.magicdirectories;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.util.ModuleListModel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.smart.magicdir.MagicDir;
import zalmerio.eye.smart.magicdir.MagicDirFilter;
import zalmerio.eye.smart.magicdir.MagicDirManager;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class MagicDirEditView extends ZalmerioDefaultView implements ActionListener {

	/**
	 * Its model is a ModuleListModel in which module i of the loaded array sits at combo index i +
	 * 1.
	 */
	protected JComboBox parentCombo;

	protected JTextField dirFld;

	protected JTextField nameFld;

	protected JTextField ownerFld;

	protected JTextField descFld;

	protected FilterComp fileExtFilter;

	protected FilterComp nameExpFilter;

	protected JCheckBox recurseChk;

	/**
	 * The entry being edited; createView creates or loads it, and actionPerformed writes the form
	 * values into this same object before saving it.
	 */
	protected MagicDir md;

	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

			setHeaderTitle("Magic Directory");

		// get site management instance

		SiteManagment mgmt = SiteManagment.getInstance();
		MagicDirManager mdManager = SiteManagment.getMagicDirManagerInstance();
		UserSecurity user = ApplicationSecurityManager.getInstance()
				.getUserSecurity();

		// get the modules available as parents

		Module[] mdarr = new Module[0];
		try {
			mdarr = mgmt.getAllModules(user, true);

		} catch (Exception e) {
			// On failure mdarr stays empty, which later makes the form read-only.
			log.error("Failed to load modues", e);
		}

		// get the operation the system should perform

		String magicdirid = getParameter("MAGICDIR_ID");
		String op = getParameter("OP");

		boolean recurse = false;

		md = new MagicDir();
		// In ADD mode any MAGICDIR_ID parameter is ignored.
		if (op != null && op.equals("ADD")) {
			// in add mode use the default magicdir value.
		} else {
			if (magicdirid == null || magicdirid.trim().equals("")) {
				// no magicdir was supplied, keep the default magicdir value
			} else {
				// find the supplied magicdir
				md = mdManager.getMagicDir(magicdirid);
				if (md.isRecurseDirs()) {
					recurse = true;
				}

			}

		}
		ArrayList list = new ArrayList();
		list.add(createGeneralView(manager, mdarr));
		list.add(createFilterView(manager));

		LinkLabel[] links;
		// The form is editable only when at least one parent module was loaded; otherwise only
		// "cancel" is shown and this view never receives a click.
		boolean isEditable = mdarr.length > 0;

		if (isEditable) {
			links = createLinks(new String[] { "cancel", "ok" }, new String[] {
					"/logeye/magicdirectories/magicDirAdmin.jsp", null });
			// links[1] is "ok", which has a null target; its click goes to actionPerformed.
			links[1].addActionListener(this);
		} else {
			links = createLinks(new String[] { "cancel" }, new String[] { "/logeye/magicdirectories/magicDirAdmin.jsp" });
		}

		return createViewPanelWithLinks(createViewFromList(list), links);
	}

	protected JPanel createGeneralView(ZalmerioUIManager manager, Module[] mdarr) {
		ModuleListModel model = new ModuleListModel(mdarr);
		parentCombo = manager.createComboBox(model);

		String parentId = md.getParentModuleId();
		// With a null or empty parent id, the combo keeps its initial selection.
		if (parentId != null && parentId.length() > 0) {

			for (int i = 0; i < mdarr.length; i++) {
				if (mdarr[i].getId().equals(parentId)) {
					// The + 1 matches the model's offset; for example, a parent equal to mdarr[2]
					// selects combo index 3.
					parentCombo.setSelectedIndex(i + 1);
					break;
				}
			}
		}

		dirFld = manager.createTextField(md.getDirectory(), 30);
		nameFld = manager.createTextField(md.getName(), 30);
		ownerFld = manager.createTextField(md.getOwner(), 30);
		descFld = manager.createTextField(md.getDescription(), 30);

		recurseChk = manager.createCheckBox("");
		recurseChk.setSelected(md.isRecurseDirs());

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		c.gridy = 0;
		c.weightx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.top = 2;

		// Labels sit flush left, and each field is indented 50 pixels from its label.
		int[] leftInsets = new int[] { 0, 50 };

		addLine(pnl, gb, c, new JComponent[] { manager.createLabel("Parent Module"), parentCombo },
				leftInsets);
		addLine(pnl, gb, c, new JComponent[] { manager.createLabel("Directory"), dirFld }, leftInsets);
		addLine(pnl, gb, c, new JComponent[] { manager.createLabel("Name"), nameFld }, leftInsets);
		addLine(pnl, gb, c, new JComponent[] { manager.createLabel("Owner"), ownerFld }, leftInsets);
		addLine(pnl, gb, c, new JComponent[] { manager.createLabel("Description"), descFld },
				leftInsets);

		// A filler row with weighty 1 absorbs extra height so the five lines stay at the top;
		// gridwidth 2 spans both columns.
		JPanel emptyPnl = new JPanel(new BorderLayout());
		c.gridx = 0;
		c.gridy++;
		c.weighty = 1;
		c.gridwidth = 2;
		gb.setConstraints(emptyPnl, c);
		pnl.add(emptyPnl);

		return ViewsCreator.createTitlePanel("General", pnl, 10, null);
	}

	/**
	 * Places comps on the next row, one per column, and gives the last one weightx 1 so it takes
	 * the spare width. When leftInsets is non-null it needs an entry for every component. A null
	 * component leaves its cell empty. The shared constraints are changed in place, and gridy
	 * stays advanced for the next call; the first call moves from row 0 to row 1.
	 */
	protected void addLine(JPanel pnl, GridBagLayout gb, GridBagConstraints c,
			JComponent[] comps, int[] leftInsets) {
		c.weightx = 0;
		c.gridy++;

		for (int i = 0; i < comps.length; i++) {
			c.gridx = i;
			if (i == comps.length - 1) {
				c.weightx = 1;
			}

			if (leftInsets != null) c.insets.left = leftInsets[i];
			if (comps[i] != null) {
				gb.setConstraints(comps[i], c);
				pnl.add(comps[i]);
			}
		}

	}

	protected JPanel createFilterView(ZalmerioUIManager manager) {
		manager
				.createDescriptionLabel("use file extension seperated by a blank, e.g. \"exe doc jpg\"");

		fileExtFilter = new FilterComp(manager, md.getFilter()
				.getFileExtensions(), md.getFilter().getFileExtType());
		nameExpFilter = new FilterComp(manager, md.getFilter()
				.getNameExpressions(), md.getFilter().getNameExpType());
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		c.gridy = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.top = 2;

		// Adds two rows to the panel: the label, field and radio buttons, then a description under
		// them.
		nameExpFilter
				.addComp(
						manager,
						gb,
						c,
						pnl,
						"Name expressions",
						"use name expression seperated by a blank, e.g. \"my-app-{date,dd-MM-yyyy}.{string}.log\"");

		JPanel emptyPnl = new JPanel(new BorderLayout());
		c.gridx = 0;
		c.gridy++;
		c.weighty = 1;
		// gridwidth 4 spans the four columns that addComp uses.
		c.gridwidth = 4;
		gb.setConstraints(emptyPnl, c);
		pnl.add(emptyPnl);

		return ViewsCreator.createTitlePanel("Filter", pnl, 10, BorderFactory
				.createEmptyBorder(10, 0, 10, 0));
	}

	/**
	 * Reads and trims every field, runs all checks so that several errors can be reported
	 * together, and redirects to the error page if any check failed. Otherwise it copies the
	 * values into md and saves it.
	 */
	public void actionPerformed(ActionEvent e) {
		MagicDirManager mdManager = SiteManagment.getMagicDirManagerInstance();

		String magicDirId = md.getId();
		String magicDirName = nameFld.getText().trim();
		String magicDirOwner = ownerFld.getText().trim();

		ModuleListModel model = (ModuleListModel) parentCombo.getModel();
		// A selected index that is not a module makes mod null, which triggers the "No parent
		// module" error below.
		Module mod = model.getModuleAt(parentCombo.getSelectedIndex());
		String magicDirParentModule = mod == null ? null : mod.getId();
		String magicDirDesc = descFld.getText().trim();
		String magicDirDirectory = dirFld.getText().trim();
		boolean magicDirRecurseDirs = recurseChk.isSelected();

		if (magicDirName.length() == 0) {
			addError("No name was supplied.");
		}
		if (WebUtil.isContainSpecialCharecter(magicDirName)) {
			addError("The following charecters are prohibited in the name filed: "
					+ WebUtil.getSpecialCharectersList());
		}
		if (magicDirParentModule == null) {
			addError("No parent module was supplied");
		}
		// An empty directory text fails isDirectory and is reported as invalid.
		try {
			File dir = new File(magicDirDirectory);
			if (!dir.isDirectory()) {
				addError(magicDirDirectory + " is not a valid directory");
			}
		} catch (Exception ex) {
			addError(ex.toString());
		}
		// Skips the entry with the same id, so an edited entry does not clash with itself. For
		// each other entry the directory is checked before the name, and the loop stops at the
		// first clash, so it adds at most one duplicate error. Comparisons are exact string
		// equality.
		Iterator it = mdManager.getMagicDirList().iterator();
		while (it.hasNext()) {
			MagicDir md = (MagicDir) it.next();
			if (md.getId().equals(magicDirId)) {
				continue;
			}
			if (md.getDirectory().equals(magicDirDirectory)) {
				addError("A magic directory with the specified directory already exists");
				break;
			} else if (md.getName().equals(magicDirName)) {
				addError("A magic directory with the specified name already exists");
				break;
			}
		}
		// Any error returns here, before md is modified.
		if (isError()) {
			redirectToError();
			return;
		}
		// fill the magic directory object
		MagicDir magicDir = md;
		magicDir.setId(magicDirId);
		magicDir.setDirectory(magicDirDirectory);
		magicDir.setName(magicDirName);
		magicDir.setOwner(magicDirOwner);
		magicDir.setDescription(magicDirDesc);
		magicDir.setParentModuleId(magicDirParentModule);
		magicDir.setRecurseDirs(magicDirRecurseDirs);
		MagicDirFilter filter = new MagicDirFilter();

		filter.setFileExtensions(fileExtFilter.getFilterText());
		filter.setFileExtType(fileExtFilter.getType());
		// Each "*" in the name expressions becomes "{string}"; for example, "app-*.log" is stored
		// as "app-{string}.log".
		filter.setNameExpressions(ZalmerioUtil.replaceAll(nameExpFilter
				.getFilterText(), "*", "{string}"));
		filter.setNameExpType(nameExpFilter.getType());

		magicDir.setFilter(filter);

		try {
			mdManager.addMagicDir(magicDir, true);
		} catch (Exception ex) {
			log.error("Failed to add magic directory", ex);
			addError("Failed to add magic directory");
			addError(ex.getMessage());
			redirectToError();

			return;
		}

		// Success returns the user to the admin list.
		redirectToMessage("Magic Directory operation ended successfully.",
				null, "/logeye/magicdirectories/magicDirAdmin.jsp", false);
	}

	/**
	 * Pairs a filter text field with mutually exclusive "exclude" and "include only" radio buttons
	 * whose state maps to the strings "EXCLUDE" and "INCLUDE".
	 */
	class FilterComp {
		JTextField filterFld;

		JRadioButton include;

		JRadioButton exclude;

		public FilterComp(ZalmerioUIManager manager, String filterTxt, String type) {
			filterFld = manager.createTextField(filterTxt, 30);
			include = manager.createRadioButton("include only");
			exclude = manager.createRadioButton("exclude");

			ButtonGroup group = new ButtonGroup();
			group.add(include);
			group.add(exclude);
			// Null, or "EXCLUDE" in any case, selects exclude; any other value, such as "include",
			// selects include.
			if (type == null || type.equalsIgnoreCase("EXCLUDE")) {
				exclude.setSelected(true);
			} else {
				include.setSelected(true);
			}

		}

		public String getFilterText() {
			return filterFld.getText().trim();
		}

		/**
		 * Any state other than exclude being selected reports "INCLUDE".
		 */
		public String getType() {
			return exclude.isSelected() ? "EXCLUDE" : "INCLUDE";
		}

		/**
		 * Lays out two rows: the label, field, exclude and include across columns 0 to 3, then the
		 * description under the field spanning three columns. It leaves gridy two rows further on
		 * and gridwidth at 3, so the caller must reset gridwidth afterwards.
		 */
		public void addComp(ZalmerioUIManager manager, GridBagLayout gb,
				GridBagConstraints c, JPanel pnl, String name, String desc) {
			JLabel nameLbl = manager.createLabel(name);
			JLabel descLbl = manager.createDescriptionLabel(desc);

			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.insets.left = 0;
			gb.setConstraints(nameLbl, c);
			pnl.add(nameLbl);

			c.gridx = 1;
			c.insets.left = 20;
			gb.setConstraints(filterFld, c);
			pnl.add(filterFld);

			c.gridx = 2;
			c.insets.left = 5;
			gb.setConstraints(exclude, c);
			pnl.add(exclude);

			c.gridx = 3;
			c.insets.left = 5;
			c.weightx = 1;
			gb.setConstraints(include, c);
			pnl.add(include);

			c.gridy++;
			c.gridx = 1;
			c.weightx = 1;
			c.insets.left = 20;
			c.gridwidth = 3;
			gb.setConstraints(descLbl, c);
			pnl.add(descLbl);
		}
	}
}
