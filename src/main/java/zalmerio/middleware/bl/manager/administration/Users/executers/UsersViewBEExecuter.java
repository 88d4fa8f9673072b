/*
 * Lists the current user's users and groups for the list view: getListModel takes the models from
 * UsersHandler.buildModel and passes them through the inherited convert, and the audit entry
 * records a VIEW in the users context.
 */
package zalmerio.middleware.bl.manager.administration.Users.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Users.UsersHandler;

public class UsersViewBEExecuter extends ListViewBEExecuter {

	private String filterType=null;

	@Override
	public AuditMessage getAuditMessage() {
		getUserContext();
		return new AuditMessage("View users list", AuditActionType.VIEW, AuditActionContext.USERS);
	}

	@Override
	protected List<Object> getListModel() throws Exception {
		UsersHandler handler = new UsersHandler();
		List list = convert(handler.buildModel(userData), new Object());
		return list;
	}

	public void setFilterType(String filterType) {
		this.filterType=filterType;
	}

}
