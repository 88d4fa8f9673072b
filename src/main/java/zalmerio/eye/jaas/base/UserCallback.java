package zalmerio.eye.jaas.base;

import javax.security.auth.callback.Callback;

import zalmerio.eye.security.UserSecurity;

/**
 * {@link Callback} implementation that contains a simple user object wrapper.
 */
public class UserCallback implements Callback
{
    /**
     * Set by UserCallbackHandler; may be null.
     */
    protected UserSecurity user;

	public UserSecurity getUser() 
	{
		return user;
	}

	public void setUser(UserSecurity user) 
	{
		this.user = user;
	}
}
