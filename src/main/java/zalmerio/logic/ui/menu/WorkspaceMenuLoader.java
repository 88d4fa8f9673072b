/*
 * Builds the Workspaces branch of the menu tree from the control manager's workspaces, their data
 * sessions, and each session's runtimes. Visibility checks on the user context decide which
 * workspaces and sessions appear. Editability decides whether their popup menus use the secured
 * variant. The ids of sessions expanded in the tree are kept per user environment in a HashSet
 * stored as a global attribute, created on first use, and only those sessions get runtime
 * children. Runtime nodes are labelled with their start or creation time, formatted by a pattern
 * read from configuration.
 */
package zalmerio.logic.ui.menu;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashSet;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.menu.MutableCreator;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.RootWorkspace;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.util.LogicUserContext;

public class WorkspaceMenuLoader implements MutableCreator {

	/**
	 * Pattern comes from the htmlInputDateFormat property, defaulting to MM/dd/yyyy HH:mm:ss, and
	 * is fixed when the loader is created.
	 */
	SimpleDateFormat dateFormat= new SimpleDateFormat(Configuration.getInstance().getPropertiesManager()
			.getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));

	/**
	 * Global attribute key for the set of session ids that are open in the tree.
	 */
	public static final String TREE_DATA_SESSIONS="treeDataSession";
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity)
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
		return creatMutableNodeFromElement(elem,user,null);
	}
	
	/* (non-Javadoc)
     * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity, zalmerio.eye.site.UserEnvironment)
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
    	UserContext userContext;
		
        // Without an environment, a bare context is built from the user so visibility checks still
        // run.
        if(env!=null){
			userContext=env.getUserContext();
		}else {
			userContext = new UserContext();
			userContext.setUser(user);
		}

		
		 
		MenuData md= LogicMenuUtil.getMenuDataForRootWorkspaceNode();
		
		
		ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Workspaces",md.getLink(),
				md.getSlideMenuId(),"workspaces",md.getImageOpen(),md.getImageClose(),md.getPopupKey());
		
		
		
		 
		
		
		CtrlMgr ctrlMgr=ConfigMgr.getInstance().getCtrlMgr();
		// A missing control manager or a null list yields an empty root node instead of failing.
		Workspace[] workspaces=ctrlMgr==null ? null:ctrlMgr.getWorkspaces();
		if(workspaces==null){
			workspaces=new Workspace[0];
		}
		
		for(int i=0;i<workspaces.length;i++){
			// a hidden workspace still shows its visible sessions directly under the root
			if(userContext != null && !LogicUserContext.isWorkspaceVisible(userContext,workspaces[i])){
				addSessionNodesFromWorkspace(ctrlMgr, workspaces[i], userContext, mnode, env);
				continue;
			}
			ODefaultMutableTreeNode n = createFromWorkspace(ctrlMgr,workspaces[i],userContext,env);
			mnode.add(n);
		}
		
		
        return mnode;
    }
	
	/**
	 * Builds a standalone root whose name and id are both Workspaces, giving node id
	 * Workspace_Workspaces. Unlike creatMutableNodeFromElement, hidden workspaces are dropped
	 * along with their sessions, and the workspace list is requested for the user context.
	 */
	public ODefaultMutableTreeNode createRootWorkspace(CtrlMgr ctrlMgr,UserContext userContext,UserEnvironment env) {
		if(ctrlMgr==null){
			ctrlMgr=ConfigMgr.getInstance().getCtrlMgr();
		}

		RootWorkspace rootWorkspace=new RootWorkspace();
		rootWorkspace.setName("Workspaces");
		rootWorkspace.setId("Workspaces");
		Workspace[] workspaces=ctrlMgr.getWorkspaces(userContext);
		
		ODefaultMutableTreeNode mnode =null;
		// False means the root never gets the secured popup; its id is not "0", so it does get a
		// popup key.
		MenuData md= LogicMenuUtil.getMenuDataForWorkspaceNode(rootWorkspace,false);
		String link=md.getLink();
		String imageOpen=md.getImageOpen();
		String imageClose=md.getImageClose();
		
		
		mnode = new ODefaultMutableTreeNode(rootWorkspace.getName(), link,"","Workspace_"+rootWorkspace.getId(),imageOpen,imageClose, md.getPopupKey());
		
		
		for(int i=0;i<workspaces.length;i++){
			if(userContext!=null && !LogicUserContext.isWorkspaceVisible(userContext,workspaces[i])){
				continue;
			}
			ODefaultMutableTreeNode n = createFromWorkspace(ctrlMgr,workspaces[i],userContext,env);
			mnode.add(n);
		}
		
		
		
		return mnode;
	}
	
	public ODefaultMutableTreeNode createFromWorkspace(CtrlMgr ctrlMgr,Workspace node,UserContext userContext,UserEnvironment env) {
		if(ctrlMgr==null){
			ctrlMgr=ConfigMgr.getInstance().getCtrlMgr();
		}
		
		ODefaultMutableTreeNode mnode =null;
		// A workspace the user cannot edit gets the secured popup menu.
		MenuData md= LogicMenuUtil.getMenuDataForWorkspaceNode(node,!LogicUserContext.isWorkspaceEditable(userContext,node));
		String link=md.getLink();
		String imageOpen=md.getImageOpen();
		String imageClose=md.getImageClose();
		
		
		mnode = new ODefaultMutableTreeNode(node.getName(), link,"",node.getId(),imageOpen,imageClose, md.getPopupKey());
		
		mnode.setType("Workspace");
		
		// A null session list is treated as empty; only sessions visible to the user become
		// children.
		DataSession[] sessions=ctrlMgr.getDataSessionsByWorkspace(node.getId());
		if(sessions==null){
			sessions=new DataSession[0];
		}
		
		for(int i=0;i<sessions.length;i++){
			if(userContext!=null && !LogicUserContext.isDataSessionVisible(userContext,sessions[i])){
				continue;
			}
			ODefaultMutableTreeNode n = createFromSession(ctrlMgr,sessions[i],userContext,env);
			mnode.add(n);
		}
		
		
		return mnode;
	}
	
	public ODefaultMutableTreeNode createFromSession(CtrlMgr ctrlMgr,DataSession node,UserContext userContext,UserEnvironment env) {
		if(ctrlMgr==null){
			ctrlMgr=ConfigMgr.getInstance().getCtrlMgr();
		}
		
		ODefaultMutableTreeNode mnode =null;
		MenuData md= LogicMenuUtil.getMenuDataForSessionNode(node,!LogicUserContext.isDataSessionEditable(userContext,node));
		
		// The session with id "0" is the online session, and all its runtime nodes are labelled
		// transactions.
		boolean isOnline=node.getId().equals("0");
		
		// The set lives in the environment, so open state persists between tree builds for the
		// same user; with no environment nothing is expanded.
		HashSet treeSessionRuntimes=env!=null ? (HashSet)env.getGlobalAttribute(TREE_DATA_SESSIONS) : null;
		if(env!=null && treeSessionRuntimes==null){
			treeSessionRuntimes=new HashSet();
			env.setGlobalAttribute(TREE_DATA_SESSIONS,treeSessionRuntimes);
		}
		
		String link=md.getLink();
		String imageOpen=md.getImageOpen();
		String imageClose=md.getImageClose();
		
		
		mnode = new ODefaultMutableTreeNode(node.getName(), link,"",node.getId(),imageOpen,imageClose, md.getPopupKey());
		
		mnode.setType("DataSession");
		
		
		// only sessions that are open in the tree get their runtime children
		boolean addChildren=true;
		if(treeSessionRuntimes!=null && treeSessionRuntimes.contains(node.getId())){
			addChildren=true;
			mnode.setIsOpen(true);
		}else {
			addChildren=false;
		}
		
		
		
		// setHasChildren is set even when the children are not added, so the client can still show
		// an expander. A null result is treated as having no runtimes.
		DataSessionRuntime[] sessions=ctrlMgr.getDataSessionRuntimeForSessionPgm(node.getId());
		if(sessions!=null && sessions.length>0)
			mnode.setHasChildren(true);
		
		if(addChildren && sessions!=null){
			for(int i=0;i<sessions.length;i++){
				ODefaultMutableTreeNode n = createFromSessionRuntime(ctrlMgr,sessions[i],userContext,isOnline);
				mnode.add(n);
			}
		}
		
		
		return mnode;
	}
	
	protected ODefaultMutableTreeNode createFromSessionRuntime(CtrlMgr ctrlMgr,DataSessionRuntime node,UserContext userContext,boolean isOnline) {
		ODefaultMutableTreeNode mnode =null;
		MenuData md= LogicMenuUtil.getMenuDataForSessionRuntimeNode(node);
		String link=md.getLink();
		String imageOpen=md.getImageOpen();
		String imageClose=md.getImageClose();
		
		
		// A runtime not yet started falls back to its creation time and gets a trailing *, so it
		// reads as the formatted creation time followed by *.
		long time=node.getStartTime()!=0 ? node.getStartTime() : node.getCreatedTime();
		Date startTime=new Date(time);
		String name=dateFormat.format(startTime);
		
		if(node.getStartTime()==0)
			name+="*";
		
		if(isOnline){
			name="transactions";
		}
		
		mnode = new ODefaultMutableTreeNode(name, link,"",node.getId(),imageOpen,imageClose, md.getPopupKey());
		
		mnode.setType("SessionRuntime");
		
		return mnode;
	}
	
	/**
	 * Places a hidden workspace's visible sessions directly under the given parent, so they stay
	 * reachable without the workspace node.
	 */
	protected void addSessionNodesFromWorkspace(CtrlMgr ctrlMgr,Workspace node,UserContext userContext,ODefaultMutableTreeNode mnode,UserEnvironment env) {
		DataSession[] sessions=ctrlMgr.getDataSessionsByWorkspace(node.getId());
		if(sessions==null){
			sessions=new DataSession[0];
		}
		
		for(int i=0;i<sessions.length;i++){
			if(userContext!=null && !LogicUserContext.isDataSessionVisible(userContext,sessions[i])){
				continue;
			}
			ODefaultMutableTreeNode n = createFromSession(ctrlMgr,sessions[i],userContext,env);
			mnode.add(n);
		}
	}
}
