/*
 * Opens a log file by path, either registering it with the site administrator or, when TEMP_OBJ is
 * "true", only viewing it, and then redirects to the log view. Checks run in order: license
 * activity, the license log allowance, the supplied path, and whether the file yields any
 * non-empty line. Each failed check adds an error, redirects to the error page and returns. The
 * resulting LogBrowsingManager is stored as the CURRENT_LOG global attribute, and its id is placed
 * in the redirect URL.
 */
package zalmerio.app.views.quicklog;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.smart.LogInserter;

public class QuickLogAction extends ZalmerioDefaultAction{

    public void init()
    {
        //--Checks that the license is valid.--//
        ZalmerioManagment managment = SiteManagment.getInstance().getZalmerioManagment();
        boolean isRunning = managment.isValidToBeActive();
        if (!isRunning) {
        	addError("Your license is not valid. Please check for license constraints!");
        	addError("For license upgrades visit us at http://www.vendor.example");
        	sendRedirectToError();
        	return;
        }                
        

        SiteManagment mgmt = SiteManagment.getInstance();
        SiteAdministrator admin = SiteManagment.getAdminInstance();
        UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();
        
        if (!admin.isMoreLogsAllowed()){
            addError("Unable to add log. You have reached the number of logs permitted in your license.");
            sendRedirectToError();
            return;
        }   
        
        // Starts as an empty array so that a failed module load leaves a usable zero-length value
        // instead of null.
        Module[] mdarr = new Module[]{};        
        try{
            mdarr = mgmt.getAllModules(user, true);
        }catch(IOException ioe){
            log.error("Failed to load modules", ioe);
        }
        String fullPath = getParameter("LOG_FULL_PATH");
        if (fullPath==null||fullPath.equals("")){
            addError("No file name was supplied");
            sendRedirectToError();
            return;
        }else{
            File f = new File(fullPath);
            if(!f.exists()){
                addError("File is not exists");
                sendRedirectToError();
                return;
            }
        }
        String isTempStr = getParameter("TEMP_OBJ");
        boolean isTemp = isTempStr != null && isTempStr.equals("true");
        
        Module pmod = (Module)this.getGlobalAttribute("CURRENT_MODULE");
        // With no CURRENT_MODULE set, the log goes under the first module the user can see; if
        // loading failed and mdarr is empty, pmod stays null.
        if(pmod == null && mdarr.length > 0){
            pmod = mdarr[0];
        }
        
        // The flag is fixed to true, so the log time zone is always the JVM default zone's ID, for
        // example "Europe/Paris", and the empty-string branch is not taken.
        boolean isUsingDefaultTimeZone = true;
        
        TimeZone defaultZone = TimeZone.getDefault();
        String timeZoneId = (isUsingDefaultTimeZone ? defaultZone.getID() : "");      		
        
        LogInserter li = new LogInserter(fullPath);
        li.setLogTimeZone(timeZoneId);
        LogBrowsingManager lbm = li.createLogBrowsing();
        String[] lines = LogAdminHelper.readLines(lbm,20);
        boolean existLines = false;
        // The loop does not stop early; one non-null, non-empty line anywhere in the returned
        // array is enough, and a file whose lines are all blank is rejected.
        for(int i = 0 ; i < lines.length ; i++){
            if(lines[i] != null && lines[i].length() > 0){
                existLines = true;
            }
        }
        if(!existLines){
            addError("File path supplied is wrong of file is empty - " + fullPath);
            sendRedirectToError();
            return;
            
        }
        
        
        // Only non-temporary logs are passed to addLogBrowser; a temporary one is opened for
        // viewing without being added.
        if(!isTemp){
            try{
                admin.addLogBrowser(lbm,pmod);
            }catch(Exception e)
            {
                log.error("Failed to add log", e);
                addError("Failed to add log");
                sendRedirectToError();
                return;
            }
            
        }
        
        // The manager is stored whether or not it was registered, so a temporary log is also
        // reachable through CURRENT_LOG.
        setGlobalAttribute("CURRENT_LOG", lbm);
        String logid = lbm.getId();
        
        String url = "/logeye/loggers/logview.jsp?logid=" + logid;
        if(isTemp){
            url += "&TEMP_OBJ=true";
        }
        // The refresh is skipped when there is no top view, so the action still completes without
        // one.
        if(controller.getTopView()!= null){
            controller.getTopView().refresh();
        }
        sendRedirect(url);
        
    }
    


}
