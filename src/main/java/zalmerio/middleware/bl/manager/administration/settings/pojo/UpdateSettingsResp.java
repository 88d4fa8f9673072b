package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The answer to updating the general settings: the message for the user (such as that a restart
 * is needed) and the errors met while saving, if any.
 */
public class UpdateSettingsResp implements Serializable {
	private static final long serialVersionUID = 6034117925513680321L;
	private String message;
	private List<String> errors;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
}
