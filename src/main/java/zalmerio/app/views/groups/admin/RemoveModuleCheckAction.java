/*
 * Confirms a module removal before it is performed. It takes the module from MODULE_ID, storing
 * the lookup result as CURRENT_MODULE, or else from the session. It then checks edit permission
 * and redirects to a confirmation message that points to the removal page.
 */
package zalmerio.app.views.groups.admin;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

/**
 * A confirmation view for removing the module. Asks the user is he/she is
 * sure that remvoval is required.
 */
public class RemoveModuleCheckAction extends ZalmerioDefaultAction {
    public void init() {
        UserSecurity security = ApplicationSecurityManager.getInstance().getUserSecurity();
        String modid = getParameter("MODULE_ID");
        Module curmod = null;
        if (modid != null && !modid.trim().equals("")) {
            try {
                curmod=SiteManagment.getInstance().getModuleFromId(modid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stored even when the lookup failed, so a null replaces the previous CURRENT_MODULE
            // and the check below reports that no module is selected.
            setGlobalAttribute("CURRENT_MODULE",curmod);
        } else {
            curmod = (Module)getGlobalAttribute("CURRENT_MODULE");
        }
        // A module with a null or empty id, such as a new unsaved one, counts as no selection.
        if (curmod != null && curmod.getId() != null && !curmod.getId().equals("")) {
            modid = curmod.getId();
            if (security != null && !security.isModuleMemberEditable(modid)) {
                  sendRedirect("/logeye/security/common/operationDenied.jsp");
                  return;
            }
            sendRedirectToMessage("Are you sure you want to remove module - "+curmod.getName(),
                "Operation verfication", "/logeye/groups/admin/removemodule.jsp", false);
        }else {
            addError("You must select a module first.");
            sendRedirectToError();
        }
    }
}
