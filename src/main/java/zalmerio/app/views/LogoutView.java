/*
 * Logs the current user out on init, then sets the controller's top view to "login"; a failed
 * logout is printed and still redirects.
 */
package zalmerio.app.views;

import zalmerio.app.common.ZalmerioView;
import zalmerio.eye.security.ApplicationSecurityManager;

/**
 * LogoutView.java
 * 
 * Represents logout controller
 */
public class LogoutView extends ZalmerioView {


	public void init() {
		try {
			ApplicationSecurityManager.getInstance().logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		controller.setTopView("login");
	}

	/*
	 *  (non-Javadoc)
	 * @see zalmerio.app.common.ZalmerioView#getView()
	 */
	public ZalmerioView getView() {
		return null;
	}


}
