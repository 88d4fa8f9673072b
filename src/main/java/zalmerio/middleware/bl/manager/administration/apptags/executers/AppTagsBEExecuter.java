/*
 * Fetches one app tag for the current user: the caller sets appTagId, and executeProcess hands it,
 * with the inherited userData, to a fresh AppTagsHandler and returns the AppTagMetaData it yields.
 */
package zalmerio.middleware.bl.manager.administration.apptags.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;

public class AppTagsBEExecuter extends BEExecuter{
	
	/**
	 * Stays null unless setAppTagId is called before the executer runs.
	 */
	String appTagId;

	@Override
	protected Object executeProcess() throws Exception {
		AppTagMetaData result = null;
		AppTagsHandler handler = new AppTagsHandler();
		result = handler.getAppTag(this.userData,this.appTagId);
		return result;
	}

	public String getAppTagId() {
		return appTagId;
	}

	public void setAppTagId(String appTagId) {
		this.appTagId = appTagId;
	}
}
