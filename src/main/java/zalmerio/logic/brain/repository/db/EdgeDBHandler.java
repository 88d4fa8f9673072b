/*
 * Stores logic edges and their per-type status values in a database through DBMedia connections,
 * using SQL statements looked up by name under the "edge" module of SQLManager. Every create path
 * ends in the private createNewEdge, which binds the edge columns and gets an id in one of four
 * ways: from static counters seeded with the largest stored id of the online or regular data
 * account, from generated keys, from a follow-up query run under edgeLock, or not at all. When
 * getMedia returns null, the public creators fall back to a per-instance counter instead. Loading
 * rebuilds the current session's transaction-to-routine and routine-to-routine edges, substitutes
 * dummy routines for endpoints that cannot be found, and deletes rows that still cannot be
 * resolved. Status values are then applied to the routine edges that were loaded.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class EdgeDBHandler extends Edgehandler {

	/**
	 * Module key that every SQLManager lookup in this class passes along with a statement name.
	 */
	protected static final String EDGE_SQL_MODULE = "edge";

    
    /**
     * Used only when no connection is available, so ids start at "1" for each handler instance;
     * two handlers can hand out the same fallback id.
     */
    private long edgeCounter = 0;
    /**
     * Counters shared by all instances and used when ids are generated locally; every access goes
     * through static synchronized methods, which lock the class.
     */
    private static long generalEdgeCounter = 0;
    private static long generalOnlineEdgeCounter = 0;
    
	public EdgeDBHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

    public EdgeDBHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
        super(_dataSessionRuntime,sessionConfigRep);
    }
    
    /**
     * Setting both counters to zero makes the next createGeneralEdgeId call seed them again from
     * the database.
     */
    public static synchronized void resetCounters() {
    	generalEdgeCounter = 0L;
    	generalOnlineEdgeCounter = 0L;
    } 
    
    /**
     * Seeds only while both counters are zero or below; once either is positive the database is
     * not read again. If one account cannot be opened, its counter stays at 0 and is seeded from
     * 0.
     */
    public static synchronized void updateEdgeId() {
    	if (generalEdgeCounter <= 0 && generalOnlineEdgeCounter <= 0) {     		
        	DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());    	
            if (db != null) {
            	generalOnlineEdgeCounter = getMaxId(db ,EdgeDBHandler.EDGE_SQL_MODULE);
            	db.close();
            }
        	db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());    	
            if (db != null) {
            	generalEdgeCounter = getMaxId(db ,EdgeDBHandler.EDGE_SQL_MODULE);
            	db.close();
            }
    	}
    }
    
    /**
     * The counter is incremented before it is returned, so each id is one past the stored maximum;
     * with a regular-account maximum of 45, the first offline id is 46 and the next is 47.
     */
    protected static synchronized long createGeneralEdgeId(boolean isOnlineSession) {
    	updateEdgeId();
    	
    	if (isOnlineSession) {
    		generalOnlineEdgeCounter++;
    		return generalOnlineEdgeCounter;
    	}else {
	    	generalEdgeCounter ++;
	    	return generalEdgeCounter;
    	}
    }

    /**
     * Synchronized on the instance, so concurrent fallback creations on one handler never get the
     * same value.
     */
    private synchronized String createEdgeId() {
        edgeCounter++;
        return String.valueOf(edgeCounter);
    }
    
    @Override
    public synchronized void updateEdgeStatus(InnerLogicEdge edge ,String type ,LogicEdgeStatus status ,boolean createNew) {
    	// The in-memory status is set before the database is touched, so it changes even when no
    	// connection is available or the write fails.
    	triggerTimeStamp("updateEdgeStatus" ,true);
    	edge.setStatusForType(type, status);
    	DBMedia db = getMedia();
    	if (db != null) {
    		// createNew selects an insert of a new status row; otherwise the existing row for this
    		// edge and type is updated. Both helpers close the connection.
    		if (createNew) { 
    			createNewEdgeStatus(db ,edge ,type ,status);
    		}else {
    			updateEdgeStatus(db ,edge ,type ,status);
    		}
    	}
    	triggerTimeStamp("updateEdgeStatus" ,false);
    }

    /**
     * Binds edge id, type and status in that order; both id and type must parse as numbers, and a
     * parse error is caught and logged like an SQL failure.
     */
    public void createNewEdgeStatus(DBMedia db ,InnerLogicEdge edge ,String type ,LogicEdgeStatus status) {
    	triggerTimeStamp("createNewEdgeStatus" ,true);
    	try {
			PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"createNewEdgeStatus") ,false);
				
			stat.setLong(1 ,Long.parseLong(edge.getId()));
			stat.setInt(2 ,Integer.parseInt(type));
			stat.setInt(3 ,status.getStatus());			
			stat.executeUpdate();                
			stat.close();			
		} catch (Exception e) {
			log.error("Failed to create new status "+status.getStatus()+" for edge "+edge ,e);
		}
        // The passed connection is closed here whether or not the insert succeeded, so callers
        // must not use it afterwards.
        db.close();
    	triggerTimeStamp("createNewEdgeStatus" ,false);			
    }
    
    /**
     * Binds status first and then edge id and type, unlike the insert. It closes the passed
     * connection in every case.
     */
    protected void updateEdgeStatus(DBMedia db ,InnerLogicEdge edge ,String type ,LogicEdgeStatus status) {
    	triggerTimeStamp("updateEdgeStatus" ,true);
    	try {
			PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"updateEdgeStatus") ,false);
				
			stat.setInt(1 ,status.getStatus());
			stat.setLong(2 ,Long.parseLong(edge.getId()));
			stat.setInt(3 ,Integer.parseInt(type));						
			stat.executeUpdate();                
			stat.close();			
		} catch (Exception e) {
			log.error("Failed to update status "+status.getStatus()+" for edge "+edge ,e);
		}
        db.close();
    	triggerTimeStamp("updateEdgeStatus" ,false);			
    }
    
    @Override
    public void addEdgeCount(LogicEdge edge) {
    	triggerTimeStamp("addEdgeCount" ,true);
    	// The count is raised in memory first and stays raised even if the database update fails
    	// or no connection exists.
    	edge.setEdgeCount(edge.getEdgeCount()+1);
    	DBMedia db = getMedia();
    	
    	if (db != null) {    	
        	try {
    			PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"addEdgeCount") ,false);
    				
    			stat.setInt(1 ,edge.getEdgeCount());
    			stat.setLong(2 ,Long.parseLong(edge.getId()));            
    			stat.executeUpdate();                
    			stat.close();			
    		} catch (Exception e) {
    			log.error("Failed to update edge count for edge "+edge ,e);
    		}
            db.close();
    	}    	
    	triggerTimeStamp("addEdgeCount" ,false);			
    }
	
    @Override
    public synchronized void createNewEdge(InnerLogicEdge edge) {
    	triggerTimeStamp("createNewEdge(InnerLogicEdge)" ,true);
    	DBMedia db = getMedia();
    	
    	if (db != null) {
    		try {
    			createNewEdge(db, edge);

    		}catch (Exception e) {
    			log.error("failed to run suto commit false" ,e);
    		}
    		db.close();
    	}else {
    		// Without a connection the id comes from the per-instance counter, so the edge is
    		// never written to the database.
    		edge.setId(createEdgeId());
    	}
    	// The edge is registered with the handler on both paths, whether or not it was stored.
    	setEdge(edge);
    	
    	triggerTimeStamp("createNewEdge(InnerLogicEdge)" ,false);
    }

    @Override
    public synchronized void createNewEdge(StartLogicEdge edge) {
    	triggerTimeStamp("createNewEdge(StartLogicEdge)" ,true);

    	DBMedia db = getMedia();
    	
    	if (db != null) {
    		createNewEdge(db, edge);
    		db.close();
    	}else {
    		edge.setId(createEdgeId());
    	}
    	    	
    	setEdge(edge);
    	
    	triggerTimeStamp("createNewEdge(StartLogicEdge)" ,false);
    }
    
    public void createNewEdge(DBMedia db, InnerLogicEdge edge) {
    	// Always asks for the generated id, so the edge receives the new row's id.
    	createNewEdge(db ,edge ,true);
    }
    
	/**
	 * 
	 * @param db
	 * @param edge
	 * @param updateId
	 */
	public void createNewEdge(DBMedia db ,InnerLogicEdge edge ,boolean updateId) {
		// A missing transaction or endpoint is passed as null and stored as SQL NULL. With
		// updateId false the result is null, and that null is set as the edge id.
		NodeRuntimeInstance source = edge.getSourceNode();
		NodeRuntimeInstance target = edge.getTargetNode();
		Transaction tran = edge.getTransaction();
		String id = createNewEdge(db, edge.getParadigmId(), edge.getType(), tran == null ? null : tran.getId(), source == null ? null : source.getId(), target == null ? null : target.getId(), edge.getEdgeCount() ,updateId);
        edge.setId(id);		
	}
    
    public void createNewEdge(DBMedia db, StartLogicEdge edge) {
    	createNewEdge(db ,edge ,true);	
    }
    
	/**
	 * 
	 * @param db
	 * @param edge
	 * @param updateId
	 */
	public void createNewEdge(DBMedia db, StartLogicEdge edge ,boolean updateId) {

		// The source transaction's id is bound twice, once as the transaction column and once as
		// the source column. A null source or target throws, which is logged, and the edge keeps
		// its previous id.
		Transaction source = edge.getSourceTransaction();
		NodeRuntimeInstance target = edge.getTargetNode();
		
		try {
			String id = createNewEdge(db, edge.getParadigmId(), edge.getType(), source.getId(), source.getId(), target.getId(), edge.getEdgeCount() ,updateId);
			edge.setId(id);
		}catch (Exception e) {
			log.error("Failed to create new edge "+edge.getId() ,e);
		}		
	}


	/**
	 * 
	 * @param db
	 * @param paradigmId
	 * @param type
	 * @param tranId
	 * @param sourceId
	 * @param targetId
	 * @param edgeCount
	 * @param updateId
	 * @return
	 */
	private String createNewEdge(DBMedia db, String paradigmId, String type, String tranId ,String sourceId, String targetId, int edgeCount ,boolean updateId) {
    
    	// Parameter positions depend on isLocalId: with local ids the id goes first and eight
    	// values are bound (edge count at 8); otherwise seven are bound (edge count at 7).
    	triggerTimeStamp("createNewEdge1" ,true);			

        try {
            PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,isLocalId()?"createNewEdgeWithId":"createNewEdge") ,true);
            // No statement means no insert, and the caller stores a null id.
            if (stat == null)
            	return null;
            int i = 1;             
            // The -1 is never bound; it only fills the variable when ids are not generated
            // locally.
            long id = isLocalId()?createGeneralEdgeId(this.isOnlineSession):-1;
            
            if (isLocalId()) {
            	stat.setLong(i ++, id);
            }
            
            // paradigmId must be numeric; a parse failure is caught below and makes the method
            // return null.
            stat.setInt(i ++, Integer.parseInt(paradigmId));
			stat.setString(i ++, type);            
			if (tranId != null) {
				stat.setLong(i ++, Long.parseLong(tranId));	
			}
			else {
				stat.setNull(i ++, Types.BIGINT);
			}                
			if (sourceId != null) {
				stat.setLong(i ++, Long.parseLong(sourceId));	
			}
			else {
				stat.setNull(i ++, Types.BIGINT);
			}
			if (targetId != null) {
				stat.setLong(i ++, Long.parseLong(targetId));	
			}
			else {
				stat.setNull(i ++, Types.BIGINT);
			}
			// The literal 2 is bound here; the two session load queries also bind 2 as their first
			// parameter.
			stat.setInt(i++ ,2);
			stat.setInt(i ++ , edgeCount);
			String result = null;
			
			// A local id is already known, so it is returned without reading anything back from
			// the database.
			if (isLocalId()) {
				stat.executeUpdate();
				stat.close();									
				result = String.valueOf(id);
			}else if (updateId && db.isSupportGeneratedKeys()) {
				int rowCount = stat.executeUpdate();
				if (rowCount > 0) {
					result = getLastId(stat);
				}										
				stat.close();
			}else if (updateId) {
				// Holding edgeLock keeps the insert and the last-id query together, so another
				// insert guarded by the same lock cannot run between them and change the id that
				// is returned.
				synchronized (edgeLock){ 
					int rowCount = stat.executeUpdate();
					stat.close();									
					if (rowCount > 0) {
						result = getLastId0(db ,EDGE_SQL_MODULE ,"getLastEdgeId");
					}						
				}

			}else {
				stat.executeUpdate();
				stat.close();				
			}
        	triggerTimeStamp("createNewEdge1" ,false);			

			return result;                
		} catch (Exception e) {
			log.error("Failed to create new edge "+paradigmId ,e);
			return null;
		}        			    	
	}

	/**
	 * 
	 * @param id
	 * @param sourceId
	 * @param targetId
	 */
	@Override
	protected void updateEdge(String id, String sourceId, String targetId) {
    	// A null source or target is stored as SQL NULL; id must be numeric. The connection is
    	// closed only when the update succeeds.
    	triggerTimeStamp("updateEdge" ,true);

    	DBMedia db = getMedia();
    	
    	if (db != null) {    	
        	
            try {		
    			PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"updateEdge") ,false);
    			
       			if (sourceId != null) {
        			stat.setLong(1, Long.parseLong(sourceId));	
        		}
        		else {
        			stat.setNull(1, Types.BIGINT);
        		}
        		if (targetId != null) {
        			stat.setLong(2, Long.parseLong(targetId));	
        		}
        		else {
        			stat.setNull(2, Types.BIGINT);
        		}
    			stat.setLong(3, Long.parseLong(id));
    			
    			stat.executeUpdate();
    			stat.close();
    			db.close();
            }catch (Exception e) {
    			log.error("Failed to update edge "+id ,e);
    		}
    	}
    	
    	triggerTimeStamp("updateEdge" ,false);			    	
	}

	/**
	 * 
	 * @param id
	 */
	@Override
	protected void deleteEdge(String id) {
    	triggerTimeStamp("deleteEdge" ,true);

    	DBMedia db = getMedia();
    	
    	if (db != null) {    	
        	
            try {		
    			PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"deleteEdge") ,false);
    			
    			// Binds the literal 1 ahead of the edge id; the named SQL decides what that value
    			// does to the row.
    			stat.setInt(1, 1);
    			stat.setLong(2, Long.parseLong(id));
    			
    			stat.executeUpdate();
    			stat.close();
    			db.close();
            }catch (Exception e) {
    			log.error("Failed to delete edge "+id ,e);
    		}
    	}
    	
    	triggerTimeStamp("deleteEdge" ,false);			    	
		
	}

	@Override
	public void loadRepository() {
    	triggerTimeStamp("loadRepositoryEdgeHandler**" ,true);
		
    	DBMedia db = getMedia();
    	
    	// Both loaders share one connection, which is closed only after both have finished.
    	if (db != null) {
    		BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true,getSessionConfigRep());
    		// The dummy map is keyed by transaction id + "_" + routine paradigm id, as the lookups
    		// in both loaders show.
    		Map dummiesMap = rep.getRoutineHandler().getDummisByTranRoutineKeys();
    		loadTransactionToRoutineRepository(db ,dummiesMap);
    		loadRoutineToRoutineRepository(db ,dummiesMap);
    		db.close();
    	}
    	triggerTimeStamp("loadRepositoryEdgeHandler**" ,false);
	}

	/**
	 * 
	 * @param db
	 * @param dummiesMap
	 */
	protected void loadTransactionToRoutineRepository(DBMedia db ,Map dummiesMap) {
		try {
			// Selects this session's rows; columns used are 1 edge id, 2 paradigm, 5 source
			// transaction, 6 target routine and 8 edge count.
			String sql = SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"loadTransactionToRoutineRepositoryForSession");
			PreparedStatement stat = createPreparedStatment(db, sql, false);
			stat.setInt(1, 2);
			stat.setString(2 ,getDataSessionRuntime().getId());
			ResultSet rs = stat.executeQuery();
			// A null result set ends the load early without closing the statement.
			if (rs == null) return;
					
			// Ids of edges that cannot be resolved are collected and deleted only after the result
			// set is closed, so the open cursor is not interleaved with delete statements on the
			// same connection.
			ArrayList deletedList = new ArrayList();
	        BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true,getSessionConfigRep());
	        BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();        

	        boolean more = true;			
			while (more = rs.next()) {
				TranToRoutineLogicEdge edge = new TranToRoutineLogicEdge();
				String edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);
				edge.setParadigmId(String.valueOf(rs.getInt(2)));
				Transaction source = rep.getTransactionHandler().getTransactionById(String.valueOf(rs.getLong(5)));
				// An edge whose source transaction is gone cannot be rebuilt, so its rows are
				// scheduled for deletion.
				if (source == null) {
					deletedList.add(edgeId);
					continue;
				}
				Routine target = rep.getRoutineHandler().getRoutine(String.valueOf(rs.getLong(6)));
				if (target == null) {
					// fall back to the dummy routine of the transaction
					TranToRoutineEdgeParadigm paradigm = (TranToRoutineEdgeParadigm)confRep.getStartEdgeParadigm(edge.getParadigmId());
					// For example, transaction "17" with a target routine paradigm id "3" looks up
					// key "17_3"; if there is no dummy either, the edge is deleted.
					target = (Routine)dummiesMap.get(source.getId()+"_"+paradigm.getTargetRoutineParadigm().getId());
					if (target == null) {
						deletedList.add(edgeId);
						continue;
					}
				}
				edge.setSourceTransaction(source);
				edge.setTargetNode(target);
				edge.setEdgeCount(rs.getInt(8));
				// Each loaded edge is added both to the session repository and to this handler.
				rep.addEdge(edge);
				setEdge(edge);
			}
			
			rs.close();
			for (int i = 0; i < deletedList.size(); i++) {
				clearEdgeFromDB(db, (String)deletedList.get(i));
			}
		}catch (Exception e) {
			log.error("Failed to load transaction to routine edges" ,e);
		}						
	}

	/**
	 * 
	 * @param db
	 * @param dummiesMap
	 */
	protected void loadRoutineToRoutineRepository(DBMedia db ,Map dummiesMap) {
    	
		// Collects only the routine edges loaded here, so that loadStatusValues can match status
		// rows to them.
		HashMap edges = new HashMap();
		
		try {			
			String sql = SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"loadRoutineToRoutineRepositoryForSession");
			PreparedStatement stat = createPreparedStatment(db, sql, false);
			stat.setInt(1, 2);
			stat.setString(2 ,getDataSessionRuntime().getId());
			ResultSet rs = stat.executeQuery();
			if (rs == null) return;
					
			ArrayList deletedList = new ArrayList();
	        BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true,getSessionConfigRep());
	        BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();        

	        boolean more = true;
			
			while (more = rs.next()) {

				RoutineLogicEdge edge = new RoutineLogicEdge();
				String edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);
				edge.setParadigmId(String.valueOf(rs.getInt(2)));
				// Column 4 holds the transaction, and columns 5 and 6 the source and target
				// routines; without a transaction no dummy key can be built, so the edge is
				// deleted.
				Transaction tran = rep.getTransactionHandler().getTransactionById(String.valueOf(rs.getLong(4)));
				if (tran == null) {
					deletedList.add(edgeId);
					continue;
				}
				edge.setTransaction(tran);
				Routine source = rep.getRoutineHandler().getRoutine(String.valueOf(rs.getLong(5)));
				Routine target = rep.getRoutineHandler().getRoutine(String.valueOf(rs.getLong(6)));
				// Each missing endpoint is replaced separately by the dummy for the paradigm's
				// source or target side, and the paradigm is looked up again for each side.
				if (source == null) {
					// fall back to the dummy routine of the transaction
					RoutineEdgeParadigm paradigm = (RoutineEdgeParadigm)confRep.getEdgeParadigm(edge.getParadigmId());
					source = (Routine)dummiesMap.get(tran.getId()+"_"+paradigm.getSourceParadigm().getId());
					if (source == null) {
						deletedList.add(edgeId);
						continue;
					}
				}
				if (target == null) {
					RoutineEdgeParadigm paradigm = (RoutineEdgeParadigm)confRep.getEdgeParadigm(edge.getParadigmId());
					target = (Routine)dummiesMap.get(tran.getId()+"_"+paradigm.getTargetParadigm().getId());
					if (target == null) {
						deletedList.add(edgeId);
						continue;
					}
				}
				edge.setSourceRoutine(source);
				edge.setTargetRoutine(target);
				edge.setEdgeCount(rs.getInt(8));
				rep.addEdge(edge);
				setEdge(edge);
				edges.put(edge.getId() ,edge);
			}
			
			rs.close();
			for (int i = 0; i < deletedList.size(); i++) {
				clearEdgeFromDB(db, (String)deletedList.get(i));
			}
		}catch (Exception e) {
			log.error("Failed to load routine to routine edges" ,e);
		}

		// Runs after the catch, so statuses are still applied to whatever edges were loaded before
		// a failure.
		loadStatusValues(db ,edges ,false);
	}
    
	protected void loadStatusValues(DBMedia db ,HashMap edges ,boolean isHistory) {
		try {
	        // Both values of isHistory select the same statement name, and no session parameter is
	        // bound, so every returned status row is matched against the map and unknown edge ids
	        // are skipped.
	        PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, isHistory?"loadStatusValues":"loadStatusValues"));
	        ResultSet rs = stmt.executeQuery();	        	
        	if (rs == null) return;
        	while (rs.next()) {
        		String edgeId = String.valueOf(rs.getLong(1));
        		NodeLogicEdge edge = (NodeLogicEdge)edges.get(edgeId);
        		// Only InnerLogicEdge instances receive statuses; the integer type column becomes
        		// the string key used by setStatusForType.
        		if (edge != null && edge instanceof InnerLogicEdge) {
        			String type = String.valueOf(rs.getInt(2));
        			int status = rs.getInt(3);
        			((InnerLogicEdge)edge).setStatusForType(type, new LogicEdgeStatus(status));
        		}
        	}
        	rs.close();
        	stmt.close();        					       	        	
		}catch (Exception e) {
			log.error("Failed to load status values" ,e);
		}
	}
	
	/**
	 * 
	 * @param db
	 * @param edgeId
	 */
	protected void clearEdgeFromDB(DBMedia db, String edgeId) {
        // Runs two named statements for the same edge id, the second called "clearEdgeFromDB.1";
        // if the first throws, the second is skipped. The connection stays open for the caller.
        PreparedStatement stat = null;
        triggerTimeStamp("clearEdgeFromDB" ,true);

		try {
		    stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"clearEdgeFromDB") ,false);
		    stat.setLong(1, Long.parseLong(edgeId));
			int result = stat.executeUpdate();
			stat.close();
	    	stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db ,EDGE_SQL_MODULE ,"clearEdgeFromDB.1") ,false);
		    stat.setLong(1, Long.parseLong(edgeId));
			result = stat.executeUpdate();
			stat.close();
		}catch (Exception e) {
			log.error("Failed to clear edges from db" ,e);
		}
			        
        triggerTimeStamp("clearEdgeFromDB" ,false);		
	}

	@Override
		public RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran, String edgeId) {
    	triggerTimeStamp("getRoutineToRoutineEdgeFromRepositoryById" ,true);

    	DBMedia db = getMedia();
    	RoutineLogicEdge edge = null;
    	
    	if (db != null) {
            try {	        	    		            	        	
    			// Looks in the runtime table first and falls back to the history table only when
    			// no edge was built from the first query. Exceptions are printed to standard error
    			// instead of being logged.
    			PreparedStatement stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, "getEdgeRuntimeById") ,false);
    			stat.setLong(1, Long.parseLong(edgeId));
    			ResultSet rs = stat.executeQuery();
    			edge = getRoutineToRoutineEdgeFromRepositoryById(tran, rs);
    			if (edge == null) {
        			stat = createPreparedStatment(db ,SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, "getHistoryEdgeRuntimeById") ,false);
        			stat.setLong(1, Long.parseLong(edgeId));
        			rs = stat.executeQuery();
        			edge = getRoutineToRoutineEdgeFromRepositoryById(tran, rs);
    			}
            } catch (Exception e) {
            	e.printStackTrace();
            }            		

            db.close();
    	}
    	
    	triggerTimeStamp("getRoutineToRoutineEdgeFromRepositoryById" ,false);
    	return edge;    		
    }
        
    protected RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran, ResultSet rs) throws Exception {
    	// Reads at most one row and closes the result set on every path that does not throw.
    	if (rs == null) return null;
        BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();        
        BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true,getSessionConfigRep());
    	RoutineLogicEdge edge = null;

        if (rs.next()) {
        	edge = new RoutineLogicEdge();
    		edge.setId(String.valueOf(rs.getLong(1)));
    		edge.setParadigmId(String.valueOf(rs.getInt(2)));
    		String tranId = String.valueOf(rs.getLong(4));
    		// A given transaction is used as passed, without comparing it to the row's transaction
    		// id; only when none is given is the transaction looked up, and a failed lookup yields
    		// no edge.
    		if (tran == null) {
    			tran = rep.getTransactionHandler().getTransactionFromRepositoryById(tranId);
    			if (tran == null) {
    				rs.close();
    				return null;
    			}
    		}
    		edge.setTransaction(tran);	    			

    		Routine source = rep.getRoutineHandler().getRoutineFromRepositoryById(tran, String.valueOf(rs.getLong(5)));
    		Routine target = rep.getRoutineHandler().getRoutineFromRepositoryById(tran, String.valueOf(rs.getLong(6)));
    		
    		InnerEdgeParadigm paradigm = null; 
    		// Unlike the load methods, an endpoint that has neither a routine nor a dummy stays
    		// null and the edge is still returned. The paradigm is fetched at most once for both
    		// sides.
    		if (source == null) {
    			//take one if exists
    			paradigm = confRep.getEdgeParadigm(edge.getParadigmId());
    			source = rep.getRoutineHandler().getDummyRoutineFromRepositoryById(tran, tran.getId(), paradigm.getSourceParadigm().getId());
    		}
    		if (target == null) {
    			if (paradigm == null) {
        			paradigm = confRep.getEdgeParadigm(edge.getParadigmId());    				
    			}
    			target = rep.getRoutineHandler().getDummyRoutineFromRepositoryById(tran, tran.getId(), paradigm.getTargetParadigm().getId());
    		}
    		edge.setSourceRoutine(source);
    		edge.setTargetRoutine(target);
    		edge.setEdgeCount(rs.getInt(8));    			
        }
        rs.close();    		        
		return edge;
	}	

}
