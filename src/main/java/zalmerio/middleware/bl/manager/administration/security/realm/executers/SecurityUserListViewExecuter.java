/*
 * Lists every user in the realm of the security manager singleton for a list view, as an audited
 * VIEW action. Each user is converted through SecurityHandler, which is built with this executer's
 * detailed flag.
 */
package zalmerio.middleware.bl.manager.administration.security.realm.executers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.SecurityHandler;

public class SecurityUserListViewExecuter extends ListViewBEExecuter
{
	/**
	 * Passed unchanged to the SecurityHandler that getListModel creates.
	 */
	private final boolean detailed;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View users list", AuditActionType.VIEW , AuditActionContext.USERS);
	}

	@Override
	protected List<Object> getListModel() throws Exception
	{
		// The list starts empty, so a missing security manager yields an empty list rather than
		// null.
		List<Object> users = new ArrayList<>();
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		if (securityManager != null)
		{	Collection<ZalmerioUser> zalmerioUsers = securityManager.getZalmerioRealm().getUsers();
			// The converted users are copied in with addAll because a List of RealmUserDetailed
			// cannot be returned as a List of Object under Java generics.
			users.addAll(new SecurityHandler(detailed).convertZalmerioUsers(zalmerioUsers));
		}
		return users;
	}

	public SecurityUserListViewExecuter(boolean detailed)
	{
		this.detailed = detailed;
	}
}
