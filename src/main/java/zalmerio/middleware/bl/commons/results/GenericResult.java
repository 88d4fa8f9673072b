package zalmerio.middleware.bl.commons.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Outcome of an operation: a success flag and the error messages gathered on the way. Adding an
 * error message turns the result into a failure.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericResult implements Serializable {

	private static final long serialVersionUID = -4263188215039581270L;

	protected boolean success;
	protected List<String> errorMessages;

	public GenericResult() {
	}

	public GenericResult(boolean success, List<String> errorMessages) {
		this.success = success;
		this.errorMessages = errorMessages;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List<String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public void addErrorMessage(String errorMessage) {
		if (errorMessages == null) {
			errorMessages = new ArrayList<String>();
		}
		errorMessages.add(errorMessage);
		success = false;
	}
}
