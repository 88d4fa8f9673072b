/*
 * Stores workspaces, data session definitions, their runtimes, transaction links, per-transaction
 * filter data and member permissions in a relational database, using SQL statements that
 * SQLManager looks up by name within one statement module. Most public operations take a DBMedia
 * from LogicMediaManager for the configured account, prepare a named statement, bind parameters by
 * position, execute it and close the media in a finally block. Failures are logged and turned into
 * null, false or empty results rather than thrown. Three change counters (lastDataSessionChange,
 * lastWorkspaceChange, lastSessionRuntimeChange) are pushed strictly upward on writes and raised
 * to the newest timestamp seen on reads, and the getUpdated methods query rows changed since those
 * values. Filter rules are written as XML produced by XMLDataFilterBuilder and rebuilt by the
 * builder class named inside that XML.
 */
package zalmerio.logic.ui.ctrl.admin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFilterBuilder;
import zalmerio.logic.brain.repository.DBRepositoryHelper;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.ctrl.admin.CtrlMgrPersistencyHandler;
import zalmerio.logic.util.LogicDBUtil;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Database-backed persistency handler. Every statement is looked up under CTR_MGR_SQL_MODULE, and
 * most methods open and close their own media per call, so no connection is held between calls.
 */
public class CtrlMgrDbHandler extends CtrlMgrPersistencyHandler{
	/**
	 * Statement module name passed to SQLManager.getSql. Some read methods pass the same literal
	 * "workspaceSession" directly, so renaming the module means changing both places.
	 */
	protected static final String CTR_MGR_SQL_MODULE = "workspaceSession";
	protected Logger log = org.apache.log4j.Logger.getLogger(getClass());
	
	// two accounts - incase of offline state and online state
	DBAccount account = null;
	/**
	 * Selected by getMedia(true), which only runtime-related methods request, and only when
	 * isOnline accepts the runtime id.
	 */
	DBAccount onlineAccount = null;
	
	DBMedia media = null;
	
	@Override
	public void setConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem, "Account");
		DBAccount dba = null;
		for(int i=0;i<list.size();++i){
			Element accountElem = (Element)list.get(i);
			// Reset for each element so a lookup result from the previous element cannot carry
			// over into this one.
			dba = null;
			if (accountElem != null){
				if (accountElem.hasAttribute("id")){
					dba = (DBAccount) AddressBook.getInstance().
								getAccountById(accountElem.getAttribute("id"));
				}
				
				// Reached when the element has no id or the AddressBook does not know it.
				if (dba == null){
					dba = new DBAccount();
					dba.setConfiguration(accountElem);
				}
				String type = accountElem.getAttribute("datatype");
				if (type.equals("masterDb")){
					this.account = dba;
				}else if (type.equals("onlineDb")){
					this.onlineAccount = dba;
				}	
			}
		}
		
		// A failed medium check is only logged; the accounts chosen above stay in place and
		// configuration does not fail.
		if (!persistencyMediumOk()){
			log.error("media validate false");
		}
	}
	
	/**
	 * Re-fetches the accounts from the AddressBook by their current ids. It returns true as soon
	 * as one refresh succeeds, so when the master account is refreshed the online account is not
	 * looked up in the same call. It returns false when neither account has an id the AddressBook
	 * knows.
	 */
	protected boolean reloadAccount(){
		String id = account==null?null:account.getId();
		if (id != null){
			DBAccount tmpAccount = (DBAccount) 
						AddressBook.getInstance().getAccountById(id);
			
			if (tmpAccount != null){
				this.account = tmpAccount;
				return true;
			}
		}
		
		id = onlineAccount==null?null:onlineAccount.getId();
		if (id != null){
			DBAccount tmpAccount = (DBAccount) 
						AddressBook.getInstance().getAccountById(id);
			
			if (tmpAccount != null){
				this.onlineAccount = tmpAccount;
				return true;
			}
		}
		
		return false;
	}
	
	
	protected DBMedia getMedia(){
		return getMedia(false);
	}
	/**
	 * Asks LogicMediaManager for media bound to the online or master account. Every caller checks
	 * the result for null, which is how a missing or unreachable account is handled.
	 */
	protected DBMedia getMedia(boolean isOnline){
		return LogicMediaManager.getInstance().
					getDBMedia(isOnline?onlineAccount:account);
	}
	
	/**
	 * Only the exact runtime id "0" selects the online account; null and every other id select the
	 * master account. For example, "0" routes to onlineAccount and "17" routes to account.
	 */
	protected boolean isOnline(String sessionRuntime){
		return (sessionRuntime != null && 
					sessionRuntime.equalsIgnoreCase("0"));
	}
	
	public DBAccount getDbAccount() {
		return account;
	}
	
	@Override
	public String addDataSession(DataSession dses){
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"createNewDataSessionParadigm"));

				stat.setString(1, dses.getName());
				stat.setString(2, dses.getDescription());
				
				// Example: with lastDataSessionChange at 1000 and the clock at 1000, the counter
				// becomes 1001 and 1001 is stored. With the clock at 1005, the counter is set to
				// 1005 and 1005 is stored.
				long tstamp = System.currentTimeMillis();
				
				// keep change timestamps strictly increasing
				if (tstamp <= lastDataSessionChange){
					lastDataSessionChange += 1;
					tstamp = lastDataSessionChange;
				}else{
					lastDataSessionChange = tstamp;
				}
				
				dses.setTimestamp(tstamp);
				// An empty string, not SQL NULL, is stored when the session has no policy or the
				// builder returns no element. The read methods treat a blank string as "no
				// filter".
				String data = "";
				FilterManager filterMan = new FilterManager();
				if (dses.getLogicExePolicy() != null){
					// Only the policy's combine start/end rule is wrapped in a fresh FilterManager
					// and serialized. The read methods restore it from the manager's active
					// filter.
					FilterCollection filterCol = dses.getLogicExePolicy().getCombineStartEndRule();
					filterMan.addFilterCollection(filterCol);
					Element elem = null;
					elem = new XMLDataFilterBuilder().getElementForFilterManager(null, filterMan);
					
					if (elem != null){
						data = XMLUtil.getXml(elem,true);
					}
				}
				
				
				
				stat.setString(3, data);
				String cronExp = dses.getCronExp();
				
				stat.setString(4,cronExp);
				stat.setLong(5, tstamp);
				// The same constant 2 is bound by every insert and update in this class, while the
				// delete statements bind 1 as their first parameter.
				stat.setInt(6, 2);
				stat.setLong(7,dses.getHoursToKeep());
				stat.executeUpdate();
				stat.close();
				
				// Runs after executeUpdate and before the finally block closes db, so the id query
				// goes to the same media that performed the insert.
				String id = LogicDBUtil.getLastId(db, 
							CTR_MGR_SQL_MODULE,"getLastSessionParadigmId");
				dses.setId(id);
				
				if (dses.getLogicExePolicy()!=null){
					dses.getLogicExePolicy().setDataSessionParadigmId(id);
				}
				
				return id;
			} catch (Exception e) {
				log.error("failed to add data session ",e);
			}finally{
				// Runs on every path, including after the return above, so the media is always
				// released.
				db.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Loads permission rows for a data session: column 2 is the type and column 3 the member name.
	 * Only "edit", "view" and "execute" are kept, and the sets drop duplicate names. Permissions
	 * are set on the session only when at least one member was found, so a session with no rows
	 * keeps its current permissions. The caller owns db; this method does not close it. A
	 * non-numeric id or a SQL error is logged and leaves the session unchanged.
	 */
	protected void addPermissions(DBMedia db, DataSession ds) {
		try {
			ModuleMemberPermissions permissions = new ModuleMemberPermissions();
			Set editMembers = new HashSet();
			Set viewMembers = new HashSet();
			Set executeMembers = new HashSet();
			
			boolean more = true;
			PreparedStatement stat = db.getConnection().
				prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"addDataSessionPermissions"));
			  		
			stat.setInt(1,Integer.parseInt(ds.getId()));
			ResultSet rs = stat.executeQuery();
			while(more = rs.next()) {
				String type = rs.getString(2);
				String name = rs.getString(3);
				if("edit".equals(type)) {
					editMembers.add(name);
				}
				else if("view".equals(type)) {
					viewMembers.add(name);
				}
				else if("execute".equals(type)) {
					executeMembers.add(name);
				}
			}
			rs.close();
			stat.close();
			if(editMembers.size() > 0 || viewMembers.size() > 0 || executeMembers.size() > 0) {
				permissions.setEditMembers(editMembers);
				permissions.setViewMembers(viewMembers);
				permissions.setExecuteMembers(executeMembers);
				ds.setPermissions(permissions);
			}
		}
		catch (Exception e) {
			log.error("Failed to add permissions for data session " + ds, e);
		}
	}

	/**
	 * Workspace counterpart of the method above. It recognizes only "edit" and "view" rows, and it
	 * leaves the workspace's permissions untouched when no matching rows exist.
	 */
	protected void addPermissions(DBMedia db, Workspace workspace) {
		try {
			ModuleMemberPermissions permissions = new ModuleMemberPermissions();
			Set editMembers = new HashSet();
			Set viewMembers = new HashSet();
			boolean more = true;
			PreparedStatement stat = db.getConnection().
				prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"addWorkspacePermissions"));
			  		
			stat.setInt(1,Integer.parseInt(workspace.getId()));
			ResultSet rs = stat.executeQuery();
			while(more = rs.next()) {
				String type = rs.getString(2);
				String name = rs.getString(3);
				if("edit".equals(type)) {
					editMembers.add(name);
				}
				else if("view".equals(type)) {
					viewMembers.add(name);
				}
			}
			rs.close();
			stat.close();
			if(editMembers.size() > 0 || viewMembers.size() > 0) {
				permissions.setEditMembers(editMembers);
				permissions.setViewMembers(viewMembers);
				workspace.setPermissions(permissions);
			}
		}
		catch (Exception e) {
			log.error("Failed to add permissions for workspace " + workspace, e);
		}
	}
	
	@Override
	public String addWorkspace(Workspace wspace){
		DBMedia db = getMedia();
		if (db != null){
			
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"createNewWorkspace"));

				stat.setString(1, wspace.getName());
				stat.setString(2, wspace.getDescription());
				
				long tstamp = System.currentTimeMillis();
				
				if (tstamp <= lastWorkspaceChange){
					lastWorkspaceChange += 1;
					tstamp = lastWorkspaceChange;
				}else{
					lastWorkspaceChange = tstamp;
				}
				wspace.setTimestamp(tstamp);
				
				
				stat.setLong(3, tstamp);
				stat.setInt(4, 2);
				stat.executeUpdate();
				stat.close();
				
				String id = LogicDBUtil.getLastId(db, 
							CTR_MGR_SQL_MODULE,"getLastWorkspaceId");
				
				wspace.setId(id);
				
				return id;
				
			} catch (Exception e) {
				log.error("failed to add workspace - " + wspace.getName(),e);
			}finally{
				db.close();
				
			}
		}
		
		return null;
	}
	
	@Override
	public DataSession[] getDataSessionsByWorkspace(String workspaceId){
		return getDataSessionsByWorkspace(workspaceId,-1,false);
	}
	
	/**
	 * A null or empty workspace id delegates to getAllDataSessions, which returns null on failure,
	 * whereas this method returns an empty array. Callers of this method must therefore handle
	 * both a null result and an empty one.
	 */
	public DataSession[] getDataSessionsByWorkspace(String workspaceId,long updatedSince,boolean getDeleted){
		if (workspaceId == null || workspaceId.length() == 0){
			return getAllDataSessions(updatedSince, getDeleted);
		}
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,"workspaceSession","getSessionParadigmForWorkspace"));
		    	
		    	stmt.setInt(1, Integer.parseInt(workspaceId));
		    	// The second parameter is the change bound used by the statement; -1 comes from
		    	// the plain overload, and a counter value comes from
		    	// getUpdatedDataSessionsByWorkspace.
		    	stmt.setLong(2, updatedSince);
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList wsLst = new ArrayList();
		    	DataSession ws = null;
		    	
		    	while(more = rs.next()){
		    		LogicExecutionPolicy logicExePolicy = new LogicExecutionPolicy();
		    		ws = new DataSession();
		    		// This query's layout starts the session fields at column 3 and continues up
		    		// to column 10. Columns 1 and 2 are not read.
		    		String id = rs.getString(3);
		    		ws.setId(id);
		    		logicExePolicy.setDataSessionParadigmId(id);
		    		String val = rs.getString(4);
		    		ws.setName(val);
		    		val = rs.getString(5);
		    		ws.setDescription(val);
		    		
		    		String xmlStr = rs.getString(6);
		    		// A null or blank string yields no element, so the policy keeps no combine
		    		// rule.
		    		Element dataElem = (xmlStr != null && 
					   xmlStr.trim().length() != 0?XMLUtil.parseString(xmlStr):
					   null);
		    		if (dataElem != null){
		    			// The filterBuilderKey attribute names the builder class that
		    			// ClassResourceManager instantiates. If the attribute is empty or absent,
		    			// the XML is ignored.
		    			String className = dataElem.getAttribute("filterBuilderKey");
		    			if (className != null && className.length() > 0){
		    				XMLDataFilterBuilder builder = (XMLDataFilterBuilder)
		    									ClassResourceManager.createObject(className);
		    				FilterManager filterMan = builder.createFilterManager(dataElem);
		    				// Only the collection whose id equals the manager's active filter id
		    				// is kept as the combine rule.
		    				logicExePolicy.setCombineStartEndRule(
		    							filterMan.getFilterCollectionById(filterMan.getActiveFilterId()));
		    			}
		    		}
		    		
		    		String cronExp = rs.getString(7);
		    		ws.setCronExp(cronExp);
		    		long l = rs.getLong(8);
		    		ws.setTimestamp(l);
		    		// The counter is raised before the deleted check, so deleted rows also advance
		    		// it. Later "updated since" reads start from the newest timestamp seen.
		    		if (l > lastDataSessionChange){
		    			lastDataSessionChange = l;
		    		}
		    		int state = rs.getInt(9);
		    		ws.setSystemState(state);
		    		// Deleted rows are skipped unless getDeleted is true. The getUpdated methods
		    		// pass true so that callers also learn of deletions.
		    		if (!getDeleted && ws.isDeleted()){
		    			continue;
		    		}
		    		ws.setLogicExePolicy(logicExePolicy);
		    		long hoursToKeep = rs.getLong(10);
		    		ws.setHoursToKeep(hoursToKeep);
		    		
		    		wsLst.add(ws);
		    	}
		    	rs.close();
		    	stmt.close();
		    	DataSession[] wsa = 
		    		(DataSession[]) wsLst.toArray(new DataSession[wsLst.size()]);
		    	// Permissions are fetched only after the result set and statement are closed, with
		    	// one extra query per session on the same media. That media is closed in the
		    	// finally block.
		    	for(int i = 0; i < wsa.length; i++) {
		    		addPermissions(db, wsa[i]);
		    	}
		    	return wsa;
		    	
		    }catch (Exception e) {
				log.error("failed to load workspaces",e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		
		// Returned when there is no media or a step threw an exception.
		return new DataSession[0];
	}
	
	/**
	 * Loads sessions across all workspaces. Its column layout starts at 1 and adds the parent
	 * workspace id in column 9. The counter, deleted-row and permission handling match
	 * getDataSessionsByWorkspace, but this method returns null instead of an empty array when
	 * there is no media or a step fails.
	 */
	public DataSession[] getAllDataSessions(long updatedSince,boolean getDeleted){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,"workspaceSession","getAllSessionParadigms"));
		    	
		    	stmt.setLong(1, updatedSince);
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList wsLst = new ArrayList();
		    	DataSession ds = null;
		    	
		    	while(more = rs.next()){
		    		LogicExecutionPolicy logicExePolicy = new LogicExecutionPolicy();
		    		ds = new DataSession();
		    		String id = rs.getString(1);
		    		ds.setId(id);
		    		logicExePolicy.setDataSessionParadigmId(id);
		    		String val = rs.getString(2);
		    		ds.setName(val);
		    		val = rs.getString(3);
		    		ds.setDescription(val);
		    		
		    		String xmlStr = rs.getString(4);
		    		Element dataElem = (xmlStr != null && 
					   xmlStr.trim().length() != 0?XMLUtil.parseString(xmlStr):
					   null);		    		
		    		if (dataElem != null){
		    			String className = dataElem.getAttribute("filterBuilderKey");
		    			if (className != null && className.length() > 0){
		    				XMLDataFilterBuilder builder = (XMLDataFilterBuilder)
		    									ClassResourceManager.createObject(className);
		    				FilterManager filterMan = builder.createFilterManager(dataElem);
		    				logicExePolicy.setCombineStartEndRule(
		    							filterMan.getFilterCollectionById(filterMan.getActiveFilterId()));
		    			}
		    		}
		    		
		    		String cronExp = rs.getString(5);
		    		ds.setCronExp(cronExp);
		    		long l = rs.getLong(6);
		    		ds.setTimestamp(l);
		    		if (l > lastDataSessionChange){
		    			lastDataSessionChange = l;
		    		}
		    		int state = rs.getInt(7);
		    		ds.setSystemState(state);
		    		if (!getDeleted && ds.isDeleted()){
		    			continue;
		    		}
		    		ds.setLogicExePolicy(logicExePolicy);
		    		long hoursToKeep = rs.getLong(8);
		    		ds.setHoursToKeep(hoursToKeep);
		    		String wsId = rs.getString(9);
		    		ds.setParentWorkspaceId(wsId);
		    		
		    		wsLst.add(ds);
		    	}
		    	rs.close();
		    	stmt.close();
		    	DataSession[] wsa = 
		    		(DataSession[]) wsLst.toArray(new DataSession[wsLst.size()]);
		    	for(int i = 0; i < wsa.length; i++) {
		    		addPermissions(db, wsa[i]);
		    	}
		    	return wsa;
		    	
		    }catch (Exception e) {
				log.error("failed to load workspaces",e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		
		return null;
	}
	
	@Override
	public Workspace[] getWorkspaces(){
		return getWorkspaces(-1,false);
	}
	
	/**
	 * Reads workspaces changed since the given bound, taking id, name, description, timestamp and
	 * state from columns 1 to 5. lastWorkspaceChange is raised for every row, including deleted
	 * ones, before they are filtered out. Permissions are then loaded per workspace. An empty
	 * array is returned when there is no media or a step fails.
	 */
	public Workspace[] getWorkspaces(long updatedSince,boolean getDeleted){
		DBMedia db = getMedia();
		if (db != null){
			try{

				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,"workspaceSession","initWorkspaces"));
		    	
				stmt.setLong(1, updatedSince);
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList wsLst = new ArrayList();
		    	Workspace ws = null;
		    	
		    	while(more = rs.next()){
		    		ws = new Workspace();
		    		String id = rs.getString(1);
		    		ws.setId(id);
		    		String val = rs.getString(2);
		    		ws.setName(val);
		    		val = rs.getString(3);
		    		ws.setDescription(val);
		    		long l = rs.getLong(4);
		    		ws.setTimestamp(l);
		    		if (l > lastWorkspaceChange){
		    			lastWorkspaceChange = l;
		    		}
		    		int state = rs.getInt(5);
		    		ws.setSystemState(state);
		    		if (!getDeleted && ws.isDeleted()){
		    			continue;
		    		}
		    		wsLst.add(ws);
		    	}
		    	rs.close();
		    	stmt.close();
		    	Workspace[] wsa = 
		    		(Workspace[]) wsLst.toArray(new Workspace[wsLst.size()]);
		    	for(int i = 0; i < wsa.length; i++) {
		    		addPermissions(db, wsa[i]);
		    	}
		    	return wsa;
		    	
		    }catch (Exception e) {
				log.error("failed to load workspaces",e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return new Workspace[0];
	}
	
	@Override
	public boolean moveDataSession(String sessionId,String currentWspaceId,String targetWspaceId){
		try {
			if (!addSessionToWorkspace(sessionId, targetWspaceId)){
				return false;
			}
			return removeSessionToWorkspace(sessionId, currentWspaceId);
		} catch (Exception e) {
			log.error("failed to move data session " + sessionId,e);
		}
		return false;
	}
	
	@Override
	public boolean addSessionToWorkspace(String sessionId,String workspaceId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "addSessionParadigmToWorkspace"));
				// The workspace id is bound first and the session id second.
				// removeSessionToWorkspace uses the same order.
				stat.setInt(1, Integer.parseInt(workspaceId));
				stat.setInt(2, Integer.parseInt(sessionId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to move data session " + sessionId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean removeSessionToWorkspace(String sessionId,String workspaceId){
		if (sessionId == null || workspaceId == null){
			return false;
		}
		
		if (sessionId.equals("0")){
			return false;
		}
		
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "deleteSessionParadigmFromWorkspace"));
				stat.setInt(1, Integer.parseInt(workspaceId));
				stat.setInt(2, Integer.parseInt(sessionId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to move data session " + sessionId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean removeDataSession(String sessionId){
		if (sessionId == null){
			return false;
		}
		
		if (sessionId.equals("0")){
			return false;
		}
		
		DBMedia db = getMedia();
		if (db != null){
			try{
				deleteDataSessionPermissions(db, sessionId);
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "deleteDataSessionParadigm"));
				
				stat.setInt(1, 1);
				long tstamp = System.currentTimeMillis();
				
				// This uses the same strictly increasing rule as the insert, so a deletion always
				// receives a timestamp above any change this handler has recorded.
				if (tstamp <= lastDataSessionChange){
					lastDataSessionChange += 1;
					tstamp = lastDataSessionChange;
				}else{
					lastDataSessionChange = tstamp;
				}
				stat.setLong(2, tstamp);
				
				stat.setInt(3, Integer.parseInt(sessionId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to delete DataSession " + sessionId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean removeWorkspace(String workspaceId){
		if (workspaceId == null){
			return false;
		}
		
		if (workspaceId.equals("0")){
			return false;
		}
		
		DBMedia db = getMedia();
		if (db != null){
			try{
				deleteWorkspacePermissions(db, workspaceId);
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "deleteWorkspace"));
				stat.setInt(1, 1);
				long tstamp = System.currentTimeMillis();
				
				if (tstamp <= lastWorkspaceChange){
					lastWorkspaceChange += 1;
					tstamp = lastWorkspaceChange;
				}else{
					lastWorkspaceChange = tstamp;
				}
				stat.setLong(2, tstamp);
				stat.setInt(3, Integer.parseInt(workspaceId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to delete workspace " + workspaceId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean saveDataSession(DataSession dses){
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"updateDataSessionParadigm"));

				stat.setString(1, dses.getName());
				stat.setString(2, dses.getDescription());
				
				long tstamp = System.currentTimeMillis();
				
				if (tstamp <= lastDataSessionChange){
					lastDataSessionChange += 1;
					tstamp = lastDataSessionChange;
				}else{
					lastDataSessionChange = tstamp;
				}
				
				dses.setTimestamp(tstamp);
				
				String data = "";
				
				FilterManager filterMan = new FilterManager();
				if (dses.getLogicExePolicy() != null){
					FilterCollection filterCol = dses.getLogicExePolicy().getCombineStartEndRule();
					filterMan.addFilterCollection(filterCol);
					Element elem = null;
					elem = new XMLDataFilterBuilder().getElementForFilterManager(null, filterMan);
					
					if (elem != null){
						data = XMLUtil.getXml(elem,true);
					}
				}
				
				
				stat.setString(3, data);
				
				
				String cronExp = dses.getCronExp();
				
				stat.setString(4,cronExp);
				stat.setLong(5, tstamp);
				stat.setInt(6, 2);
				stat.setLong(7,dses.getHoursToKeep());
				stat.setInt(8, Integer.parseInt(dses.getId()));
				stat.executeUpdate();
				stat.close();
				updatePermissions(db, dses);
				return true;
			} catch (Exception e) {
				log.error("failed to save data session " + dses.getName(),e);
			}finally{
				db.close();
			}
		}
		
		return false;
	}
	
	@Override
	public boolean saveWorkspace(Workspace wspace){
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"updateWorkspace"));

				stat.setString(1, wspace.getName());
				stat.setString(2, wspace.getDescription());
				
				long tstamp = System.currentTimeMillis();
				
				if (tstamp <= lastWorkspaceChange){
					lastWorkspaceChange += 1;
					tstamp = lastWorkspaceChange;
				}else{
					lastWorkspaceChange = tstamp;
				}
				wspace.setTimestamp(tstamp);
				stat.setLong(3, tstamp);
				stat.setInt(4, 2);
				stat.setInt(5, Integer.parseInt(wspace.getId()));
				stat.executeUpdate();
				stat.close();
				updatePermissions(db, wspace);
				return true;
				
			} catch (Exception e) {
				log.error("failed to save workspace - " + wspace.getName(),e);
			}finally{
				db.close();
			}
		}
		return false;
	}
	
	@Override
	public String addRuntimeDataSession(DataSessionRuntime dsr){
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"createNewDataSessionRuntime"));

				stat.setInt(1, Integer.parseInt(dsr.getDataSesParadigmId()));
				
				stat.setLong(2, dsr.getStartTime());
				stat.setLong(3, dsr.getEndTime());
				
				long tstamp = dsr.getCreatedTime();
				
				// The created time is raised only if it is not above lastSessionRuntimeChange, and
				// a newer created time does not advance the counter here. Example: with the
				// counter at 5000 and a created time of 4990, 5001 is stored and the counter
				// becomes 5001. With a created time of 6000, 6000 is stored and the counter stays
				// at 5000. The raised value is not written back to dsr.
				if (tstamp <= lastSessionRuntimeChange){
					lastSessionRuntimeChange += 1;
					tstamp = lastSessionRuntimeChange;
				}
				
				stat.setLong(4, tstamp);
				
				stat.setInt(5, 2);
				stat.executeUpdate();
				stat.close();
				
				String id = LogicDBUtil.getLastId(db, 
						CTR_MGR_SQL_MODULE,"getLastSessionRuntimeId");
				dsr.setId(id);
				return id;
				
			} catch (Exception e) {
				log.error("failed to add runtime session for paradigm - " + 
						dsr.getDataSesParadigmId() + " started at:" +dsr.getStartTime(),e);
			}finally{
				db.close();
			}
		}
		
		return null;
	}
	
	@Override
	public boolean saveRuntimeDataSession(DataSessionRuntime dsr){
		if (dsr == null || dsr.getId().equals("0")){
			return false;
		}
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  						prepareStatement(SQLManager.getInstance().
		  								getSql(db,CTR_MGR_SQL_MODULE,"updateDataSessionRuntime"));

				stat.setInt(1, Integer.parseInt(dsr.getDataSesParadigmId()));
				
				stat.setLong(2, dsr.getStartTime());
				stat.setLong(3, dsr.getEndTime());
				stat.setLong(4, dsr.getCreatedTime());
				stat.setInt(5, 2);
				stat.setInt(6, Integer.parseInt(dsr.getId()));
				
				stat.executeUpdate();
				stat.close();
				return true;
			} catch (Exception e) {
				log.error("failed to save runtime session  " + dsr.getId(),e);
			}finally{
				db.close();
			}
		}
		return false;
	}
	
	
	@Override
	public boolean removeRuntimeDataSession(String dsrId){
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
							getSql(db, CTR_MGR_SQL_MODULE, "deleteDataSessionRuntime"));
				stat.setInt(1, 1);
				long tstamp = System.currentTimeMillis();
				
				if (tstamp <= lastSessionRuntimeChange){
					lastSessionRuntimeChange += 1;
					tstamp = lastSessionRuntimeChange;
				}else{
					lastSessionRuntimeChange = tstamp;
				}
				stat.setLong(2, tstamp);
				
				stat.setInt(3, Integer.parseInt(dsrId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to delete session runtime " + dsrId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public String[] getTransactionIdsForSessionRuntime(String sessionRuntimeId){
		
		DBMedia db = getMedia(isOnline(sessionRuntimeId));
		
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,CTR_MGR_SQL_MODULE,"getTransactionRuntimeIdsForSessionRuntime"));
						
				stmt.setInt(1, Integer.parseInt(sessionRuntimeId));
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList tranIds = new ArrayList();
		    	
		    	while(more = rs.next()){
		    		String id = rs.getString(1);
		    		tranIds.add(id);
		    	}
		    	rs.close();
		    	stmt.close();
		    	
		    	return (String[]) tranIds.toArray(new String[tranIds.size()]);
		    	
		    }catch (Exception e) {
				log.error("failed to load transaction runtime ids for sesison - " 
										+ sessionRuntimeId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return null;
	}
	
	@Override
	public boolean addTransactionToSessionRuntime(String sessionRunId, String transRunId){
		DBMedia db = getMedia(isOnline(sessionRunId));
		if (db != null){
			try{
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "addTransactionRuntimeToSessionRuntime"));
				stat.setInt(1, Integer.parseInt(sessionRunId));
				stat.setInt(2, Integer.parseInt(transRunId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to add Transaction To SessionRuntime - " + sessionRunId + " transaction id:" + transRunId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean deleteTransactionFromSessionRuntime(String sessionRunId, String transRunId){
		DBMedia db = getMedia(isOnline(sessionRunId));
		
		if (db != null){
			try{
				DBRepositoryHelper helper = new DBRepositoryHelper(sessionRunId);
				helper.deleteTransaction(transRunId);
				PreparedStatement stat = db.getConnection().
	  						prepareStatement(SQLManager.getInstance().
	  								getSql(db,CTR_MGR_SQL_MODULE,"deleteTransactionForSessionRuntime"));
				
				stat.setInt(1, Integer.parseInt(sessionRunId));
				stat.setInt(2, Integer.parseInt(transRunId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to delete transaction runtime :" + transRunId + 
							" from session runtime "+ sessionRunId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public synchronized boolean deleteAllTransactionFromSessionRuntime(String sessionRunId){
		DBMedia db = getMedia(isOnline(sessionRunId));
		if (db != null){
			try{
				DBRepositoryHelper helper = new DBRepositoryHelper(sessionRunId);
				helper.cleanTempIds();
				PreparedStatement stat_tran = db.getConnection().
							prepareStatement(SQLManager.getInstance().
		  								getSql(db,CTR_MGR_SQL_MODULE,"insertTranRuntimeIdsForSesRuntimeClean"));
				
				stat_tran.setInt(1, Integer.parseInt(sessionRunId));
				stat_tran.executeUpdate();
				
				helper.executeCleanOnTransaction();
				return true;
				
		    }catch (Exception e) {
				log.error("failed to deletec all transaction runtime from session runtime " + sessionRunId,e);
				return false;
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return true;
	}
	
	@Override
	public synchronized boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId, 
												long timeToKeep){
		DBMedia db = getMedia(isOnline(sessionRunId));
		if (db != null){
			PreparedStatement stat_tran = null;
			try{
				DBRepositoryHelper helper = new DBRepositoryHelper(sessionRunId);
				helper.cleanTempIds(db);
				
				stat_tran = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db,CTR_MGR_SQL_MODULE,"insertTranRuntimeIdsForSesRuntimeCleanByTime"));
				
				stat_tran.setInt(1, Integer.parseInt(sessionRunId));
				// Example: at a current time of 10,000,000 ms with timeToKeep of 3,600,000 ms (one
				// hour), the cutoff bound as the second parameter is 6,400,000.
				long time = System.currentTimeMillis() - timeToKeep;
				stat_tran.setLong(2, time);
				stat_tran.executeUpdate();
				stat_tran.close();
				helper.executeCleanOnTransaction();
				return true;
		    }catch (Exception e) {
				log.error("failed to deletec all transaction runtime from session runtime " 
							+ sessionRunId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	
	@Override
	public String[] getTransactionParadigmForSessionPradigm(String sessionParadigmId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().
						 getSql(db,CTR_MGR_SQL_MODULE,"getTransactionParadigmIdsForSessionParadigm"));
						
				stmt.setInt(1, Integer.parseInt(sessionParadigmId));
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList tranIds = new ArrayList();
		    	
		    	while(more = rs.next()){
		    		String id = rs.getString(1);
		    		// State 1 matches the value the delete statements in this class bind as their
		    		// first parameter.
		    		int state = rs.getInt(3);
		    		if (state == 1){
		    			continue;
		    		}
		    		tranIds.add(id);
		    	}
		    	rs.close();
		    	stmt.close();
		    	
		    	return (String[]) tranIds.toArray(new String[tranIds.size()]);
		    	
		    }catch (Exception e) {
				log.error("failed to load transaction paradigm ids for sesison paradigm - " 
										+ sessionParadigmId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return null;
	}
	
	@Override
	public String[] getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().
						 getSql(db,CTR_MGR_SQL_MODULE,"getSessionParadigmIdsForTransactionParadigm"));
						
				stmt.setInt(1, Integer.parseInt(transactionParadigmId));
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList sessIds = new ArrayList();
		    	
		    	while(more = rs.next()){
		    		String id = rs.getString(2);
		    		sessIds.add(id);
		    	}
		    	rs.close();
		    	stmt.close();
		    	
		    	return (String[]) sessIds.toArray(new String[sessIds.size()]);
		    	
		    }catch (Exception e) {
				log.error("failed to load session paradigm ids for transaction paradigm - " 
										+ transactionParadigmId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return null;
		
	}
	
	@Override
	public String[] getTransactionParadigmForSessionRuntime(String sessionRuntimeId){
		DBMedia db = getMedia(isOnline(sessionRuntimeId));
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().
						 getSql(db,CTR_MGR_SQL_MODULE,"getTransactionParadigmIdsForSessionRuntime"));
						
				stmt.setInt(1, Integer.parseInt(sessionRuntimeId));
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList tranIds = new ArrayList();
		    	
		    	while(more = rs.next()){
		    		String id = rs.getString(1);
		    		tranIds.add(id);
		    	}
		    	rs.close();
		    	stmt.close();
		    	
		    	return (String[]) tranIds.toArray(new String[tranIds.size()]);
		    	
		    }catch (Exception e) {
				log.error("failed to load transaction paradigm ids for sesison paradigm - " 
										+ sessionRuntimeId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return null;
	}
	
	@Override
	public boolean addTransactionToSessionParadigm(String sessionPdgmId, String transPdgmId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "addTransactionParadigmToSessionParadigm"));
				stat.setInt(1, Integer.parseInt(transPdgmId));
				stat.setInt(2, Integer.parseInt(sessionPdgmId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to add Transaction paradigm To SessionPdgm - " 
										+ sessionPdgmId + " transactionPdgm id:" + transPdgmId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean deleteTransactionFromSessionParadigm(String sessionPdgmId, String transPdgmId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "deleteTransactionParadigmForSessionParadigm"));
				// The session definition id comes first here, unlike the add statement above.
				stat.setInt(1, Integer.parseInt(sessionPdgmId));
				stat.setInt(2, Integer.parseInt(transPdgmId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to deletec transactionPdgme:" + transPdgmId + " from sessionPdgm "+ sessionPdgmId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public boolean deleteAllTransactionsFromSessionParadigm(String sessionPdgmId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
								getSql(db, CTR_MGR_SQL_MODULE, "deleteAllTransactionParadigmForSessionParadigm"));
				stat.setInt(1, Integer.parseInt(sessionPdgmId));
				stat.executeUpdate();
				stat.close();
				return true;
		    	
		    }catch (Exception e) {
				log.error("failed to deletec all transactionPdgme from sessionPdgm "+ sessionPdgmId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return false;
	}
	
	@Override
	public ArrayList getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId){
		return getDataSessionRuntimeForSessionPgm(sessionDsPdgmId,-1, false);
	}
	
	/**
	 * With a null or empty definition id, the all-runtimes statement runs and takes only the
	 * change bound. Otherwise the definition id and then the bound are used. It returns an empty
	 * list, never null, on failure or when there is no media.
	 */
	public ArrayList getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId,long updatedSince,boolean getDeleted){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stmt = null;
				if (sessionDsPdgmId != null && sessionDsPdgmId.length() > 0){
					stmt = db.getConnection().prepareStatement(
							SQLManager.getInstance().
							 getSql(db,CTR_MGR_SQL_MODULE,"getDataSessionRuntimeForSessionPgm"));
							
					stmt.setInt(1, Integer.parseInt(sessionDsPdgmId));
					stmt.setLong(2, updatedSince);
				}else{
					stmt = db.getConnection().prepareStatement(
							SQLManager.getInstance().
							 getSql(db,CTR_MGR_SQL_MODULE,"getAllDataSessionRuntimes"));
					stmt.setLong(1, updatedSince);
				}
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	ArrayList list = new ArrayList();
		    	DataSessionRuntime dsr = null;
		    	String val = null;
		    	while(more = rs.next()){
		    		dsr = new DataSessionRuntime();
		    		val = rs.getString(1);
		    		dsr.setId(val);
		    		val = rs.getString(2);
		    		dsr.setDataSesParadigmId(val);
		    		long st = rs.getLong(3);
		    		dsr.setStartTime(st);
		    		st = rs.getLong(4);
		    		dsr.setEndTime(st);
		    		// Column 5 holds the created time, and it drives lastSessionRuntimeChange even
		    		// for rows skipped as deleted below.
		    		st = rs.getLong(5);
		    		dsr.setCreatedTime(st);
		    		if (st > lastSessionRuntimeChange){
		    			lastSessionRuntimeChange = st;
		    		}
		    		int state = rs.getInt(6);
		    		dsr.setSystemState(state);
		    		if (!getDeleted && dsr.isDeleted()){
		    			continue;
		    		}
		    		list.add(dsr);
		    	}
		    	rs.close();
		    	stmt.close();
		    	
		    	return list;
		    	
		    }catch (Exception e) {
				log.error("failed to load session runtime sesison pdgm- " 
										+ sessionDsPdgmId,e);
				return new ArrayList();
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return new ArrayList();
	}
	
	

	
	
	@Override
	public boolean persistencyMediumOk(){
		DBMedia db = null;
		try {
			db = getMedia();
			if (db != null){
				db.close();
				return true;
			}
			reloadAccount();
			db = getMedia();
			if (db == null){
				return false;
			}
			db.close();
			return true;
		} catch (Throwable e) {
			log.error("Failed in check media",e);
		}
		return false;
	}
	
	@Override
	public void saveTransactionSessionFilter(String transParadigmId, String sessionId ,FilterManager filterMan){
		if (getTransactionSessionFilter(transParadigmId, sessionId) != null){
			this.updateTransactionSessionFilter(transParadigmId, sessionId, filterMan);
			return;
		}
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().
		  					getSql(db,CTR_MGR_SQL_MODULE,"createTransactionSessionBrowsingData"));

				stat.setInt(1,Integer.parseInt(transParadigmId));
				stat.setInt(2,Integer.parseInt(sessionId));
				stat.setInt(3,1);
				String data = "";
				Element elem = null;
				  		
				elem = new XMLDataFilterBuilder().getElementForFilterManager(null, filterMan);
				List list = filterMan.getFilterCollections();
				if (list.size() != 0 && 
							elem != null){
					
					data = XMLUtil.getXml(elem,true);
				}
					
				
				stat.setString(4, data);
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				log.error("failed to add data session ",e);
			}finally{
				db.close();
			}
		}
	}
	
	
	@Override
	public boolean sessionRuntimeExists(String sessionRuntimeId){
		DBMedia db = getMedia();
		boolean result = false;
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().
						 getSql(db,CTR_MGR_SQL_MODULE,"getTransactionSessionRuntime"));
						
				stmt.setInt(1, Integer.parseInt(sessionRuntimeId));
		    	
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	if (more = rs.next()){
		    		result = true;
		    	}
		    	
		    	rs.close();
		    	stmt.close();
		    	
		    	
		    	return result;
		    	
		    }catch (Exception e) {
				log.error("failed to load session runtime - " 
										+ sessionRuntimeId,e);
				return result;
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return result;
		
	}
	
	
	@Override
	public FilterManager getTransactionSessionFilter(String transParadigmId, String sessionId){
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().
						 getSql(db,CTR_MGR_SQL_MODULE,"getTransactionSessionBrowsingData"));
						
				stmt.setInt(1, Integer.parseInt(transParadigmId));
				stmt.setInt(2, Integer.parseInt(sessionId));
				stmt.setInt(3, 1);
		    	ResultSet rs = stmt.executeQuery();
		    	boolean more = true;
		    	
		    	FilterManager filterMan = null; 
		    	
		    	while(more = rs.next()){
		    		String xmlStr = rs.getString(1);
		    		Element dataElem = (xmlStr != null && 
		    							xmlStr.trim().length() != 0?XMLUtil.parseString(xmlStr):
		    							null);
		    		if (dataElem != null){
		    			String className = dataElem.getAttribute("filterBuilderKey");
		    			if (className != null && className.length() > 0){
		    				XMLDataFilterBuilder builder = (XMLDataFilterBuilder)
		    									ClassResourceManager.createObject(className);
		    				filterMan = builder.createFilterManager(dataElem);
		    			}
		    		}
		    	}
		    	rs.close();
		    	stmt.close();
		    	return filterMan;
		    	
		    }catch (Exception e) {
				log.error("failed to load browsing data for transaction paradigm " 
						+ transParadigmId + " and session " + sessionId,e);
		    }finally{
		    	if (db != null){
		    		db.close();
		    	}
		    }
		}
		return null;
	}
	
	/**
	 * Removes the filter row for the same key triple that the insert and read statements use.
	 */
	public void deleteTransactionSessionFilter(String transParadigmId, String sessionId){
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
					prepareStatement(SQLManager.getInstance().
							getSql(db,CTR_MGR_SQL_MODULE,"deleteTransactionSessionBrowsingData"));
	
				stat.setInt(1,Integer.parseInt(transParadigmId));
				stat.setInt(2,Integer.parseInt(sessionId));
				stat.setInt(3,1);
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				log.error("failed to add data session ",e);
			}finally{
				db.close();
			}
		}
	}
	
	/**
	 * Delete and insert each open and close their own media, so the pair is not one unit: if the
	 * insert fails after the delete, no filter row remains.
	 */
	public void updateTransactionSessionFilter(String transParadigmId, String sessionId ,FilterManager filterMan){
		deleteTransactionSessionFilter(transParadigmId, sessionId);
		DBMedia db = getMedia();
		if (db != null){
			try {
				PreparedStatement stat = db.getConnection().
		  			prepareStatement(SQLManager.getInstance().
		  					getSql(db,CTR_MGR_SQL_MODULE,"createTransactionSessionBrowsingData"));
				stat.setInt(1,Integer.parseInt(transParadigmId));
				stat.setInt(2,Integer.parseInt(sessionId));
				stat.setInt(3,1);
				String data = "";
				Element elem = null;
				  		
				List list = filterMan.getFilterCollections();
				
				elem = new XMLDataFilterBuilder().getElementForFilterManager(null, filterMan);
				
				if (list.size() != 0 && 
							elem != null){
				
					data = XMLUtil.getXml(elem,true);
				}
				
				stat.setString(4, data);
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				log.error("failed to add data session ",e);
			}finally{
				db.close();
			}
		}
	}
	
	
	
	
	/**
	 * A null session is ignored; otherwise all of its permission rows are removed through the
	 * id-based helper.
	 */
	protected void deletePermissions(DBMedia db, DataSession ds) {
		if(ds == null) {
			return;
		}
		deleteDataSessionPermissions(db, ds.getId());
	}

	/**
	 * Deletes every permission row for the session id. Errors, including a non-numeric id, are
	 * logged and not rethrown, so callers continue after a failed delete.
	 */
	protected void deleteDataSessionPermissions(DBMedia db, String id) {
		try {
			PreparedStatement stat = db.getConnection().
			  					prepareStatement(SQLManager.getInstance().
			  							getSql(db,CTR_MGR_SQL_MODULE,"deleteDataSessionPermissions"));
				
			stat.setInt(1, Integer.parseInt(id));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to delete permissions for data session " + id, e);
		}
	}

	/**
	 * Inserts one permission row made of session id, type and member name. A failure affects only
	 * that row and is logged.
	 */
	protected void createNewPermission(DBMedia db, DataSession ds, String type, String name) {
		if(ds == null) {
			return;
		}
		try {
			
			PreparedStatement stat = db.getConnection().
			  			prepareStatement(SQLManager.getInstance().
			  					getSql(db,CTR_MGR_SQL_MODULE,"createNewDataSessionPermission"));
				
			stat.setInt(1, Integer.parseInt(ds.getId()));
			stat.setString(2, type);
			stat.setString(3, name);
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to create new permissions for data session " + ds, e);
		}
	}
	
	/**
	 * Standalone entry point that opens its own media, rewrites the permission rows and closes the
	 * media. Nothing happens when no media is available.
	 */
	public void updatePermissions(DataSession ds) {
		DBMedia db = getMedia();
		if (db != null){
			updatePermissions(db, ds);
			db.close();
		}
	}

	/**
	 * Replace-all update: every row is deleted, then one row is inserted per member. Example: edit
	 * {a, b}, view {c} and an empty execute set produce three rows. A session whose permissions
	 * are null ends with no rows at all. The execute set is written as well, unlike the workspace
	 * variant.
	 */
	protected void updatePermissions(DBMedia db, DataSession ds) {
		deletePermissions(db, ds);
		ModuleMemberPermissions permissions = ds.getPermissions();
		if(permissions == null) {
			return;
		}
		for(Iterator iter = permissions.getEditMembers().iterator(); iter.hasNext();) {
			String name = (String)iter.next();
			createNewPermission(db, ds, "edit", name);
		}
		for(Iterator iter = permissions.getViewMembers().iterator(); iter.hasNext();) {
			String name = (String)iter.next();
			createNewPermission(db, ds, "view", name);
		}
		for(Iterator iter = permissions.getExecuteMembers().iterator(); iter.hasNext();) {
			String name = (String)iter.next();
			createNewPermission(db, ds, "execute", name);
		}
	}
	

	/**
	 * A null workspace is ignored; otherwise all of its permission rows are removed through the
	 * id-based helper.
	 */
	protected void deletePermissions(DBMedia db, Workspace workspace) {
		if(workspace == null) {
			return;
		}
		deleteWorkspacePermissions(db, workspace.getId());
	}

	/**
	 * Deletes every permission row for the workspace id, logging and swallowing any error.
	 */
	protected void deleteWorkspacePermissions(DBMedia db, String id) {
		try {
			PreparedStatement stat = db.getConnection().
				prepareStatement(SQLManager.getInstance().
							getSql(db,CTR_MGR_SQL_MODULE,"deleteWorkspacePermissions"));
				
			stat.setInt(1, Integer.parseInt(id));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to delete permissions for workspace " + id, e);
		}
	}

	/**
	 * Inserts one workspace permission row made of workspace id, type and member name.
	 */
	protected void createNewPermission(DBMedia db, Workspace workspace, String type, String name) {
		if(workspace == null) {
			return;
		}
		try {
			
			PreparedStatement stat = db.getConnection().
			  			prepareStatement(SQLManager.getInstance().
			  					getSql(db,CTR_MGR_SQL_MODULE,"createNewWorkspacePermission"));
				
			stat.setInt(1, Integer.parseInt(workspace.getId()));
			stat.setString(2, type);
			stat.setString(3, name);
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to create new permissions for workspace " + workspace, e);
		}
	}
	
	/**
	 * Opens its own media for the workspace permission rewrite and closes it afterwards. Nothing
	 * happens when no media is available.
	 */
	public void updatePermissions(Workspace workspace) {
		DBMedia db = getMedia();
		if (db != null){
			updatePermissions(db, workspace);
			db.close();
		}
	}

	/**
	 * Deletes all rows and then re-inserts the edit and view members. A null member set is
	 * skipped, and null permissions leave the workspace with no rows.
	 */
	protected void updatePermissions(DBMedia db, Workspace workspace) {
		deletePermissions(db, workspace);
		ModuleMemberPermissions permissions = workspace.getPermissions();
		if(permissions == null) {
			return;
		}
		if(permissions.getEditMembers() != null) {
			for(Iterator iter = permissions.getEditMembers().iterator(); iter.hasNext();) {
				String name = (String)iter.next();
				createNewPermission(db, workspace, "edit", name);
			}
		}
		if(permissions.getViewMembers() != null) {
			for(Iterator iter = permissions.getViewMembers().iterator(); iter.hasNext();) {
				String name = (String)iter.next();
				createNewPermission(db, workspace, "view", name);
			}
		}
	}
	
	
	public void checkForChanged(){
		
	}
	
	@Override
	public void reset(){
		account = new DBAccount();
		account.setId("xpologicDB");
		media = null;
	}

	@Override
	public ArrayList getUpdatedDataSessionRuntimeForSessionPgm(
			String sessionDsPdgmId) {
		return this.getDataSessionRuntimeForSessionPgm(sessionDsPdgmId,
				this.lastSessionRuntimeChange, true);
	}

	@Override
	public DataSession[] getUpdatedDataSessionsByWorkspace(String workspaceId) {
		return this.getDataSessionsByWorkspace(workspaceId,
				this.lastDataSessionChange, true);
	}

	@Override
	public Workspace[] getUpdatedWorkspaces() {
		return this.getWorkspaces(this.lastWorkspaceChange, true);
	}
	
}
