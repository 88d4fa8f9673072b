/*
 * Deletes a module. It looks the module up from MODULE_ID, or takes it from the CURRENT_MODULE
 * session attribute, and sends the user to the denied page if they may not edit it. Otherwise it
 * removes the module from its parent through the admin manager, clears CURRENT_LOG and
 * CURRENT_MODULE, and redirects to a success message.
 */
package zalmerio.app.views.groups.admin;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

/**
 * An action which is used for performing the actual removal of a module.
 */
public class RemoveModuleAction
    extends ZalmerioDefaultAction {
  
  public void init() {
    SiteManagment mgmt = SiteManagment.getInstance();
    SiteAdministrator admin = SiteManagment.getAdminInstance();
    UserSecurity security = ApplicationSecurityManager.getInstance().getUserSecurity();

    String modid= getParameter("MODULE_ID");
    Module curmod = null;
    try {
      if( modid != null && !modid.trim().equals("")) {
        curmod = mgmt.getModuleFromId(modid);
      }else {
        curmod = (Module)getGlobalAttribute("CURRENT_MODULE");
      }
      if (security != null && !security.isModuleMemberEditable(curmod.getId())) {
        sendRedirect("/logeye/security/common/operationDenied.jsp");
        return;
      }
     Module parent = mgmt.getParentModule(curmod.getId());
      admin.removeModule(curmod, parent);
      removeGlobalAttribute("CURRENT_LOG");
      removeGlobalAttribute("CURRENT_MODULE");
                
      sendRedirectToMessage("Module removal ended successfully.",null,"/logeye/logEyePortal.jsp",true);
    }catch(Exception e) {
      addError("Failed to remove module");
      sendRedirectToError();
    }
  }
}
