/*
 * Builds the catalogue of gadget types and gadget filter groups that the caller can choose from.
 * Type specs for the current user and the filter groups both come from the shared widgets manager
 * and are turned into JSON one by one, and entries whose JSON is null are dropped. When the
 * configuration turns off internet-based features, the googleMap type is left out.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.gadgets.GadgetFilterGroup;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetGadgetTypesBEExecuter extends AppFatherBEExecuter<GetDataGenericInput> {

  public GetGadgetTypesBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // No input field is listed as mandatory, because the result depends only on the user context
    // and configuration.
    return null;
  }

  @Override
  protected JSONObject innerExecute() throws MiddlewareMissingArgumentException {

    ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();

    GadgetSpecData[] specDatas = mgr.getGadgetSpecDatas(getUserContext());

    // The property defaults to false, so all types are offered unless the setting is explicitly
    // true.
    boolean disableNetGadgets = Configuration.getInstance().getPropertiesManager()
        .getPropertyAsBoolean("apps.gadgets.connection.disableInternetBasedFeatures", false);

    JSONObject resultObj = new JSONObject();

    JSONArray gadgetTypesArr = new JSONArray();
    if (specDatas != null) {
      for (int i = 0; i < specDatas.length; i++) {
        JSONObject specObj = specDatas[i].toJSONObject();
        // Specs whose JSON form is null are skipped, not added as nulls.
        if (specObj != null) {

          // googleMap is the only gadget that is network based dependent
          // so filter it out in case of disableNetGadgets (disabled network based gadgets)
          if (!disableNetGadgets || !specDatas[i].getGadgetType().equals("googleMap")) {
            gadgetTypesArr.add(specObj);
          }
        }
      }
    }

    // The key is always present, holding an empty array when no specs exist.
    resultObj.put("gadgetTypes", gadgetTypesArr);

    JSONArray filtersGroupsArr = new JSONArray();
    List<GadgetFilterGroup> filtersGroups = mgr.getFilterGroups();

    if (filtersGroups != null) {

      for (int i = 0; i < filtersGroups.size(); i++) {
        GadgetFilterGroup filterGroup = filtersGroups.get(i);
        JSONObject filterGroupObj = filterGroup.toJSONObject();
        if (filterGroupObj != null) {
          filtersGroupsArr.add(filterGroupObj);
        }
      }
    }

    // Like "gadgetTypes", this key is always set, empty when the manager returns null or only null
    // JSON forms.
    resultObj.put("filterGroups", filtersGroupsArr);

    return resultObj;
  }
}
