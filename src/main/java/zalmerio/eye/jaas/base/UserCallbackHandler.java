/*
 * Answers JAAS callbacks by giving each UserCallback the user supplied at construction. Any other
 * callback type is rejected with UnsupportedCallbackException.
 */
package zalmerio.eye.jaas.base;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import zalmerio.eye.security.UserSecurity;

/**
 * Implement {@link CallbackHandler} method in order to work with UserCallback.
 *
 */
public class UserCallbackHandler implements CallbackHandler
{
    protected UserSecurity user;

    public UserCallbackHandler(UserSecurity user)
    {
        this.user = user;
    }
	
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
	{
	    // Callbacks are handled in order. The first unsupported one throws, so earlier callbacks
	    // are already filled and later ones are left untouched.
	    for(int i=0;i<callbacks.length;i++)
	    {
	        handleCallback(callbacks[i]);
	    }
	}
	
	protected void handleCallback(Callback callback)throws IOException, UnsupportedCallbackException 
	{
		if(callback instanceof UserCallback)
		{
		    UserCallback uc=(UserCallback) callback;
			uc.setUser(user);
		}
		else
		{
		    throw new UnsupportedCallbackException(callback, "Unrecognized Callback");
		}
    }

}
