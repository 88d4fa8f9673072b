/*
 * Builds XML for a tree widget from the hierarchy root workspace, workspaces, projects
 * (DataSession) and transactions (TransactionParadigm), each node being an item element with text,
 * id and image attributes. getRootTreeXML renders the whole hierarchy, while getWorkspaceTreeXML
 * and getProjectTreeXML render only the children of currWorkspace or currProject, which callers
 * set first or which are left behind by an earlier render, since the element builders overwrite
 * them as they go. The selected and open maps, checked only by key, decide which nodes are marked
 * checked and which are expanded with their children. The static helpers widen a selection down to
 * all children or up to all parents using the control manager.
 */
package zalmerio.logic.ui.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.RootWorkspace;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.menu.LogicMenuUtil;

public class WorkspaceRenderer{
	public static final String XTREE_TAG = "tree";
	public static final String XTREE_ITEM_TAG = "item";
	public static final String USER_DATA_TAG = "userdata";

	public static final String ID_ATT = "id";
	public static final String TEXT_ATT = "text";
	public static final String TOOLTIP_ATT = "tooltip";
	public static final String IMAGE0_ATT = "im0";
	public static final String IMAGE1_ATT = "im1";
	public static final String IMAGE2_ATT = "im2";
	public static final String STYLE_ATT = "style";
	public static final String OPEN_ATT = "open";
	public static final String CALL_ATT = "call";
	public static final String CHILD_ATT = "child";
	public static final String NAME_ATT = "name";
	public static final String CHECKED_ATT = "checked";
	public static final String RADIO_ATT = "radio";
	public static final String NO_CHECKBOX_ATT= "nocheckbox";
	public static final String DISABLED_ATT= "disabled";

	/**
	 * Selection and open maps are looked up only by id key; their values are never read here.
	 */
	UserContext userContext;
	RootWorkspace rootWorkspace;
	Workspace currWorkspace;
	/**
	 * Overwritten by getProjectElem during rendering and read by getTransactionElem to prefix
	 * transaction ids with the owning project id.
	 */
	DataSession currProject;	
	HashMap selectedWorkspaces;
	HashMap selectedProjects;
	HashMap selectedTransactions;
	HashMap openWorkspaces;
	HashMap openProjects;
	/**
	 * Maps a project id to a HashMap of transaction ids selected within that project only.
	 */
	HashMap selectedProjTransactions;
	boolean addParentIdToNodeId = false;
	String treeRootId;
	protected boolean projectSelectOnly = false;
	protected boolean tranSelectOnly = false;
	protected boolean showTransactions = true;
	protected boolean showMonitorWS = true;

    protected static Logger log = Logger.getLogger(WorkspaceRenderer.class);


	/**
	 * Open maps stay null and flags keep their defaults; rootWorkspace must still be set through
	 * its setter, or getRootTreeXML returns null.
	 */
	public WorkspaceRenderer(UserContext userContext, HashMap selectedWorkspaces,
								HashMap selectedProjects,
								HashMap selectedTransactions,
								String treeRootId){
		this.userContext = userContext;
		this.selectedWorkspaces = selectedWorkspaces;
		this.selectedProjects = selectedProjects;
		this.selectedTransactions = selectedTransactions;
		this.treeRootId = treeRootId;
		currWorkspace = null;
		currProject = null;
	}
	/**
	 * Wraps the rendered root item in a tree element carrying treeRootId; returns null if there is
	 * no root or if building fails, in which case the error is logged.
	 */
	public String getRootTreeXML(){
		if(rootWorkspace == null) return null;
		Document doc = null;
		Element elem = null;
		try{
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, treeRootId);
			Element e = renderWorkspaceMember(doc);
			if(e != null){
				elem.appendChild(e);
			}
			return XMLUtil.getXml(elem, true);
		}catch(Exception e){
			log.error( "Failed to create tree xml", e);
		}
		return null;
	}
	/**
	 * Produces a tree element whose id is the current workspace's widget id, holding one item per
	 * project.
	 */
	public String getWorkspaceTreeXML(){
		if(currWorkspace == null) return null;
		Document doc = null;
		try{
			doc = XMLUtil.buildXml();
			Element e = renderProjectMember(doc);
			if(e == null) return null;
			return XMLUtil.getXml(e, true);
		}catch(Exception e){
			log.error( "Failed to get get workspace tree xml", e);
		}
		return null;
	}
	/**
	 * Same pattern as the workspace variant, one level down: a tree element for currProject
	 * holding one item per transaction.
	 */
	public String getProjectTreeXML(){
		if(currProject == null) return null;
		Document doc = null;
		try{
			doc = XMLUtil.buildXml();
			Element e = renderTransactionMember(doc);
			if(e == null) return null;
			return XMLUtil.getXml(e, true);
		}catch(Exception e){
			log.error( "Failed to get project tree xml", e);
		}
		return null;
	}
	/* ------------------- members --------------------------- */

	public Element renderWorkspaceMember(Document doc){
		if(rootWorkspace == null) return null;
		String name = rootWorkspace.getName();
		String type = rootWorkspace.getType();
		String closeImg = LogicMenuUtil.imageWorkspaceRootClose;
		String openImg = LogicMenuUtil.imageWorkspaceRootOpen;
		String widgetId = rootWorkspace.getId();
		// Widget ids carry the type as a prefix when one is set, so type "ws" and id "5" give
		// "ws-5".
		if(type != null && type.length() > 0){
			widgetId = type+"-"+widgetId;
		}
		// Double quotes become single quotes, then each backslash is doubled: the regex matches
		// one backslash and the replacement writes two, so a\b becomes a\\b.
		name = name==null?"":name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");


		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		List workspaces = rootWorkspace.getMembers();
		if(workspaces != null && workspaces.size() > 0){
			// When only projects or only transactions may be picked, workspace-level checkboxes
			// are hidden.
			if(tranSelectOnly || projectSelectOnly){
				elem.setAttribute(NO_CHECKBOX_ATT, "1");
			}
			elem.setAttribute(CHILD_ATT, "1");
			// The root is always expanded when it has members, unlike workspaces and projects,
			// which open only when selected or marked open.
			elem.setAttribute(OPEN_ATT, "true");
			
			for(int i=0; i<workspaces.size(); i++){
				Workspace ws = (Workspace)workspaces.get(i);
				if(!ws.getId().equals("0") || showMonitorWS){//workspace "0" is shown only if showMonitorWS is set
					Element childElem = getWorkspaceElem(doc, ws);
					if(childElem != null){
						elem.appendChild(childElem);
					}
				}
			}
		}
		return elem;
	}
	protected Element getWorkspaceElem(Document doc, Workspace workspace){
		if(workspace == null) return null;
		// Side effect: after a full render currWorkspace holds the last workspace rendered, which
		// later getWorkspaceTreeXML calls will use.
		currWorkspace = workspace;
		String name = workspace.getName();
		String type = workspace.getType();
		String closeImg = LogicMenuUtil.imageWorkspaceClose;
		String openImg = LogicMenuUtil.imageWorkspaceOpen;
		String widgetId = workspace.getId();
		if(type != null && type.length() > 0){
			widgetId = type+"-"+widgetId;
		}
		name = name==null?"":name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");


		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		if(tranSelectOnly || projectSelectOnly){
			elem.setAttribute(NO_CHECKBOX_ATT, "1");
		}
		
		// A workspace with members is flagged as having children, but its project items are built
		// only when it is selected or open; otherwise it stays an empty, collapsed node.
		if(workspace.getMembers().size() > 0){
			elem.setAttribute(CHILD_ATT, "1");
			
			//open or not
			if((selectedWorkspaces != null && selectedWorkspaces.containsKey(workspace.getId())) ||
				(openWorkspaces != null && openWorkspaces.containsKey(workspace.getId()))){
				elem.setAttribute(OPEN_ATT, "true");
				// A workspace is marked checked only inside this branch, so a selected workspace
				// without members is never shown as checked.
				if((selectedWorkspaces != null && selectedWorkspaces.containsKey(workspace.getId()))){
					elem.setAttribute(CHECKED_ATT, "true");
				}

				List projects = workspace.getMembers();
				DataSession project = null;
				Element e = null;
				for(int i=0; i<projects.size(); i++){
					project = (DataSession)projects.get(i);
					if(project != null){
						e = getProjectElem(doc, project);
					}
					if(e != null){
						elem.appendChild(e);
					}
				}
			}
			
		}
		return elem;
	}

	/**
	 * Uses the tree tag rather than an item, so the result is a standalone subtree for the current
	 * workspace rather than a node in the full tree.
	 */
	public Element renderProjectMember(Document doc){
		if(currWorkspace == null) return null;
		String type = currWorkspace.getType();
		String widgetId = currWorkspace.getId();
		if(type != null && type.length() > 0){
			widgetId = type+"-"+widgetId;
		}

		Element elem = null;
		elem = doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, widgetId);
		List projects = currWorkspace.getMembers();
		DataSession project = null;
		Element childElem;
		if(projects!= null){
			for(int i=0; i<projects.size(); i++){
				project = (DataSession)projects.get(i);
				childElem = getProjectElem(doc, project);
				if(childElem != null){
					elem.appendChild(childElem);
				}
			}
		}
		
		return elem;
	}
	protected Element getProjectElem(Document doc, DataSession project){
		if(project == null) return null;
		// Overwritten for each project rendered so getTransactionElem, called below, builds ids
		// under this project.
		currProject = project;
		String name = project.getName();
		String type = project.getType();
		String closeImg = LogicMenuUtil.imageProjectClose;
		String openImg = LogicMenuUtil.imageProjectOpen;
		String widgetId = project.getId();
		if(type != null && type.length() > 0){
			widgetId = type+"-"+widgetId;
		}
		name = name==null?"":name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");


		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		
		//mark as having children if there are transactions to show
		if(project.getMembers().size() > 0 && isShowTransactions()){
			if(tranSelectOnly){
				elem.setAttribute(NO_CHECKBOX_ATT, "1");
			}
			elem.setAttribute(CHILD_ATT, "1");
			//open or not
			if((selectedProjects != null && selectedProjects.containsKey(project.getId())) ||
					(openProjects != null && openProjects.containsKey(project.getId()))){
				elem.setAttribute(OPEN_ATT, "true");
				List transactions = project.getMembers();
				Element e = null;
				if(transactions != null){
					for(int i=0; i<transactions.size(); i++){
						e = getTransactionElem(doc, (TransactionParadigm)transactions.get(i));
						if(e != null){
							elem.appendChild(e);
						}
					}
				}
			}
		}
		
		
		
		//checked if selected
		if(selectedProjects != null && selectedProjects.containsKey(project.getId())){
			elem.setAttribute(CHECKED_ATT, "true");
		}
		
		return elem;
	}
	/**
	 * Subtree for currProject, with transaction items whose ids are prefixed by that project's id.
	 */
	public Element renderTransactionMember(Document doc){
		if(currProject == null) return null;
		String type = currProject.getType();
		String widgetId = currProject.getId();
		if(type != null && type.length() > 0){
			widgetId = type+"-"+widgetId;
		}

		Element elem = null;
		elem = doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, widgetId);
		List projects = currProject.getMembers();
		TransactionParadigm project = null;
		Element childElem;
		if(projects!= null){
			for(int i=0; i<projects.size(); i++){
				project = (TransactionParadigm)projects.get(i);
				childElem = getTransactionElem(doc, project);
				if(childElem != null){
					elem.appendChild(childElem);
				}
			}
		}
		
		return elem;
	}
	/**
	 * Ids for transactions under a project take the form type-projectId@transactionId, so project
	 * "12", transaction "7" and type "tp" give "tp-12@7"; with no current project the id is the
	 * bare transaction id, with no type prefix.
	 */
	protected Element getTransactionElem(Document doc, TransactionParadigm transaction){
		if(transaction == null) return null;
		String name = transaction.getName();
		String type = transaction.getType();
		// The same runtime image is used for both closed and open states because transactions are
		// leaves.
		String closeImg = LogicMenuUtil.imageProjectRuntime;
		String openImg = LogicMenuUtil.imageProjectRuntime;
		String widgetId = transaction.getId();
		HashMap currProjTransactions = null;
		if(currProject != null){
			widgetId= currProject.getId()+"@"+widgetId;
			if(type != null && type.length() > 0){
				widgetId = type+"-"+widgetId;
			}
			if(selectedProjTransactions != null){
				currProjTransactions = (HashMap)selectedProjTransactions.get(currProject.getId());
			}
		}
		name = name==null?"":name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");


		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		//checked if selected globally or for the current project
		if((selectedTransactions != null && selectedTransactions.containsKey(transaction.getId())) ||
			(currProjTransactions != null && currProjTransactions.containsKey(transaction.getId()))
				){
			elem.setAttribute(CHECKED_ATT, "true");
		}
		
		return elem;
	}
	/**
	 * Puts every transaction paradigm id of the given session into the map as both key and value;
	 * any failure, including a null map, is caught and logged rather than thrown.
	 */
	public static void addAllProjectChildren(String projectid, HashMap transactions){
		try{
			CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
			DataSession project = ctrlMgr.getDataSessionById(projectid);
			if(project != null){
				String[] members = ctrlMgr.getTransactionParadigmForSessionPradigm(project.getId());
				for(int i=0; i<members.length; i++){
					transactions.put(members[i], members[i]);
				}
			}
		}catch(Exception e){
			log.error( "Failed to add all children for project "+projectid, e);
		}
	}
	/**
	 * Projects already in the map are skipped, so their transactions are not added again; each new
	 * project id is added and then expanded to its transactions.
	 */
	public static void addAllWorkspaceChildren(String wsId, HashMap projects, HashMap transactions){
		try{
			CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
			Workspace workspace = ctrlMgr.getWorkspaceById(wsId);
			if(workspace != null){
				String[] members = workspace.getSessIdLst();
				for(int i=0; i<members.length; i++){
					if(!projects.containsKey(members[i])){
						projects.put(members[i], members[i]);
						addAllProjectChildren(members[i], transactions);
					}
				}
			}
		}catch(Exception e){
			log.error("Failed to get all children for workspace "+wsId, e);
		}
	}
	/**
	 * Expands a selection upward: first every project containing a selected transaction is added,
	 * then the parent workspace of every project, including those just added, so the order of the
	 * two passes matters. Null maps are skipped, and errors from the manager are not caught here.
	 */
	public static void addParents(HashMap workspaces, HashMap projects, HashMap transactions){
		CtrlMgr mgr = ConfigMgr.getInstance().getCtrlMgr();
		if(transactions != null){
			Iterator it = transactions.keySet().iterator();
			while(it.hasNext()){
				String[] projectIds = mgr.getSessionParadigmIdsForTransactionParadigm((String)it.next());
				if(projectIds != null){
					for(int i=0; i<projectIds.length; i++){
						if(projects != null){
							projects.put(projectIds[i], projectIds[i]);
						}
					}
				}
			}
		}
		if(projects != null){
			String projectId, wsId;
			DataSession project;
			Iterator it= projects.keySet().iterator();
			while(it.hasNext()){
				projectId = (String)it.next();
				project = mgr.getDataSessionById(projectId);
				if(project != null){
					wsId = project.getParentWorkspaceId();
					if(wsId != null && workspaces != null){
						workspaces.put(wsId, wsId);
					}
				}
			}
		}
	}


	public DataSession getProject(){
		return currProject;
	}

	public void setProject(DataSession project){
		this.currProject = project;
	}

	public Workspace getWorkspace(){
		return currWorkspace;
	}

	public void setWorkspace(Workspace workspace){
		this.currWorkspace = workspace;
	}

	/**
	 * With this constructor all maps are null, so nothing renders as checked or open until setters
	 * are called.
	 */
	public WorkspaceRenderer(){
	}

	public boolean isAddParentIdToNodeId(){
		return addParentIdToNodeId;
	}

	public void setAddParentIdToNodeId(boolean addParentIdToNodeId){
		this.addParentIdToNodeId = addParentIdToNodeId;
	}

	public RootWorkspace getRootWorkspace(){
		return rootWorkspace;
	}

	public void setRootWorkspace(RootWorkspace rootWorkspace){
		this.rootWorkspace = rootWorkspace;
	}

	public HashMap getSelectedProjects(){
		return selectedProjects;
	}
	public void setSelectedProjects(HashMap selectedProjects){
		this.selectedProjects = selectedProjects;
	}
	
	public HashMap getSelectedTransactions(){
		return selectedTransactions;
	}


	public void setSelectedTransactions(HashMap selectedTransactions){
		this.selectedTransactions = selectedTransactions;
	}
	
	public HashMap getSelectedWorkspaces(){
		return selectedWorkspaces;
	}


	public void setSelectedWorkspaces(HashMap selectedWorkspaces){
		this.selectedWorkspaces = selectedWorkspaces;
	}


	public String getTreeRootId(){
		return treeRootId;
	}


	public void setTreeRootId(String treeRootId){
		this.treeRootId = treeRootId;
	}

	public UserContext getUserContext(){
		return userContext;
	}


	public void setUserContext(UserContext userContext){
		this.userContext = userContext;
	}


	public HashMap getOpenProjects(){
		return openProjects;
	}


	public void setOpenProjects(HashMap openProjects){
		this.openProjects = openProjects;
	}


	public HashMap getOpenWorkspaces(){
		return openWorkspaces;
	}


	public void setOpenWorkspaces(HashMap openWorkspaces){
		this.openWorkspaces = openWorkspaces;
	}

	public boolean isProjectSelectOnly(){
		return projectSelectOnly;
	}

	public void setProjectSelectOnly(boolean projectSelectOnly){
		this.projectSelectOnly = projectSelectOnly;
	}

	public boolean isTranSelectOnly(){
		return tranSelectOnly;
	}

	public void setTranSelectOnly(boolean tranSelectOnly){
		this.tranSelectOnly = tranSelectOnly;
	}
	

	public HashMap getSelectedProjTransactions(){
		return selectedProjTransactions;
	}
	

	public void setSelectedProjTransactions(HashMap selectedProjTransactions){
		this.selectedProjTransactions = selectedProjTransactions;
	}
	public boolean isShowTransactions(){
		return showTransactions;
	}
	public void setShowTransactions(boolean showTransactions){
		this.showTransactions = showTransactions;
	}
	public boolean isShowMonitorWS(){
		return showMonitorWS;
	}
	public void setShowMonitorWS(boolean showMonitorWS){
		this.showMonitorWS = showMonitorWS;
	}
}
