/*
 * Contract for logging a user in from credentials supplied through callbacks, returning the
 * resulting principal, and for logging out.
 */
package zalmerio.eye.jaas;

import javax.security.auth.callback.CallbackHandler;

public interface Authenticator {
	SecurityPrincipal authenticate(CallbackHandler handler)throws Exception;
	void logout()throws Exception;
}
