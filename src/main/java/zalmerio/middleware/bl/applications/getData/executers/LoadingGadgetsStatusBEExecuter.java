/*
 * Reports the loading status of one gadget on a dashboard by passing the request's app, dashboard
 * and gadget ids, plus the runtime key, to the user-apps helper, and returns its JSON unchanged.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;

public class LoadingGadgetsStatusBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

  public LoadingGadgetsStatusBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // The runtime key is not listed here, so it is passed on even when absent.
    return Arrays.asList(input.getAppId(), input.getGadgetId(), input.getDashboardId());
  }

  @Override
  protected JSONObject innerExecute() {
    return UserAppsManagerHelper.getGadgetDetailsStatus(env, input.getAppId(),
        input.getDashboardId(), input.getGadgetId(), input.getRuntimeKey());

  }
}
