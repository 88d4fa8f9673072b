/*
 * Applies an edited app tag and returns its reloaded state. editData passes the tag with the user
 * context to the handler, and only if that succeeds does it read the tag back by ID with userData;
 * otherwise it returns null.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.EditBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;

public class AppTagsEditBEExecuter extends EditBEExecuter {


	protected AppTagMetaData appTag;
	
	@Override
	public AuditMessage getAuditMessage(){
		// appTag must be set before this runs, since its ID is read here.
		return new AuditMessage("Edit app tag: "+appTag.getId(), AuditActionType.CHANGE, AuditActionContext.APP_TAGS);
	}
	 
	@Override
	protected Object editData() throws Exception {
		AppTagsHandler handler = new AppTagsHandler();
		if(handler.editAppTag(this.getUserContext(),appTag))
			return handler.getAppTag(this.userData,appTag.getId());
		else
			return null;
	}

	public AppTagMetaData getAppTag() {
		return appTag;
	}

	public void setAppTag(AppTagMetaData appTag) {
		this.appTag = appTag;
	}	


}
