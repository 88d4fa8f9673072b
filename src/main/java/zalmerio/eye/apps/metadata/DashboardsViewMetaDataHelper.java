/*
 * Declares an empty class with no members.
 */
package zalmerio.eye.apps.metadata;

public class DashboardsViewMetaDataHelper {
}
