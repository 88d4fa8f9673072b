/*
 * Updates an existing realm user's display name as an audited CHANGE action on users, reporting an
 * error when the name is unknown.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import lombok.NonNull;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;

public class SecurityUpdateUserExecuter extends BEExecuter
{
	@NonNull
	protected RealmUserDetailed realmUser;
	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Update user", AuditActionType.CHANGE, AuditActionContext.USERS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// With no security manager instance, nothing changes and no error is set; the result is
		// null either way.
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		if (securityManager != null)
		{
			// Only a name the realm already holds goes on. This check is all that separates update
			// from the add executer, which makes the same addUser call.
			if(securityManager.getZalmerioRealm().getUser(realmUser.getName()) != null)
			{
				ZalmerioUser zalmerioUser = new ZalmerioUser(realmUser.getName(), realmUser.getDisplayName());
				// A fresh entity is built from the request's name and display name and passed to
				// addUser, just as adding does.
				securityManager.getZalmerioRealm().addUser(zalmerioUser);
			}
			else
				setError("User not found");

		}
		return null;
	}

	/**
	 * Lombok's check throws NullPointerException for a null user at construction.
	 */
	public SecurityUpdateUserExecuter(@NonNull RealmUserDetailed realmUser)
	{
		this.realmUser = realmUser;
	}
}
