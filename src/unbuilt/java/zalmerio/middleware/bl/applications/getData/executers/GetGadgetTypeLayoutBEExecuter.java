/*
 * Returns the layout data for one gadget type, optionally merged with the settings of an existing
 * gadget on a dashboard. When app, dashboard and gadget ids are all given, the stored gadget is
 * looked up and supplies the type id if none was sent. The type's spec JSON is then overlaid first
 * with the gadget's current values and then with a client-sent previous type JSON. Search-history
 * presence, the search context, title image data and UI preferences are added around it.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetGadgetTypeLayoutBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

  public GetGadgetTypeLayoutBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    return null;
  }

  @Override
  protected JSONObject innerExecute() throws MiddlewareMissingArgumentException {

    UserContext userContext = getUserContext();

    UserAppsManager userAppsManager = env.getUserAppsManager();

    ZalmeRioWidgetsManager zalmerioWidgetsManager = ZalmeRioWidgetsManager.getIntsance();

    String gadgetTypeId = input.getGadgetTypeId();

    String appId = input.getAppId();
    String dashboardId = input.getDashboardId();
    String gadgetId = input.getGadgetId();

    String prevGadgetType = input.getPrevGadgetType();

    PortalGadget gadget = null;

    // The stored gadget is looked up only when all three ids are non-empty; any missing link in
    // the chain leaves it null.
    if (StringUtil.isNotEmpty(appId) && StringUtil.isNotEmpty(dashboardId)
        && StringUtil.isNotEmpty(gadgetId)) {

      AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
      if (appRuntime != null) {
        AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
        if (appConfig != null) {
          WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
          if (dashboard != null) {
            gadget = dashboard.getGadgetById(gadgetId);

            if (gadget != null) {

              // An explicitly sent type id wins over the stored gadget's type.
              if (StringUtil.isEmpty(gadgetTypeId)) {
                gadgetTypeId = gadget.getGadgetType();
              }
            }
          }
        }
      }
    }

    JSONObject jsonObject = new JSONObject();

    // The check runs after the fallback, so a type taken from the stored gadget satisfies it.
    isExists(gadgetTypeId, "there is no gadget type id , or it cannot be calculated");

    GadgetSpecData gadgetSpecData = zalmerioWidgetsManager.getGadgetSpecData(gadgetTypeId);

    // An unknown type id yields an empty JSON object, not an error.
    if (gadgetSpecData != null) {

      JSONObject gadgetSpecDataJsonObject = gadgetSpecData.toJSONObject();
      if (gadgetSpecDataJsonObject != null) {

        if (gadget != null) {

          // override the values from gadgetSpecData with the ones currently in use (maybe not the default ones)
          gadget.updateJsonObject(gadgetSpecDataJsonObject);
        }

        // Applied after the gadget's values, so the client's previous type settings take
        // precedence over both the stored gadget and the spec defaults.
        if (prevGadgetType != null) {

          JSONParser jsonParser = new JSONParser();
          try {
            JSONObject prevGadgetTypeJson = (JSONObject) jsonParser.parse(prevGadgetType);
            if (prevGadgetTypeJson != null) {
              // as incremental update.
              GadgetSpecData.updateJsonObject(gadgetSpecDataJsonObject, prevGadgetTypeJson);
            }
          } catch (Exception e) {
            // ignore. start from the default etc...
          }
        }

        SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();

        List savedSearches = searchHistoryManager.getSavedSearchesList(userContext);

        // Reduced to a flag; the searches themselves are not returned.
        boolean hasSavedSearches = savedSearches != null && savedSearches.size() > 0;

        jsonObject.put("gadgetSpecData", gadgetSpecDataJsonObject);
        jsonObject.put("hasSavedSearches", hasSavedSearches);

        // Only appId is checked, so dashboardId and gadgetId may be null when the context is
        // built.
        if (appId != null) {

          String searchContext = WidgetsDataHelper.getGadgetSearchContext(appId, dashboardId,
              gadgetId);
          JSONObject searchContextObject = new JSONObject();
          searchContextObject.put("value", searchContext);
          jsonObject.put("searchContext", searchContextObject);
        }

        String gadgetTitleImageName = null;
        String gadgetTitleImagePath = null;

        // Title image data comes from the gadget when one was found, otherwise from the spec.
        if (gadget != null) {
          gadgetTitleImageName = gadget.getTitleImageName();
          gadgetTitleImagePath = gadget.getTitleImagePath();
        } else {
          gadgetTitleImageName = gadgetSpecData.getTitleImageName();
          gadgetTitleImagePath = gadgetSpecData.getTitleImagePath();
        }

        // The "ui" key is added only when both name and path are non-empty; for example, a name
        // with an empty path adds nothing.
        if (gadgetTitleImageName != null && gadgetTitleImageName.length() > 0
            && gadgetTitleImagePath != null && gadgetTitleImagePath.length() > 0) {
          JSONObject ui = new JSONObject();

          ui.put("titleImageName", gadgetTitleImageName);
          ui.put("titleImagePath", gadgetTitleImagePath);
          jsonObject.put("ui", ui);
        }

        // UI preferences exist only for a stored gadget, never for a bare type lookup.
        if (gadget != null) {
          if (gadget.getuiPrefsJSON() != null) {
            jsonObject.put("uiPrefsJSON", gadget.getuiPrefsJSON());
          }
        }
      }
    }

    return jsonObject;
  }
}
