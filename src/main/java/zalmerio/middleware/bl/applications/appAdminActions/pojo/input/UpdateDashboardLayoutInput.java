/*
 * Lombok-generated data holder bundling a deployment id, a dashboard id, a layout object and
 * nested update info.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

import lombok.Data;

@Data
public class UpdateDashboardLayoutInput {
    protected String appDeployId;
    protected  String dashboardId;
    protected LayoutInputObject layout;
    protected UpdateDashboardInfo updateDashboardInfo;


}
