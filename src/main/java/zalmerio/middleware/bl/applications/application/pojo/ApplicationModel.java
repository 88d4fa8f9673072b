/*
 * Holds one application's id and name, both inherited from the plain base model.
 */
package zalmerio.middleware.bl.applications.application.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class ApplicationModel extends PlainModel {

	private static final long serialVersionUID = 5832843763759903467L;

	
	
	
}
