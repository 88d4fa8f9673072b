/*
 * Builds the JSON a client uses to lay out a gadget of a given type. It first tries to resolve an
 * existing gadget from the app runtime's dashboard, then loads that type's spec data and merges
 * into it the stored gadget's settings and an optional previous-type JSON. It adds a saved-search
 * flag, a search context, title-image info and UI prefs. If no spec data or spec JSON is found, it
 * returns an empty object.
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
import zalmerio.eye.search.savedsearch.SavedSearchManager;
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


    /**
     * Returns null instead of a list of required fields; the gadget type id is checked explicitly
     * inside innerExecute.
     */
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
        // The stored gadget is looked up only when app, dashboard and gadget ids are all
        // non-empty. Otherwise gadget stays null and every later gadget-specific step is skipped.
        if (StringUtil.isNotEmpty(appId) && StringUtil.isNotEmpty(dashboardId) && StringUtil.isNotEmpty(gadgetId)) {

            AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);

            if (appRuntime != null) {

                AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
                if (appConfig != null) {

                    WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
                    if (dashboard != null) {
                        gadget = dashboard.getGadgetById(gadgetId);
                        // A type id given in the input takes precedence; the stored gadget's type
                        // is used only to fill a missing one.
                        if (gadget != null && StringUtil.isEmpty(gadgetTypeId)) {
                            gadgetTypeId = gadget.getGadgetType();
                        }
                    }
                }

            }
        }

        JSONObject jsonObject = new JSONObject();

        // Placed after the lookup, so a type taken from the stored gadget counts as present even
        // when the input omitted it.
        isExists(gadgetTypeId, "there is no gadget type id , or it cannot be calculated");
        GadgetSpecData gadgetSpecData = zalmerioWidgetsManager.getGadgetSpecData(gadgetTypeId);

        // A null spec or a null spec JSON falls through to returning the still-empty jsonObject.
        if(gadgetSpecData != null){

            JSONObject gadgetSpecDataJsonObject = gadgetSpecData.toJSONObject();

            if(gadgetSpecDataJsonObject != null) {

                // The stored gadget's values are applied first and the previous-type JSON second,
                // so on overlapping keys the later merge can overwrite the earlier one.
                if (gadget != null) {
                    gadget.updateJsonObject(gadgetSpecDataJsonObject);
                }

                if (prevGadgetType != null) {
                    JSONParser jsonParser = new JSONParser();
                    // Malformed JSON, or a top-level value that is not an object (a failed cast),
                    // is swallowed. The spec JSON is then kept as it was after the gadget merge.
                    try {

                        JSONObject prevGadgetTypeJson = (JSONObject) jsonParser.parse(prevGadgetType);
                        if (prevGadgetTypeJson != null) {
                            GadgetSpecData.updateJsonObject(gadgetSpecDataJsonObject, prevGadgetTypeJson);
                        }

                    } catch (Exception e) {
                        // do nothing. exception on json parse or something like that
                    }

                }

                SearchHistoryManager.getInstance();
                List savedSearches = SavedSearchManager.getInstance().getSavedSearchesList(userContext, null);
                // A null list and an empty list both yield false.
                boolean hasSavedSearches = (savedSearches != null && savedSearches.size() > 0);


                jsonObject.put("gadgetSpecData", gadgetSpecDataJsonObject);
                jsonObject.put("hasSavedSearches", hasSavedSearches);

                // Only appId is checked here, so dashboardId and gadgetId are passed on as
                // received, possibly null or empty.
                if (appId != null) {
                    String searchContext = WidgetsDataHelper.getGadgetSearchContext(appId, dashboardId, gadgetId);
                    JSONObject searchContextObject = new JSONObject();
                    searchContextObject.put("value", searchContext);
                    jsonObject.put("searchContext", searchContextObject);
                }

                String gadgetTitleImageName = null;
                String gadgetTitleImagePath = null;

                // An existing gadget's title image wins; otherwise the type's default from the
                // spec data is used.
                if (gadget != null) {
                    gadgetTitleImageName = gadget.getTitleImageName();
                    gadgetTitleImagePath = gadget.getTitleImagePath();
                } else {
                    gadgetTitleImageName = gadgetSpecData.getTitleImageName();
                    gadgetTitleImagePath = gadgetSpecData.getTitleImagePath();
                }

                // The ui block is added only when both name and path are non-empty. For example,
                // name "logo" with an empty path adds no ui key at all.
                if (gadgetTitleImageName != null && gadgetTitleImageName.length() > 0 && gadgetTitleImagePath != null && gadgetTitleImagePath.length() > 0) {

                    JSONObject ui = new JSONObject();
                    ui.put("titleImageName", gadgetTitleImageName);
                    ui.put("titleImagePath", gadgetTitleImagePath);

                    jsonObject.put("ui", ui);

                }

                // UI prefs come only from a stored gadget, so a bare type lookup never includes
                // them.
                if (gadget != null && gadget.getuiPrefsJSON() != null ){

                    jsonObject.put("uiPrefsJSON",gadget.getuiPrefsJSON());
                }

            }

        }

        return jsonObject;

    }






}
