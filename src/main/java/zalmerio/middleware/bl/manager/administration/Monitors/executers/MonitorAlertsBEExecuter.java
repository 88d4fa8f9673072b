/*
 * Builds a list view of one monitor's alerts, showing either its positive alerts or its failure
 * alerts depending on positiveAlertsOnly. init creates an inner SimpleListViewBEExecuter with this
 * executer's view builder and the same request. executeProcess then gives that inner executer the
 * alerts action group, a role map keyed by alert id and the converted alert list, and returns what
 * it produces. The monitor model comes from MonitorBEExecuter, which calls executeProcess while
 * holding the model's lock. init must run first, otherwise the inner executer is null and null is
 * returned.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.SimpleListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorAlert;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class MonitorAlertsBEExecuter extends MonitorBEExecuter {

    /**
     * Created in init; while it is null, executeProcess returns null without touching the model.
     */
    private SimpleListViewBEExecuter executer;
    /**
     * Chooses which list of the model is shown: true for positive alerts, false for failure
     * alerts.
     */
    private boolean positiveAlertsOnly;

    public MonitorAlertsBEExecuter() {
        handler = new MonitorsHandler();
    }

    public boolean isPositiveAlertsOnly() {
        return positiveAlertsOnly;
    }

    public void setPositiveAlertsOnly(boolean positiveAlertsOnly) {
        this.positiveAlertsOnly = positiveAlertsOnly;
    }

    @Override
    public Object executeProcess(MonitorModel model) throws Exception {

        if (model != null && executer != null) {
            MonitorsHandler handler = new MonitorsHandler();
            ActionGroup actionGroup = handler.getAlertsActions();
            // In enhanced security mode, actions whose type is in DISABLED_TASK_TYPES are removed
            // from the group before it reaches the view; a null group or one with no actions is
            // passed on unchanged.
            if(actionGroup != null && ArrayUtils.isNotEmpty(actionGroup.getActions()) && ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode()) {
            	actionGroup.setActions(Arrays.stream(actionGroup.getActions()).
            			filter(action -> !MonitorsHandler.DISABLED_TASK_TYPES.contains(action.getActionType())).
            			toArray(Action[]::new));
            }
            executer.setActionsGroup(actionGroup);
            // Filled in place by convertToMonitorAlerts with one EDIT_VIEW entry per converted
            // alert id, then handed to the view.
            Map<String, PermissionRole[]> roles = new HashMap<>();
            // If the chosen list is null, neither branch runs and null is returned; the other list
            // is never used as a fallback.
            if (positiveAlertsOnly && model.getPositiveAlerts() != null) {

                List<Object> alertObjs = model.getPositiveAlerts();
                List<Object> monitorAlerts = convertToMonitorAlerts(alertObjs, roles);

                executer.setRoles(roles);
                executer.setDataList(monitorAlerts);

                return executer.execute();

            } else if (!positiveAlertsOnly && model.getFailureAlerts() != null){

                List<Object> alertsObjs = model.getFailureAlerts();
                List<Object> monitorAlerts = convertToMonitorAlerts(alertsObjs, roles);

                executer.setRoles(roles);
                executer.setDataList(monitorAlerts);

                return executer.execute();
            }
        }

        return null;
    }

    /**
     * Keeps only elements that are Alert instances and converts each through the inherited
     * handler; other objects are dropped. For example, two Alerts and one String give two
     * MonitorAlerts and two role entries. A repeated id overwrites its entry with the same role.
     * The caller's map is filled in place, so a map created here for null input is not seen by the
     * caller.
     */
    private List<Object> convertToMonitorAlerts(List<Object> alertObjs, Map<String, PermissionRole[]> roles){

        if (roles == null) {
            roles = new HashMap<>();
        }

        List<Object> result = new ArrayList<>();
        for(Object alertObj : alertObjs) {
            if (alertObj instanceof Alert) {
                Alert alert = (Alert)alertObj;
                MonitorAlert monitorAlert = this.handler.convertAlertToMonitorAlert(alert);
                roles.put(alert.getId(), StaticRoles.EDIT_VIEW);
                result.add(monitorAlert);
            }
        }
        return result ;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        // A new inner executer is made on each init, so nothing from an earlier request carries
        // over; it shares this executer's view builder and request.
        executer = new SimpleListViewBEExecuter();
        executer.setViewBuilder(getViewBuilder());
        executer.init(request);
    }
}
