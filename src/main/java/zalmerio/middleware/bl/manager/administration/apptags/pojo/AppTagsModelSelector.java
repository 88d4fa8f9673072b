/*
 * Looks up the IDs of objects of one type grouped under one app tag: getSelectedIds creates a new
 * AppTagsHandler on each call and passes it the current appTagId and objectTYpe, so changing
 * either field changes the next lookup.
 */
package zalmerio.middleware.bl.manager.administration.apptags.pojo;

import java.util.Set;

import zalmerio.middleware.bl.commons.data.DataModelSelector;
import zalmerio.middleware.bl.manager.administration.apptags.AppTagsHandler;

public class AppTagsModelSelector implements DataModelSelector {

	/**
	 * Both fields start null with the no-argument constructor and are passed on unchecked.
	 */
	protected String appTagId=null;
	protected String objectTYpe=null;

	public AppTagsModelSelector() {
		super();
	}

	public AppTagsModelSelector(String appTagId, String objectTYpe) {
		super();
		this.appTagId = appTagId;
		this.objectTYpe = objectTYpe;
	}

	@Override
	public Set<String> getSelectedIds() {
		AppTagsHandler appTagHandler = new AppTagsHandler();
		return appTagHandler.getSelectedIds(this.getAppTagId(), this.getObjectTYpe());
	}

	public String getAppTagId() {
		return appTagId;
	}

	public void setAppTagId(String appTagId) {
		this.appTagId = appTagId;
	}

	public String getObjectTYpe() {
		return objectTYpe;
	}

	public void setObjectTYpe(String objectTYpe) {
		this.objectTYpe = objectTYpe;
	}
}
