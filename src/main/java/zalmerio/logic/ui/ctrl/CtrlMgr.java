/*
 * Keeps an in-memory index of workspaces, the data sessions inside them and each session's
 * runtimes, on top of a pluggable CtrlMgrPersistencyHandler that stores them. Add, move and remove
 * calls write through the handler and update the maps, while save calls only write. When a
 * UserContext is given, metadata is also added or removed through the site's MetaDataManager. The
 * shared singleton starts with no handler and null maps, so setConfiguration and then initMgr,
 * initMgrFromFile, initMgrFromDescriptor or reset must run before any lookup; the two-argument
 * constructors load at once. checkForChanged later pulls updates from the handler and merges them
 * into the objects already held.
 */
package zalmerio.logic.ui.ctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.admin.CtrlMgrPersistencyHandler;
import zalmerio.logic.ui.ctrl.admin.db.CtrlMgrDbHandler;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;
import zalmerio.logic.util.LogicUserContext;

public class CtrlMgr {

	/**
	 * Shared instance returned by getInstance; built with the no-arg constructor, so its handler
	 * and maps stay null until configured and initialised.
	 */
	protected static CtrlMgr current = new CtrlMgr();
	
	/**
	 * Backing store for every read and write; chosen by class name in setConfiguration or passed
	 * to a constructor.
	 */
	protected CtrlMgrPersistencyHandler persist = null;
	/**
	 * Workspaces keyed by id; the workspace's own session-id list, not this map, decides which
	 * sessions it holds.
	 */
	protected HashMap /*<String,Workspace>*/ wspaceMap;
	/**
	 * Data sessions keyed by id across all workspaces; most session and paradigm calls first check
	 * that the id is present here.
	 */
	protected HashMap /*<String,DataSession>*/ sessionMap;
	/**
	 * Runtime lists keyed by the owning session's id (the runtime's getDataSesParadigmId); a
	 * session may have no entry until its first runtime is added.
	 */
	protected HashMap /*<String,ArrayList<DataSessionRuntime>>*/ sessionRuntimeMap;
	/**
	 * Flat index of runtimes by their own id, kept beside sessionRuntimeMap so
	 * getDataSessionRuntimeById needs no list scan.
	 */
	protected HashMap /*<String,DataSessionRuntime>*/ idToSessionRuntimeMap;
	
	
	/**
	 * Orders sessions by name ignoring case, ascending, so "alpha" comes before "Beta"; a null
	 * first argument sorts as lower.
	 */
	private static Comparator dataSessionComp = new Comparator(){
	public int compare(Object o1, Object o2){
		if(o1 == null){
			return -1;
		}
		if(o2 == null){
			return 1;
		}
		DataSession ds1 = (DataSession)o1;
		DataSession ds2 = (DataSession)o2;
		return ds1.getName().toLowerCase().compareTo(ds2.getName().toLowerCase());
	}
	};
	/**
	 * Orders runtimes newest first by created time: with times 200 and 100, the 200 runtime gives
	 * -1 and sorts ahead. The same reference or equal times give 0, and a null first argument
	 * sorts ahead.
	 */
	private static Comparator runtimeExcuteTimeComparator = new Comparator(){
	    	public int compare(Object o1,Object o2){
	    		if(o1 == o2){
	    			return 0;
	    		}
	    	    if(o1 == null){
	    	    	return -1;
	    	    }
	    	    if(o2 == null){
	    	    	return 1;
	    	    }
	    	    DataSessionRuntime h1 = (DataSessionRuntime)o1;
	    	    DataSessionRuntime h2 = (DataSessionRuntime)o2;
	    	    if(h1.getCreatedTime() == h2.getCreatedTime()){
	    	    	return 0;
	    	    }
	    	    return h1.getCreatedTime()>h2.getCreatedTime()? -1:1;
	    	}
	};
	
	public CtrlMgr(){
	}
	
	public static synchronized CtrlMgr getInstance(){
		return current;
	}	
	
	/**
	 * Instantiates the handler named by the element's class attribute and hands it the same
	 * element; the maps are not built here, so initMgr or another init method must follow.
	 */
	public void setConfiguration(Element elem){
		persist = (CtrlMgrPersistencyHandler)ClassResourceManager.createObject(elem.getAttribute("class"));
		persist.setConfiguration(elem);
	}
	
	/**
	 * Builds the maps from the given handler at once.
	 */
	public CtrlMgr(CtrlMgrPersistencyHandler _persist){
		persist = _persist;
		initMgr();
		
	}
	/**
	 * Loads workspaces and sessions from the descriptor element rather than from the handler's own
	 * store.
	 */
	public CtrlMgr(CtrlMgrXMLHandler _persist,Element elem){
		persist  = _persist;
		initMgrFromDescriptor(elem);
	}
	/**
	 * Rebuilds all four maps from the handler: each workspace, then its sessions, then each
	 * session's runtimes. Without a handler the maps are left as they were; if the handler has no
	 * workspaces they stay empty.
	 */
	public synchronized void initMgr(){
		if ( persist == null ){
			return;
		}
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
		Workspace[] warr = persist.getWorkspaces();
		if ( warr == null ){
			return;
		}
		for(int i=0;i<warr.length;++i){
			wspaceMap.put(warr[i].getId(),warr[i]);
			DataSession[] dsarr = persist.getDataSessionsByWorkspace(warr[i].getId());
			for(int j=0; dsarr!=null && j<dsarr.length;++j){
				sessionMap.put(dsarr[j].getId(),dsarr[j]);
				// The parent id and the workspace's session list are set from the load itself, so
				// they agree with the maps afterwards.
				dsarr[j].setParentWorkspaceId(warr[i].getId());
				warr[i].addDataSessionId(dsarr[j].getId());
				// The handler's list is stored as is and iterated at once, so it must be non-null.
				ArrayList list = persist.getDataSessionRuntimeForSessionPgm(dsarr[j].getId());
				sessionRuntimeMap.put(dsarr[j].getId(),list);
				Iterator it = list.iterator();
				while(it.hasNext()){
					DataSessionRuntime dsr = (DataSessionRuntime)(it.next());
					idToSessionRuntimeMap.put(dsr.getId(),dsr);
				}
			}
		}		
	}
	
	public Workspace[] getWorkspaces(){
		return getWorkspaces(null);
	}
	
	/**
	 * With a null context every workspace is returned; otherwise each is checked with
	 * LogicUserContext.isWorkspaceVisible. Order follows the HashMap and is not stable.
	 */
	public Workspace[] getWorkspaces(UserContext userContext){
		List list = new LinkedList();
		if(userContext == null)
			return (Workspace[]) wspaceMap.values().toArray(new Workspace[wspaceMap.values().size()]);
		else{
			Iterator it = wspaceMap.values().iterator();
			while(it.hasNext()){
				Workspace ws = (Workspace)(it.next());
				if(LogicUserContext.isWorkspaceVisible(userContext,ws)){
					list.add(ws);
				}
			}
		}
		return (Workspace[]) list.toArray(new Workspace[list.size()]);
	}
	
	public Workspace getWorkspaceById(String wsId){
		if ( wsId == null ){
			return null;
		}
		return (Workspace)wspaceMap.get(wsId);
	}
	
	/**
	 * Only new workspaces with a null id are accepted. The handler assigns the id, and the
	 * workspace is indexed only if that id is non-null; a workspace that already has an id gives
	 * null and is not indexed.
	 */
	public String addWorkspace(Workspace wspace){
		if ( wspace == null ){
			return null;
		}
		if ( wspace.getId() == null ){
			String id = persist.addWorkspace(wspace);
			if ( id == null ){
				return null;
			}
			wspace.setId(id);
			wspaceMap.put(wspace.getId(),wspace);
			return wspace.getId();
		}
		return null;
	}
	
	public boolean saveWorkspace(Workspace wspace){
		return saveWorkspace(wspace,null);
	}
	
	/**
	 * A workspace without an id goes through addWorkspace and, when a context is given, gets
	 * metadata created; one with an id is only written through the handler.
	 */
	public boolean saveWorkspace(Workspace wspace,UserContext userContext){
		if ( wspace == null ){
			return false;
		}
		if ( wspace.getId() == null ){
			boolean result = (addWorkspace(wspace) != null);
			String id = wspace.getId();
			if(result && userContext != null){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Workspace",id,userContext,true,true);
			}
			return result;
		}
		return persist.saveWorkspace(wspace);
	}
	
	public boolean removeWorkspace(String workspaceId){
		return removeWorkspace(workspaceId,null);
	}
	
	/**
	 * Removes every session of the workspace first, then the workspace itself. The && stops at the
	 * first failed session, so later sessions are not attempted and false is returned with the
	 * workspace still in place.
	 */
	public boolean removeWorkspace(String workspaceId,UserContext userContext){
		if ( workspaceId == null ) {
			return false;
		}
		Workspace ws = getWorkspaceById(workspaceId);
		if ( ws == null ){
			return false;
		}
		String[] ds = ws.getSessIdLst(); 
		boolean sessRemove=true;
		for (int i=0; i < ds.length; i++){
			sessRemove = sessRemove && removeDataSession(ds[i],userContext);
		}
		if(!sessRemove){
			return false;
		}
		else {
			sessRemove = persist.removeWorkspace(workspaceId);
			if(sessRemove){
				ws.setSystemState(1);
				wspaceMap.remove(workspaceId);
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Workspace", workspaceId,userContext,true);
			}
			return true;
		}
	}
	
	public DataSession[] getDataSessionsByWorkspace(String workspaceId){
		return getDataSessionsByWorkspace(null,workspaceId);
	}
	
	/**
	 * Resolves the workspace's session ids through sessionMap, filters them by
	 * LogicUserContext.isDataSessionVisible when a context is given, and returns them sorted by
	 * dataSessionComp. Returns null for an unknown workspace and an empty array for one with no
	 * sessions.
	 */
	public DataSession[] getDataSessionsByWorkspace(UserContext userContext,String workspaceId){
		Workspace ws = getWorkspaceById(workspaceId);
		if ( ws == null ){
			return null;
		}
		String[] sesId = ws.getSessIdLst();
		List list = new LinkedList();
		for(int i=0;i<sesId.length;++i){
			DataSession ds = getDataSessionById(sesId[i]); 
			if(userContext == null || LogicUserContext.isDataSessionVisible(userContext,ds)){
				list.add(ds);
			}
		}
		Collections.sort(list, dataSessionComp); //we want to get a sorted list of data sessions
		return (DataSession[]) list.toArray(new DataSession[list.size()]);
	}
	
	public DataSession getDataSessionById(String dataSesId){
		if (dataSesId == null){
			return null;
		}
		return (DataSession)sessionMap.get(dataSesId);
	}
	
	public String addDataSession( DataSession dses, String workspaceId){
		return addDataSession(dses,workspaceId,null);
	}
	
	/**
	 * Handles new and existing sessions: one without an id is created by the handler and takes its
	 * id, and one with an id is saved. If it already belongs to another workspace it is moved
	 * through moveDataSession; otherwise it is linked to the target in the handler and in the
	 * workspace's list. Example: a session with parent A added to B calls moveDataSession(id, A,
	 * B).
	 */
	public String addDataSession( DataSession dses, String workspaceId,UserContext userContext){
		Workspace ws = getWorkspaceById(workspaceId);
		if ( dses == null || ws == null ){
			return null;
		}
		String oldWsId = dses.getParentWorkspaceId();
		String id = null;
		if (dses.getId() == null){
			id = persist.addDataSession(dses);
			dses.setId(id);
		}
		else {
			persist.saveDataSession(dses);
		}
		id = dses.getId();
		sessionMap.put(id,dses);
		if ( oldWsId != null && !oldWsId.equals(workspaceId) ){
			moveDataSession( id, oldWsId, workspaceId);
		}
		else {
			persist.addSessionToWorkspace(id,workspaceId);
			ws.addDataSessionId(id);		
		}
		if(userContext != null){
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("DataSession",id,userContext,true,true);
		}
		return dses.getId();
	}
	
	/**
	 * All three ids must be non-null, and the session and target workspace must exist; the source
	 * workspace may be missing. Memory changes only after the handler reports success: the target
	 * gains the id, the session's parent changes, and the source, if found, drops it.
	 */
	public boolean moveDataSession(String sessionId, String currentWspaceId,String targetWspaceId){
		if ( sessionId != null && currentWspaceId != null && targetWspaceId != null ){
			Workspace wsc = getWorkspaceById(currentWspaceId);
			Workspace wst = getWorkspaceById(targetWspaceId);
			DataSession ds = getDataSessionById(sessionId);
			if ( ds == null || wst == null ){
				return false;
			}
			boolean stat= persist.moveDataSession( sessionId, currentWspaceId, targetWspaceId);
			if ( stat ){
				wst.addDataSessionId(sessionId);
				ds.setParentWorkspaceId(targetWspaceId);
				if ( wsc != null ){
					wsc.removeDataSession(sessionId);
				}
			}
			return stat;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Requires an id, so new sessions must go through addDataSession; only the handler is updated.
	 */
	public boolean saveDataSession(DataSession ds){
		if ( ds == null || ds.getId() == null ){
			return false;
		}
		return persist.saveDataSession(ds);
	}
	
	public boolean removeDataSession(String sessionId){
		return removeDataSession(sessionId,null);
	}
	
	/**
	 * Runtimes are removed first, then the session in the handler. The &= runs both steps even
	 * when the first fails. The session leaves its workspace, sessionMap and metadata whatever
	 * either result, and the returned flag only reports whether both handler steps succeeded.
	 */
	public boolean removeDataSession(String sessionId,UserContext userContext){
		DataSession ds = getDataSessionById(sessionId);
		if ( ds == null ){
			return false;
		}		
		String wsId = ds.getParentWorkspaceId();
		Workspace ws = getWorkspaceById(wsId);
		if ( ws == null ){
			return false;			
		}
		boolean sesFlag=true ;
		sesFlag &= removeRuntimeDataForSession(sessionId);
		sesFlag &= persist.removeDataSession(sessionId);
		ds.setSystemState(1);
		ws.removeDataSession(sessionId);
		sessionMap.remove(sessionId);
		
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData("DataSession", sessionId,userContext,true);	
	
		return sesFlag;
	}
	
	
	
	/**
	 * Treats an unknown session, or one with no runtimes, as success. The && means that after the
	 * first failed removal the remaining runtimes are skipped.
	 */
	public boolean removeRuntimeDataForSession(String sessionId){
		DataSessionRuntime[] dsr = getDataSessionRuntimeForSessionPgm(sessionId); 
		if ( dsr == null || dsr.length == 0 ){
			return true;
		}
		boolean stat=true;
		for(int i=0; i <dsr.length; ++i){
			stat=stat && removeRuntimeDataSession(dsr[i]);			
		}
		return stat;
	}
		
	/**
	 * Only runtimes without an id whose session exists are accepted. The runtime object is
	 * assigned the returned id and indexed under it. The list is created lazily per
	 * session.
	 */
	public String addRuntimeDataSession(DataSessionRuntime dsr){
		if ( dsr == null ||	dsr.getId() != null || dsr.getDataSesParadigmId() == null ){
			return null;
		}
		String pdgId = dsr.getDataSesParadigmId();
		if ( sessionMap.get(pdgId) == null){
			return null;
		}
		// The list is created before the handler call, so an empty list can remain for the session
		// even when the handler returns null.
		ArrayList list = (ArrayList)sessionRuntimeMap.get(pdgId);
		if ( list == null){
			list = new ArrayList();
			sessionRuntimeMap.put(pdgId,list);
		}
		String id = persist.addRuntimeDataSession(dsr);
		if ( id == null ){
			return null;
		}
		dsr.setId(id);
		list.add(dsr);
		idToSessionRuntimeMap.put(id,dsr);
		return id;
	}
		
	
	
	/**
	 * Returns null for an unknown session, an empty array when it has no runtimes, and otherwise a
	 * new array sorted newest first.
	 */
	public DataSessionRuntime[] getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId){
		if( getDataSessionById(sessionDsPdgmId) == null){
			return null;
		}
		ArrayList list = (ArrayList)sessionRuntimeMap.get(sessionDsPdgmId);
		if ( list == null || list.size() == 0 ){
			return new DataSessionRuntime[0];
		}
		DataSessionRuntime[] result = (DataSessionRuntime[]) list.toArray(new DataSessionRuntime[list.size()]);
		Arrays.sort(result, new Comparator(){
			public int compare(Object o1, Object o2){
				// The comparator subtracts o1's time from o2's: with o1=500 and o2=300 the
				// difference is -200, so it returns -1 and the newer o1 comes first.
				long diff = ((DataSessionRuntime)o2).getCreatedTime()-((DataSessionRuntime)o1).getCreatedTime();		
				return diff == 0 ? 0:(diff < 0 ? -1 : 1);  
					
			}
		});
		return result;
	}
	
	public DataSessionRuntime getDataSessionRuntimeById(String sessionRuntimeId){
		if ( sessionRuntimeId == null ){
			return null;
		}
		return (DataSessionRuntime)idToSessionRuntimeMap.get(sessionRuntimeId);
		
	}
	
	
	/**
	 * Only a runtime already in its session's list, matched by id, is written. An unknown session
	 * or id returns false without calling the handler.
	 */
	public boolean saveRuntimeDataSession( DataSessionRuntime dsr ){
		if  (  dsr == null || dsr.getId() == null || dsr.getDataSesParadigmId() == null ){
			return false;
		}
		ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
		if ( list == null){
			return false;
		}
		// exist ?
		boolean exsit = false;
		
		for(int i=0; i < list.size();++i) {
			DataSessionRuntime dstemp = (DataSessionRuntime) list.get(i);
			exsit = dstemp.getId().equals(dsr.getId());
			if(exsit){
				break;
			}
		}
		if( !exsit ) {
			return false;
		}
		return persist.saveRuntimeDataSession(dsr);
	}
	
	public boolean removeRuntimeDataSession(DataSessionRuntime dsr){
		return removeRuntimeDataSession(dsr,-1);
	}
		
	/**
	 * An invalid runtime with no id or session counts as already removed and returns true. On the
	 * master node its transactions are deleted first: all of them when timeToKeep is -1, otherwise
	 * through the by-time call with timeToKeep passed on.
	 */
	public boolean removeRuntimeDataSession(DataSessionRuntime dsr,long timeToKeep){
		if (dsr == null || dsr.getId() == null || dsr.getDataSesParadigmId() == null){
			return true;
		}
		boolean isMaster = Configuration.getInstance().isMaster();
		boolean stat =true;
		if (isMaster){
			if(timeToKeep == -1){
				stat = deleteAllTransactionFromSessionRuntime(dsr.getId());
			}
			else {
				stat = deleteAllTransactionFromSessionRuntimeByTime(dsr.getId(),timeToKeep);
			}
		}
		// A runtime with id "0" stops after the transaction cleanup and stays in its list and in
		// the handler.
		if (dsr.getId().equals("0")){
			return true;
		}
		ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
		if ( list == null){
			return false;
		}
		// Only the first entry with a matching id is removed. If transaction deletion failed, stat
		// is already false and the && skips the handler removal, though the entry still leaves the
		// list. If nothing matches, only the transaction result is returned.
		for(int i=0;i<list.size();++i){
			DataSessionRuntime dstemp = (DataSessionRuntime) list.get(i);
			if (dstemp.getId().equals(dsr.getId())){
				stat = stat && persist.removeRuntimeDataSession(dsr.getId());
				dsr.setSystemState(1);
				list.remove(i);
				break;
			}
		}
		return stat;
	}
	
	/**
	 * These transaction-link methods only null-check their ids and delegate to the handler; none
	 * of them touches the maps.
	 */
	public String[] getTransactionIdsForSessionRuntime(String sessionRuntimeId){
		if ( sessionRuntimeId == null ){
			return null;
		}
		return persist.getTransactionIdsForSessionRuntime(sessionRuntimeId);
	}
	
	public boolean addTransactionToSessionRuntime(String sessionRunId, String transRunId){
		if ( sessionRunId != null && transRunId != null ){
			return persist.addTransactionToSessionRuntime(sessionRunId, transRunId);
		}
		else {
			return false;
		}
	}
	
	public boolean deleteTransactionFromSessionRuntime(String sessionRunId, String transRunId){
		if ( sessionRunId != null && transRunId != null ){
			return persist.deleteTransactionFromSessionRuntime( sessionRunId,  transRunId);
		}
		else{
			return false;
		}
	}
	
	public boolean deleteAllTransactionFromSessionRuntime(String sessionRunId){
		if ( sessionRunId == null ){
			return false;
		}
		return persist.deleteAllTransactionFromSessionRuntime(sessionRunId);
	}
	
	public boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId,long timeToKeep){
		if ( sessionRunId == null ){
			return false;
		}
		return persist.deleteAllTransactionFromSessionRuntimeByTime(sessionRunId,timeToKeep);
	}
	
	/**
	 * Unlike the runtime variants, this requires the session to be known in sessionMap before
	 * asking the handler.
	 */
	public String[] getTransactionParadigmForSessionPradigm(String sessionParadigmId){
		if(sessionParadigmId == null || sessionMap.get(sessionParadigmId) == null ){
			return null;
		}
		return persist.getTransactionParadigmForSessionPradigm(sessionParadigmId);
		
	}	
	
	/**
	 * Returns null for a null transaction paradigm id; otherwise the handler's linked session ids.
	 */
	public String[]  getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId){
		if(transactionParadigmId == null ){
			return null;
		}
		return persist.getSessionParadigmIdsForTransactionParadigm(transactionParadigmId);
	}
	
	public String[] getTransactionParadigmForSessionRuntime(String sessionRuntimeId){
		if ( sessionRuntimeId == null ){
			return null;
		}
		return persist.getTransactionParadigmForSessionRuntime(sessionRuntimeId);
	}
	
	/**
	 * The in-memory session gains the paradigm id before the handler call and keeps it whatever
	 * the handler returns.
	 */
	public boolean addTransactionToSessionParadigm(String sessionPdgmId, String transPdgmId){
		if ( sessionPdgmId != null && sessionMap.get(sessionPdgmId) != null && transPdgmId != null ){
			DataSession dataSession=(DataSession)sessionMap.get(sessionPdgmId);
			dataSession.addTransParadigmId(transPdgmId);
			return persist.addTransactionToSessionParadigm(sessionPdgmId,transPdgmId);
		}
		else{
			return false;
		}
		
		
	}
	
	/**
	 * Only the handler is called here.
	 */
	public boolean deleteTransactionFromSessionParadigm(String sessionPdgmId, String transPdgmId){
		if ( sessionPdgmId != null && sessionMap.get(sessionPdgmId) != null && transPdgmId != null ){
			return persist.deleteTransactionFromSessionParadigm(sessionPdgmId,transPdgmId);
		}
		else{
			return false;
		}
	}
	
	public boolean deleteAllTransactionFromSessionParadigm(String sessionPdgmId){
		if ( sessionPdgmId != null && sessionMap.get(sessionPdgmId) != null ){
			return persist.deleteAllTransactionsFromSessionParadigm(sessionPdgmId);
		}
		else{
			return false;
		}
	
	}

	
	
	
	
	/**
	 * Exercises the API against the manager from XpoLogicInitiator: it creates two workspaces,
	 * adds a session to the first, moves it to the second, then renames both and saves them
	 * through the handler.
	 */
	public static void main(String args[]){
		CtrlMgr mgr = XpoLogicInitiator.getInstance().getCtrlMgr();
		Workspace w = new Workspace();
		w.setName("new w");
		w.setDescription("Description");
		mgr.addWorkspace(w);
		Workspace w1 = new Workspace();
		w1.setName("new w1");
		w1.setDescription("Description11");
		mgr.addWorkspace(w1);
		DataSession ds = new DataSession();
		ds.setName("new ds");
		mgr.addDataSession(ds,w.getId());
		mgr.moveDataSession(ds.getId(),w.getId(),w1.getId());
		w1.setName("walla");
		mgr.saveWorkspace(w1);
		ds.setName("WALLASES");
		mgr.saveDataSession(ds);
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setDataSesParadigmId(ds.getId());
	
		
	}

	public boolean persistencyMediumOk() {
		return persist.persistencyMediumOk();
	}

	/**
	 * Only a CtrlMgrDbHandler yields an account; for any other handler this is null.
	 */
	public DBAccount getDbAccount(){
		if(persist instanceof CtrlMgrDbHandler)
			return ((CtrlMgrDbHandler)persist).getDbAccount();
		else
			return null;
	}
	
	
	/**
	 * Ignores the call when any argument is null.
	 */
	public void saveTransactionSessionFilter(String transParadigmId, String sessionParadigmId, FilterManager filterMan){
		if(transParadigmId == null || sessionParadigmId == null || filterMan == null)
			return;
		persist.saveTransactionSessionFilter(transParadigmId,sessionParadigmId,filterMan);
	}
	
	public FilterManager getTransactionSessionFilter(String transParadigmId, String sessionParadigmId){
		if(transParadigmId == null || sessionParadigmId == null)
			return null;
		return persist.getTransactionSessionFilter(transParadigmId,sessionParadigmId);
	}

	/**
	 * Works only with an XML handler: it points the handler at the file, then rebuilds the
	 * workspace and session maps. Runtime maps are emptied and not reloaded, and parent ids and
	 * workspace session lists are not set here as initMgr does.
	 */
	public void initMgrFromFile(String file) {
		if(  persist == null || !(persist instanceof CtrlMgrXMLHandler )){
			return;
		}
		((CtrlMgrXMLHandler)persist).setFilePath(file);
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
		Workspace[] warr = persist.getWorkspaces();
		if ( warr == null ){
			return;
		}
		for(int i=0;i<warr.length;++i){
			wspaceMap.put(warr[i].getId(),warr[i]);
		}
		DataSession[] dsarr = ((CtrlMgrXMLHandler)persist).getDataSessions(this);
		for ( int j = 0; j < dsarr.length; ++j){
			sessionMap.put(dsarr[j].getId(),dsarr[j]);
		}
		
		
	}

	/**
	 * Same as initMgrFromFile, but reads from the given element and sets no file path.
	 */
	public void initMgrFromDescriptor(Element elem) {
		if(  persist == null || !(persist instanceof CtrlMgrXMLHandler )){
			return;
		}
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
		Workspace[] warr = ((CtrlMgrXMLHandler)persist).getWorkspaces(elem);
		if ( warr == null ){
			return;
		}
		for(int i=0;i<warr.length;++i){
			wspaceMap.put(warr[i].getId(),warr[i]);
		}
		DataSession[] dsarr = ((CtrlMgrXMLHandler)persist).getDataSessions(this,elem);
		for ( int j = 0; j < dsarr.length; ++j){
			sessionMap.put(dsarr[j].getId(),dsarr[j]);
		}
		
		
	}
	public Element getWorkspacesDescriptor( Document doc,Workspace[] workSpaces,DataSession[] dataSessions ){
		return persist.getWorkspacesDescriptor(doc,workSpaces,dataSessions);
	}
	
	public Element getDataSessionsDescriptor(Document doc,DataSession[] dataSessions){
		return persist.getDataSessionsDescriptor(doc,dataSessions);
	}
	
	/**
	 * Linear scan in HashMap order with case-sensitive equals; when two workspaces share a name,
	 * which one is returned is not fixed.
	 */
	public Workspace getWorkspaceByName(String wsName){
		if ( wsName == null ){
			return null;
		}
		Workspace[] ws = getWorkspaces();
		for(int i=0;i<ws.length;++i){
			if (ws[i].getName().equals(wsName)){
				return ws[i];
			}
		}
		return null;
	}
	
	/**
	 * Visits every workspace and its sessions, which getDataSessionsByWorkspace returns sorted by
	 * name, and returns the first exact, case-sensitive match. Each workspace's list is rebuilt
	 * and re-sorted on every call.
	 */
	public DataSession getDataSessionByName(String dsName){
		if ( dsName == null ){
			return null;
		}
		Workspace[] ws = getWorkspaces();
		if ( ws == null ) {
			return null;
		}
		DataSession[] ds;
		for ( int i=0; i < ws.length; ++i){
			ds = getDataSessionsByWorkspace(ws[i].getId()); 
			if ( ds != null ) {
				for (int j = 0; j < ds.length;++j ){
					if ( ds[j].getName().equals(dsName) ){
						return ds[j];
					}
				}		
			}
		}
		return null;
	}
	/**
	 * Clears the handler and then all four maps, leaving an initialised but empty manager.
	 */
	public void reset(){
		persist.reset();
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();		
	}
	
	/**
	 * Answers from the handler rather than from idToSessionRuntimeMap.
	 */
	public boolean sessionRuntimeExists(String sessionRuntimeId){
		if ( sessionRuntimeId == null ){
			return false;
		}
		return persist.sessionRuntimeExists(sessionRuntimeId);
	}

	/**
	 * A session without its own permissions inherits its workspace's; the result is null when
	 * neither has any or the parent is unknown.
	 */
	public ModuleMemberPermissions getDataSessionPermissions(DataSession ds) {
		ModuleMemberPermissions perms = ds.getPermissions();
		if(perms == null){
			String parentId = ds.getParentWorkspaceId();
			Workspace parent = getWorkspaceById(parentId);
			if(parent != null)
				perms = parent.getPermissions();
		}
		return perms;
	}

	/**
	 * Starts from the workspace's metadata and, when searchInDescendants is set, adds each member
	 * session's. If the workspace has none, the first non-null session set becomes the result and
	 * later sets are added into it.
	 */
	public HashSet getWorkspaceMetaData(Workspace ws,boolean searchInAncestors,boolean searchInDescendants){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = metaDataMgr.getMetaDatasByXplgObject("Workspace", ws.getId());
		List dataSessions = ws.getMembers();
		if(searchInDescendants && dataSessions != null){
			DataSession ds = null;
			HashSet tmp = null;
			for(int i = 0;i<dataSessions.size(); i++){
				ds = (DataSession) dataSessions.get(i);
				tmp = metaDataMgr.getMetaDatasByXplgObject("DataSession", ds.getId());
				if(tmp != null){
					if(result == null){
						result = tmp;
					}
					else{
						result.addAll(tmp);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Unions the session's metadata with its parent workspace's; a missing parent leaves only the
	 * session's set, which may be null.
	 */
	public HashSet getDataSessionMetaData(DataSession ds,boolean searchInAncestors,boolean searchInDescendants){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = metaDataMgr.getMetaDatasByXplgObject("DataSession", ds.getId());
		String parentId = ds.getParentWorkspaceId();
		Workspace parent = getWorkspaceById(parentId);
		if(parent != null){
			if(result == null){
				result = metaDataMgr.getMetaDatasByXplgObject("Workspace", parent.getId());
			}
			else{
				HashSet set = metaDataMgr.getMetaDatasByXplgObject("Workspace", parent.getId());
				if(set != null && !set.isEmpty())
					result.addAll(set);
			}
		}
		return result;
	}
	
	/**
	 * Collects metadata from each linked data session and its workspace. Links are looked up via
	 * getSessionParadigmIdsForTransactionParadigm.
	 */
	public HashSet getTransactionParadigmMetaData(TransactionParadigm tran,boolean searchInAncestors){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = metaDataMgr.getMetaDatasByXplgObject("TransactionParadigm", tran.getId());
		String[] sessionIds = getSessionParadigmIdsForTransactionParadigm(tran.getId());
		DataSession ds;
		HashSet set;
		// Each per-session lookup passes false for descendants and also merges that session's
		// workspace metadata, so a workspace shared by several linked sessions is merged once per
		// session.
		for(int i = 0;sessionIds != null && i < sessionIds.length; i++){
			ds =  getDataSessionById(sessionIds[i]);
			if(ds != null ) {
				if(result == null)
					result = getDataSessionMetaData(ds,searchInAncestors,false);
				else{
					set = getDataSessionMetaData(ds,searchInAncestors,false);
					if(set != null && !set.isEmpty()){
						result.addAll(set);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Workspaces are merged first so that new sessions can be attached to a workspace already in
	 * wspaceMap.
	 */
	public synchronized void checkForChanged() {
		checkForWorkspacesChanged();
		checkForDataSessionChanged();
		checkForDataSessionRuntimeChanged();
	}

	/**
	 * Each updated workspace is merged: deleted ones are torn down locally with their sessions,
	 * unknown ones are added, and known ones copy the new state into the existing object through
	 * set, so references held elsewhere see it.
	 */
	protected synchronized void checkForWorkspacesChanged() {
		Workspace[] workspaces = persist.getUpdatedWorkspaces();
		if(workspaces == null){
			return;
		}
		Workspace ws,oldWs;
		for(int i = 0; i <workspaces.length; i++){
			ws = workspaces[i];
			oldWs = (Workspace)wspaceMap.get(ws.getId());
			if(ws.isDeleted()){
				removeChangeWorkspace(oldWs);
			}
			else if(oldWs == null){
				wspaceMap.put(ws.getId(),ws);
			}
			else{
				oldWs.set(ws);
			}
		}
	}

	/**
	 * Tears down a workspace and its sessions without the handler removals that removeWorkspace
	 * makes; a null workspace, one not in wspaceMap, is ignored.
	 */
	protected void removeChangeWorkspace(Workspace ws) {
		if(ws == null){
			return;
		}
		String[] ds = ws.getSessIdLst(); 
		for (int i=0; i < ds.length; i++){
			removeChangeDataSession(ds[i],ws);
		}
		ws.setSystemState(1);
		wspaceMap.remove(ws.getId());
	}

	/**
	 * Passes false for each runtime because the whole list is dropped from sessionRuntimeMap right
	 * after. The workspace argument saves a lookup; when it is null the parent is found by id.
	 */
	protected void removeChangeDataSession(String sessionId,Workspace ws) {
		DataSession ds = getDataSessionById(sessionId);
		if ( ds == null ){
			return;
		}		
		DataSessionRuntime[] dsr = getDataSessionRuntimeForSessionPgm(sessionId); 
		if ( dsr != null && dsr.length > 0 ){
			for(int i=0; i <dsr.length; ++i){
				removeChangeRuntimeDataForSession(dsr[i],false);			
			}
		}
		sessionRuntimeMap.remove(ds.getId());
		ds.setSystemState(1);
		String wsId = ds.getParentWorkspaceId();
		if(ws == null){
			ws = getWorkspaceById(wsId);
		}
		if ( ws != null ){
			ws.removeDataSession(sessionId);		
		}
		sessionMap.remove(sessionId);
	}

	/**
	 * On the master node the runtime's transactions are deleted through the handler; apart from
	 * that only memory changes. Id "0" returns before anything else is touched. removeFromList is
	 * false when the caller drops the whole list itself.
	 */
	protected void removeChangeRuntimeDataForSession(DataSessionRuntime dsr,boolean removeFromList) {
		if (dsr == null){
			return;
		}
		boolean isMaster = Configuration.getInstance().isMaster();
		if (isMaster){
			deleteAllTransactionFromSessionRuntime(dsr.getId());
		}
		if (dsr.getId().equals("0")){
			return;
		}
		dsr.setSystemState(1);
		idToSessionRuntimeMap.remove(dsr.getId());
		if(removeFromList){
			ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
			if ( list == null){
				return;
			}
			for(int i=0;i<list.size();++i){
				DataSessionRuntime dstemp = (DataSessionRuntime) list.get(i);
				if (dstemp.getId().equals(dsr.getId())){
					list.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Deleted sessions are torn down locally; new ones join sessionMap and, if their workspace is
	 * loaded, its session list; known ones take the new state through set.
	 */
	protected void checkForDataSessionChanged() {
		DataSession[] dataSessions = persist.getUpdatedDataSessionsByWorkspace(null);
		if(dataSessions == null){
			return;
		}
		for(int i = 0; i < dataSessions.length; i++){
			DataSession ds = dataSessions[i];
			DataSession oldDs = (DataSession) sessionMap.get(ds.getId());
			Workspace ws = (Workspace)wspaceMap.get(ds.getParentWorkspaceId());
			if(ds.isDeleted()){
				removeChangeDataSession(ds.getId(),ws);
			}
			else{
				if(oldDs == null){
					if(ws != null){
						ws.addDataSessionId(ds.getId());
					}
					sessionMap.put(ds.getId(),ds);
				}
				else{
					oldDs.set(ds);
				}
			}
		}
	}
	/**
	 * Same merge for runtimes. A deleted runtime not held in memory gives a null oldDsr, which
	 * removeChangeRuntimeDataForSession ignores, and a new runtime gets its session's list created
	 * if missing.
	 */
	protected void checkForDataSessionRuntimeChanged(){
		DataSessionRuntime dsr,oldDsr;
		ArrayList list,updatedList = persist.getUpdatedDataSessionRuntimeForSessionPgm(null);
		if(updatedList == null){
			return;
		}
		for(int i = 0; i < updatedList.size(); i++){
			dsr = (DataSessionRuntime)updatedList.get(i);
			oldDsr = getDataSessionRuntimeById(dsr.getId());
			list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
			if(dsr.isDeleted()){
				removeChangeRuntimeDataForSession(oldDsr,true);
			}
			else{
				if(oldDsr == null){
					if(list == null){
						list = new ArrayList();
						sessionRuntimeMap.put(dsr.getDataSesParadigmId(),list);
					}
					if(list.contains(dsr)){// replace an equal entry already in the list
						list.remove(dsr);
					}
					list.add(dsr);
					idToSessionRuntimeMap.put(dsr.getId(),dsr);
				}
				else{
					oldDsr.set(dsr);
				}
			}
		}
	}
    	/**
    	 * Collects every runtime from all session lists, skipping keys that are null, empty or
    	 * "0", and sorts them newest first with runtimeExcuteTimeComparator. It returns the
    	 * runtime objects, not ids; an empty map gives an empty list.
    	 */
    	public List getSessionRuntimesIdbyexcutedTime(){

    		List result = new ArrayList();
    		if(sessionRuntimeMap.isEmpty()){
    	 		
    			return result;
    		}
    		Iterator it = sessionRuntimeMap.keySet().iterator();
    		while(it.hasNext()){
    			String tranId = (String)it.next();
    			if(tranId == null || tranId.length() == 0 || tranId.equals("0")){
    				continue;
    			}
    			else{
    				List list =(ArrayList)sessionRuntimeMap.get(tranId);
    				if(list!=null && !list.isEmpty()){
    					
      					result.addAll(list);
    				}
    				
    			}
    		
    		}
    		if(!result.isEmpty()){
    			Collections.sort(result, runtimeExcuteTimeComparator);
    		}
    		
    		return result;
       	}
}
