/*
 * Reports the loading status of a UI input by handing the whole request input and environment to
 * the user-apps helper and returning its JSON unchanged.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;

public class LoadingUiInputsStatusBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

  public LoadingUiInputsStatusBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // These three values must be present before the helper is called.
    return Arrays.asList(input.getAppId(), input.getDashboardId(), input.getInputRuntimeKey());
  }

  @Override
  protected JSONObject innerExecute() {

    return UserAppsManagerHelper.getUiInputDetailsStatus(input, env);
  }

}
