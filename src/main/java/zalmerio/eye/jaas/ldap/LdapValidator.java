/*
 * Authenticates a user against LDAP through a JAAS-style callback handler, then registers the
 * login with the sessions manager. validate asks the handler for a name and password. When no name
 * comes back, it may take the name from an SSO request header, which can be limited to one client
 * IP. It then calls autenticate, which connects through LdapMedia and fills the inherited
 * associatedGroups field, and scans those groups for administrators before checking the session
 * limit. Login and search both use the injected LdapConfiguration, or one made by
 * createLdapConf(null) when none was set.
 */
package zalmerio.eye.jaas.ldap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.InetAddress;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.base.AbstractZalmerioValidator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.site.ZalmerioSessionsManager;

/**
 * This is the LDAP authentication module. The authentication verification is done against information that is stored in
 * an LDAP server.
 */
public class LdapValidator extends AbstractZalmerioValidator implements PrincipalSearcher
{
    protected Logger log = Logger.getLogger(LdapValidator.class);
	/** Contains the configuration for this module */
	protected LdapConfiguration ldapConf;
	
	/* Used to authenticate the subject */
	public boolean validate(CallbackHandler callbackHandler)
	{
		/**
		 * Do nothing if a handler has not been set
		 */
		if (callbackHandler == null)
		{
			// With no handler there is no way to get credentials, so validation fails before the
			// inherited username or group state is touched.
			return false;
		}
		/**
		 * Prepare the arguments and invoke the callback handler in order to
		 * prompt the user for input
		 */
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("Username: ");
		callbacks[1] = new PasswordCallback("Password: ", false);
		// username is an inherited field; it is reset here so a name from an earlier validate call
		// on this instance cannot carry into this attempt.
		username = null;
		String password = null;
		try
		{
			// The handler must fill both callbacks in one call. An IOException or
			// UnsupportedCallbackException makes the whole validation return false.
			callbackHandler.handle(callbacks);
			username = ((NameCallback) callbacks[0]).getName();
			password = new String(((PasswordCallback) callbacks[1]).getPassword());
		}
		catch (IOException ioe)
		{
			return false;
		}
		catch (UnsupportedCallbackException uce)
		{
			return false;
		}
		/** Attempt to authenticate the subject */
		LdapConfiguration conf = (ldapConf != null) ? ldapConf : LdapConfiguration.createLdapConf(null);
        boolean useSSO = false;
        
        // The SSO path is tried when no name was typed. Any exception inside, such as the handler
        // rejecting RequestCallback, is ignored and leaves useSSO false, so the normal password
        // check applies.
        if(username == null || username.length() == 0 && conf != null && conf.getSsoUserHeaderKey() != null && conf.getSsoUserHeaderKey().length() > 0)
        {
            try
            {
                callbacks = new Callback[1];
                callbacks[0] = new RequestCallback();
                callbackHandler.handle(callbacks);
                HttpServletRequest request = ((RequestCallback) callbacks[0]).getRequest();
                String ssoUserKey = conf.getSsoUserHeaderKey();
                String currUsername = request.getHeader(ssoUserKey);
                if(currUsername != null && currUsername.length() > 0)
                {
                    if(conf.getSsoClientIP() == null || conf.getSsoClientIP().length() == 0)
                    {
                        useSSO = true;
                        username = currUsername;
                    }
                    else
                    {
                        String remoteAddr = request.getRemoteAddr();
                        if(remoteAddr == null || remoteAddr.equalsIgnoreCase(conf.getSsoClientIP()))
                        {
                            useSSO = true;
                            username = currUsername;
                        }
                        else
                        {
                            log.error("Invalid Login with sso header from " + remoteAddr + " , expected remoteAdd = " + conf.getSsoClientIP());
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                //ignore ...
            }
        }
        // Cleared first because autenticate assigns groups only on success; without this, groups
        // from a previous login would survive a failed one.
        associatedGroups = null;
        isValidate = autenticate(username, password, conf, useSSO);
        // First check if user is admin
        boolean isAdmin = false;
        // A local copy of the groups autenticate just set, shadowing the field. The match below is
        // exact and case-sensitive, so Administrators would not grant admin.
        String[] associatedGroups = getAssociatedGroups();
        if (associatedGroups != null)
        {
            for (int i = 0; i < associatedGroups.length; i++)
            {
                if (associatedGroups[i].equals("administrators"))
                {
                    isAdmin = true;
                    break;
                }
            }
        }
        // Verify if max number of users is complied
        ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
        WebCallbackHandler webCallbackHandler = null;
        // The session limit applies only to web handlers and only when the manager's maximum is
        // positive; zero or less turns it off. This runs before isValidate is examined.
        if (callbackHandler instanceof WebCallbackHandler && ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0)
        {
            webCallbackHandler = (WebCallbackHandler) callbackHandler;
            HttpServletRequest request = webCallbackHandler.getRequest();
            if (request != null)
            {
                HttpSession session = request.getSession();
                if (session != null)
                {
                    String address = request.getRemoteAddr();
                    String host = request.getRemoteHost();
                    if (address != null && address.length() > 0)
                    {
                        try
                        {
                            // A reverse lookup of the remote IP replaces the container's host
                            // name. On an exception the error is logged and the earlier
                            // getRemoteHost value is kept.
                            host = InetAddress.getByName(address).getHostName();
                        }
                        catch (Exception e)
                        {
                            log.error("Failed to get host name from ip " + address, e);
                        }
                    }
                    if (host == null || host.length() == 0)
                    {
                        host = request.getRemoteHost();
                    }
                    // A false answer overrides the credential result: the handler is flagged as
                    // over the limit and validate returns false without setting the
                    // wrong-credentials flag below.
                    boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin, address, host);
                    if (!userSessionAllowed)
                    {
                        webCallbackHandler.setMaxUserSessionsExceeded();
                        return false;
                    }
                }
            }
        }
        if(!isValidate)
        {
            if(webCallbackHandler != null)
            {
                // Report wrong credentials to the web handler
                webCallbackHandler.setWrongUserOrPassword();
            }
        }
		return isValidate;
	}

	/** Used to autenticate subject against the LDAP database */
	protected boolean autenticate(String username, String passwd, LdapConfiguration conf, boolean useSSO)
	{
		// An empty password is accepted only for SSO logins
		if (username == null || username.length() == 0 || (!useSSO && (passwd == null || passwd.length() == 0)))
		{
			return false;
		}
		// A new LdapMedia is made per call and closed in finally whether login succeeds, fails or
		// throws. Any exception is swallowed and reported as false.
		LdapMedia media = new LdapMedia(conf);
		try
		{
			// login runs only after connect returns true; the third argument is always passed as
			// true.
			boolean isValid = media.connect() && media.login(username, passwd, true, useSSO);
			if (isValid)
			{
				// A non-empty group list wins; otherwise a single group id is wrapped, so an empty
				// list with group id staff gives {staff}. If neither has a value, associatedGroups
				// stays null as validate left it, yet the login still succeeds.
				String[] groupIds = media.getGroupsIds();
				if (groupIds != null && groupIds.length != 0)
				{
					associatedGroups = groupIds;
				}
				else
				{
					String groupId = media.getGroupId();
					if (groupId != null && groupId.length() > 0)
					{
						associatedGroups = new String[1];
						associatedGroups[0] = groupId;
					}
				}
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			media.close();
		}
		return false;
	}
    
    /**
     * @return Returns the ldapConf.
     */
    public LdapConfiguration getLdapConf()
    {
        return ldapConf;
    }
    /**
     * @param ldapConf The ldapConf to set.
     */
    public void setLdapConf(LdapConfiguration ldapConf)
    {
        this.ldapConf = ldapConf;
    }
    ////////////////////////////////////////////////////////////////////////////
    // Search interface 
    ////////////////////////////////////////////////////////////////////////////
    public PrincipalSearchResults search(String searchTerm)
    {
        // Each search builds its own LdapMedia from the same configuration choice validate makes,
        // and returns what LdapMedia.search produces.
        LdapConfiguration conf = (ldapConf != null) ? ldapConf : LdapConfiguration.createLdapConf(null);
        LdapMedia media = new LdapMedia(conf);
        return media.search(searchTerm);
    }

    /**
     * Returns this instance, so searches use this validator's ldapConf.
     */
    public PrincipalSearcher createPrincipalSearcher()
    {
        return this;
    }

    
}
