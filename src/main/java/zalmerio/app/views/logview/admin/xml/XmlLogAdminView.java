/*
 * Swing admin form for the first step of defining or editing an XML log: the file location
 * (directory plus file-name pattern), the record tag name and the shared general, time-zone and
 * charset settings. createBuilderView resolves the edited log into lbm before building the panels
 * that prefill from it. doNext checks the inputs, configures an XMLLogBrowserBuilder and builds
 * it, but does not save; it stores the builder in the BUILDER global attribute and moves on to the
 * XML schema page. updateViewFromHistoryExtraInfo restores the form from that stored builder.
 */
package zalmerio.app.views.logview.admin.xml;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.logview.admin.GeneralLogBuilderView;
import zalmerio.app.views.widgets.LogFileChooser;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class XmlLogAdminView extends GeneralLogBuilderView {

	protected LogFileChooser chooser;
	protected JTextField tagFld;

	protected JPanel createBuilderView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle("Log");
		UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();

		String op = getParameter("OP");
		// Same resolution as in other admin views: ADD clears CURRENT_LOG, otherwise LOG_ID is
		// used and CURRENT_LOG is the fallback; a failed lookup leaves lbm unchanged.
		if (op != null && op.trim().equals("ADD")) {
			removeGlobalAttribute("CURRENT_LOG");
		} else {
			String id = getParameter("LOG_ID");
			if (id == null || id.trim().equals("")) {
				lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
			} else {
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(id);
				} catch (Exception ex) {
					// be quite if we cant find this log
				}
			}
		}

		JPanel globalPnl = createGeneralPanel(manager, user);
		JPanel tzPanel = createTimZonePanel(manager);
		JPanel locPanel = createLogChooserPanel(manager);
		JPanel charsetPanel = createCharsetPanel(manager);
		JPanel tagPanel = createTagPanel(manager);

		//set panel
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		// Rows 0 to 4; only the tag panel at the bottom takes extra height, which keeps the other
		// panels packed at the top.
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
		gb.setConstraints(charsetPanel, c);
		pnl.add(charsetPanel);

		c.gridy = 4;
		c.weighty = 1;
		gb.setConstraints(tagPanel, c);
		pnl.add(tagPanel);

		return pnl;
	}

	protected JPanel createLogChooserPanel(ZalmerioUIManager manager) {
		// The chooser must exist before initLogChooser fills it.
		chooser = new LogFileChooser(getController());
		initLogChooser();
		return ViewsCreator.createTitlePanel("Location", chooser, 10, null);
	}

	protected void initLogChooser() {
		if (lbm != null) {
			// Only the first file pattern is used; an empty list leaves both the pattern and the
			// directory at the chooser's defaults.
			List l = XMLLogAdminHelper.getLogFilesPattern(lbm);
			if (l.size() > 0) {
				chooser.setLogNamePattern((String) l.get(0));
				chooser.setLogDirectory(XMLLogAdminHelper.getLogDirectory(lbm));
			}
		}
	}

	protected JPanel createTagPanel(ZalmerioUIManager manager) {
		JLabel tagLbl = manager.createLabel("Tag name");
		tagFld = manager.createTextField("", 20);

		// lbm is already resolved here, since createBuilderView creates this panel after the
		// lookup.
		if (lbm != null) {
			String tagName = XMLLogAdminHelper.getTagName(lbm);
			if (tagName != null) {
				tagFld.setText(tagName);
			}
		}

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		c.gridx = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(tagLbl, c);
		pnl.add(tagLbl);

		c.gridx = 1;
		c.weightx = 1;
		c.insets.left = 70;
		gb.setConstraints(tagFld, c);
		pnl.add(tagFld);

		return ViewsCreator.createTitlePanel("Record Tag Name", pnl, 10, null);
	}

	protected void doNext() {
		checkGlobalParameters();

		String logDir = chooser.getLogDirectory();
		String logNamePat = chooser.getLogNamePattern();
		String tagName = tagFld.getText().trim();

		// Each missing value adds its own error, so all of them are reported together before the
		// single redirect.
		if (logDir.length() == 0) {
			addError("No path was supplied.");
		}
		if (logNamePat.length() == 0) {
			addError("No file name pattren supplied.");
		}
		if (tagName.length() == 0) {
			addError("No record tag name was supplied.");
		}
		if (isError()) {
			redirectToError();
			return;
		}

		XMLLogBrowserBuilder builder = (XMLLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("xmlLog");
		// For an edit, the id, record mask and element-pattern parser are copied from the old log
		// and the element pattern info is rebuilt from them before the other settings are applied.
		if (lbm != null) {
			builder.setID(lbm.getId());
			builder.getLogBrowserManager().setRecordMask(lbm.getRecordMask());
			builder.setElementPatternsParser(XMLLogAdminHelper.getElementPatternsParser(lbm, true));
			builder.buildElementsPatternInfoFromParser();
		}
		builder.setName(getLogName());
		builder.setLogsDirectory(logDir);
		builder.setLogsFileNamePattern(logNamePat);
		builder.setTagName(tagName);
		builder.setLogDescription(getLogDesciption());
		builder.setTimeZoneId(getTimeZonID());
		builder.setCharset(getCharset());

		try {
			builder.updateBuilder();
		} catch (Exception e) {
			addError("Building log problem,please check patterns and path again.");
			addError(e.getMessage());
			redirectToError();
			return;
		}

		// Nothing is saved here; the builder is carried in BUILDER to the schema page.
		Module parentMod = getParentModule();
		setGlobalAttribute("CURRENT_MODULE", parentMod);
		setGlobalAttribute("BUILDER", builder);
		redirect("/logeye/loggers/admin/xml/XMLLogSchema.jsp", true);
	}

	public void updateViewFromHistoryExtraInfo(Object obj) {
		XMLLogBrowserBuilder builder = (XMLLogBrowserBuilder) getGlobalAttribute("BUILDER");
		if (builder == null) {
			return;
		}
		lbm = builder.getLogBrowserManager();
		initGeneralPanel();
		initTimeZone();
		initLogChooser();
		initCharset();
		// The tag field has no init method of its own, so it is refilled here.
		String tagName = XMLLogAdminHelper.getTagName(lbm);
		if (tagName != null) {
			tagFld.setText(tagName);
		}
	}
}
