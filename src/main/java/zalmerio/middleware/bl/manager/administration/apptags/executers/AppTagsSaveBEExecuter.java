/*
 * Adds a new app tag: saveData hands the set AppTagMetaData and the user context to a fresh
 * handler, writes an audit entry naming the tag's ID, then returns whatever addAppTag returned.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.executers.SaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;

public class AppTagsSaveBEExecuter  extends SaveBEExecuter{
  
	AppTagMetaData appTag;
	
	@Override
	public AuditMessage getAuditMessage(){
		// appTag must be set before this is called, since its ID is read here.
		return new AuditMessage("Add app tag: "+appTag.getId(), AuditActionType.ADD, AuditActionContext.APP_TAGS);
	}

	@Override
	protected Object saveData() throws Exception {
		AppTagsHandler handler = new AppTagsHandler();
		Object result = handler.addAppTag(appTag,this.getUserContext());
		// This runs only once addAppTag has returned without throwing, whatever value it returned;
		// an exception skips the audit entry.
		AuditWriter.audit(this.getUserContext(), "Update app tag: "+appTag.getId(), AuditActionType.CHANGE);
		return result;
	}

	public AppTagMetaData getAppTag() {
		return appTag;
	}

	public void setAppTag(AppTagMetaData appTag) {
		this.appTag = appTag;
	}
}
