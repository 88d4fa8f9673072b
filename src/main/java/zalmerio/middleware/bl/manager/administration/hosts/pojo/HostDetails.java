/*
 * Host entry model with no fields of its own beyond PlainModel.
 */
package zalmerio.middleware.bl.manager.administration.hosts.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class HostDetails extends PlainModel{

	private static final long serialVersionUID = 8308369215657928116L;

}
