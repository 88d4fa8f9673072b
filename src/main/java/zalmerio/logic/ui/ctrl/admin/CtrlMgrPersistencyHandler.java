/*
 * Defines the storage contract for workspaces, data sessions, session runtimes and their
 * transaction links, which concrete subclasses implement. It also holds shared code that writes
 * workspaces and data sessions into a DOM tree. getWorkspacesDescriptor makes one Workspace
 * element per workspace, and each of these embeds a DataSessions element built from the same
 * dataSessions argument. When either array is null, the data comes from the CtrlMgr held by
 * ConfigMgr. Three change timestamps, all starting at 0, are kept here for subclasses to update.
 */
package zalmerio.logic.ui.ctrl.admin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFilterBuilder;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

public abstract class CtrlMgrPersistencyHandler {
	/**
	 * Uses getClass() rather than a fixed class, so each concrete subclass logs under its own
	 * name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * These strings are the element and attribute names of the XML built below; changing one
	 * changes the produced format.
	 */
	public static final String CTRL_MGR_TAG = "CtrlMgrConfiguration"; 
	public static final String WORKSPACES_ELE = "Workspaces";
	public static final String WORKSPACE_ELE = "Workspace";
	public static final String DATA_SESSIONS_ELE = "DataSessions";
	public static final String DATA_SESSION_ELE = "DataSession";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String FILTER_ID_ATT = "filterId";
	public static final String CRON_EXP_ATT = "cronExp";
	public static final String HOURS_TO_KEEP_ATT = "hoursToKeep";
	public static final String PARENT_WORKSPACE_ID_ATT = "parentWorkspaceId";
	public static final String DS_TRANS_ELE = "DataSessionTransactions";
	public static final String DS_TRAN_ELE = "DataSessionTransaction";
	public static final String PERMISSIONS_ELE = "Permissions";
	public static final String PERMISSION_ELE = "Permission";
	public static final String PERMISSION_TYPE_ATT = "permissionType";
	public static final String PERMISSION_ENTITY_NAME_ATT = "entityName";
	
	public abstract void setConfiguration(Element config);
	public abstract Workspace[] getWorkspaces();
	public abstract Workspace[] getUpdatedWorkspaces();
	public abstract String addWorkspace(Workspace workspace);
	public abstract boolean saveWorkspace(Workspace workspace);
	public abstract boolean removeWorkspace(String workspaceId);
	public abstract DataSession[] getDataSessionsByWorkspace(String workspaceId);
	public abstract DataSession[] getUpdatedDataSessionsByWorkspace(String workspaceId);
	public abstract String addDataSession(DataSession dataSession);
	public abstract boolean moveDataSession(String dataSessionId,
			String sourceWorkspaceId,
			String targetWorkspaceId);
	public abstract boolean addSessionToWorkspace(String workspaceId, String dataSessionId);
	public abstract boolean removeSessionToWorkspace(String workspaceId, String dataSessionId);
	public abstract boolean saveDataSession(DataSession dataSession);
	public abstract boolean removeDataSession(String dataSessionId);
	public abstract String addRuntimeDataSession(DataSessionRuntime dataSessionRuntime);
	public abstract boolean saveRuntimeDataSession(DataSessionRuntime dataSesRuntime);
	public abstract boolean removeRuntimeDataSession(String sessionRuntimeId);
	public abstract String [] getTransactionIdsForSessionRuntime(String sessionRuntimeId);
	public abstract boolean addTransactionToSessionRuntime(String sessionRuntimeId, String transactionId);
	public abstract boolean deleteTransactionFromSessionRuntime(String sessionRuntimeId, String transactionId);
	public abstract boolean deleteAllTransactionFromSessionRuntime(String sessionRuntimeId);
	public abstract boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRuntimeId, long dateEndTime);
	public abstract String [] getTransactionParadigmForSessionPradigm(String sessionParadigmId);
	public abstract String [] getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId);
	public abstract String [] getTransactionParadigmForSessionRuntime(String sessionRuntimeId); 
	public abstract boolean addTransactionToSessionParadigm(String sessionParadigmId, String transactionParadigmId);
	public abstract boolean deleteTransactionFromSessionParadigm(String sessionParadigmId, String transactionParadigmId);
	public abstract boolean deleteAllTransactionsFromSessionParadigm(String sessionParadigmId);
	public abstract ArrayList getDataSessionRuntimeForSessionPgm(String sessionParadigmId);
	public abstract ArrayList getUpdatedDataSessionRuntimeForSessionPgm(String sessionParadigmId);
	public abstract boolean persistencyMediumOk();
	public abstract void saveTransactionSessionFilter(String transParadigmId, String sessionParadigmId, FilterManager filterMan);
	public abstract FilterManager getTransactionSessionFilter(String transParadigmId, String sessionParadigmId);
	public abstract boolean sessionRuntimeExists(String sessionRuntimeIid);
	
	/**
	 * Returns a Workspaces element whose children appear in array order. A null workSpaces means
	 * every workspace known to CtrlMgr, and an empty array gives an empty Workspaces element.
	 * dataSessions is passed unchanged to each workspace, so any null handling happens in
	 * getDataSessionsDescriptor.
	 */
	public Element getWorkspacesDescriptor(Document doc, Workspace[] workSpaces, 
			DataSession [] dataSessions){
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		if(workSpaces == null)
			workSpaces = ctrlMgr.getWorkspaces();
		Element wsElem = doc.createElement(WORKSPACES_ELE);
		for(int i=0;i<workSpaces.length;i++){
			Element el = getWorkspaceDescriptor(doc, workSpaces[i], dataSessions);
			if(el != null){
				wsElem.appendChild(el);
			}
		}
		return wsElem;
	}
	
	/**
	 * Writes id and name unconditionally, but description and permissions only when non-null. The
	 * DataSessions child comes from the shared dataSessions array, not from this workspace's own
	 * sessions. When that array is null, every Workspace element therefore lists the sessions of
	 * all workspaces.
	 */
	private Element getWorkspaceDescriptor(Document doc, Workspace ws, DataSession [] dataSessions){
		Element elem = doc.createElement(WORKSPACE_ELE);
		elem.setAttribute(ID_ATT, ws.getId());
		elem.setAttribute(NAME_ATT, ws.getName());
		if(ws.getDescription() != null)
			elem.setAttribute(DESCRIPTION_ATT, ws.getDescription());
		if(ws.getPermissions() != null){
			Element e = getPermissionsElement(doc, ws.getId(), ws.getPermissions());
			if(e != null)
				elem.appendChild(e);
		}
		Element e = getDataSessionsDescriptor(doc, dataSessions);
		if(e != null)
			elem.appendChild(e);
		return elem;
	}
	
	/**
	 * A null dataSessions is replaced by the sessions of every CtrlMgr workspace, in workspace
	 * order and then in per-workspace order. Nothing removes duplicates, so a session returned
	 * under two workspaces is written twice. An empty array yields an empty DataSessions element.
	 */
	public Element getDataSessionsDescriptor(Document doc, DataSession [] dataSessions){
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		if(dataSessions == null){
			List list = new LinkedList();
			Workspace[] ws = ctrlMgr.getWorkspaces();
			for(int i=0;i<ws.length;i++){
				DataSession [] ds = ConfigMgr.getInstance().getCtrlMgr().
							getDataSessionsByWorkspace(ws[i].getId());
				for(int j=0;j<ds.length;j++)
					list.add(ds[j]);
			}
			// Turns the collected LinkedList into a correctly sized DataSession array for the loop
			// below.
			dataSessions = (DataSession[])list.toArray(new DataSession[list.size()]);		
		}
		Element dsElem = doc.createElement(DATA_SESSIONS_ELE);
		for(int i=0;i<dataSessions.length;i++){
			Element el = getDataSessionDescriptor(doc, dataSessions[i]);
			if(el !=  null)
				dsElem.appendChild(el);
		}
		return dsElem;	
	}
	
	/**
	 * Builds a DataSession element. Optional attributes and children are added only when present;
	 * hoursToKeep and parentWorkspaceId are always set. A DataSessionTransactions child is always
	 * appended last.
	 */
	protected Element getDataSessionDescriptor(Document doc, DataSession ds){
		Element elem = doc.createElement(DATA_SESSION_ELE);
		elem.setAttribute(ID_ATT, ds.getId());
		elem.setAttribute(NAME_ATT, ds.getName());
		if(ds.getDescription() != null)
			elem.setAttribute(DESCRIPTION_ATT, ds.getDescription());
		if(ds.getCronExp() != null)
			elem.setAttribute(CRON_EXP_ATT, ds.getCronExp());
		// The numeric keep time is written as its decimal text; for example, 24 becomes "24".
		elem.setAttribute(HOURS_TO_KEEP_ATT, String.valueOf(ds.getHoursToKeep()));
		if(ds.getPermissions() != null){
			Element e = getPermissionsElement(doc, ds.getId(), ds.getPermissions());
			if(e != null)
				elem.appendChild(e);
		}
		elem.setAttribute(PARENT_WORKSPACE_ID_ATT, ds.getParentWorkspaceId());
		if(ds.getLogicExePolicy() != null){
			// Wraps the policy's combined start/end rule in a fresh FilterManager so that
			// XMLDataFilterBuilder can serialize it as a child element.
			FilterManager filterMan = new FilterManager();
			FilterCollection filterCol = ds.getLogicExePolicy().getCombineStartEndRule();
			filterMan.addFilterCollection(filterCol);
			Element el = new XMLDataFilterBuilder().getElementForFilterManager(doc, filterMan);
			if(el != null)
				elem.appendChild(el);
		}
		// Appended even when there are no ids, in which case it is empty. Each id gets one
		// DataSessionTransaction child, and getTransParadigmIds must not return null.
		Element transElem = doc.createElement(DS_TRANS_ELE);
		String [] tranIds = ds.getTransParadigmIds();
		for(int i=0;i<tranIds.length;i++){
			Element el = doc.createElement(DS_TRAN_ELE);
			el.setAttribute(ID_ATT, tranIds[i]);
			transElem.appendChild(el);
		}
		elem.appendChild(transElem);
		return elem;
	}
	
	/**
	 * Any exception is logged and elem is returned as it stands. It is null if createElement
	 * failed, or an element missing later attributes if a setAttribute failed; callers skip only
	 * the null case.
	 */
	protected Element getPermissionElement(Document doc, String id, String type, String name){
		Element elem = null;
		try{
			elem = doc.createElement(PERMISSION_ELE);
			elem.setAttribute(ID_ATT, id);
			elem.setAttribute(PERMISSION_TYPE_ATT, type);
			elem.setAttribute(PERMISSION_ENTITY_NAME_ATT, name);
		} catch(Exception e){
			log.error("failed to create  permission "+name+" for "+id);
		}
		return elem;
	}
	
	/**
	 * Writes only the edit members, each as a Permission with type "edit" and with the owning
	 * entity's id. On failure it logs and returns what was built so far, which may be null or
	 * partly filled.
	 */
	protected Element getPermissionsElement(Document doc, String id, ModuleMemberPermissions permissions){
		Element elem = null;
		try{
			elem = doc.createElement(PERMISSIONS_ELE);
			// Each entry of getEditMembers() is cast to String, so a non-String entry ends the
			// loop through the catch below.
			Iterator iter = permissions.getEditMembers().iterator();
			while(iter.hasNext()){
				String name = (String)iter.next();
				Element e = getPermissionElement(doc,id,"edit", name);
				if(e != null)
					elem.appendChild(e);
			}
		} catch(Exception e){
			log.error("failed to create permissions for "+id,e);
		}
		return elem;		
	}
	
	public abstract void reset();
	
	/**
	 * All three timestamps start at 0. The data session and workspace ones have public accessors;
	 * the runtime one is reachable only from subclasses.
	 */
	protected long lastDataSessionChange = 0;
	protected long lastWorkspaceChange = 0;
	protected long lastSessionRuntimeChange = 0;
	
	public long getLastDataSessionChange() {
		return lastDataSessionChange;
	}
	public void setLastDataSessionChange(long lastDataSessionChange) {
		this.lastDataSessionChange = lastDataSessionChange;
	}
	public long getLastWorkspaceChange() {
		return lastWorkspaceChange;
	}
	public void setLastWorkspaceChange(long lastWorkspaceChange) {
		this.lastWorkspaceChange = lastWorkspaceChange;
	}
}
