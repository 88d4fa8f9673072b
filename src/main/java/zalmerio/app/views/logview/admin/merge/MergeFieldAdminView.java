/*
 * Runs the second page of the merge-log admin flow, where the user sets a background colour for
 * each merged log. createBuilderView reads the builder that the first page stored in the "BUILDER"
 * global attribute and takes the merged log manager from it. It then stacks three panels: the
 * generated table, the fields, and one colour row per merged log. Each row's link calls pickColor
 * through actionPerformed, and doNext writes the column names and colours before saving. colorsFld
 * is shared by index with getLogBrowsers(), so createColorsPanel must run before pickColor or
 * updateCOlors.
 */
package zalmerio.app.views.logview.admin.merge;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.logview.admin.LogFieldAdminView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.app.views.widgets.ZalmerioColorChooser;
import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class MergeFieldAdminView extends LogFieldAdminView implements ActionListener
{

	/**
	 * Holds one field per merged log, at the same index as that log in getLogBrowsers();
	 * createColorsPanel fills it and pickColor and updateCOlors read it.
	 */
	JTextField[] colorsFld;

	@Override
	protected JPanel createBuilderView()
	{
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		setHeaderTitle("Merge Log field admin");

		// A missing builder means the first page was never completed, so the method queues the
		// error, redirects and returns a placeholder panel instead of building the view.
		MergedLogBrowserBuilder builder = (MergedLogBrowserBuilder) getGlobalAttribute("BUILDER");

		if (builder == null)
		{
			addError("Please select log first.");
			sendRedirectToError();
			return new JPanel();
		}

		// An lbm that is already set is kept; otherwise the merged manager comes from the builder.
		if (lbm == null)
		{
			lbm = builder.getMergeLogBrowser();
		}


		JPanel tablePanel = createGeneratedTablePanel(manager);
		JPanel fieldsPanel = createFieldsPanel(manager);
		JPanel colorsPnl = createColorsPanel(manager);

		JPanel pnl = new JPanel();

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		// The three panels sit in one column at rows 0, 1 and 2, and the constraints object is
		// reused, so each setting carries down. Only the colours row gets weighty 1, so it takes
		// any extra height.
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets.left = 20;
		c.weightx = 1;
		c.weighty = 0;
		c.insets.top = 10;
		gb.setConstraints(tablePanel, c);
		pnl.add(tablePanel);

		c.gridy = 1;
		c.insets.right = 20;
		gb.setConstraints(fieldsPanel, c);
		pnl.add(fieldsPanel);

		c.gridy = 2;
		c.weighty = 1;
		gb.setConstraints(colorsPnl, c);
		pnl.add(colorsPnl);

		return pnl;

	}

	protected JPanel createColorsPanel(ZalmerioUIManager manager)
	{
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 0;

		MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager) lbm;
		MergeCustomizationManager mcum = (MergeCustomizationManager) lbm.getCustomizationManager();


		LogBrowsingManager[] logs = mergeLbm.getLogBrowsers();
		colorsFld = new JTextField[logs.length];

		DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();

		// The loop falls back to these default colours when no colour is saved for a log.
		String[] mc = defc.getDefMergeBgColors();

		for (int i = 0; i < logs.length; i++)
		{
			JLabel lbl = manager.createLabel("For " + logs[i].getName());
			String logcolor = "";
			// A colour already saved for the log id takes priority over the defaults.
			if (mcum.isExsitColor(logs[i].getId()))
			{
				logcolor = mcum.getLogColor(logs[i].getId());
			}
			else
			{
				// more logs than default colors: reuse the last default color
				if (i >= mc.length)
					logcolor = mc[mc.length - 1];
				else
					logcolor = mc[i];
			}


			colorsFld[i] = manager.createTextField(logcolor, 15);

			// The row index becomes the link value, which is how actionPerformed finds this row's
			// field.
			LinkLabel colorLink = manager.createLinkLabel("pick background color", String.valueOf(i), this);
			colorLink.setFont(ZalmerioUIManager.smallBoldFont);

			// In each row the label goes in column 0, the field in column 1 with a 30-pixel
			// indent, and the link in column 2; the link's weightx of 1 absorbs the spare width.
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0;
			c.insets.left = 0;
			c.insets.bottom = 2;
			gb.setConstraints(lbl, c);
			pnl.add(lbl);

			c.gridx = 1;
			c.insets.left = 30;
			gb.setConstraints(colorsFld[i], c);
			pnl.add(colorsFld[i]);

			c.gridx = 2;
			c.weightx = 1;
			c.insets.left = 10;
			c.anchor = GridBagConstraints.SOUTHWEST;
			gb.setConstraints(colorLink, c);
			pnl.add(colorLink);
		}

		// This empty filler sits on the row after the last log, spans all three columns and has
		// weighty 1, which pushes the colour rows to the top of the panel.
		JPanel emptyPanel = new JPanel(new BorderLayout());
		c.gridx = 0;
		c.gridwidth = 3;
		c.gridy = logs.length;
		c.weighty = 1;
		c.insets.bottom = 10;
		gb.setConstraints(emptyPanel, c);
		pnl.add(emptyPanel);

		return ViewsCreator.createTitlePanel("Logs background colors", pnl, 10, null);

	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		Object obj = event.getSource();
		LinkLabel link = (LinkLabel) obj;
		// the link text holds the index of the log's color field
		int index = Integer.parseInt(link.getLink());
		pickColor(index);
	}

	protected void pickColor(int index)
	{
		// Blank text opens the chooser with no initial colour. A null result, from a cancelled
		// chooser, leaves the field unchanged; otherwise the field gets the chosen colour's hex
		// string.
		String colorTxt = colorsFld[index].getText().trim();
		Color c = null;
		if (colorTxt.length() > 0)
		{
			c = ZalmerioUIManager.getColor(colorTxt);
		}
		Color color = ZalmerioColorChooser.showChooserColor(controller.getTopView(), c);
		if (color != null)
			colorsFld[index].setText(ZalmerioUIManager.getColorHex(color));
	}

	@Override
	protected void doNext()
	{
		// Column names and colours go into the builder's managers first, so that save persists
		// both.
		updateColumnNames();
		updateCOlors();
		save();
	}

	/**
	 * Copies each trimmed field into the customization manager under its log's id; the pairing
	 * relies on getLogBrowsers() keeping the order it had when the panel was built.
	 */
	protected void updateCOlors()
	{
		MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager) lbm;
		MergeCustomizationManager mcum = (MergeCustomizationManager) lbm.getCustomizationManager();


		LogBrowsingManager[] logs = mergeLbm.getLogBrowsers();

		LogBrowsingManager llt = null;
		String id = "";
		String color = "";
		for (int i = 0; i < logs.length; i++)
		{
			llt = logs[i];
			id = llt.getId();
			color = colorsFld[i].getText().trim();
			mcum.setLogColor(id, color);
		}

	}

	@Override
	protected void doNextRedirect()
	{
		// After saving, the flow goes to the log view page for this log's id.
		redirectToMessage("Log operation ended successfully", null, "/logeye/loggers/logview.jsp?logid=" + lbm.getId(), true);
	}

}
