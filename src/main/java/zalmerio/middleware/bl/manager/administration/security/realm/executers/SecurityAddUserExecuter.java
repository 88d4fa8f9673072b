/*
 * Adds a user to the realm of the security manager singleton as an audited ADD action on users,
 * refusing a name that is already present.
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

public class SecurityAddUserExecuter extends BEExecuter
{
	@NonNull
	protected RealmUserDetailed realmUser;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Add user", AuditActionType.ADD, AuditActionContext.USERS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		// With no security manager instance, nothing is added and no error is set.
		if (securityManager != null)
		{
			// A new entity is built from name and display name only when the lookup by name finds
			// nothing. Otherwise the realm is left unchanged and the error is recorded.
			if (securityManager.getZalmerioRealm().getUser(realmUser.getName()) == null)
			{
				ZalmerioUser zalmerioUser = new ZalmerioUser(realmUser.getName(), realmUser.getDisplayName());
				securityManager.getZalmerioRealm().addUser(zalmerioUser);
			}
			else
				setError("User already exists");

		}
		// Always returns null, so callers learn the outcome only from the error state set above.
		return null;
	}

	/**
	 * Lombok's check on this parameter throws NullPointerException for a null user at
	 * construction.
	 */
	public SecurityAddUserExecuter(@NonNull RealmUserDetailed realmUser)
	{
		this.realmUser = realmUser;
	}
}
