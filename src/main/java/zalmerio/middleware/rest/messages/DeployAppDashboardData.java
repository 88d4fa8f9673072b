/*
 * Public-field holder for one dashboard entry: id, active flag, name and description.
 */
package zalmerio.middleware.rest.messages;

public class DeployAppDashboardData {
	public String id;
	public Boolean active;
	public String name;
	public String desc;
}
