/*
 * Builds the admin page that lists the magic directories from the manager in a table, under a
 * header and an "add magic directory" link, with an "ok" link to the portal. createView stacks the
 * title, link and table top to bottom in one GridBagLayout column. The inner table model turns
 * each list entry into one row; its last column holds per-row action links. The model keeps the
 * list it was given and reads it on every row request.
 */
package zalmerio.app.views.magicdirectories;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.smart.magicdir.MagicDir;
import zalmerio.eye.smart.magicdir.MagicDirManager;

public class MagicDirAdminView extends ZalmerioDefaultView {

	protected JPanel createView() {
		// create UI elements
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

			setHeaderTitle("Magic Directories");

		// get the magic directory manager instance

		MagicDirManager mdmanager = SiteManagment
				.getMagicDirManagerInstance();

		// create UI components

		JLabel titleLbl = manager.createHeaderLabel("Magic Directories View");
		// The link target carries no MAGICDIR_ID parameter, so the request names no existing
		// entry.
		LinkLabel addLink = manager
				.createLinkLabel(
						"add magic directory",
						"/logeye/magicdirectories/magicDirEdit.jsp?",
						createRedirectLinkAction());
		JPanel tablePnl = ViewsCreator
				.createTableRowsPanel(new MagicDirectoriesTableModel(mdmanager
						.getMagicDirList()));

		// layout UI components

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		// One constraints object is reused for all three rows, so values set here carry over
		// unless changed; weightx 1 lets each row take the full width.
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;

		c.gridy = 0;
		c.insets.top = 10;
		c.insets.left = 20;
		c.insets.right = 20;
		gb.setConstraints(titleLbl, c);
		pnl.add(titleLbl);

		// Only gridy and the top inset change here; the left and right insets of 20 remain from
		// the title row.
		c.gridy = 1;
		c.insets.top = 20;
		gb.setConstraints(addLink, c);
		pnl.add(addLink);

		c.gridy = 2;
		c.insets.top = 10;
		// weighty 1 and fill BOTH are set only on this last row, so the table takes all remaining
		// height while the title and link keep their natural size.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		gb.setConstraints(tablePnl, c);
		pnl.add(tablePnl);

		return createViewPanelWithLinks(pnl, createLinks(new String[] { "ok" },
				new String[] { "/logeye/logEyePortal.jsp" }));
	}

	/**
	 * Adapts a raw List of MagicDir objects to four columns: name, description, directory and an
	 * actions column.
	 */
	class MagicDirectoriesTableModel extends AbstractTableModel {

		ActionListener l = createRedirectLinkAction();

		String[] names = new String[] { "Name", "Description", "Dierctory", "" };

		List list;

		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		public MagicDirectoriesTableModel(List list) {
			this.list = list;
		}

		public String getColumnName(int column) {
			return names[column];
		}

		public int getColumnCount() {
			return names.length;
		}

		public int getRowCount() {
			return list.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// Every list element must be a MagicDir, or this cast throws ClassCastException.
			MagicDir md = (MagicDir) list.get(rowIndex);
			String link = null;
			switch (columnIndex) {
			case 0:
				return md.getName();
			case 1:
				String desc = md.getDescription();
				return desc;
			case 2:
				return md.getDirectory();

			case 3:
				// This local array hides the field of the same name, so column headers are
				// unaffected.
				String[] names = new String[0];
				String[] links = new String[0];
				// An entry with a non-empty parent module id gets "edit", "delete" and "run"
				// links; an empty id gets only "edit" and "delete". A null id throws
				// NullPointerException here.
				if (!md.getParentModuleId().equals("")) {
					names = new String[] { "edit", "delete", "run" };
					links = new String[] {
							"/logeye/magicdirectories/magicDirEdit.jsp?MAGICDIR_ID="
									+ md.getId(),
							buildMessageURL(
									"Are you sure you want to remove magic directory - "
											+ md.getName(),
									null,
									"/logeye/magicdirectories/removeMagicDir.jsp?MAGICDIR_ID="
											+ md.getId(), false,
									2),
							"/logeye/magicdirectories/magicDirRunAction.jsp?OP=RUN&MAGICDIR_ID="
									+ md.getId() };
				} else {
					names = new String[] { "edit", "delete" };
					links = new String[] {
							"/logeye/magicdirectories/magicDirEdit.jsp?MAGICDIR_ID="
									+ md.getId(),
							buildMessageURL(
									"Are you sure you want to remove magic directory - "
											+ md.getName(),
									null,
									"/logeye/magicdirectories/removeMagicDir.jsp?MAGICDIR_ID="
											+ md.getId(), false,
									2) };
				}
				return ViewsCreator.createLinksPanel(createLinks(names, links),
						2, 10);
			}
			// Any column index other than 0 to 3 yields null.
			return null;
		}

	}
}
