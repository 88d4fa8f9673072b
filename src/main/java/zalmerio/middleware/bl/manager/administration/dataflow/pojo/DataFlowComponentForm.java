package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import zalmerio.middleware.bl.commons.forms.pojo.Form;

/**
 * The form of one data flow component type: the component factory name it edits, and the form
 * that edits it.
 */
public class DataFlowComponentForm extends Form {

	private static final long serialVersionUID = 2601537744271685913L;

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
