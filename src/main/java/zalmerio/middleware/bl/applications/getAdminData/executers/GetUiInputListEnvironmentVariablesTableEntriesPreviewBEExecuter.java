/*
 * Returns a preview of table entries, built by AppsAdminHelper from a table name, a mapped column
 * name and a key column name. The three values are set through the setters before the executor
 * runs, and the executor records no audit message.
 */
package zalmerio.middleware.bl.applications.getAdminData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.site.widgets.gadgets.GadgetsAdminHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GetUiInputListEnvironmentVariablesTableEntriesPreviewBEExecuter extends AppFatherBEExecuter<GadgetsAdminHelper.GadgetSearchParseRequest> {

  /**
   * Package-private and filled through the setters; each of the three values is passed in the same
   * order to the helper call.
   */
  String tableName;
  String mappedColumnName;
  String keyColumnName;

  public GetUiInputListEnvironmentVariablesTableEntriesPreviewBEExecuter(HttpServletRequest request) {
    super(request);
  }

  @Override
  protected Object innerExecute() throws Exception {
    return AppsAdminHelper.getUiInputListEnvironmentVariablesTableEntriesPreview(tableName, mappedColumnName, keyColumnName);
  }

  @Override
  protected Collection<Object> getMandatoryFields() {
    // All three names are declared mandatory, so each one counts toward the mandatory-field check.
    return Arrays.asList(tableName, mappedColumnName, keyColumnName);
  }

  @Override
  public AuditMessage getAuditMessage() {
    // Returns the shared NO_AUDIT message rather than an audit entry.
    return NO_AUDIT;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getMappedColumnName() {
    return mappedColumnName;
  }

  public void setMappedColumnName(String mappedColumnName) {
    this.mappedColumnName = mappedColumnName;
  }

  public String getKeyColumnName() {
    return keyColumnName;
  }

  public void setKeyColumnName(String keyColumnName) {
    this.keyColumnName = keyColumnName;
  }

}
