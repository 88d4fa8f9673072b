/*
 * Wraps an email address as a PlainModel, using the address as both its id and its name.
 */
package zalmerio.middleware.bl.commons.core.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class Email extends PlainModel {

	private static final long serialVersionUID = 6122748053496235390L;
	
	public Email() {
		
	}
	
	public Email(String email) {
		this.setId(email);
		this.setName(email);
	}

}
