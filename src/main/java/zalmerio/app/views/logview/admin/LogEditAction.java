/*
 * Sends a log edit request to the admin page for that log's kind. After the log is loaded and the
 * user's edit right is checked, the first matching rule wins. An interval data source goes to the
 * HTTP admin page, then known type strings pick their pages, then a merged manager goes to the
 * merge page, and anything else goes to the simple log admin page.
 */
package zalmerio.app.views.logview.admin;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

/**
 *
 * Manages log editing
 * The log is taken from the LOG_ID request parameter, or from the current log global attribute when no id is passed
 *
 */

public class LogEditAction extends ZalmerioDefaultAction
{
	public void init()
	{
		UserSecurity security = ApplicationSecurityManager.getInstance().getUserSecurity();
		LogBrowsingManager lbm =null;
		String id = getParameter("LOG_ID") ;
		if (id == null || id.trim().equals(""))
		{
			lbm = (LogBrowsingManager)this.getGlobalAttribute("CURRENT_LOG");
		}
		else
		{
			try
			{
				lbm = SiteManagment.getInstance().getLogBrowserManager(id);
			}
			catch(Exception e)
			{
				addError("Failed to load log - "+id);
				sendRedirectToError();
				return;
			}

		}
		// When no log is found, no redirect is sent at all.
		if (lbm != null)
		{
			id = lbm.getId();
			if (id!=null && id.length() > 0)
			{
				// A null security object skips this check, and a log with an empty or null id is
				// not checked either.
				if (security!=null && !security.isModuleMemberEditable(id))
				{
					sendRedirect("/logeye/security/common/operationDenied.jsp");
					return;
				}
			}
			String type = lbm.getType();
			DataSource defaultDataSource = lbm.getDefaultLinearDataBuilder().getDataSource() ;
			Object dataSource = null;
			// An XML element source is unwrapped to its inner source, so the interval check sees
			// the underlying source.
			if ((Object)defaultDataSource instanceof XMLElementDataSource)
			{
				dataSource = ((XMLElementDataSource)(Object)defaultDataSource).getDataSource();
			}
			else
			{
				dataSource = defaultDataSource;
			}
			if (dataSource instanceof IntervalDataSource)
			{
				sendRedirect("/logeye/loggers/admin/http/logHttpAction.jsp");
                return ;
			}
			if(type!= null && type.length() > 0)
			{
				if (type.equals("SIMPLE_LOG_TYPE"))
				{
					sendRedirect("/logeye/loggers/admin/logadmin.jsp");
					return;
				}
				if (type.equals("xmlLog"))
				{
					sendRedirect("/logeye/loggers/admin/xml/xmlLogAdmin.jsp");
					return;
				}
				if (type.equals("MergeLog"))
				{
					sendRedirect("/logeye/loggers/admin/merge/logmergeadmin.jsp");
					return;
				}
				if (type.equals("EVENT_VIEWER_TYPE"))
				{
					sendRedirect("/logeye/loggers/admin/winevent/winEventAdmin.jsp");
					return;
				}
			}

			if (lbm!= null)
			{
				// Only the merged and fallback paths store the log as CURRENT_LOG, because the
				// interval and type-based redirects above return first.
				setGlobalAttribute("CURRENT_LOG", lbm);
				if (lbm instanceof MergedLogBrowserManager)
				{
					sendRedirect("/logeye/loggers/admin/merge/logmergeadmin.jsp");
					return;
				}
			}

			sendRedirect("/logeye/loggers/admin/logadmin.jsp");
		}
	}
}
