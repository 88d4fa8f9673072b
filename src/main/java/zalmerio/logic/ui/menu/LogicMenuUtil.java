/*
 * Builds the MenuData (link, open and close images, slide menu id, popup key) for each kind of
 * node in the workspace and transaction trees. Each method fills a new MenuData from its node's
 * id. The popup key is a quoted pair of menu name and node id. Workspace and session nodes get a
 * Secured suffix on the menu name when the caller asks for it, and workspace, session and runtime
 * nodes whose id is "0" get no popup key.
 */
package zalmerio.logic.ui.menu;

import zalmerio.eye.menu.MenuData;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

public class LogicMenuUtil {

	/**
	 * Public and not final, so reassigning one changes the images of every MenuData built
	 * afterwards.
	 */
	public static String imageWorkspaceRootClose="workspace.gif";
	public static String imageWorkspaceRootOpen="workspace.gif";
	public static String imageWorkspaceClose="workspace.gif";
	public static String imageWorkspaceOpen="workspace.gif";
	public static String imageProjectClose="project.gif";
	public static String imageProjectOpen="project.gif";
	public static String imageProjectRuntime="projectruntime.gif";
	
	/**
	 * Returns the MenuData for the Workspace node.
	 */
	public static MenuData getMenuDataForWorkspaceNode(Workspace node, boolean isSecured){
		MenuData md= new MenuData();
		md.setLink("logic/admin/session/sessionsListView.jsp?workspaceId=" + node.getId());
		md.setImageClose(imageWorkspaceClose);
		md.setImageOpen(imageWorkspaceOpen);
		md.setSlideMenuId("0");
		if(!node.getId().equals("0")){
			String popupKey="workspaceMenu";
			if(isSecured)
				popupKey+="Secured";
			// Example: id 7 with isSecured gives 'workspaceMenuSecured','7'.
			md.setPopupKey("'" + popupKey + "','"+ node.getId() +"'");
		}
		return md;
	}
	
	/**
	 * Returns the MenuData for the root Workspace node.
	 */
	public static MenuData getMenuDataForRootWorkspaceNode(){
		MenuData md= new MenuData();
		md.setLink("logic/admin/workspace/workspacesListView.jsp");
		md.setImageClose(imageWorkspaceRootClose);
		md.setImageOpen(imageWorkspaceRootOpen);
		md.setSlideMenuId("0");
			String popupKey="rootWorkspaceMenu";
			// The root has no id, so the second argument is an empty quoted string.
			md.setPopupKey("'" + popupKey + "',''");
		return md;
	}
	
	/**
	 * Returns the MenuData for the DataSession node.
	 */
	public static MenuData getMenuDataForSessionNode(DataSession node, boolean isSecured){
		MenuData md= new MenuData();
		md.setLink("logic/admin/session/sessionView.jsp?sessionId=" + node.getId());
		md.setImageClose(imageProjectClose);
		md.setImageOpen(imageProjectOpen);
		md.setSlideMenuId("0");
		if(!node.getId().equals("0")){
			String popupKey="sessionMenu";
			if(isSecured)
				popupKey+="Secured";
			md.setPopupKey("'" + popupKey + "','"+ node.getId() +"'");
		}
		return md;
	}
	
	
	
	/**
	 * Returns the MenuData for the DataSessionRuntime node.
	 */
	public static MenuData getMenuDataForSessionRuntimeNode(DataSessionRuntime node){
		MenuData md= new MenuData();
		md.setLink("logic/online/sessionViewAction.jsp?sessionRuntimeId=" + node.getId());
		md.setImageClose(imageProjectRuntime);
		md.setImageOpen(imageProjectRuntime);
		md.setSlideMenuId("0");
		if(!node.getId().equals("0")){
			// Runtime nodes have no secured variant of their menu.
			md.setPopupKey("'sessionRuntimeMenu','"+ node.getId() +"'");
		}
		return md;
	}
	
	/**
	 * Returns the MenuData for the transaction node.
	 */
	public static MenuData getMenuDataForTransactionNode(TransactionParadigm node){
		MenuData md= new MenuData();
		md.setLink("logic/online/TransView.jsp?tranId=" + node.getId());
		// Transaction nodes reuse the workspace root images.
		md.setImageClose(imageWorkspaceRootClose);
		md.setImageOpen(imageWorkspaceRootOpen);
		md.setSlideMenuId("0");
			md.setPopupKey("'transactionMenu','"+ node.getId() +"'");
		return md;
	}
	
	/**
	 * Points at the transaction log view for the paradigm and sets no popup key, so no context
	 * menu is offered.
	 */
	public static MenuData getOLAPMenuDataForTransactionNode(TransactionParadigm node){
		MenuData md= new MenuData();
		md.setLink("logic/online/translogviewAction.jsp?transParadigmId=" + node.getId());
		md.setImageClose(imageWorkspaceRootClose);
		md.setImageOpen(imageWorkspaceRootOpen);
		md.setSlideMenuId("0");
		return md;
	}
	
	/**
	 * Returns the MenuData for the root Transaction node.
	 */
	public static MenuData getMenuDataForRootTransactionNode(){
		MenuData md= new MenuData();
		md.setLink("logic/online/TransTypeView.jsp");
		md.setImageClose(imageWorkspaceRootClose);
		md.setImageOpen(imageWorkspaceRootOpen);
		md.setSlideMenuId("0");
			// Like the workspace root, the second argument is empty because the root has no id.
			md.setPopupKey("'rootTRansactionMenu',''");
		return md;
	}
}
