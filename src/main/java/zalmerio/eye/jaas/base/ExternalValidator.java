/*
 * Base for validators that decide validity from an HTTP request and provide a validation URL.
 * setValid writes the inherited flag that isValid returns. Factories whose group equals
 * EXTERNAL_TYPE are skipped by MultiValdiatorsFactory.
 */
package zalmerio.eye.jaas.base;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

public abstract class ExternalValidator extends AbstractZalmerioValidator 
{
	protected HashMap parameters;
	public static final String EXTERNAL_TYPE = "external";
	
	
	public abstract boolean validate(HttpServletRequest request);
	public abstract String getValidationURL();
	
	
	public void setValid(boolean isValid)
	{
		this.isValidate = isValid;
	}
	
	public HashMap getParameters() {
		return parameters;
	}

	public void setParameters(HashMap parameters) {
		this.parameters = parameters;
	}

	
}
