/*
 * Acts on filter requests for the log held in `CURRENT_LOG`. `REMOVE_FILTER_ID` deletes a filter
 * collection, saves the log when it is editable and clears the active filter. `ACTIVATE_FILTER_ID`
 * switches the active filter. Removal is checked first, so a request carrying both parameters only
 * removes. Each branch ends with a redirect to the log view that keeps the `TEMP_OBJ` flag; with
 * neither parameter, `init` returns without redirecting.
 */
package zalmerio.app.views.tools.sandf;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class FilterAction extends ZalmerioDefaultAction {

    public void init() {
        SiteManagment mgmt = SiteManagment.getInstance();
        SiteAdministrator admin = SiteManagment.getAdminInstance();

        LogBrowsingManager lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");

        if (lbm == null || lbm.getId() == null) {
            addError("You must select a log first.");
            sendRedirectToError();
            return;
        }

        boolean isTemp = false;
        String isTempStr = getParameter("TEMP_OBJ");

        if (isTempStr!=null && isTempStr.equals("true"))
            isTemp=true;

        UserSecurity security = ApplicationSecurityManager.getInstance()
                .getUserSecurity();

        // A log is editable only when it is not temporary and either there is no security object
        // or the user may edit the module member with this log's id; `TEMP_OBJ=true` always makes
        // it false.
        boolean isEditable = !isTemp && (security == null || security.isModuleMemberEditable(lbm.getId()));

        //Clearing the log view filter
        lbm.clearLastFilterView();

        FilterManager fman = lbm.getFilterManager();

        String removeId = getParameter("REMOVE_FILTER_ID");



        if (removeId != null) {
            fman.removeFilterCollection(removeId);

            // Saving adds the log again under its current parent so the removal is kept; for
            // temporary or read-only logs the removal stays only in the in-memory filter manager.
            if (isEditable) {
                try {
                    Module parent = mgmt.getParentModule(lbm.getId());
                    admin.addLogBrowser(lbm, parent);
                } catch (Exception e) {
                    addError("Failed to dave filter to log");
                    sendRedirectToError();
                    return;
                }
            }

            // The active filter is reset after every removal, whichever collection was removed.
            fman.setActiveFilterId(null);

            sendRedirectToLogView(isTemp);
            return;
        }

        String activeId = getParameter("ACTIVATE_FILTER_ID");

        if (activeId != null) {
            // "none" is matched ignoring case and clears the active filter; any other value is
            // passed on as a collection id.
            if (activeId.equalsIgnoreCase("none"))
                fman.setActiveFilterId(null);
            else
                fman.setActiveFilterId(activeId);

            sendRedirectToLogView(isTemp);
            return;
        }
    }

    /**
     *
     * @param isTemp whether this is a temp object
     */
    protected void sendRedirectToLogView(boolean isTemp) {
        // Adds `TEMP_OBJ=true` for temporary logs so that the log view keeps working on the
        // temporary object.
        String link = "/logeye/loggers/logview.jsp";
        if (isTemp)
            link += "?TEMP_OBJ=true";
        sendRedirect(link);
    }
}
