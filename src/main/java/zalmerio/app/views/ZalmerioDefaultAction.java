/*
 * Does nothing on init and returns its forward view's view, or null when no forward view is set.
 */
package zalmerio.app.views;

import zalmerio.app.common.ZalmerioView;

/**
 * Default Action
 * 
 */
public class ZalmerioDefaultAction extends ZalmerioView {


	public void init() {
	}


	public ZalmerioView getView() {
		return forwardView == null ? null : forwardView.getView();
	}

}
