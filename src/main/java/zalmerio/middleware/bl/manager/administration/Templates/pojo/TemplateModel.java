package zalmerio.middleware.bl.manager.administration.Templates.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * A log template: id, name and description, and the unique id generated from its name when it
 * is saved.
 */
public class TemplateModel extends PlainModel {

	private static final long serialVersionUID = 4853307168512734906L;

	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
