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

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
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

/**
 * 
 * The default class performs the following things:
 *   1. Validate that the credentials are correct
 *   2. Create the user if necessary
 *   3. Associate the user with its groups
 *
 */

public class ZalmerioLogin implements Authenticator{
	protected String loginContextName;
	protected SecurityInfo info;
	protected Validator validator;
	protected boolean externalUsersTemp = true;// Users that are not in DB will become temporary user;
	protected boolean autoConnectApp = false;// Users that successfully logged in , will be connected to all applications (this will avoid the need to do connection again)

	
	public void setLoginContext(String loginContextName) {
		this.loginContextName = loginContextName;		
	}

	public void setSecurityInfo(SecurityInfo info) {
		this.info = info;		
	}
	public void setValidator(Validator validator) {
		this.validator = validator;		
	}
	public void setExternalUsersTemp(boolean externalUsersTemp) {
		this.externalUsersTemp = externalUsersTemp;		
	}
	
	public boolean isAutoConnectApp() {
		return autoConnectApp;
	}

	public void setAutoConnectApp(boolean autoConnectApp) {
		this.autoConnectApp = autoConnectApp;
	}

	/**
	 * Returns null on missing info, missing realm or failed validation; throws LoginException when
	 * the callbacks cannot be handled.
	 */
	public SecurityPrincipal authenticate(CallbackHandler callbackHandler) throws Exception {
		
		if(info == null){
			// Audit
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"no info exists");	 	
			return null;
		}
		if(info.getRealm() == null){
			// Audit
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,"no realm available");	 	
			return null;
		}
		
		if (callbackHandler == null)
		    throw new LoginException("No CallbackHandler specified");

		Callback callbacks[] = new Callback[1];
		// The name is read before validation so the same handler can then be passed to the
		// validator.
		callbacks[0] = new NameCallback("Username: ");
		String username  = null;
		try {
			callbackHandler.handle(callbacks);
			username = ((NameCallback)callbacks[0]).getName();
		}catch (IOException ioe) {
			throw new LoginException(ioe.toString());
		}catch (UnsupportedCallbackException uce) {
			throw new LoginException(uce.toString());
		}
		
		if(validator != null && !validator.validate(callbackHandler))
			return null;
		
			
		DetailsValidator detailsValidator = null;
		RealmValidator realmValidator = null;
		
		if(validator != null){

			if(validator instanceof RealmValidator)
				realmValidator = (RealmValidator)validator;
		
			if(validator instanceof DetailsValidator)
				detailsValidator = (DetailsValidator)validator;
		}
		

		// A validator that resolves identity itself, such as a token-based one, may supply the
		// name when the callback gave none.
		if(detailsValidator != null && (username == null || username.length() == 0))
			// Get the username from the validator
			username = detailsValidator.getUserName();
		
		// Search the user in local realm
		ZalmerioUser user = info.getRealm().getUser(username, callbackHandler);

		// Temporary local users are looked up again through the realm validator so external data
		// can replace them.
		if(user == null || user.isTemporery()){
			if(realmValidator != null){
				// Get the user from the realm
				user = realmValidator.getUser(info.getRealm());
			}
		}


		if(user == null){
			user = new ZalmerioUser(username);		
			
			if(detailsValidator != null){
				// set the display name  if exists
				String displayName = detailsValidator.getDisplayName();
				if(displayName != null && displayName.length() > 0)
					user.setDisplayName(displayName);
			}

			// Temporary users are neither deletable nor added to the realm, so they exist only for
			// this login.
			if(externalUsersTemp){
				user.setTemporery(true);
				// Users that will become temporary users will not be deletable
				user.setDeletable(false);
			}

			// Set the group in the user
			String assGroups[] = detailsValidator == null? null : detailsValidator.getAssociatedGroups();
			boolean addAllGroup = true;
			if(assGroups != null && assGroups.length > 0){
				for(int i = 0; i < assGroups.length; i++){
					ZalmerioGroup group = info.getRealm().getGroup(assGroups[i]);
					if(group != null){
						user.addAssociatedGroup(group);
						// Only groups that exist in the realm count; if none match the user falls
						// back to the All group.
						addAllGroup = false;
					}
				}
			}
			// Audit
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,null,"LOGIN","zalmerio login","SECURITY","User "+ username + " get the following groups " + (assGroups == null? null:Arrays.asList(assGroups) )+ " and associate the following groups " + user.getAssociatedGroups());
			// Associate with All group if no other group was associated
			 if(addAllGroup){
				 ZalmerioGroup allGroup = info.getRealm().getGroup("All");
				 user.addAssociatedGroup(allGroup);
			 }			
			// Add user to this realm
			if(!externalUsersTemp){
				// Add the user to the realm (only in case save the user in db)
				info.getRealm().addUser(user);
			}
			
			
		}
		
		//TODO: add the groups that were push from the authenticator
		SecurityPrincipal principal = new SecurityPrincipal( user, validator);
		
		
		if(isAutoConnectApp())
			setUserApplications(callbackHandler,principal);
		
		return principal;
	}

	protected void setUserApplications(CallbackHandler callbackHandler, SecurityPrincipal principal) {
		// Admins are skipped, as are missing users or handlers.
		if(principal.getUser() == null || callbackHandler == null || principal.getUser().isAdmin())
			return;
		
		Callback callbacks[] = new Callback[1];
		callbacks[0] = new RequestCallback();
		
		HttpServletRequest request = null;
		UserContext userContext = null;
		try {
			callbackHandler.handle(callbacks);
			request = ((RequestCallback)callbacks[0]).getRequest();
		}catch (Exception e) {
			// failed to get the request
			return;
		}
		
		if(request == null)
			return;
		
		userContext = UserEnvironment.getUserContext(request);
		
		if(userContext == null)
			return;
		
		if(userContext.getUser() == null)
			userContext.setUser(new UserSecurity(principal,WebSecurityManager.getInstance(),true));
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData apps[] = metaDataMgr.getAllSystemMetaDatas(userContext);
		
		if(apps != null && apps.length > 0){
			// Application ids are added to any existing include set rather than replacing it.
			HashSet includeSet = (userContext.getIncludeSet() == null? new HashSet(): userContext.getIncludeSet());
			
			for(int i = 0; i < apps.length; i++)
				includeSet.add(apps[i].getId());
			
			userContext.setIncludeSet(includeSet);
		}
		
		
		
		
	}
	
	public void logout() throws Exception {
		// Empty
	}

	
	
	
}
