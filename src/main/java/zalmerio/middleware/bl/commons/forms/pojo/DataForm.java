package zalmerio.middleware.bl.commons.forms.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * A form definition together with the values to show in it, keyed by field name. The view puts
 * the values into the form's fields when it is built.
 */
public class DataForm implements Serializable {

	private static final long serialVersionUID = 3921804756201937584L;

	protected Form form;

	protected Map<String, Object> values;

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
}
