/*
 * Returns the predefined list names from WidgetsViewUIInputsUtil. It takes no input and records no
 * audit message.
 */
package zalmerio.middleware.bl.applications.getAdminData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

/**
 * The Void type argument marks that this executor reads no input value.
 */
public class GetUiInputListPredefinedNamesBEExecuter extends AppFatherBEExecuter<Void> {

  public GetUiInputListPredefinedNamesBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Object innerExecute() throws Exception {
    return WidgetsViewUIInputsUtil.getUiInputListPredefinedNames();
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // Returns null because this request declares no mandatory fields.
    return null;
  }

  @Override
  public AuditMessage getAuditMessage() {
    return NO_AUDIT;
  }

}
