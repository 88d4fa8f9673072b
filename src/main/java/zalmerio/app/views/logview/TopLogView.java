/*
 * Top-level container that reads the "file" general property, opens the quick-log page for that
 * path through the controller and hosts the resulting view in its centre. Links aimed at the "top"
 * target go back to the controller, while views swapped in replace all current content.
 */
package zalmerio.app.views.logview;

import java.awt.BorderLayout;

import javax.swing.JMenuBar;

import zalmerio.app.common.ZalmerioTopView;
import zalmerio.app.common.ZalmerioView;

public class TopLogView extends ZalmerioTopView{
	public static final String FILE_PROPERTY = "file";

	public JMenuBar createMenuBar() {
		return null;
	}

	public void init(){
		setLayout(new BorderLayout());
		// get the path parm from the generalProperties
		String filePath = controller.getGeneralProperty(FILE_PROPERTY);
		if (filePath == null || filePath.trim().length() == 0) {
			sendForward("root");
		}
		else {
			filePath = filePath.trim();
		}
		addHistory("root","top",null);
	
		String link = "/logeye/quicklog/quickLogAction.jsp?TEMP_OBJ=true&LOG_FULL_PATH="+filePath;
		ZalmerioView view = controller.getZalmerioView(link);
		if (view != null)
			setView(view);
	}
	
	public void redirectView(String target,String link){
		if (target != null && target.equals("top"))
			controller.setTopView(link);
		else
			super.redirectView(target,link);
	}
	
	public void redirectView(String target,ZalmerioView newView){
		if (newView != null){
			// Clearing first keeps a single view in the centre slot; revalidate and repaint make
			// the swap visible.
			removeAll();
			setView(newView);
			revalidate();
			repaint();
		}
	}
	
	protected void setView(ZalmerioView view){
		// The hosted view is given an empty target before it is added and recorded in history.
		view.setTargetView("");
			add(view,BorderLayout.CENTER);
			addHistory(view);
	}
	
}
