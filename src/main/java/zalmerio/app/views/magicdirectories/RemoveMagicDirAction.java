/*
 * Deletes one magic directory by the id in the MAGICDIR_ID request parameter. It redirects to the
 * magic directory admin page on success, or to the error page with the exception message on
 * failure.
 */
package zalmerio.app.views.magicdirectories;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.smart.magicdir.MagicDirManager;

public class RemoveMagicDirAction extends ZalmerioDefaultAction{

    public void init() {
        MagicDirManager mdManager = SiteManagment.getMagicDirManagerInstance();
        String magicDirId = getParameter("MAGICDIR_ID");
        
        try{
            mdManager.removeMagicDir(magicDirId);
        }
        catch(Exception e){
            log.error("Remove magic directory failed for id - " + magicDirId, e);
            
            addError("Remove magic directory failed");
            addError(e.getMessage());
            
            sendRedirectToError();
            // Returning here keeps the success redirect below from also being sent.
            return;
        }
        sendRedirect("/logeye/magicdirectories/magicDirAdmin.jsp");
    }

}
