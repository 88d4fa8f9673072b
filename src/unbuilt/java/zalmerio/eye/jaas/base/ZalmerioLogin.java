/*
 * Authenticates one login against a realm, using the validator supplied by its factory.
 * authenticate reads the user name from the callback handler and lets the validator check the
 * credentials. It then looks the user up in the realm, falling back to the validator's own lookup,
 * and for unknown users builds a new user whose groups come from the validator or from a
 * configured default group. When autoConnectApp is set, the user context found through the
 * handler's HTTP request also gets all system applications added.
 */
package zalmerio.eye.jaas.base;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.RealmValidator;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class ZalmerioLogin implements Authenticator
{
	
	protected String loginContextName;
	
	protected SecurityInfo info;
	
	protected Validator validator;
	
	/**
	 * When true, unknown users are created temporary and not deletable and are not added to the
	 * realm; when false, they are added to the realm.
	 */
	protected boolean externalUsersTemp = true;
	protected boolean autoConnectApp=false;
	/* (non-Javadoc)
	 * @see zalmerio.eye.jaas.Authenticator#setLoginContext(java.lang.String)
	 */
	public void setLoginContext(String name)
	{
		this.loginContextName=name;
	}

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.jaas.Authenticator#setSecurityInfo(zalmerio.eye.jaas.SecurityInfo)
	 */
	public void setSecurityInfo(SecurityInfo info)
	{
		this.info=info;
	}
	
	public void setValidator(Validator validator)
	{
		this.validator=validator;
	}
	
	public void setExternalUsersTemp(boolean externalUsersTemp) 
	{
		this.externalUsersTemp = externalUsersTemp;
	}

	/**
	 * if true the user context is attached to the system applications on login
	 * @return
	 */
	public boolean isAutoConnectApp() 
	{
		return autoConnectApp;
	}

	/**
	 * if true the user context is attached to the system applications on login
	 * @param autoConnectApp
	 */
	public void setAutoConnectApp(boolean autoConnectApp) {
		this.autoConnectApp = autoConnectApp;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.jaas.Authenticator#authenticate(javax.security.auth.callback.CallbackHandler)
	 */
	public SecurityPrincipal authenticate(CallbackHandler callbackHandler) throws Exception
	{    	
		// A missing info or realm is audited and returns null, meaning no login, instead of
		// throwing; a missing handler does throw.
		if (info == null)
		{
    		AuditManager.getInstance().write(10, "no info exists");
			return null;
		}
		if (info.getRealm() == null)
		{
    		AuditManager.getInstance().write(10, "no realm available");
			return null;
		}
		if (callbackHandler == null)
		{
			throw new LoginException("No CallbackHandler specified");
		}
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new NameCallback("Username: ");
		
		String username = null;
		try
		{
			// The name is requested before validation, so a name the caller supplies takes
			// priority over the one the validator reports.
			callbackHandler.handle(callbacks);
			username=((NameCallback)callbacks[0]).getName();
		}
		catch (IOException e)
		{
			// IO and unsupported-callback errors are rethrown as LoginException with the original
			// exception's text.
			LoginException ex =  new LoginException(e.toString());
			throw ex;
		}
		catch (javax.security.auth.callback.UnsupportedCallbackException e)
		{
			LoginException ex = new LoginException(e.toString());
			throw ex;
		}
				

		// Without a validator this check is skipped and the user is resolved by name alone.
		if (validator != null)
		{
			if (!validator.validate(callbackHandler))
			{
				return null;
			}
		}
		DetailsValidator detailsValidator=null;
		RealmValidator realmValidator=null;
		if (validator != null)
		{
			// One validator can be both kinds, so both checks run independently.
			if (validator instanceof RealmValidator)
			{
			  realmValidator=(RealmValidator)validator;	
			}
			if (validator instanceof DetailsValidator)
			{
			  detailsValidator=(DetailsValidator)validator;	
			}
		}
		
		if (detailsValidator != null)
		{
			if (username == null || username.length() == 0)
			{
				 username = detailsValidator.getUserName();
			}
		}
		
		// The validator's own lookup replaces the realm's answer when the realm has no user or
		// only a temporary one.
		ZalmerioUser user = info.getRealm().getUser(username,callbackHandler);
		if (user == null || user.isTemporery())
		{
			if (realmValidator != null)
			{
				user = realmValidator.getUser(info.getRealm());
			}
		}
		// Disabled users are rejected with an audit entry, whether they came from the realm or
		// from the validator.
		if (user != null && user.isDisabled())
		{
			AuditManager.getInstance().write(10, null, "LOGIN", "zalmerio login", "SECURITY", String.format("Disabled user %s login attempt rejected", username));
			throw new LoginException(String.format("User %s is disabled", username));
		}
		if (user == null)
		{
			// For an unknown user, a new user is built from the name, taking its display name and
			// groups from the details validator when there is one.
			user = new ZalmerioUser(username);
			if (detailsValidator != null)
			{
				String displayName = detailsValidator.getDisplayName();
				if (displayName != null && displayName.length() > 0)
				{
					user.setDisplayName(displayName);
				}
			}
			if (externalUsersTemp)
			{
				user.setTemporery(true);
				user.setDeletable(false);
			}
			String[] assGroups = detailsValidator == null?null:detailsValidator.getAssociatedGroups();
			// Stays true unless at least one reported group exists in the realm; names the realm
			// doesn't know are dropped. For example, [admins, ghosts] with only admins in the
			// realm adds admins and skips the default group.
			boolean addAllGroup=true;
			if (assGroups != null && assGroups.length > 0)
			{
		    	for (int i=0;i<assGroups.length;i++)
		    	{
		    		ZalmerioGroup group = info.getRealm().getGroup(assGroups[i]);
		    		if (group != null)
		    		{
		    			user.addAssociatedGroup(group);
		    			addAllGroup=false;
		    		}
		    	}
			}
    		AuditManager.getInstance().write(10, null, "LOGIN", "zalmerio login", "SECURITY", "User "+username+" get the following groups "+(assGroups == null?null:java.util.Arrays.asList(assGroups))+" and associate the following groups "+user.getAssociatedGroups());
			if (addAllGroup)
			{
				// With no matching group, this property (default true) decides between rejecting
				// the login and placing the user in the configured default group, or "All" when
				// that property is empty.
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.allowLoginUnknownUsers", true) == false)
				{
		    		AuditManager.getInstance().write(10, null, "LOGIN", "zalmerio login", "SECURITY", "User "+username+" not authorized login");
					throw new LoginException(String.format("User %s is not authorized", username));
				}
				else
				{
					
					String defaultGroup = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.loginUnknownUsersDefaultGroup", "");
					if (defaultGroup == null || defaultGroup.length() == 0)
					{
						defaultGroup="All";
					}
					ZalmerioGroup allGroup = info.getRealm().getGroup(defaultGroup);
					user.addAssociatedGroup(allGroup);
				}
			}
			if (!externalUsersTemp)
			{
			  info.getRealm().addUser(user);
			}
		}
		
    	SecurityPrincipal principal= new SecurityPrincipal(user,validator);
    	// Applications are attached after the principal is built, because attaching needs the
    	// principal to create a UserSecurity.
    	if (isAutoConnectApp())
    	{
    	   setUserApplications(callbackHandler, principal);
    	}
    	return principal;
	}


	/**
	 * associates the user context with all system applications (not for admin users)
	 * @param callbackHandler
	 * @param principal
	 */
	protected void setUserApplications( CallbackHandler callbackHandler, SecurityPrincipal principal) 
	{
		// Returns without changes for admins, for a principal without a user, or when there is no
		// handler; failing to get the request, or a missing request or user context, also ends it
		// without error.
		if (principal.getUser() == null || callbackHandler == null || principal.getUser().isAdmin())
		{
			return;
		}
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		HttpServletRequest request =null;
		UserContext userContext = null;
		try
		{
			callbackHandler.handle(callbacks);
			request=((RequestCallback)callbacks[0]).getRequest();
		}
		catch(Exception e)
		{
			return;
		}
		if (request ==null)
		{
			return;
		}
		userContext=UserEnvironment.getUserContext(request);
		if (userContext == null)
		{
			return;
		}
		// A user already on the context is kept; only a context without a user gets a new
		// UserSecurity for this principal.
		if (userContext.getUser()== null)
		{
			userContext.setUser(new UserSecurity(principal,WebSecurityManager.getInstance(),true));
		}
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();		
		MetaData[] systemMetaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
		if (systemMetaDatas != null && systemMetaDatas.length > 0)
		{
			// System application ids are added to the context's existing include set, so earlier
			// entries remain.
			HashSet set = userContext.getIncludeSet()==null?new HashSet():userContext.getIncludeSet();
			for (int i=0;i<systemMetaDatas.length;i++)
			{
			  set.add(systemMetaDatas[i].getId());
			}
			userContext.setIncludeSet(set);
		}		
	}


	/* (non-Javadoc)
	 * @see zalmerio.eye.jaas.Authenticator#logout()
	 */
	public void logout() throws Exception
	{
		
	}

}
