/*
 * Runs the first page of the merge-log admin flow: it picks which merged log to edit and which
 * logs it combines. createBuilderView starts a new log when OP is ADD, loads one by LOG_ID, or
 * falls back to the CURRENT_LOG global, then lays out the general, time zone, charset and
 * log-selection panels. doNext checks the input and configures a MergedLogBrowserBuilder. It
 * stores that builder as the "BUILDER" global and redirects to the colour/field page.
 * updateViewFromHistoryExtraInfo refills the panels from that stored builder when the user comes
 * back.
 */
package zalmerio.app.views.logview.admin.merge;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.logview.admin.GeneralLogBuilderView;
import zalmerio.app.views.widgets.SelectionListsPanel;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class MergeLogAdminView extends GeneralLogBuilderView
{

	/**
	 * The left list holds candidate logs and the right list the logs to merge; doNext reads the
	 * right list.
	 */
	protected SelectionListsPanel logsLists;

	@Override
	protected JPanel createBuilderView()
	{
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		setHeaderTitle("Merge Logs Admin");


		UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();

		String op = getParameter("OP");

		// Removing CURRENT_LOG stops a log remembered from an earlier edit from leaking into a new
		// one.
		if (op != null && op.trim().equals("ADD"))
		{
			removeGlobalAttribute("CURRENT_LOG");
		}
		else
		{
			String id = getParameter("LOG_ID");

			if (id != null && (!id.trim().equals("")))
			{
				// A failed lookup is ignored, and lbm keeps whatever value it had before.
				try
				{
					lbm = SiteManagment.getInstance().getLogBrowserManager(id);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// With no LOG_ID given, the remembered log is used, which may be null.
				lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
			}
		}

		JPanel globalPnl = createGeneralPanel(manager, user);
		JPanel tzPanel = createTimZonePanel(manager);
		JPanel logsPanel = createLogsPanel(manager, user);
		JPanel charsetPanel = createCharsetPanel(manager);

		JPanel pnl = new JPanel();

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		// The panels sit in one column in the order general, time zone, charset, logs, and only
		// the logs row gets weighty 1.
		c.weighty = 0;
		c.weightx = 1;
		c.insets.left = 20;
		c.insets.top = 10;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(globalPnl, c);
		pnl.add(globalPnl);

		c.gridy = 1;
		gb.setConstraints(tzPanel, c);
		pnl.add(tzPanel);

		c.gridy = 2;
		gb.setConstraints(charsetPanel, c);
		pnl.add(charsetPanel);

		c.gridy = 3;
		c.weighty = 1;
		gb.setConstraints(logsPanel, c);
		pnl.add(logsPanel);
		return pnl;

	}

	protected JPanel createLogsPanel(ZalmerioUIManager manager, UserSecurity user)
	{

		JLabel lbl = manager.createDescriptionLabel("Note: only logs with date can be merged.");

		LogBrowsingManager[] lbarr = null;
		try
		{
			lbarr = SiteManagment.getInstance().getAllLogBrowsers();
		}
		catch (Exception e)
		{
			// If loading the logs fails, the view shows an empty candidate list rather than
			// failing.
			lbarr = new LogBrowsingManager[0];
		}

		ArrayList list = new ArrayList(lbarr.length);

		// candidates: dated, not merged themselves, not the log being edited, visible to the user
		for (int i = 0; i < lbarr.length; i++)
		{
			// The date check is a record-mask date column index of 0 or more. When adding a log
			// lbm is null, so no log is excluded; otherwise ids are compared case-insensitively.
			if (lbarr[i] != null && lbarr[i].getRecordMask().getDateColumnIndex() >= 0 && (!(lbarr[i] instanceof MergedLogBrowserManager)) && (lbm == null || (!lbarr[i].getId().equalsIgnoreCase(lbm.getId()))))
			{
				// Without a user security object, visibility filtering is skipped.
				if (user != null)
				{
					if (user.isModuleMemberVisible(lbarr[i].getId()))
						list.add(lbarr[i]);
				}
				else
				{
					list.add(lbarr[i]);
				}
			}
		}

		lbarr = new LogBrowsingManager[list.size()];

		lbarr = (LogBrowsingManager[]) list.toArray(lbarr);

		LogBrowsingManager[] mergedLogs = new LogBrowsingManager[0];

		// When editing, the current merged logs are preselected; the cast assumes lbm is a merged
		// manager.
		if (lbm != null)
		{

			mergedLogs = ((MergedLogBrowserManager) lbm).getLogBrowsers();
		}

		logsLists = new SelectionListsPanel(lbarr, mergedLogs, "Logs list", "Logs to merge", false);
		logsLists.setMoveLinkVisible(true);

		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(logsLists, BorderLayout.CENTER);
		pnl.add(lbl, BorderLayout.SOUTH);

		return ViewsCreator.createTitlePanel("Logs to merge", pnl, 10, null);
	}

	@Override
	protected void doNext()
	{

		checkGlobalParameters();


		Object[] logs = logsLists.getSelectedList();

		// Errors from checkGlobalParameters and this check are gathered together before the single
		// isError test.
		if (logs.length < 2)
		{
			addError("You must select at least two logs for a merge.");
		}


		if (isError())
		{
			redirectToError();
			return;
		}



		MergedLogBrowserBuilder builder = (MergedLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("mergeLog");

		if (lbm != null)
		{
			// Passing the existing id makes the builder update that log instead of creating a new
			// one.
			builder.setID(lbm.getId());
		}

		String[] logidarr = new String[logs.length];


		for (int i = 0; i < logs.length; i++)
		{
			// Ids are taken in the order the user arranged the selection.
			logidarr[i] = ((LogBrowsingManager) logs[i]).getId();
		}

		builder.setName(getLogName());
		builder.setLogDescription(getLogDesciption());
		builder.setTimeZoneId(getTimeZonID());
		builder.setLogsToMergeIds(logidarr);
		builder.setCharset(getCharset());

		try
		{
			builder.updateBuilder();
		}
		catch (Exception e)
		{
			// Both a general message and the exception's own message are shown.
			addError("Building log problem,please check patterns and path again.");
			addError(e.getMessage());
			redirectToError();
			return;
		}


		// same set of merged logs as before: keep the existing data, update only extra information
		if (lbm != null)
		{
			String[] li = ((MergedLogBrowserManager) lbm).getLogBrowsersIds();

			HashSet setId = new HashSet();

			boolean similar = true;

			// The sets count as equal when the lengths match and every new id is in the old set;
			// for example, old {a,b,c} against new [c,a,b] is similar, but against [a,b,d] it is
			// not.
			if (li.length == logidarr.length)
			{
				for (int t = 0; t < li.length; t++)
				{
					setId.add(li[t]);
				}

				for (int t = 0; t < logidarr.length; t++)
				{
					if (!setId.contains(logidarr[t]))
						similar = false;
				}
				if (similar)
				{

					// If copying returns null, the builder keeps what updateBuilder produced.
					MergedLogBrowserManager newlbm = (MergedLogBrowserManager) SiteManagment.getInstance().copyDataBrowsingManager(lbm);

					if (newlbm != null)
					{
						builder.setMergeLogBrowserManager(newlbm);
						builder.updateOnlyExtraInformation();
					}

				}


			}


		}


		// The builder stored here as "BUILDER" is what MergeFieldAdminView reads on the next page.
		lbm = builder.getMergeLogBrowser();

		Module parentMod = getParentModule();

		setGlobalAttribute("CURRENT_MODULE", parentMod);

		setGlobalAttribute("BUILDER", builder);

		redirect("/logeye/loggers/admin/merge/colmergeadmin.jsp", true);
	}

	@Override
	public void updateViewFromHistoryExtraInfo(Object obj)
	{

		MergedLogBrowserBuilder builder = (MergedLogBrowserBuilder) getGlobalAttribute("BUILDER");

		// Without a stored builder there is nothing to restore, so the view stays as it is.
		if (builder == null)
			return;

		lbm = builder.getMergeLogBrowser();


		initGeneralPanel();
		initTimeZone();
		initCharset();
		LogBrowsingManager[] mergedLogs = ((MergedLogBrowserManager) lbm).getLogBrowsers();

		// Only the destination list is refilled from the builder's merged logs; the candidate list
		// stays as it was built.
		logsLists.setDestinationModel(ZalmerioUIManager.getInstance().createListModel(mergedLogs));

	}

}
