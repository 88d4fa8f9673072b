/*
 * Brings a client's cached apps model up to date. It takes a JSON string of the client's apps and
 * their last-update times, refreshes the user's apps manager, and returns only what changed. The
 * reply has a new "lastUpdateTime" and an "apps" array in which removed apps are flagged and newer
 * apps are sent in full with their dashboards. When the client is already current, or the string
 * cannot be processed, the reply carries -1 and an empty array.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;

public class UpdateActiveAppsModalByTimestampBEExecuter
    extends AppFatherBEExecuter<GetDataGenericInput> {

  public UpdateActiveAppsModalByTimestampBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    return Arrays.asList(input.getAppsModelObj());
  }

  @Override
  protected JSONObject innerExecute() throws Exception {

    UserAppsManager userAppsManager = env.getUserAppsManager();

    JSONObject updatedAppsModelObj = new JSONObject();

    // Stays -1 unless the client's model is found to be older than the manager's.
    long lastUpdateTimeResponse = -1;
    JSONArray appsResponse = new JSONArray();

    String appsModelObjStr = input.getAppsModelObj();

    JSONParser parser = new JSONParser();

    try {

      JSONObject appsModelObj = (JSONObject) parser.parse(appsModelObjStr);

      if (appsModelObj != null) {

        // The manager is refreshed before its update time is read, so the comparison below sees
        // the latest state.
        userAppsManager.updateFromAppsManager();

        long lastUpdateTimeParam = -1;
        // A missing or non-numeric value leaves -1, which is treated as "never updated" and forces
        // a full comparison.
        try {
          lastUpdateTimeParam = (long) appsModelObj.get("lastUpdateTime");
        } catch (Exception e1) {
        }

        long userAppsManagerLastUpdateTime = userAppsManager.getLastUpdateTime();

        // Example: client 100 and manager 150 means a comparison is made; client 150 and manager
        // 150 returns -1 with no apps.
        if (lastUpdateTimeParam <= 0 || lastUpdateTimeParam < userAppsManagerLastUpdateTime) {

          lastUpdateTimeResponse = userAppsManagerLastUpdateTime;

          JSONArray appsParam = (JSONArray) appsModelObj.get("apps");
          if (appsParam != null) {

            for (int i = 0; i < appsParam.size(); i++) {

              JSONObject app = (JSONObject) appsParam.get(i);

              String appIdParam = (String) app.get("id");

              // json-simple parses whole numbers as Long, so the cast holds for numeric values; an
              // app without the key counts as older than any deploy.
              long appLastUpdateTimeParam =
                  app.containsKey("lastUpdateTime") ? (long) app.get("lastUpdateTime") : -1;

              JSONObject appResponse = null;

              AppDeploy appDeploy = userAppsManager.getAppDeploy(appIdParam);

              // An id the manager no longer knows is reported as removed, so the client can drop
              // it.
              if (appDeploy == null) {
                appResponse = new JSONObject();
                appResponse.put("id", appIdParam);
                appResponse.put("removed", true);
              }

              else {

                // Example: client 120 and deploy 130 sends the full app; equal times send nothing
                // for it.
                if (appLastUpdateTimeParam < appDeploy.getLastUpdateTime()) {

                  AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
                  jsonObjectRequest.setUserAppsManager(userAppsManager);
                  jsonObjectRequest.setAppDeploy(appDeploy);
                  jsonObjectRequest.setIncludeDashboards(true);

                  appResponse = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
                }
              }

              // Apps that have not changed add no entry.
              if (appResponse != null) {
                appsResponse.add(appResponse);
              }
            }
          }
        }
      }

    } catch (Exception e) {
      // Any failure inside the try, including a bad cast, is only logged; values already set,
      // possibly a new time and some apps, are still returned.
      log.error("Failed to parse JSON string: " + appsModelObjStr, e);
    }

    updatedAppsModelObj.put("lastUpdateTime", lastUpdateTimeResponse);
    updatedAppsModelObj.put("apps", appsResponse);

    return updatedAppsModelObj;
  }
}
