/*
 * Serves a general settings form by type, resolving the form path and data executor in init in the
 * same way SecutirySettingsGeneralGetFormBEExecuter does. It also turns JSON form data into the
 * external values from which the form model is built.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.HashMap;

import org.json.simple.JSONObject;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class SettingsGeneralGetFormBEExecuter extends FormBEExecuter {
	public static final String FORM_RELATIVE_PATH = "administration/settings/forms/";
	private String type;

	public SettingsGeneralGetFormBEExecuter() {
	}

	public SettingsGeneralGetFormBEExecuter(String type) {
		this.type = type;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		if (StringUtil.isEmpty(type)) {
			throw new MiddlewareMissingArgumentException("No type was supplied.");
		}

		this.path = getFormPath(ZalmeRioModuleType.ACCOUNT, FORM_RELATIVE_PATH, type);
		this.dataExecuter = new SettingsGeneralGetDataFormBEExecuter(type);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}


	@Override
	protected Object getFormModel(Form form) throws Exception {
		// Values already supplied from outside take precedence; only when none exist are they
		// taken from the form data, and only if that data is a JSONObject.
		if (externalFormValues == null) {
			Object formData = getFormData();
			if (formData instanceof JSONObject) {
				JSONObject json = (JSONObject) formData;
				externalFormValues = new HashMap<String, Object>();
				for (Object key : json.keySet()) {
					String str = key.toString();
					Object value = json.get(str);
					// Copies entry by entry into a fresh HashMap, so e.g. {"port": 25} becomes
					// port mapped to 25.
					externalFormValues.put(str, value);
				}
			}
		}

		return super.getFormModel(form);

	}
}
