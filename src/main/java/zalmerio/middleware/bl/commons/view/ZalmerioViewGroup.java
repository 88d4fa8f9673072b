package zalmerio.middleware.bl.commons.view;

import java.util.ArrayList;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/**
 * Lets several views be returned where one ZalmerioView is expected.
 */
public class ZalmerioViewGroup extends ArrayList<ZalmerioView> implements ZalmerioView {
	private static final long serialVersionUID = -5993497219058356311L;
}
