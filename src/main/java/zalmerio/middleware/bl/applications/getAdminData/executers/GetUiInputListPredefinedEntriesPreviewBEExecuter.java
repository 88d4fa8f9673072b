/*
 * Returns a preview of the predefined list entries that WidgetsViewUIInputsUtil gives for the
 * string input, and records no audit message.
 */
package zalmerio.middleware.bl.applications.getAdminData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GetUiInputListPredefinedEntriesPreviewBEExecuter extends AppFatherBEExecuter<String> {

  public GetUiInputListPredefinedEntriesPreviewBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Object innerExecute() throws Exception {
    return WidgetsViewUIInputsUtil.getUiInputListPredefinedEntriesPreview(input);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // Declares input as the single mandatory field.
    return Arrays.asList(input);
  }

  @Override
  public AuditMessage getAuditMessage() {
    // Returns the shared NO_AUDIT message instead of building one.
    return NO_AUDIT;
  }

}
