/*
 * JAAS callback handler that answers name and password callbacks with the credentials given at
 * construction, ignores text-output callbacks and rejects any other kind. It also carries login
 * outcome state that callers set after an attempt: an error type code and failed and allowed
 * attempt counters. getErrorDescription turns that state into a user-facing message. handle passes
 * each callback in array order to handleCallback, which subclasses override to support more
 * callback types.
 */
package zalmerio.eye.jaas.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SimpleCallbackHandler implements CallbackHandler {

	/**
	 * isError treats only positive codes as errors, so NA (-1) and the default 0 both mean no
	 * error.
	 */
	public static final int ERROR_TYPE_NA = -1;
	
	public static final int ERROR_TYPE_WRONG_USER_OR_PASSWORD = 1;
	
	public static final int ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED = 2;
	
	public static final int ERROR_TYPE_USER_LOCKED_OUT = 3;	
	
	/** The username to provide to the underlying * 
	login modules * */
	protected String username;
	
	/** the password to provide to the underlying * 
	login modules * */
	protected String password;
	
	/**
	 * Starts at 0, which matches none of the named codes and which isError reports as no error.
	 */
	protected int errorType;
	
	/**
	 * -1 means the count is unknown. getErrorDescription shows the attempt counts only when both
	 * counters are above -1.
	 */
	protected int numberOfAllowedFailedLoginAttempts = -1;
	
	protected int numberOfFailedLoginAttempts = -1;
	
	/**
	 * Creates a handler that supplies the given username and password
	 * to the login modules.
	 */
	public SimpleCallbackHandler(String username, String password)
	{
		this.username = username;
		this.password = password;
	}	

	
	/**
	 * * For each of the callbacks provided, set * 
	 * the required information to the * 
	 * callback to authenticate. * 
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// The first unsupported callback throws, and any callbacks after it in the array are left
		// unhandled.
		for (int i = 0; i < callbacks.length; i++) {
			handleCallback(callbacks[i]);
		}
	}
	
	protected void handleCallback(Callback callback) throws IOException, UnsupportedCallbackException {
		if (callback instanceof TextOutputCallback) {
			// text output callbacks are ignored
		} else if (callback instanceof NameCallback) {
			NameCallback nc = (NameCallback) callback;
			nc.setName(username);
		} else if (callback instanceof PasswordCallback) {
			PasswordCallback pc = (PasswordCallback) callback;
			// A null password leaves the callback without a password instead of failing.
			if (password != null) {
				pc.setPassword(password.toCharArray());
			}
		} else {
			// Reached by every callback type not matched above, including those a subclass passes
			// on through super.
			throw new UnsupportedCallbackException(callback, "Unrecognized Callback");
		}
	}
	
	public void setWrongUserOrPassword() {
		setErrorType(ERROR_TYPE_WRONG_USER_OR_PASSWORD); 
	}
	
	public boolean isError() {
		return getErrorType() > 0;
	}
	
	public boolean isWrongUserOrPassword() { 
		return getErrorType() == ERROR_TYPE_WRONG_USER_OR_PASSWORD;
	}
	
	public void setMaxUserSessionsExceeded() {
		setErrorType(ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED); 
	}
	
	public boolean isMaxUserSessionsExceeded() {
		return getErrorType() == ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED;
	}

	public void setUserLockedOut() {
		setErrorType(ERROR_TYPE_USER_LOCKED_OUT); 
	}
	
	public boolean isUserLockedOut() {
		return getErrorType() == ERROR_TYPE_USER_LOCKED_OUT;
	}
	
	/**
	 * @return the errorType
	 */
	public int getErrorType() {
		return errorType;
	}
	
	/**
	 * @param errorType the errorType to set
	 */
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	/**
	 * @return the numberOfAllowedFailedLoginAttempts
	 */
	public int getNumberOfAllowedFailedLoginAttempts() {
		return numberOfAllowedFailedLoginAttempts;
	}

	/**
	 * @param numberOfAllowedFailedLoginAttempts the numberOfAllowedFailedLoginAttempts to set
	 */
	public void setNumberOfAllowedFailedLoginAttempts(int numberOfAllowedFailedLoginAttempts) {
		this.numberOfAllowedFailedLoginAttempts = numberOfAllowedFailedLoginAttempts;
	}

	/**
	 * @return the numberOfFailedLoginAttempts
	 */
	public int getNumberOfFailedLoginAttempts() {
		return numberOfFailedLoginAttempts;
	}

	/**
	 * @param numberOfFailedLoginAttempts the numberOfFailedLoginAttempts to set
	 */
	public void setNumberOfFailedLoginAttempts(int numberOfFailedLoginAttempts) {
		this.numberOfFailedLoginAttempts = numberOfFailedLoginAttempts;
	}
	
	/**
	 * Maps the handler's error type to a message. Any other type, including NA and 0, yields an
	 * empty string. Example: a wrong password with 2 failed of 5 allowed attempts gives "Invalid
	 * username or password (2/5), please try again".
	 */
	public static String getErrorDescription(WebCallbackHandler callbackHandler) {
		int errorType = callbackHandler.getErrorType();
		String errorDesc = "";
		
		if (errorType == SimpleCallbackHandler.ERROR_TYPE_WRONG_USER_OR_PASSWORD) {
			String failedLoginAttemptsStr = "";
			int numberOfAllowedFailedLoginAttempts = callbackHandler.getNumberOfAllowedFailedLoginAttempts();
			int numberOfFailedLoginAttempts = callbackHandler.getNumberOfFailedLoginAttempts();
			if (numberOfAllowedFailedLoginAttempts > -1 && numberOfFailedLoginAttempts > -1) {
				failedLoginAttemptsStr = " (" + numberOfFailedLoginAttempts + "/" + numberOfAllowedFailedLoginAttempts + ")";
			}
			errorDesc = "Invalid username or password" + failedLoginAttemptsStr + ", please try again";
		}
		else if (errorType == SimpleCallbackHandler.ERROR_TYPE_MAX_USER_SESSIONS_EXCEEDED) {
			errorDesc = "The user is already signed into ZalmeRio" + ", please check with your system administrator or try again later";
		}
		else if (errorType == SimpleCallbackHandler.ERROR_TYPE_USER_LOCKED_OUT) {
			errorDesc = "The user is locked" + ", please check with your system administrator or try again later";
		}

		return errorDesc;
	}


	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	
}
