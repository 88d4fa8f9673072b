/*
 * Looks up one realm user by name and returns it converted to RealmUserDetailed, as an audited
 * VIEW action on users.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import lombok.NonNull;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.SecurityHandler;

public class SecurityUserViewExecuter extends BEExecuter
{
	@NonNull
	private String username;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View user", AuditActionType.VIEW , AuditActionContext.USERS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		// With no security manager instance, the result is null and no error is set.
		if (securityManager != null)
		{
			ZalmerioUser zalmerioUser = securityManager.getZalmerioRealm().getUser(username);
			// A found user is converted by a handler built with detailed set to true. A missing
			// user sets the error and falls through to return null.
			if(zalmerioUser != null)
				return new SecurityHandler(true).convertZalmerioUser(zalmerioUser);
			else
				setError("not found");
		}
		return null;
	}

	/**
	 * Lombok's check throws NullPointerException for a null name.
	 */
	public SecurityUserViewExecuter(@NonNull String username)
	{
		this.username = username;
	}
}
