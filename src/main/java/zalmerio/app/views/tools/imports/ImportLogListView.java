/*
 * Handles the import step that follows reading an archive: it shows the log that the previous step
 * stored in `CURRENT_LOG` and lets the user pick a parent module from those loaded for the current
 * user. `createView` sets `lbm` and `parentBox`, and both `doNext` and `getParentModule` depend on
 * them. On next, the log is registered under the chosen module, read back by id and stored again
 * in `CURRENT_LOG` before a success message leads to the log view.
 */
package zalmerio.app.views.tools.imports;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.util.ModuleListModel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class ImportLogListView extends ZalmerioDefaultView {

	protected LogBrowsingManager lbm;
	protected JComboBox parentBox;

	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		setHeaderTitle("Import log");

		UserSecurity user = ApplicationSecurityManager.getInstance()
				.getUserSecurity();

		Module[] mdarr;

		try {
			// If modules cannot be loaded, or the log is missing below, an empty panel is returned
			// after the redirect so that no further widgets are built.
			mdarr = SiteManagment.getInstance().getAllModules(user, true);
		} catch (Exception e1) {
			addError("Failed to load modules");
			sendRedirectToError();
			return new JPanel();
		}

		Module curmod = (Module) getGlobalAttribute("CURRENT_MODULE");
		lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");

		if (lbm == null) {
			addError("Cant find the Log, please check if it was deleted.");
			sendRedirectToError();
			return new JPanel();
		}

		String logName = "";

		if (lbm != null)
			logName = lbm.getName();

		// The label is HTML, so the log name is shown in bold inside the sentence.
		JLabel desclbl = manager
				.createLabel("<html>Import wizard found log <b>"
						+ logName
						+ "</b> int he archive. Please select parent module for the log and press next.");

		JLabel parentLbl = manager.createLabel("Parent module");
		parentBox = manager.createComboBox(new ModuleListModel(mdarr));

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		pnl.setLayout(gb);

		// Row 0 holds the description across both columns; row 1 holds the label and the combo
		// box, and its `weighty` of 1.0 keeps the content pushed to the top.
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = 2;
		gb.setConstraints(desclbl, c);
		pnl.add(desclbl);

		c.gridwidth = 1;
		c.gridy = 1;
		c.weighty = 1.0;
		c.insets.top = 10;
		c.weightx = 0.0;
		gb.setConstraints(parentLbl, c);
		pnl.add(parentLbl);

		c.gridx = 1;
		c.weightx = 1.0;
		c.insets.left = 30;
		gb.setConstraints(parentBox, c);
		pnl.add(parentBox);

		pnl = ViewsCreator.createTitlePanel("Import module", pnl, 10,
				getDefaultMainViewBorder());

		// The "cancel" and "previous" links navigate by URL, while "next" has a null URL and acts
		// only through the listener added below, which calls `doNext`.
		LinkLabel[] links = createLinks(new String[] { "cancel", "previous",
				"next" }, new String[] { "/logeye/logEyePortal.jsp",
				"javascript:history.go(-1)",
				null});

		links[2].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doNext();
			}
		});

		return createViewPanelWithLinks(pnl, links);
	}

	/**
	 * Maps the selected combo index to its module through `ModuleListModel`; it returns null when
	 * nothing is selected (index -1).
	 */
	protected Module getParentModule() {
		Module result = null;

		int index = parentBox.getSelectedIndex();

		if (index >= 0) {
			result = ((ModuleListModel) parentBox.getModel())
					.getModuleAt(index);
		}

		return result;
	}

	public void doNext() {
		// An empty module list also leaves the index at -1, which is why the message points to
		// permissions.
		if (parentBox.getSelectedIndex() == -1) {
			addError("No parent module was selected. If no module is available please check your permissions");
			redirectToError();
			return;
		}

		Module parent = getParentModule();

		try {
			// After `addLogBrowser` the log is fetched again by its id, so `CURRENT_LOG` holds the
			// instance the site manager now keeps, not the imported copy.
			SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbm.getId());
			setGlobalAttribute("CURRENT_LOG", lbm);
			// This call is inside the try block, so an exception it throws is also reported as an
			// import error.
			redirectToMessage(
					"Log operation ended successfully.", null,
					"/logeye/loggers/logview.jsp", true);
		} catch (Exception e) {
			addError("Error during importing log.");
			addError("Error Message - " + e.getMessage());
			redirectToError();
			return;
		}
	}
}
