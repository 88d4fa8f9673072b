/*
 * Builds the list model of app tags for the viewing user, passing the inherited userData and the
 * optional filterId to a fresh handler and returning its ListDataModel.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;

public class AppTagsViewBEExecuter extends ViewBEExecuter{

	/**
	 * Stays null unless setFilterId is called, and is passed to buildModel as it stands.
	 */
	private String filterId;
	
	@Override
	public AuditMessage getAuditMessage(){
		return new AuditMessage("View app tags", AuditActionType.VIEW, AuditActionContext.APP_TAGS);
	}
	 
	@Override
	protected Object buildModel() throws Exception {
		AppTagsHandler handler = new AppTagsHandler();
		ListDataModel result = handler.buildModel(this.userData, this.filterId);
		return result;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

}
