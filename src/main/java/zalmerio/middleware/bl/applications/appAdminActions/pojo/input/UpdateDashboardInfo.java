/*
 * Lombok-generated data holder pairing an action string with a gadget id.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

import lombok.Data;

@Data
public class UpdateDashboardInfo {
    protected String action;
    protected String gadgetId;

}
