/*
 * Builds the value-and-label list of dashboards a user can choose as the target of a drill-down
 * within one app. innerExecute resolves the app's runtime, its deployment and that deployment's
 * config in turn, checking each with isExists. It then returns a list that starts with an optional
 * search entry, followed by one entry for each dashboard the helper returns. The app id is the
 * only field named as mandatory.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.manager.pojo.ThinDashboard;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GetDashboardListForAppInput;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.output.DisplayValueObject;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetDashboardListForAppBEExecuter extends AppFatherBEExecuter<GetDashboardListForAppInput> {

    public GetDashboardListForAppBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        return Collections.singletonList(input.getAppId());
    }

    @Override
    protected List<DisplayValueObject> innerExecute() throws MiddlewareMissingArgumentException {

        UserAppsManager userAppsManager = env.getUserAppsManager();
        AppRuntime appRuntime = userAppsManager.getAppRuntime(input.getAppId());
        // Each lookup is checked before the next line dereferences it, because
        // appRuntime.getAppDeploy() and appDeploy.getConfig() would throw on a null.
        isExists(appRuntime, "app runtime does not exist");

        AppDeploy appDeploy = appRuntime.getAppDeploy();
        isExists(appDeploy,"app deploy does not exist");
        isExists(appDeploy.getConfig(),"app config does not exist");


        // The label for the search entry is read from configuration on each call. If
        // widgets.drillDown.toDashboard.searchDisplayValue is unset, the label becomes "Drill Down
        // to Search".
        String PARAM_DRILL_SEARCH_DEFAULT_VALUE  = Configuration.getInstance().getPropertiesManager().getProperty("widgets.drillDown.toDashboard.searchDisplayValue", "Drill Down to Search");


        List<DisplayValueObject> resultsList = new ArrayList<>();
        // When includeSearch is set, the SEARCH_DEFAULT entry is always first in the list, ahead
        // of every dashboard.
        if (input.isIncludeSearch())
            resultsList.add(new DisplayValueObject("SEARCH_DEFAULT", PARAM_DRILL_SEARCH_DEFAULT_VALUE));
        List<ThinDashboard> tempDashboardsList = UserAppsManagerHelper.getDashboardsAsDisplayValueList(appDeploy,userAppsManager);
        for (ThinDashboard thinDashboard : tempDashboardsList) {
            // Each dashboard becomes an id/label pair labelled with its full name including its
            // path, in the order the helper returns them. An app with no dashboards gives an empty
            // list, or just the search entry.
            resultsList.add(new DisplayValueObject(thinDashboard.getDashboardId(), thinDashboard.getFullNameWithPath()));
        }

        return resultsList;
    }

}
