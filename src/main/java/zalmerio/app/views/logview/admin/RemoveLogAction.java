/*
 * Removes a log: resolves it from LOG_ID or CURRENT_LOG, checks edit permission, removes it from
 * its parent module, clears CURRENT_LOG and shows a success message that leads back to the portal.
 * Any exception during these steps is logged and sent to the error page.
 */
package zalmerio.app.views.logview.admin;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class RemoveLogAction extends ZalmerioDefaultAction  {

	public void init() {
		
	    SiteManagment mgmt = SiteManagment.getInstance();
	    SiteAdministrator admin = SiteManagment.getAdminInstance();
	    String logid = getParameter("LOG_ID");
	    
	    try
	    {
	    	LogBrowsingManager lbm = null;
	    	
	        // A blank or missing LOG_ID falls back to the log chosen earlier, such as the one
	        // stored by the removal check step.
	        if(logid != null && !logid.trim().equals(""))
	            lbm = mgmt.getLogBrowserManager(logid);
	        else
	        	lbm = (LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");
	        
	        UserSecurity security = ApplicationSecurityManager.getInstance().
	        							getUserSecurity();
	        // With no user security object the removal is allowed; otherwise a user who may not
	        // edit the log is sent to the denied page.
	        if (security != null && !security.isModuleMemberEditable(lbm.getId())) {
	        	sendRedirect("/logeye/security/common/operationDenied.jsp");
	        	return;
	        }
	        
	        Module parent = mgmt.getParentModule(lbm.getId());
	        
	        admin.removeLogBrowser(lbm, parent);
	        
	        // Cleared so later pages do not keep pointing at the removed log.
	        removeGlobalAttribute("CURRENT_LOG");
	        
	        sendRedirectToMessage("Log removal ended successfully.",null,"/logeye/logEyePortal.jsp",true);
	        
	        return;
	    }
	    catch(Exception e)
	    {
	    	log.error("Failed to remove log with id - " + logid,e);
	        addError("Failed to remove log with id - " + logid);
	        sendRedirectToError();
	    }
	}
	
}
