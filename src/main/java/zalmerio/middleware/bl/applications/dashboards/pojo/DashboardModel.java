/*
 * Holds one dashboard's id and name, both inherited from the plain base model.
 */
package zalmerio.middleware.bl.applications.dashboards.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class DashboardModel extends PlainModel {

	private static final long serialVersionUID = -2580876108322970241L;

}
