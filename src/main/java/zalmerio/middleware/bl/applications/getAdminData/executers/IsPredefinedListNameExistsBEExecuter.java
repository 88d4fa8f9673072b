/*
 * Reports whether a predefined list name given as the string input already exists. It wraps the
 * boolean from WidgetsViewUIInputsUtil in a JSON object and records no audit message.
 */
package zalmerio.middleware.bl.applications.getAdminData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class IsPredefinedListNameExistsBEExecuter extends AppFatherBEExecuter<String> {

  public IsPredefinedListNameExistsBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Object innerExecute() throws Exception {
    boolean exists = WidgetsViewUIInputsUtil.isPredefinedListNameExists(input);
    // The boolean is wrapped in an object with a single "exists" member, e.g. {"exists":true} for
    // a name that is already taken.
    JSONObject resultObj = new JSONObject();
    resultObj.put("exists", exists);
    return resultObj;
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // Declares input, the name to check, as the single mandatory field.
    return Arrays.asList(input);
  }

  @Override
  public AuditMessage getAuditMessage() {
    // Returns the shared NO_AUDIT message.
    return NO_AUDIT;
  }

}
