/*
 * Checks credentials obtained through a callback handler and returns the outcome, which isValid
 * can report later.
 */
package zalmerio.eye.jaas;

import javax.security.auth.callback.CallbackHandler;

public interface Validator {
	boolean validate(CallbackHandler handler);

	boolean isValid();
}
