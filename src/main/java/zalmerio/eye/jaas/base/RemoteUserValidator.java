/*
 * Asks the callback handler for the current HTTP request through a RequestCallback. It treats the
 * call as valid when the container reports a remote user or, failing that, a user principal with a
 * name. The result is kept in a field declared here, and isValid is overridden to read that field.
 */
package zalmerio.eye.jaas.base;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import zalmerio.eye.jaas.callback.RequestCallback;

/**
 * Validates a request by its remote user or user principal.
 */
public class RemoteUserValidator extends AbstractZalmerioValidator
{
    /**
     * Hides the inherited isValidate, so setting or reading the parent's field does not affect
     * this validator's result.
     */
    protected boolean isValidate = false;
    
    public boolean validate(CallbackHandler callbackHandler)
	{
        if (callbackHandler == null)
        {
        	// A null handler returns false without touching isValidate, so isValid still reports
        	// the previous result.
        	return false;
        }

        Callback[] callbacks = new Callback[1];
        
        callbacks[0] = new RequestCallback();

        HttpServletRequest request;
        // The name found is held in this local and never stored in the inherited username field.
        String username;
        
        try 
        {
            callbackHandler.handle(callbacks);
            request = ((RequestCallback)callbacks[0]).getRequest();
            username = request.getRemoteUser();
            
            if(username==null || username.length()==0)
            {
            	// Falls back to the principal only when the remote user is null or empty.
            	Principal principal = request.getUserPrincipal();
            	if(principal!=null)
            	{
            		username = principal.getName();
            	}
            }
            
          
            // Example: a remote user of "" and a principal named "bob" give "bob", so the result
            // is true. With no remote user and no principal, the result is false.
            isValidate = username!=null && username.length()>0;
        }
        catch (IOException e) 
        {
            // Handler failures return false but leave isValidate as it was from the last
            // successful call.
            return false;
        }
        catch (UnsupportedCallbackException e) 
        {
            return false;
        }

        return isValidate;
    }
	
	@Override
    public boolean isValid() 
    {
		return isValidate;
	}

}
