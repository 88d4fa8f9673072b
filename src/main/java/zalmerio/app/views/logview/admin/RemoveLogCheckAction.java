/*
 * Asks the user to confirm removing a log before the removal itself runs. It resolves the log from
 * LOG_ID or CURRENT_LOG, stores a freshly loaded log as CURRENT_LOG, refuses users who may not
 * edit it, and shows a confirmation message naming the log with removelog.jsp as the next page.
 */
package zalmerio.app.views.logview.admin;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class RemoveLogCheckAction extends ZalmerioDefaultAction {

	public void init() {
		
    	UserSecurity  security = ApplicationSecurityManager.getInstance().
									getUserSecurity();
	    SiteManagment mgmt = SiteManagment.getInstance();
	    
	    String logid = getParameter("LOG_ID");
	    LogBrowsingManager lbm   = null;
	    
	    if(logid != null && !logid.trim().equals("")){
	    	
	    	try{
	    		lbm = mgmt.getLogBrowserManager(logid);
	    	}
	    	catch(Exception e){
	    		log.error("Failed to load log with id - " + logid,e);	    	
	    		addError("Failed to load log with id - " + logid);
	    		sendRedirectToError();
	    		return;
	    	}
	    	
	    	// Storing the log lets the removal step find it through CURRENT_LOG when no LOG_ID
	    	// reaches it.
	    	if(lbm != null)
	    	    setGlobalAttribute("CURRENT_LOG", lbm);
	    }
	    else
	    	lbm = (LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");
	    

	    if(lbm == null || lbm.getId() == null)
	    {
    		addError("You must select a log first.");
    		sendRedirectToError();
    		return;
	    }
	    
		String name = lbm.getName();
	    // Taken from the resolved log, so the permission check also works when the log came from
	    // CURRENT_LOG.
	    logid = lbm.getId();
	    
		// With no user security object the check passes; otherwise a user who may not edit the log
		// goes to the denied page.
		if (security != null && !security.isModuleMemberEditable(logid)) {
			sendRedirect("/logeye/security/common/operationDenied.jsp");
			return;
		}
    
        // The last argument is false here, while the removal step passes true for its final
        // success message.
        sendRedirectToMessage("Are you sure you want to remove log - "+name,"Operation verfication","/logeye/loggers/admin/removelog.jsp",false);
	}
	
}
