/*
 * Shows an "Operation Error" page listing the messages of the ErrorModel stored under "ERROR_OBJ".
 * It looks in the view's attributes first, then in the global attributes. It offers a cancel link
 * to the portal and an ok link to goHistory. When the top view is a ZalmerioRootView, it records
 * that view's current main view so goHistory can return there.
 */
package zalmerio.app.views.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.common.ZalmerioView;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.ZalmerioRootView;
import zalmerio.eye.error.ErrorModel;

public class ErrorPageView extends ZalmerioDefaultView{

	protected ZalmerioView lastView;
	
	public ErrorPageView() {
		super();
	}

	protected JPanel createView() {
		
		if (controller != null) {
			if(controller.getTopView() instanceof ZalmerioRootView){
				ZalmerioRootView rootView = (ZalmerioRootView)controller.getTopView();
				lastView = rootView.getMainView();
			}
		}
		setHeaderTitle("Operation Error");
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		ErrorModel ermod = (ErrorModel)getAttribute("ERROR_OBJ");
		if (ermod == null)
			ermod = (ErrorModel)getGlobalAttribute("ERROR_OBJ");
		// With no error model the array is empty and only the header is shown.
		String[] errors = ermod == null ? new String[0] : ermod.getErrors();
		JLabel lbl;
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gb);

		JLabel headerLbl = manager.createHeaderLabel("The following errors occured");
		headerLbl.setHorizontalAlignment(SwingConstants.LEFT);
		c.insets = new Insets(10, 30, 20, 20);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1.0;
		// The last row gets weighty 1 so the rows stay at the top; with no errors that row is the
		// header. For 3 errors, rows 1 to 3 all use top inset 0 and bottom inset 10, because the
		// same Insets object is changed at i == 0, and row 3 gets weighty 1.
		c.weighty = errors.length == 0 ? 1.0 : 0.0;

		gb.setConstraints(headerLbl, c);
		panel.add(headerLbl);
		for (int i = 0; i < errors.length; i++) {
			lbl = manager.createLabel("- " + errors[i]);
			c.gridy = i + 1;
			if(i == 0) {
				c.insets.bottom = 10;
				c.insets.top = 0;
			}
			if(i == errors.length - 1)
				c.weighty = 1.0;
			gb.setConstraints(lbl, c);
			panel.add(lbl);
		}
		
		manager.createLinkLabel("cancel", null);
		manager.createLinkLabel("ok" , null);
		String[] names = new String[]{"cancel", "ok"};
		String[] links = new String[]{"/logeye/logEyePortal.jsp", "javascript:goHistory()"};
		LinkLabel[] linksLabels = createLinks(names, links);
		return createViewPanelWithLinks(panel, linksLabels);
	}
	
	/**
	 * With a recorded view, this steps the top view's history back one and redirects to that view;
	 * otherwise it goes back one step in the controller's history.
	 */
	public void goHistory()  {
		if(lastView != null) {
			if(controller.getTopView() != null)
				controller.getTopView().goHistory(-1, false);
			redirectView(lastView);
		} else {
			controller.goHistory(-1);
		}
	}

}
