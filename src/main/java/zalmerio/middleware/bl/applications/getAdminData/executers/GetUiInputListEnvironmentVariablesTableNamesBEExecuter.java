/*
 * Returns the environment-variables table names that AppsAdminHelper gives for the current user
 * context, and records no audit message.
 */
package zalmerio.middleware.bl.applications.getAdminData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.site.widgets.gadgets.GadgetsAdminHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GetUiInputListEnvironmentVariablesTableNamesBEExecuter extends AppFatherBEExecuter<GadgetsAdminHelper.GadgetSearchParseRequest> {

  public GetUiInputListEnvironmentVariablesTableNamesBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Object innerExecute() throws Exception {
    // The user context comes from the executor's env, so this request reads no input of its own.
    return AppsAdminHelper.getUiInputListEnvironmentVariablesTableNames(env.getUserContext());
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // Returns null because this request declares no mandatory fields.
    return null;
  }

  @Override
  public AuditMessage getAuditMessage() {
    // Returns the shared NO_AUDIT message.
    return NO_AUDIT;
  }

}
