/*
 * Answers a support query about workspaces, their data sessions and transactions, and rates their
 * health. processSupportQuery takes filters and runtime thresholds from the query, or from the
 * fields that setConfiguration fills when the query is default. It walks the matching workspaces
 * and sessions into a LogicInfoResultData and reports requested ids and names it never meets as
 * missing. createQueryData then echoes the filters used back onto queryResult as comma-joined
 * properties. updateSupportData publishes the configured filters on supportQuery under the same
 * keys and in the string formats that processSupportQuery reads.
 */
package zalmerio.logic.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.logic.DataSessionInfo;
import zalmerio.support.logic.DataSessionRuntimeInfo;
import zalmerio.support.logic.LogicInfoResultData;
import zalmerio.support.logic.TransactionInfo;
import zalmerio.support.logic.WorkspaceInfo;

public class LogicInfoHandler extends SupportQueryHandler{
	public static final String WORKSPACES_NAMES_ATT = "workspacesNames";
	public static final String WORKSPACES_IDS_ATT = "workspacesIds";
	public static final String DATA_SESSIONS_NAMES_ATT = "dataSessionsNames";
	public static final String DATA_SESSIONS_IDS_ATT = "dataSessionsIds";
	public static final String TRANSACTIONS_NAMES_ATT = "transactionsNames";
	public static final String TRANSACTIONS_IDS_ATT = "transactionsIds";
	/**
	 * Joins values in createQueryData and splits attribute text in setConfiguration, so an id or
	 * name holding a comma ends up as separate entries.
	 */
	public static final String SEP = ",";
	public static final String MIN_RUNTIMES_ATT = "minRuntimes";
	public static final String MAX_RUNTIMES_ATT = "maxRuntimes";
	public static final String LAST_RUN_ATT = "lastRun";

	/**
	 * Filters filled by setConfiguration and used for default queries; for workspaces, and
	 * separately for sessions, an empty id set together with an empty name set matches everything.
	 */
	protected HashSet workspacesNames = new HashSet();
	protected HashSet workspacesIds = new HashSet();
	protected HashSet dataSessionsNames = new HashSet();
	protected HashSet dataSessionsIds = new HashSet();
	protected HashSet transactionsNames = new HashSet();
	protected HashSet transactionsIds = new HashSet();
	/**
	 * A value of -1 turns the matching check off; lastRun is an age limit in milliseconds for a
	 * session's runtime.
	 */
	protected int minRuntimes = -1;
	protected int maxRuntimes = -1;
	protected long lastRun = -1; // in milliseconds

	protected void processSupportQuery(SupportQuery query) {
		// Retrieve the query data
		boolean transactionExpoValidAndComponentExists =
				SiteManagment.getInstance().getZalmerioManagment().
						isTransactionExpoValidAndComponentExists();
		// With the check false the method returns before touching queryResult, so this call sets
		// no health state or data.
		if(!transactionExpoValidAndComponentExists){
			return;
		}
		HashSet wsNames = (HashSet)query.getQueryObject(WORKSPACES_NAMES_ATT);
		HashSet wsIds = (HashSet)query.getQueryObject(WORKSPACES_IDS_ATT);
		HashSet dsNames = (HashSet)query.getQueryObject(DATA_SESSIONS_NAMES_ATT);
		HashSet dsIds = (HashSet)query.getQueryObject(DATA_SESSIONS_IDS_ATT);
		HashSet tranNames = (HashSet)query.getQueryObject(TRANSACTIONS_NAMES_ATT);
		HashSet tranIds = (HashSet)query.getQueryObject(TRANSACTIONS_IDS_ATT);
		String minRsStr = (String)query.getQueryObject(MIN_RUNTIMES_ATT);
		// Absent or empty text becomes -1, which disables the check; non-numeric text makes
		// parseInt throw NumberFormatException.
		int min = ((minRsStr != null) && (minRsStr.length() > 0)) ? 
							Integer.parseInt(minRsStr) : -1;
		String maxRsStr = (String)query.getQueryObject(MAX_RUNTIMES_ATT);
		int max = ((maxRsStr != null) && (maxRsStr.length() > 0)) ? 
						Integer.parseInt(maxRsStr) : -1;
		String lastRunStr = (String)query.getQueryObject(LAST_RUN_ATT);
		long lastExecution = ((lastRunStr != null) && (lastRunStr.length() > 0)) ? 
						Long.parseLong(lastRunStr) : -1;
		
		// A default query ignores what it carries and uses the configured fields, including any -1
		// thresholds.
		if(query.isDefault()){
			wsNames = workspacesNames;
			wsIds = workspacesIds;
			dsNames = dataSessionsNames;
			dsIds = dataSessionsIds;
			tranNames = transactionsNames;
			tranIds = transactionsIds;
			min = minRuntimes;
			max = maxRuntimes;
			lastExecution = lastRun;
		}
		
		// The copies act as to-do lists: each matched id or name is removed, and whatever remains
		// is reported as missing, while the originals stay whole for createQueryData.
		HashSet usedWsIds = (HashSet)wsIds.clone();
		HashSet usedWsNames = (HashSet)wsNames.clone();
		HashSet usedDsIds = (HashSet)dsIds.clone();
		HashSet usedDsNames = (HashSet)dsNames.clone();
		HashSet usedTranIds = (HashSet)tranIds.clone();
		HashSet usedTranNames = (HashSet)tranNames.clone();
		boolean minRuntimesError = false;
		boolean maxRuntimesError = false;
		boolean lastRunError = false;
		
		// Collect the logic data and generate the query result
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		
		Workspace[] wss = ctrlMgr.getWorkspaces();
		LogicInfoResultData logicData = new LogicInfoResultData();
		boolean wsIdFound = false;
		boolean wsNameFound = false;
		boolean dsIdFound = false;
		boolean dsNameFound = false;

		for (int wsi = 0; wsi < wss.length; wsi++) {
			Workspace ws = wss[wsi];
			// Matches every workspace when both filters are empty; otherwise the id is tried first
			// and the name only when the id misses, because || short-circuits the assignments.
			if((
					(wsIds.isEmpty() && wsNames.isEmpty()) ||
					((wsIdFound = wsIds.contains(ws.getId())) ||
					(wsNameFound = wsNames.contains(ws.getName())))
				)
				){
				
				// A workspace found by id clears only its id, so if its name was also requested,
				// that name stays in the leftovers and is reported missing.
				if(wsIdFound){
					usedWsIds.remove(ws.getId());
				}else if(wsNameFound){
					usedWsNames.remove(ws.getName());
				}
				
				WorkspaceInfo wsInfo = new WorkspaceInfo(ws.getId(), ws.getName(),
						ws.getDescription(), ws.getSystemState());
				DataSession[] dss = ctrlMgr.getDataSessionsByWorkspace(ws.getId());
				for (int dsi = 0; dsi < dss.length; dsi++) {
					DataSession ds = dss[dsi];
					if( ((dsIds.isEmpty() && dsNames.isEmpty()) ||
							((dsIdFound = dsIds.contains(ds.getId())) ||
							(dsNameFound = dsNames.contains(ds.getName())))) ){
					
						if(dsIdFound){
							usedDsIds.remove(ds.getId());
						}else if(dsNameFound){
							usedDsNames.remove(ds.getName());
						}
						DataSessionInfo dsInfo = new DataSessionInfo(ds.getId(), ds.getName(), ds
								.getDescription(), ds.getHoursToKeep(), true);
						// A requested transaction that belongs to a matched session is found.
						List trans = ds.getMembers();
						// Members are struck off by both id and name whether or not any
						// transaction was requested; removing an entry the set lacks does nothing.
						for (int ti = 0; ti < trans.size(); ti++) {
							TransactionParadigm tp = (TransactionParadigm)trans.get(ti);
							usedTranIds.remove(tp.getId());
							usedTranNames.remove(tp.getName());
						}
						DataSessionRuntime[] dsrs =
								ctrlMgr.getDataSessionRuntimeForSessionPgm(ds.getId());
						if (dsrs != null) {
							dsInfo.setNumSessionRuntimes(dsrs.length);
							// Example: with min 2 and one runtime, 1 < 2, so minRuntimesError is
							// set.
							if((min != -1) && (dsrs.length < min)){
								minRuntimesError = true;
							}
							if (dsrs.length > 0) {
								// TODO: Is the last session runtime really the last by
								// the creation time?
								DataSessionRuntime dsr = dsrs[dsrs.length - 1];
								DataSessionRuntimeInfo dsrInfo = new DataSessionRuntimeInfo(dsr
										.getId(), dsr.getStartTime(), dsr.getEndTime(), dsr
										.getCreatedTime(), dsr.getName(), dsr.getSystemState());
								dsInfo.setLastSessionRuntime(dsrInfo);
								if((max != -1) && (dsrs.length > max)){
									maxRuntimesError = true;
								}
								// Example: with lastExecution 3600000 (one hour) and dsrs[0]
								// created two hours ago, 7200000 > 3600000, so lastRunError is
								// set.
								if((lastExecution != -1) && 
										((System.currentTimeMillis() - dsrs[0].getCreatedTime()) > lastExecution)){
									lastRunError = true;
								}
							}
						}
						else if((min != -1)){
							// A null runtime array counts as both too few runs and a stale run,
							// but only when a minimum is set; with min at -1 it raises neither
							// flag.
							minRuntimesError = true;
							lastRunError = true;
						}
						wsInfo.addDataSessionInfo(dsInfo);
					}
				}
				logicData.addEorkspaceInfo(wsInfo);
			}
		}

		// Runs after the walk, so the leftovers reflect every workspace and session visited.
		boolean entitiesMissing = addMissingEntities(logicData, usedWsIds, usedWsNames,
				usedDsIds, usedDsNames, usedTranIds, usedTranNames); 

		// Health is binary: 10 when anything is missing or any threshold fails, otherwise 0.
		double healthState =
				(entitiesMissing || minRuntimesError || maxRuntimesError || lastRunError) ?
				   10.0 : 
				   0.0;
		
		queryResult.setHealthState((int)healthState);
		queryResult.setData(logicData);
		// Echoes the effective filters, so a default query reports the configured values rather
		// than what it carried.
		createQueryData(wsNames, wsIds, dsNames, dsIds, tranNames, tranIds,min,max,lastExecution);
	}
	
	/**
	 * Turns each leftover into a placeholder entry with "NA" in the unknown fields, reporting ids
	 * and names separately; returns true when at least one leftover exists.
	 */
	private boolean addMissingEntities(LogicInfoResultData logicData,
			HashSet usedWsIds, HashSet usedWsNames, HashSet usedDsIds,
			HashSet usedDsNames, HashSet usedTranIds, HashSet usedTranNames) {
		Iterator it = usedWsIds.iterator();
		while(it.hasNext()){
			String id = (String)it.next();
			logicData.addMissingEntity(
					new WorkspaceInfo(id, "NA", "NA", 0));
		}
		it = usedWsNames.iterator();
		while(it.hasNext()){
			String name = (String)it.next();
			logicData.addMissingEntity(
					new WorkspaceInfo("NA", name, "NA", 0));
		}
		it = usedDsIds.iterator();
		while(it.hasNext()){
			String id = (String)it.next();
			logicData.addMissingEntity(
					new DataSessionInfo(id, "NA", "NA", -1, false));
		}
		it = usedDsNames.iterator();
		while(it.hasNext()){
			String name = (String)it.next();
			logicData.addMissingEntity(
					new DataSessionInfo("NA", name, "NA", -1, false));
		}
		it = usedTranIds.iterator();
		while(it.hasNext()){
			String id = (String)it.next();
			logicData.addMissingEntity(
					new TransactionInfo(id, "NA", "NA", false));
		}
		it = usedTranNames.iterator();
		while(it.hasNext()){
			String name = (String)it.next();
			logicData.addMissingEntity(
					new TransactionInfo("NA", name, "NA", false));
		}
		
		if(usedWsIds.isEmpty() && usedWsNames.isEmpty() &&
				usedDsIds.isEmpty() && usedDsNames.isEmpty() &&
				usedTranIds.isEmpty() && usedTranNames.isEmpty()){
			return false;
		}
		
		return true;
	}

	/**
	 * Each non-null set becomes one comma-joined property, skipped when it joins to nothing; the
	 * numeric limits are always added, -1 included. HashSet iteration order is unspecified, so the
	 * order of the joined values can vary.
	 */
	protected void createQueryData(HashSet wsNames, HashSet wsIds, HashSet dsNames,
			HashSet dsIds, HashSet tranNames, HashSet tranIds, 
			int minRuns, int maxRuns, long last) {
		String joined = "";
		if(wsNames != null){
			Iterator it = wsNames.iterator();
			while(it.hasNext()){
				String name = (String)it.next();
				if(joined.length() > 0){
					joined+=SEP;
				}
				joined+=name;
			}
		}
		if(joined.length() > 0){
			queryResult.addQueryProperty(WORKSPACES_NAMES_ATT, joined);
		}
		
		joined = "";
		if(wsIds != null){
			Iterator it = wsIds.iterator();
			while(it.hasNext()){
				String id = (String)it.next();
				if(joined.length() > 0){
					joined+=SEP;
				}
				joined+=id;
			}
		}
		if(joined.length() > 0){
			queryResult.addQueryProperty(WORKSPACES_IDS_ATT, joined);
		}

		joined = "";
		if(dsNames != null){
			Iterator it = dsNames.iterator();
			while(it.hasNext()){
				String name = (String)it.next();
				if(joined.length() > 0){
					joined+=SEP;
				}
				joined+=name;
			}
		}
		if(joined.length() > 0){
			queryResult.addQueryProperty(DATA_SESSIONS_NAMES_ATT, joined);
		}
		
		joined = "";
		if(dsIds != null){
			Iterator it = dsIds.iterator();
			while(it.hasNext()){
				String id = (String)it.next();
				if(joined.length() > 0){
					joined+=SEP;
				}
				joined+=id;
			}
		}
		if(joined.length() > 0){
			queryResult.addQueryProperty(DATA_SESSIONS_IDS_ATT, joined);
		}

		joined = "";
		if(tranNames != null){
			Iterator it = tranNames.iterator();
			while(it.hasNext()){
				String name = (String)it.next();
				if(joined.length() > 0){
					joined+=SEP;
				}
				joined+=name;
			}
		}
		if(joined.length() > 0){
			queryResult.addQueryProperty(TRANSACTIONS_NAMES_ATT, joined);
		}
		
		joined = "";
		if(tranIds != null){
			Iterator it = tranIds.iterator();
			while(it.hasNext()){
				String id = (String)it.next();
				if(joined.length() > 0){
					joined+=SEP;
				}
				joined+=id;
			}
		}
		if(joined.length() > 0){
			queryResult.addQueryProperty(TRANSACTIONS_IDS_ATT, joined);
		}
		
		queryResult.addQueryProperty(MIN_RUNTIMES_ATT, String.valueOf(minRuns));
		queryResult.addQueryProperty(MAX_RUNTIMES_ATT, String.valueOf(maxRuns));
		queryResult.addQueryProperty(LAST_RUN_ATT, String.valueOf(last));
			
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// Each present attribute is split on commas and its parts are added to the matching set;
		// an absent attribute leaves that set as it was.
		String value = XMLUtil.getAttribute(elem, WORKSPACES_NAMES_ATT, null);
		if(value != null){
			String[] parts = value.split(SEP);
			for(int i = 0; i < parts.length; i++){
				workspacesNames.add(parts[i]);
			}
		}

		value = XMLUtil.getAttribute(elem, WORKSPACES_IDS_ATT, null);
		if(value != null){
			String[] parts = value.split(SEP);
			for(int i = 0; i < parts.length; i++){
				workspacesIds.add(parts[i]);
			}
		}

		value = XMLUtil.getAttribute(elem, DATA_SESSIONS_NAMES_ATT, null);
		if(value != null){
			String[] parts = value.split(SEP);
			for(int i = 0; i < parts.length; i++){
				dataSessionsNames.add(parts[i]);
			}
		}

		value = XMLUtil.getAttribute(elem, DATA_SESSIONS_IDS_ATT, null);
		if(value != null){
			String[] parts = value.split(SEP);
			for(int i = 0; i < parts.length; i++){
				dataSessionsIds.add(parts[i]);
			}
		}

		value = XMLUtil.getAttribute(elem, TRANSACTIONS_NAMES_ATT, null);
		if(value != null){
			String[] parts = value.split(SEP);
			for(int i = 0; i < parts.length; i++){
				transactionsNames.add(parts[i]);
			}
		}

		value = XMLUtil.getAttribute(elem, TRANSACTIONS_IDS_ATT, null);
		if(value != null){
			String[] parts = value.split(SEP);
			for(int i = 0; i < parts.length; i++){
				transactionsIds.add(parts[i]);
			}
		}
		
		// Missing numeric attributes fall back to -1, which leaves that check off.
		minRuntimes = XMLUtil.getAttribute(elem, MIN_RUNTIMES_ATT, -1);
		maxRuntimes = XMLUtil.getAttribute(elem, MAX_RUNTIMES_ATT, -1);
		lastRun = XMLUtil.getAttribute(elem, LAST_RUN_ATT, -1);
	}

	/**
	 * Numbers are stored as strings so that processSupportQuery can parse them back with parseInt
	 * and parseLong.
	 */
	protected void updateSupportData() {
		HashMap queryData = new HashMap();
		queryData.put(WORKSPACES_NAMES_ATT, workspacesNames);
		queryData.put(WORKSPACES_IDS_ATT, workspacesIds);
		queryData.put(DATA_SESSIONS_NAMES_ATT, dataSessionsNames);
		queryData.put(DATA_SESSIONS_IDS_ATT, dataSessionsIds);
		queryData.put(TRANSACTIONS_NAMES_ATT, transactionsNames);
		queryData.put(TRANSACTIONS_IDS_ATT, transactionsIds);
		queryData.put(MIN_RUNTIMES_ATT, String.valueOf(minRuntimes));
		queryData.put(MAX_RUNTIMES_ATT, String.valueOf(maxRuntimes));
		queryData.put(LAST_RUN_ATT, String.valueOf(lastRun));
		supportQuery.setQueryData(queryData);
	}
}
