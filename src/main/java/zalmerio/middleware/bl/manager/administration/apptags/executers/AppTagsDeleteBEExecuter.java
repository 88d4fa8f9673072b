/*
 * Deletes a batch of app tags with one handler call per ID, optionally removing their relations.
 * It writes an audit line for each delete made while every call so far has succeeded.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import java.util.Arrays;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.executers.DeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;

public class AppTagsDeleteBEExecuter extends DeleteBEExecuter {

	private String[] appTagIds;
	private boolean removeChilds = false;

	@Override
	public AuditMessage getAuditMessage(){
		// One summary message covers the whole batch, listing every requested ID and the
		// removeChilds flag.
		return new AuditMessage("Delete app tags: "+Arrays.toString(this.appTagIds)+"remove relations: "+removeChilds, AuditActionType.DELETE, AuditActionContext.APP_TAGS);
	}
	@Override
	protected Object deleteData() throws Exception {
		AppTagsHandler handler = new AppTagsHandler();
		boolean result=true;
		// A null ID array deletes nothing and returns true.
		if(appTagIds!=null){
			for (String appTagId : appTagIds) {
				// The &= still calls deleteAppTag for every ID, but once a call returns false the
				// result stays false, so later IDs are deleted without an audit line; for IDs a,
				// b, c with b failing, only a is audited.
				result &= handler.deleteAppTag(userData,appTagId,removeChilds);
				if(result)
					AuditWriter.audit(this.getUserContext(), "Delete Ap Tag: "+appTagId, AuditActionType.DELETE);
			}
		}
		return result;
	}
	public String[] getAppTagIds() {
		return appTagIds;
	}
	public void setAppTagIds(String[] appTagIds) {
		this.appTagIds = appTagIds;
	}
	public boolean isRemoveChilds() {
		return removeChilds;
	}
	public void setRemoveChilds(boolean removeChilds) {
		this.removeChilds = removeChilds;
	}



}
