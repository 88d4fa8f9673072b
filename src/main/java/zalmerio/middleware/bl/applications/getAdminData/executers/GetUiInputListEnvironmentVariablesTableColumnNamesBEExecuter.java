package zalmerio.middleware.bl.applications.getAdminData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

/**
 * Returns the result of AppsAdminHelper.getUiInputListEnvironmentVariablesTableColumnNames for the
 * string input.
 */
public class GetUiInputListEnvironmentVariablesTableColumnNamesBEExecuter extends AppFatherBEExecuter<String> {

  public GetUiInputListEnvironmentVariablesTableColumnNamesBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Object innerExecute() throws Exception {
    return AppsAdminHelper.getUiInputListEnvironmentVariablesTableColumnNames(input);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // Declares input as the single mandatory field of this request.
    return Arrays.asList(input);
  }

  @Override
  public AuditMessage getAuditMessage() {
    // Returns the shared NO_AUDIT message instead of building an audit message for this read.
    return NO_AUDIT;
  }

}
