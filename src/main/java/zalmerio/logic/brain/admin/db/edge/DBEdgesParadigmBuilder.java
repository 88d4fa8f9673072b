/*
 * Loads edge paradigms from the database into the shared BrainConfigurationRepository and writes
 * edits to them back. On load, createEdges runs one query with the inherited counter as its
 * parameter and raises counter to the highest column-9 value it accepts. It builds start and inner
 * edges from the rows, and attaches status types, adapters, rules and actions to the inner ones.
 * loadTranStartParadigms and loadRoutineParadigms then merge the result into the repository and
 * fire created or deleted events. On save and delete, each edge row write stores ++counter and the
 * current time. Inner edges also have their rule and action link rows deleted and written again.
 */
package zalmerio.logic.brain.admin.db.edge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.functions.DBFunctionsBuilder;
import zalmerio.logic.brain.admin.db.rules.DBRulesBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.util.LogicDBUtil;

/**
 * This class is responsible for loading and persisting edge paradigm
 * configuration in the data base.
 */
public class DBEdgesParadigmBuilder extends
		DBConfigurationBuilder implements BrainEdgeConfigBuilder {

	
	/**
	 * Module name passed to every SQLManager lookup in this class, so all statement names below
	 * resolve within this one SQL module.
	 */
	protected static final String EDGE_PARADIGM_SQL_MODULE = "edgeParadigm";
	
	/**
	 * @see DBConfigurationBuilder#loadConfiguration(DBMedia)
	 */
	public void loadConfiguration(DBMedia db) {
		// Loading is the only work done here. saveConfiguration does nothing, because writes go
		// through the save and delete methods instead.
		loadEdgeParadigms(db);
	}

	/**
	 * @see DBConfigurationBuilder#saveConfiguration(DBMedia)
	 */
	public void saveConfiguration(DBMedia db) {
	}

	/**
	 * Merges start edges before inner edges. The map keys read here must match the ones
	 * createEdges puts.
	 */
	public void loadEdgeParadigms(DBMedia db) {
		HashMap edgesMap = createEdges(db);
		if (edgesMap == null) {
			return;
		}
		StartEdgeParadigm[] startEdges = (StartEdgeParadigm[])edgesMap.get("startEdges");
		loadTranStartParadigms(startEdges);
		InnerEdgeParadigm[] innerEdges = (InnerEdgeParadigm[])edgesMap.get("innerEdges");
		loadRoutineParadigms(innerEdges);
	}

	/**
	 * For each loaded edge, an id unknown to the repository adds the edge to both the map and the
	 * list and fires a created event. A known id with any state other than 1 copies the loaded
	 * values onto the repository instance through set. A known id with state 1 copies only the
	 * state, and fires the deleted event on the loaded object, not on the repository instance.
	 */
	public void loadRoutineParadigms(InnerEdgeParadigm[] edges) {
		if (edges != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository
					.getRepository();
			for (int i = 0; i < edges.length; i++) {
				InnerEdgeParadigm oldEdge = repository.getEdgeParadigm(edges[i].getId());
				if (oldEdge == null) {
					repository.addEdgeToMap(edges[i]);
					repository.addEdge(edges[i]);
					edges[i].fireParadigmCreated();
				}
				// system state 1 marks a deleted edge
				else if (edges[i].getSystemState() != 1) {
					oldEdge.set(edges[i]);
				}
				else {
					oldEdge.setSystemState(edges[i].getSystemState());
					edges[i].fireParadigmDeleted();
				}
			}
		}
	}

	
	/**
	 * Unlike inner edges, an already known start edge that is not marked deleted is left
	 * untouched. A deleted one gets the state copied and the deleted event is fired on the
	 * repository's own instance.
	 */
	public void loadTranStartParadigms(StartEdgeParadigm[] edges) {
		if (edges != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository
					.getRepository();
			for (int i = 0; i < edges.length; i++) {
				StartEdgeParadigm oldEdge = repository.getStartEdgeParadigm(edges[i].getId());
				if (oldEdge == null) {
					repository.addEdgeToMap(edges[i]);
					repository.addEdge(edges[i]);
					edges[i].fireParadigmCreated();
				}
				else if (edges[i].getSystemState() == 1) {
					oldEdge.setSystemState(edges[i].getSystemState());
					oldEdge.fireParadigmDeleted();
				}
			}
		}
	}

	
	/**
	 * Column layout used: 1 id, 2 name, 3 description, 4 transaction id, 5 source id, 6 target id,
	 * 7 type, 8 system state, 9 counter, 11 repeat, 12 logic type. Any failure while reading is
	 * logged, and the edges built before it are still returned and enriched.
	 */
	public HashMap createEdges(DBMedia db) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
	    ArrayList startEdgesList = new ArrayList();
	    ArrayList innerEdgesList = new ArrayList();
	    NodesEdgeParadigm paradigm = null;
		// Kept for the error message, since counter may already have moved when a later row fails.
		int oldCounter = counter;
		try {
			PreparedStatement ps = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"createEdgeParadigms"));
			
			ps.setLong(1, counter);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);
				int newCounter = rs.getInt(9);
				String tranId = String.valueOf(rs.getInt(4));
				// A row whose transaction is not in the repository is skipped before counter is
				// compared, so its counter never raises the field. Example: counter 5, rows with
				// counters 7 (known transaction) and 9 (unknown) leave counter at 7.
				if (rep.getTransactionParadigmById(tranId)==null){
					continue;
				}
				if (newCounter > counter) {
					counter = newCounter;
				}
				if (newCounter > counter) {
					counter = newCounter;
				}
				String type = rs.getString(7);
				// An unknown type yields null and the row is skipped. Counter has already been
				// raised for that row by this point.
				paradigm = InnerEdgeParadigm.getTranEdgeParadigmByType(type);
				if (paradigm==null){
					continue;
				}


				paradigm.setId(String.valueOf(id));
				paradigm.setName(rs.getString(2));
                String desc = rs.getString(3);
				// A null description is stored as an empty string, so later code can use it
				// without a null check.
				if (desc==null){
					desc="";
				}
                paradigm.setDescription(desc);
				paradigm.setSourceParadigm(rep.getSourceParadigmByTypeAndId(type, String.valueOf(rs.getString(5))));
				paradigm.setTargetParadigm(rep.getTargetParadigmByTypeAndId(type, String.valueOf(rs.getString(6))));
				if (paradigm instanceof InnerEdgeParadigm) {
					InnerEdgeParadigm tranEdgeParadigm = (InnerEdgeParadigm) paradigm;
					tranEdgeParadigm.setTransactionParadigmId(tranId);
				}
				
				paradigm.setSystemState(rs.getInt(8));
                paradigm.setEdgeRepeat(rs.getInt(11));
                paradigm.setLogicType(rs.getLong(12));
				// Only the two tran types go to the start list. toArray into StartEdgeParadigm[]
				// and InnerEdgeParadigm[] throws ArrayStoreException if the factory returns
				// another class for a type.
				if (type.equals("tranToRoutine") || type.equals("tranToSubTran")) {
					startEdgesList.add(paradigm);
				}
				else {
					innerEdgesList.add(paradigm);
				}
			}	
			rs.close();
		}
		catch (Exception e) {
			log.error("Failed to create routines edges with counter "+oldCounter, e);
		}
		InnerEdgeParadigm[] innerEdgeParadigms = (InnerEdgeParadigm[])innerEdgesList.toArray(new InnerEdgeParadigm[innerEdgesList.size()]);
		// Only inner edges are enriched. Each call runs its own query after the main result set is
		// closed.
		for (int i=0; i<innerEdgeParadigms.length; i++) {
			addStatusTypes(db, innerEdgeParadigms[i]);
			addStatusAdapters(db, innerEdgeParadigms[i]);
			addRules(db, innerEdgeParadigms[i]);
			addActions(db, innerEdgeParadigms[i]);
		}
		StartEdgeParadigm[] startEdgeParadigms = (StartEdgeParadigm[])startEdgesList.toArray(new StartEdgeParadigm[startEdgesList.size()]);
		HashMap result = new HashMap();
		result.put("startEdges", startEdgeParadigms);
		result.put("innerEdges", innerEdgeParadigms);
		return result;
	}

	/**
	 * Picks the repository lookup from the part of the type before "To". Routine sources use
	 * routine ids, and both subTran and tran sources use transaction ids. A null or unknown type
	 * gives null.
	 */
	protected NodeModelParadigm getSourceParadigmByTypeAndId(BrainConfigurationRepository rep, String edgeType, String id) {
		if (edgeType==null){
			return null;
		}
		if (edgeType.equals("routineToRoutine") ||
		   edgeType.equals("routineToSubTran")) {
			return rep.getRoutineParadigmById(id);
		}
		else if (edgeType.equals("subTranToRoutine") ||
			    edgeType.equals("subTranToSubTran")) {
			return rep.getTransactionParadigmById(id);
		}
		else if (edgeType.equals("tranToRoutine") ||
			    edgeType.equals("tranToSubTran")) {
			return rep.getTransactionParadigmById(id);
		}
		return null;
	}

	/**
	 * Mirror of the source lookup, chosen by the part after "To": Routine targets come from
	 * routines and SubTran targets from transactions.
	 */
	protected NodeModelParadigm getTargetParadigmByTypeAndId(BrainConfigurationRepository rep, String edgeType, String id) {
		if (edgeType==null){
			return null;
		}
		
		if (edgeType.equals("tranToRoutine") ||
			edgeType.equals("routineToRoutine") ||
 edgeType.equals("subTranToRoutine")) {
			return rep.getRoutineParadigmById(id);
		}
		else if (edgeType.equals("tranToSubTran") ||
			 edgeType.equals("routineToSubTran") ||
			 edgeType.equals("subTranToSubTran")) {
			return rep.getTransactionParadigmById(id);
		}
		return null;
	}

    /**
     * TODO implement this method if necessary.
     * 
     * @param db
     * @param paradigm
     */
    protected void addStatusTypes(DBMedia db, InnerEdgeParadigm paradigm) {
		// Each call gives the edge a new empty set.
		Set types = new HashSet();
		paradigm.setStatusTypes(types);
    }

    /**
     * TODO implement if necessary.
     * 
     * @param paradigm
     */
    protected void addStatusAdapters(DBMedia db, InnerEdgeParadigm paradigm) {
		// Every edge gets exactly one adapter type, "TIME".
		String[] adapters = new String[]{"TIME"};
		paradigm.setStatusAdaptersTypes(adapters);
    }

    /**
     * Looks up each rule id linked to the edge in the repository and drops ids the repository does
     * not know. A rule that is not an EdgeTimeRule throws ClassCastException, which is caught. The
     * edge then gets the rules collected before it. A non-numeric edge id likewise ends with an
     * empty collection.
     */
    protected void addRules(DBMedia db, InnerEdgeParadigm paradigm) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		ArrayList list = new ArrayList();
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"addEdgeParadigmRules"));
			stat.setInt(1, Integer.parseInt(paradigm.getId()));
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				int ruleId = rs.getInt(1);
				EdgeTimeRule rule = (EdgeTimeRule) rep.getRule(String.valueOf(ruleId));
				if (rule != null) {
					list.add(rule);
				}
			}
			rs.close();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to add rules for edge "+paradigm, e);
		}
		EdgeRuleCollections col = new EdgeRuleCollections();
		EdgeTimeRule[] rules = (EdgeTimeRule[])list.toArray(new EdgeTimeRule[list.size()]);
		col.setRules(rules);
		paradigm.setRules(col);
    }
    
    /**
     * Groups the linked actions by event type, status from and status to (columns 3 to 5), joined
     * with "_". Example: event 2, from 0, to 1 gives key "2_0_1". Several actions under one key
     * keep their row order. Action ids missing from the repository are skipped.
     */
    protected void addActions(DBMedia db, InnerEdgeParadigm paradigm) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		HashMap map = new HashMap();
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"addEdgeParadigmActions"));
			stat.setInt(1, Integer.parseInt(paradigm.getId()));
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				String actionId = String.valueOf(rs.getInt(1));
				AlertAction action = rep.getAlertAction(actionId);
				if (action==null){
					continue;
				}
				int eventType = rs.getInt(3);
				int statusFrom = rs.getInt(4);
				int statusTo = rs.getInt(5);
				String key = eventType+"_"+statusFrom+"_"+statusTo;
				ArrayList list = (ArrayList)map.get(key);
				if (list==null){
					list = new ArrayList();
					map.put(key, list);
				}
				list.add(action);
			}
			rs.close();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to add actions for edge "+paradigm, e);
		}
		// Turns each grouped list into an array, so the edge stores key to AlertAction[].
		HashMap resultMap = new HashMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()){
			String key = (String)iter.next();
			ArrayList list = (ArrayList)map.get(key);
			AlertAction[] actions = (AlertAction[])list.toArray(new AlertAction[list.size()]);
			resultMap.put(key, actions);
		}
		paradigm.setActionsForEventsMap(resultMap);
    }
 
    /**
     * @see BrainEdgeConfigBuilder#save(InnerEdgeParadigm)
     */
    public void save(InnerEdgeParadigm edge) {
		DBMedia db = getMedia();
		if (db != null) {
			// A null id means the edge was never stored, so there is no old edge whose actions and
			// rules need removing.
			InnerEdgeParadigm oldEdge = edge.getId()==null ? null : 
				BrainConfigurationRepository.getRepository().getEdgeParadigm(edge.getId());
			// The type is derived from the source and target paradigms and set on the edge before
			// it is written, so the stored type always follows the current endpoints.
			String edgeType = Edgehandler.getInnerEdgeType(edge.getSourceParadigm(), edge.getTargetParadigm());
			edge.setType(edgeType);
			boolean isNew = saveEdge(db, edge, edge.getTransactionParadigmId(), 
					edge.getSourceParadigm().getId(), edge.getTargetParadigm().getId(),
					edgeType, edge.getEdgeRepeat());
			// Old actions are deleted before the actions of the edge being saved are written
			// again, even when the saved object is the repository's own instance.
			if (oldEdge!=null){
				deleteEdgeActions(db, oldEdge);
			}
			// Status types and adapters are set only on newly inserted edges. Updated ones keep
			// what they had.
			if (isNew){
				addStatusTypes(db, edge);
				addStatusAdapters(db, edge);
			}
			// Runs after the row write, so a new edge already has the id taken from the last-id
			// query when its rule links are written.
			updateEdgeRules(db, edge, oldEdge);
			updateEdgeActions(db, edge);
			db.close();
		}
	}

    /**
     * @see BrainEdgeConfigBuilder#save(StartEdgeParadigm)
     */
    public void save(StartEdgeParadigm edge) {
		DBMedia db = getMedia();
		if (db != null) {
			// The source transaction's id is passed both as the transaction id and as the source
			// id. Rules and actions are not written for start edges.
			String edgeType = Edgehandler.getStartEdgeType(edge.getTargetParadigm());
			edge.setType(edgeType);
			saveEdge(db, edge, edge.getSourcetransactionParadigm().getId(), edge.getSourcetransactionParadigm().getId(),
					edge.getTargetParadigm().getId(), edgeType, edge.getEdgeRepeat());
			db.close();
		}
	}

    /**
     * 
     * @param db
     * @param edge
     * @param sourceId
     * @param targetId
     * @param type
     * @return true if edge has been created.
     */
    public boolean saveEdge(DBMedia db, EdgeParadigm edge, String tranId, 
    		String sourceId, String targetId, String type, int edgeRepeat) {
    	// A null or blank id takes the insert path, and any other id takes the update path. The
    	// return value reflects only which path was taken: insert failures are logged inside
    	// createNewEdge, and true is still returned.
    	String id = edge.getId();
    	if (id!=null && id.trim().length()>0){
    		updateEdge(db, edge, tranId, sourceId, targetId, type, edgeRepeat);
    		return false;
    	}
    	else {
    		createNewEdge(db, edge, tranId, sourceId, targetId, type, edgeRepeat);
    		return true;
    	}
    }
    
    /**
     * Parameters 1 to 10 follow the order name, description, transaction, source, target, type,
     * counter, time, repeat, logic type. Ids must parse as ints or the NumberFormatException is
     * logged and nothing is written. Example: counter 41 stores 42 in the row and leaves the field
     * at 42.
     */
    protected void createNewEdge(DBMedia db, EdgeParadigm edge, String tranId, String sourceId, String targetId, String type, int edgeRepeat) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"createNewEdgeParadigm"));
			stat.setString(1, edge.getName());
			stat.setString(2, edge.getDescription());
			stat.setInt(3, Integer.parseInt(tranId));
			stat.setInt(4, Integer.parseInt(sourceId));
			stat.setInt(5, Integer.parseInt(targetId));
			stat.setString(6, type);
			stat.setInt(7, ++counter);
			stat.setLong(8, System.currentTimeMillis());
			stat.setInt(9, edgeRepeat);
			stat.setLong(10, edge.getLogicType());
			int result = stat.executeUpdate();
			stat.close();
			// The new id is read back only when the insert reported at least one affected row.
			// Otherwise the edge keeps its missing id.
			if (result>0){
				edge.setId(LogicDBUtil.getLastId(db, EDGE_PARADIGM_SQL_MODULE,"getLastEdgeParadigmId"));
			}
		}
		catch (Exception e) {
			log.error("Failed to create new edge "+edge, e);
		}
    }

    /**
     * Same ten parameters as the insert, with the edge id as the eleventh, which selects the row.
     */
    protected void updateEdge(DBMedia db, EdgeParadigm edge, String tranId, String sourceId, String targetId, String type, int edgeRepeat) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"updateEdgeParadigm"));
			stat.setString(1, edge.getName());
			stat.setString(2, edge.getDescription());
			stat.setInt(3, Integer.parseInt(tranId));
			stat.setInt(4, Integer.parseInt(sourceId));
			stat.setInt(5, Integer.parseInt(targetId));
			stat.setString(6, type);
            stat.setInt(7, ++counter);
            stat.setLong(8, System.currentTimeMillis());
            stat.setInt(9, edgeRepeat);
            stat.setLong(10, edge.getLogicType());
			stat.setInt(11, Integer.parseInt(edge.getId()));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to update edge "+edge, e);
		}
    }
    
    /**
     * Deletes the edge's rule link rows first, then the rules themselves with one statement built
     * from fragments. Example: three rules give base + ".2" + ".1" + ".2" + ".1" + ".2", with rule
     * ids bound to positions 1 to 3. So each ".2" fragment must hold exactly one placeholder. A
     * null edge or an edge without rules does nothing.
     */
    protected void deleteRules(DBMedia db, InnerEdgeParadigm oldEdge) {
		try {
			EdgeRule[] rules = oldEdge==null ? null : oldEdge.getRules().getRules();
			if (rules != null && rules.length > 0) {
				PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
						.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"deleteRulesToEdgeParadigm"));
				stat.setInt(1, Integer.parseInt(oldEdge.getId()));
				stat.executeUpdate();
				stat.close();
				String query = SQLManager.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"deleteEdgeParadigmRules");
				for (int i=0; i<rules.length; i++){
					if (i>0){
						query += SQLManager.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"deleteEdgeParadigmRules.1");
					}
					query += SQLManager.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"deleteEdgeParadigmRules.2");
				}
				stat = db.getConnection().prepareStatement(query);
				for (int i=0; i<rules.length; i++){
					stat.setInt(i+1, Integer.parseInt(rules[i].getId()));
				}
				stat.executeUpdate();
				stat.close();
			}
		}
		catch (Exception e) {
			log.error("Failed to delete rules for edge "+oldEdge, e);
		}
    }
    
    /**
     * Old links are removed before the current rules are saved as new rules and linked. The link
     * uses each rule's id as read after createNewRule returns. Any exception stops the remaining
     * rules and is logged once.
     */
    protected void updateEdgeRules(DBMedia db, InnerEdgeParadigm edge, InnerEdgeParadigm oldEdge) {
    	try {
    		deleteRules(db, oldEdge);
    		EdgeRule[] rules = edge.getRules().getRules();
    		for (int i=0; i<rules.length; i++){
    			createNewRule(db, (AbstractRule)rules[i]);
    			updateEdgeRule(db, edge.getId(), rules[i].getId());
    		}
		}
		catch (Exception e) {
			log.error("Failed to update rules for edge "+edge, e);
		}
    }

    /**
     * @param db
     * @param rule
     */
    protected void createNewRule(DBMedia db, AbstractRule rule) {
    	DBRulesBuilder.saveNewRule(db, rule);
    }
    
    /**
     * Binds the rule id first and the edge id second, matching the named statement's placeholder
     * order.
     */
    protected void updateEdgeRule(DBMedia db, String paradigmId, String ruleId) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"updateEdgeParadigmRule"));
			stat.setInt(1, Integer.parseInt(ruleId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to update rule for edge "+paradigmId, e);
		}
    }
    
    /**
     * Splits each key back into the three parts addActions joined with "_". Empty keys and null
     * actions are skipped. A key with fewer than three parts throws NoSuchElementException, which
     * is not caught here and reaches save.
     */
    protected void updateEdgeActions(DBMedia db, InnerEdgeParadigm edge) {
		Map map = edge.getActionsForEventsMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()){
			String key = (String)iter.next();
			if (key.length()>0){
				StringTokenizer tokens = new StringTokenizer(key, "_");
				String statusId = tokens.nextToken();
				String statusFrom = tokens.nextToken();
				String statusTo = tokens.nextToken();
				AlertAction[] actions = edge.getActions(key);
				for (int i = 0; i < actions.length; i++) {
					if (actions[i] != null) {
						updateEdgeAction(db, edge, 
								actions[i], statusId, statusFrom, statusTo);
					}
				}
			}
		}
    }
    
    /**
     * Link rows are deleted only when the edge has at least one key. Then every action under each
     * non-empty key is deleted through DBActionsBuilder. Any failure is logged, and the remaining
     * deletions are skipped.
     */
    protected void deleteEdgeActions(DBMedia db, InnerEdgeParadigm edge) {
    	if (edge==null){
    		return;
    	}
		try {
			Map map = edge.getActionsForEventsMap();
			if (map.size()>0) {
				PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
						.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"deleteEdgeParadigmActions"));
				stat.setInt(1, Integer.parseInt(edge.getId()));
				stat.executeUpdate();
				stat.close();
			}
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()){
				String key = (String)iter.next();
				if (key.length()>0){
					AlertAction[] actions = edge.getActions(key);
					for (int i = 0; i < actions.length; i++) {
						DBActionsBuilder.deleteAction(db, actions[i]);
					}
				}
			}
		}
		catch (Exception e) {
			log.error("Failed to delete actions for edge "+edge, e);
		}
    }

    /**
     * Each action is first saved as a new action, then linked. A failure is logged for that action
     * alone, so the caller's loop goes on with the rest.
     */
    protected void updateEdgeAction(DBMedia db, InnerEdgeParadigm edge, AlertAction action, String statusId, String statusFrom, String statusTo) {
		try {
            createNewAction(db, action);
            updateEdgeAction(db, edge.getId(), action.getId(), statusId, statusFrom, statusTo);
		}
		catch (Exception e) {
			log.error("Failed to update actions for edge "+edge+" and action "+action, e);
		}
    }

    /**
     * @param db
     * @param action
     */
    protected void createNewAction(DBMedia db, AlertAction action) {
    	DBActionsBuilder.saveNewAction(db, action);
    }

    /**
     * Bind order is action, edge, then the three key parts. The first part is the event type that
     * addActions put first in the key.
     */
    protected void updateEdgeAction(DBMedia db, String paradigmId, String actionId, String statusId, String statusFrom, String statusTo) {
    	try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"updateEdgeParadigmAction"));
			stat.setInt(1, Integer.parseInt(actionId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			stat.setInt(3, Integer.parseInt(statusId)); 
			stat.setInt(4, Integer.parseInt(statusFrom));
			stat.setInt(5, Integer.parseInt(statusTo));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to update action for edge "+paradigmId+" and action "+actionId, e);
		}
    }
    
	/**
	 * @see BrainEdgeConfigBuilder#deleteEdgeParadigm(InnerEdgeParadigm)
	 */
	public void deleteEdgeParadigm(InnerEdgeParadigm edge) {
		// Marks the row deleted first, then removes rule and action data using the rules and
		// actions the passed edge still holds.
		DBMedia db = getMedia();
		if (db != null) {
			deleteEdgeParadigm(db, edge.getId());
			deleteRules(db, edge);
			deleteEdgeActions(db, edge);
			db.close();
		}
	}

	/**
	 * @see BrainEdgeConfigBuilder#deleteEdgeParadigm(StartEdgeParadigm)
	 */
	public void deleteEdgeParadigm(StartEdgeParadigm edge) {
		// Start edges only have their row marked, since no rules or actions are stored for them.
		DBMedia db = getMedia();
		if (db != null) {
			deleteEdgeParadigm(db, edge.getId());
			db.close();
		}
	}
	
	protected void deleteEdgeParadigm(DBMedia db, String id) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager
					.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,"deleteEdgeParadigm"));
			// marks the edge as deleted (system state 1)
			stat.setInt(1, 1);
			// Deletion stores a new counter value and time stamp, just like an insert or update.
			stat.setInt(2, ++counter);
			stat.setLong(3, System.currentTimeMillis());
			stat.setInt(4, Integer.parseInt(id));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to delete edge "+id, e);
		}
	}
	
    /**
     * This functions remove any node function configuration from db data base
     * 
     * @param functionEdge
     */
    public void removeFunctionEdge(NodeFunctionEdge functionEdge) {
		// Opens its own connection, hands the removal to DBFunctionsBuilder and closes the
		// connection afterwards.
		DBMedia db = getMedia();
		if (db != null) {
			DBFunctionsBuilder.removeFunctionEdge(db, functionEdge);
			db.close();
		}
    }

    /**
     * This is DB implementation of isChanged feature
     */
    public boolean isConfigurationChanged(DBMedia db) {
		// The change check is delegated to the shared helper, with this module and the
		// edge-specific statement name.
		return isConfigurationChanged(db, EDGE_PARADIGM_SQL_MODULE, "isEdgeParadigmConfigurationChanged");
    }

    /**
     * no needed for DB edges
     * 
     * @see BrainEdgeConfigBuilder#getInnerEdgeParadigmDescriptor(Document, InnerEdgeParadigm)
     */
    public Object getInnerEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm edge) {
		// Returns null: edges stored in the database have no document descriptor.
		return null;
    }

    /**
     * no needed for DB edges
     * 
     * @see BrainEdgeConfigBuilder#getStartEdgeParadigmDescriptor(Document, StartEdgeParadigm)
     */
    public Object getStartEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edge) {
		// Returns null for the same reason as the inner-edge descriptor.
		return null;
    }
}
