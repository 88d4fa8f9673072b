/*
 * Builds a new widget for a dashboard from the request and adds it, then returns a single layout
 * update that the client can place on its grid. innerExecute asks the helper to create the gadget,
 * reports any user or UI preference errors, adds the gadget through the apps manager and works out
 * its default size from configuration. The result is a JSON object holding an updates array with
 * the widget's JSON and its grid structure, plus any errors collected along the way.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.PortalGadgetAdminInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class PrepareWidgetsBEExecuter extends AppFatherBEExecuter<PortalGadgetAdminInput> {



    public PrepareWidgetsBEExecuter(HttpServletRequest request){
        super(request);
    }

    @Override
    protected Object innerExecute() throws Exception {
        UserContext userContext = getUserContext();
        UserAppsManager userAppsManager = env.getUserAppsManager();

        JSONObject resultObj = new JSONObject();
        ErrorModel errorModel = new ErrorModel();


        // The helper receives the user context as well as the input, so the gadget it builds may
        // differ from one user to another.
        UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper = UserAppsManagerHelper.createPortalGadget(input, userContext);
        if (gadgetWrapper == null) {
            // This branch uses setError and not the local errorModel, so its message is not added
            // by addErrorModelToResponse below.
            setError("Failed to create gadget");
        }
        else {
            PortalGadget gadget = gadgetWrapper.getPortalGadget();
            JSONArray userPrefsErrors = gadgetWrapper.getUserPrefsErrorsObj();
            JSONArray uiPrefsErrors = gadgetWrapper.getUiPrefsErrorsObj();
            // The checks form one else-if chain: user preference errors win over UI preference
            // errors, and either one stops the gadget from being added. So at most one of
            // userPrefsErrors and uiPrefsErrors appears in the response.
            if (userPrefsErrors != null) {
                resultObj.put("userPrefsErrors", userPrefsErrors);
                errorModel.addError("error occured in User prefs");
            }
            else if (uiPrefsErrors != null) {
                resultObj.put("uiPrefsErrors", uiPrefsErrors);
                errorModel.addError("error occured in Ui prefs");
            }
            else if (gadget != null) {
                WidgetsView dashboard = userAppsManager.addNewGadget(input.getAppId(), input.getDashboardId(), gadget, input.getGadgetId());
                if (dashboard != null) {
                    // Sizes are grid units read from configuration, with defaults of 6 wide and 3
                    // high. For example, a plain chart gadget with no properties set gets sizeX 6
                    // and sizeY 3.
                    int defaultNewWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.defaultNewWidth",6);
                    int defaultNewHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.defaultNewHeight",3);
                    String[] trendsAndHighlights_GadgetTypes = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("dashboard.UI.layouts.trendsAndHighlightsTypes","searchHighlights,searchHighlightsCustom,searchTrends");
                    // The gadget's type is matched exactly against a configured comma-separated
                    // list. With the default list, a gadget of type searchTrends matches, so its
                    // size changes to the inner-widget defaults of 2 by 1.
                    boolean isTrendOrHighlightGadget = Arrays.stream(trendsAndHighlights_GadgetTypes).anyMatch(x -> x.equals(gadget.getGadgetType()));
                    if (isTrendOrHighlightGadget){
                        defaultNewWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.innerWidgetWidth",2);
                        defaultNewHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.innerWidgetHeight",1);
                    }


                    HashMap<String, Object> extData = new HashMap<>();
                    extData.put("userContext", userContext);

                    JSONArray updates = new JSONArray();
                    JSONObject update = new JSONObject();
                    update.put("widget", gadget.toJsonObject());
                    // The structure object is built as JSON text and then parsed. With the default
                    // sizes it becomes
                    // {"sizeX":6,"sizeY":3,"content":{"type":"widget","widgetId":<gadget id>}},
                    // which ties the layout cell to the widget under the update's widget key.
                    update.put("structure", new JSONParser().parse("{\n" +
                        "\n" +
                            "\"sizeX\": " + defaultNewWidth + ",\n" +
                            "\"sizeY\": " + defaultNewHeight + ",\n" +
                        "\"content\": {\n" +
                        "\"type\": \"widget\",\n" +
                        "\"widgetId\": \"" + gadget.getId() + "\"\n" +
                        "}}"));
                    updates.add(update);

                    // The updates array always holds exactly one entry: the widget just added.
                    resultObj.put("updates", updates);
                } else {
                   errorModel.addError("Failed to get dashboard from id "  + input.getDashboardId()) ;
                } //if dashboard
            } //if gadget
        } //if gadget wrapper

        addErrorModelToResponse(resultObj, errorModel);
        return resultObj;
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // The gadget type is named as mandatory here, while the gadget id passed to addNewGadget
        // is not.
        return Arrays.asList(input.getAppId(),input.getDashboardId(),input.getGadgetType());
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
