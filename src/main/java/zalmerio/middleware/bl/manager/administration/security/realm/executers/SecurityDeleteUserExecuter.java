/*
 * Removes a user, by name, from the realm of the security manager singleton as an audited DELETE
 * action on users.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import lombok.NonNull;

import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SecurityDeleteUserExecuter extends BEExecuter
{
	@NonNull
	private String username;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Delete user",  AuditActionType.DELETE, AuditActionContext.USERS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		// With no security manager instance, nothing is removed and no error is set.
		if (securityManager != null)
		{
			// No existence check is made here, unlike the add and update executers, so what
			// happens for an unknown name depends on removeUser.
			securityManager.getZalmerioRealm().removeUser(username);
		}
		return null;
	}

	/**
	 * Lombok's check throws NullPointerException for a null name.
	 */
	public SecurityDeleteUserExecuter(@NonNull String username)
	{
		this.username = username;
	}
}
