/*
 * Carries the inputs items use while rendering: the main selection read by shouldDisplay and
 * HtmlOption, the user context, and the previous request whose items updateValue copies values
 * from.
 */
package zalmerio.eye.util.ui.html;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.portal.UserPortalLbmRequest;

public class HtmlDisplayItemRepresentationRequest {

	/**
	 * Null or empty turns off dependency filtering in shouldDisplay.
	 */
	protected String mainSelection;
	protected UserContext userContext;
	protected UserPortalLbmRequest lastUserPortalLbmRequest;
	
	
	public HtmlDisplayItemRepresentationRequest() {
		super();
	}


	public String getMainSelection() {
		return mainSelection;
	}


	public void setMainSelection(String mainSelection) {
		this.mainSelection = mainSelection;
	}


	public UserContext getUserContext() {
		return userContext;
	}


	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}


	public UserPortalLbmRequest getLastUserPortalLbmRequest() {
		return lastUserPortalLbmRequest;
	}


	public void setLastUserPortalLbmRequest(
			UserPortalLbmRequest lastUserPortalLbmRequest) {
		this.lastUserPortalLbmRequest = lastUserPortalLbmRequest;
	}

}
