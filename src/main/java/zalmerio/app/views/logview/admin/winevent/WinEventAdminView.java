/*
 * Swing admin form that defines a new Windows event-viewer log or edits an existing one, then
 * saves it in a single step. createBuilderView first resolves the log being edited into the
 * inherited lbm field, then builds the general, location, time-zone and charset panels, whose init
 * methods prefill from lbm, so lbm must be set before they are created. doNext checks the inputs,
 * configures a WinEventLogBuilder, builds the manager, registers it under the parent module and
 * redirects to its log view. updateViewFromHistoryExtraInfo refills the form from the builder kept
 * in the BUILDER global attribute.
 */
package zalmerio.app.views.logview.admin.winevent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.logview.admin.GeneralLogBuilderView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class WinEventAdminView extends GeneralLogBuilderView {

	protected JTextField machineNameFld;
	protected JTextField logNameFld;

	protected boolean isFinished() {
		return true;
	}

	protected JPanel createBuilderView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle("Event Viewer");
		UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();

		// OP=ADD drops CURRENT_LOG so the form opens as a new log, and lbm is not assigned here;
		// otherwise a non-blank LOG_ID wins over the CURRENT_LOG attribute.
		String op = getParameter("OP");
		if (op != null && op.trim().equals("ADD")) {
			removeGlobalAttribute("CURRENT_LOG");
		} else {
			String id = getParameter("LOG_ID");
			if (id == null || id.trim().equals("")) {
				lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
			} else {
				// If the lookup throws, lbm keeps whatever value it already had.
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(id);
				} catch (Exception ex) {
					// be quite if we cant find this log
				}
			}
		}

		// Panels are created only after lbm is resolved, because their init methods read it.
		JPanel globalPnl = createGeneralPanel(manager, user);
		JPanel tzPanel = createTimZonePanel(manager);
		JPanel locPanel = createLogChooserPanel(manager);
		JPanel charsetPanel = createCharsetPanel(manager);

		//set panel
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		// One column, rows 0 to 3; only the last row gets weighty 1, so spare height falls below
		// the charset panel and the rest stay at the top-left.
		c.weighty = 0;
		c.weightx = 1;
		c.insets.left = 20;
		c.insets.top = 10;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(globalPnl, c);
		pnl.add(globalPnl);

		c.gridy = 1;
		gb.setConstraints(locPanel, c);
		pnl.add(locPanel);

		c.gridy = 2;
		gb.setConstraints(tzPanel, c);
		pnl.add(tzPanel);

		c.gridy = 3;
		c.weighty = 1;
		gb.setConstraints(charsetPanel, c);
		pnl.add(charsetPanel);

		return pnl;
	}

	protected JPanel createLogChooserPanel(ZalmerioUIManager manager) {
		// Both fields must exist before initLogChooser runs, since it writes into them.
		machineNameFld = manager.createTextField("", 20);
		JLabel machineLbl = manager.createLabel("Machine name");
		logNameFld = manager.createTextField("", 20);
		JLabel logLbl = manager.createLabel("Log name");
		JLabel desc = manager.createDescriptionLabel("Please put empty machine name for use localhost");
		initLogChooser();

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 0;
		c.gridx = 0;
		c.insets.left = 0;
		c.insets.bottom = 2;
		gb.setConstraints(machineLbl, c);
		pnl.add(machineLbl);

		c.weightx = 1;
		c.gridx = 1;
		c.insets.left = 5;
		gb.setConstraints(machineNameFld, c);
		pnl.add(machineNameFld);

		c.weightx = 0;
		c.gridy = 1;
		c.gridx = 0;
		c.insets.left = 0;
		gb.setConstraints(logLbl, c);
		pnl.add(logLbl);

		c.weightx = 1;
		c.gridx = 1;
		c.insets.left = 5;
		gb.setConstraints(logNameFld, c);
		pnl.add(logNameFld);

		c.gridy = 2;
		c.weighty = 1;
		gb.setConstraints(desc, c);
		pnl.add(desc);

		return ViewsCreator.createTitlePanel("Location", pnl, 10, null);
	}

	protected void initLogChooser() {
		// A null machine or log name from the helper is shown as an empty field; with no lbm both
		// fields stay empty.
		if (lbm != null) {
			String machine = WinEventAdminHelper.getMachineName(lbm);
			String log = WinEventAdminHelper.getLogName(lbm);
			machineNameFld.setText(machine == null ? "" : machine);
			logNameFld.setText(log == null ? "" : log);
		}
	}

	protected void doNext() {
		checkGlobalParameters();

		// An empty machine name is accepted and means localhost, as the label says; only the log
		// name is required.
		String machine = machineNameFld.getText().trim();
		String logName = logNameFld.getText().trim();

		if (logName.length() == 0) {
			addError("No log name supplied.");
		}
		if (isError()) {
			redirectToError();
			return;
		}

		// A new log starts from the default record pattern, while an edited one keeps its id and
		// its own pattern.
		WinEventLogBuilder builder = (WinEventLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("eventViewerLog");
		String dataPat = WinEventLogBuilder.createDefaultPattern();
		if (lbm != null) {
			builder.setID(lbm.getId());
			dataPat = WinEventAdminHelper.getZalmerioPattern(lbm);
		}
		builder.setName(getLogName());
		builder.setRecordPattern(dataPat);
		builder.setLogDescription(getLogDesciption());
		builder.setTimeZoneId(getTimeZonID());
		builder.setCharset(getCharset());
		builder.setMachineName(machine);
		builder.setLogName(logName);

		try {
			// On failure both a fixed message and the exception text are reported.
			builder.updateBuilder();
		} catch (Exception e) {
			addError("Building log problem,please check patterns and path again.");
			addError(e.getMessage());
			redirectToError();
			return;
		}

		LogBrowsingManager newLbm = builder.getLogBrowserManager();
		// For an edit, the old and new managers are both passed to updateSamePatternInfo before
		// the new one is saved.
		if (lbm != null) {
			updateSamePatternInfo(lbm, newLbm);
		}

		Module parentMod = getParentModule();
		// CURRENT_MODULE is stored as returned, possibly null, before the rootModule fallback
		// below; BUILDER is kept so updateViewFromHistoryExtraInfo can restore the form.
		setGlobalAttribute("CURRENT_MODULE", parentMod);
		setGlobalAttribute("BUILDER", builder);
		try {
			if (parentMod == null) {
				parentMod = SiteManagment.getInstance().getModuleFromId("rootModule");
			}
			SiteManagment.getAdminInstance().addLogBrowser(newLbm, parentMod);
			// CURRENT_LOG now points at the saved manager, and the redirect opens the view for its
			// id.
			setGlobalAttribute("CURRENT_LOG", newLbm);
			redirectToMessage("Event Viewer operation ended successfully", null,
					"/logeye/loggers/logview.jsp?logid=" + newLbm.getId(), true);
		} catch (Exception e) {
			e.printStackTrace();
			addError("Failed to save log");
			redirectToError();
			return;
		}
	}

	public void updateViewFromHistoryExtraInfo(Object obj) {
		WinEventLogBuilder builder = (WinEventLogBuilder) getGlobalAttribute("BUILDER");
		// Without a stored builder the form is left as it is.
		if (builder == null) {
			return;
		}
		lbm = builder.getLogBrowserManager();
		initGeneralPanel();
		initTimeZone();
		initLogChooser();
		initCharset();
	}
}
