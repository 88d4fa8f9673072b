/*
 * Creates a gadget from admin input, adds it to a dashboard in the user's apps, and returns a
 * single layout update describing its widget JSON and grid size. Preference validation errors stop
 * the flow before anything is added. Grid size comes from configuration, with a smaller default
 * for trend and highlight gadget types. Any errors collected along the way are attached to the
 * same response object.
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
    public PrepareWidgetsBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Object innerExecute() throws Exception {
        UserContext userContext = getUserContext();
        UserAppsManager userAppsManager = env.getUserAppsManager();
        JSONObject resultObj = new JSONObject();
        ErrorModel errorModel = new ErrorModel();
        // A null wrapper means the gadget could not be created at all and is reported through
        // setError rather than the error model.
        UserAppsManagerHelper.PortalGadgetWrapper gadgetWrapper =
                UserAppsManagerHelper.createPortalGadget(input, userContext);
        if (gadgetWrapper != null) {
            PortalGadget gadget = gadgetWrapper.getPortalGadget();
            JSONArray userPrefsErrors = gadgetWrapper.getUserPrefsErrorsObj();
            JSONArray uiPrefsErrors = gadgetWrapper.getUiPrefsErrorsObj();
            // Only one error array is reported: user-pref errors mask UI-pref errors, and either
            // one prevents the gadget from being added.
            if (userPrefsErrors != null) {
                resultObj.put("userPrefsErrors", userPrefsErrors);
                errorModel.addError("error occured in User prefs");
            } else if (uiPrefsErrors != null) {
                resultObj.put("uiPrefsErrors", uiPrefsErrors);
                errorModel.addError("error occured in Ui prefs");
            } else if (gadget != null) {
                WidgetsView dashboard =
                        userAppsManager.addNewGadget(input.getAppId(), input.getDashboardId(), gadget, input.getGadgetId(), false);

                if (dashboard != null) {
                    // Width and height default to 6 and 3 grid units when the properties are
                    // absent.
                    int defaultNewWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.defaultNewWidth", 6);
                    int defaultNewHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.defaultNewHeight", 3);
                    String[] trendsAndHighlights_GadgetTypes = Configuration.getInstance().
                            getPropertiesManager().getPropertyAsStringArray("dashboard.UI.layouts.trendsAndHighlightsTypes", "searchHighlights,searchHighlightsCustom,searchTrends");

                    // The match is exact and case-sensitive against each configured entry. A null
                    // gadget type matches nothing, because equals(null) is false.
                    boolean isTrendOrHighlightGadget = Arrays.stream(trendsAndHighlights_GadgetTypes).anyMatch(x -> x.equals(gadget.getGadgetType()));

                    // Trend and highlight gadgets instead get 2 by 1 by default.
                    if (isTrendOrHighlightGadget) {
                        defaultNewWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.innerWidgetWidth", 2);
                        defaultNewHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.innerWidgetHeight", 1);
                    }

                    HashMap<String, Object> extData = new HashMap<>();
                    extData.put("userContext", userContext);
                    JSONArray updates = new JSONArray();
                    JSONObject update = new JSONObject();
                    update.put("widget", gadget.toJsonObject());
                    // The structure is assembled as text and then parsed. For example, width 6,
                    // height 3 and id "g1" give
                    // {"sizeX":6,"sizeY":3,"content":{"type":"widget","widgetId":"g1"}}.
                    update.put("structure", new JSONParser().parse("{\n" +
                                   "\n" +
                                   "\"sizeX\": " + defaultNewWidth + ",\n" +
                                   "\"sizeY\": " + defaultNewHeight + ",\n" +
                                   "\"content\": {\n" +
                                   "\"type\": \"widget\",\n" +
                                   "\"widgetId\": \"" + gadget.getId() + "\"\n" +
                                   "}}"));
                    updates.add(update);
                    // The updates array always holds exactly one entry on this path.
                    resultObj.put("updates", updates);

                } else {
                    errorModel.addError("Failed to get dashboard from id " + input.getDashboardId());
                }
            }
        } else {
            setError("Failed to create gadget");

        }

        // Runs on every path, so error-model messages accompany any pref error arrays or updates
        // already placed in resultObj.
        addErrorModelToResponse(resultObj, errorModel);
        return resultObj;
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // App id, dashboard id and gadget type are required, since each one feeds creating the
        // gadget or adding it to a dashboard.
        return Arrays.asList(input.getAppId(), input.getDashboardId(), input.getGadgetType());
    }

    @Override
    public AuditMessage getAuditMessage() {
        // Preparing widgets produces no audit record.
        return NO_AUDIT;
    }


}
