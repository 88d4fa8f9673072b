package zalmerio.eye.jaas.base;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.security.UserSecurity;

/**
 * 
 * Creates a searcher that based on the current user validator, the searcher will search only for the relevant users for this validator
 *
 */

public class ValidatorPrincipalSearcherFactory extends ZalmerioPrincipalSearcherFactory {

	/**
	 * Returns null when there is no handler, no user in the session, or a validator that is not an
	 * AbstractZalmerioValidator; any failure from the handler is logged and also yields null.
	 */
	public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler) {
		if(callbackHandler == null)
			return null;

		Callback callbacks[] = new Callback[1];
		callbacks[0] = new UserCallback();
		
		try {
			// Get current user from session
			callbackHandler.handle(callbacks);
			// The handler is expected to fill the UserCallback; if it leaves it untouched
			// getUser() gives null and no searcher is made.
			UserSecurity user =  ((UserCallback)callbacks[0]).getUser();
			if(user == null)
				return null;
			
			// Get current validator 
			Validator validator = user.getValidator();
			
			// Get the userSearcher from validator
			if(validator != null && validator instanceof AbstractZalmerioValidator)
				return ((AbstractZalmerioValidator)validator).createPrincipalSearcher();
			
			return null;
			
		}catch (Exception e) {
			log.error("Failed to get verifier from session");
		}
		
		return null;
	}
	
}
