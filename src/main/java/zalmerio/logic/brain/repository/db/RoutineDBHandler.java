/*
 * Persists routines, their per-type statuses and dummy routines through SQL statements fetched by
 * name from the "routine" module of SQLManager, and rebuilds a data session's in-memory routine
 * repository from those rows. Routine ids come from the database, either as generated keys or from
 * a last-id query run under routineLock. When isLocalId() is true they come instead from two
 * static counters seeded from the highest stored id of the online and offline data accounts. Most
 * public methods open their own DBMedia through getMedia(), close it themselves and bracket their
 * work with start/end triggerTimeStamp calls; methods that take a DBMedia argument leave closing
 * to the caller, except the two single-status helpers, which close it. Loading clears unused dummy
 * rows first, then loads routines, then dummy routines, each registered with this handler and
 * added as a vertex of the session's BrainSessionDataRepository.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.routine.data.AtomicRoutine;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class RoutineDBHandler extends Routinehandler { 
    /**
     * Module name given to SQLManager for every statement lookup in this class, and to getMaxId
     * when seeding the shared id counters.
     */
    protected static final String ROUTINE_SQL_MODULE = "routine";
    /**
     * Fallback counter used only by createRoutineId when no media is available; it starts at 0 for
     * each handler, so ids it gives are unique only within one instance.
     */
    private long routineCounter = 0;
    
    /**
     * Shared by all handler instances and touched only inside static synchronized methods, so
     * access is serialized on the class; holds the last id issued for the offline data account.
     */
    private static long generalRoutineCounter = 0;
    /**
     * Same as the offline counter but for the online data account; the two sequences advance
     * independently.
     */
    private static long generalOnlineRoutineCounter = 0;
    
    public RoutineDBHandler(DataSessionRuntime _dataSessionRuntime){
        super(_dataSessionRuntime);
    }
    
    public RoutineDBHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep){
        super(_dataSessionRuntime, sessionConfigRep);
    }

    /**
     * Zeroing both counters makes the next updateRoutineId call read the maximum ids from the
     * databases again.
     */
    public synchronized static void resetCounters() {
        generalRoutineCounter = 0L;
        generalOnlineRoutineCounter = 0L;
        
    }
    
    /**
     * Seeds the counters lazily: the databases are queried only while both counters are zero or
     * below, so once either holds a value no further query is made.
     */
    public synchronized static void updateRoutineId() {
        if (generalRoutineCounter <= 0 && generalOnlineRoutineCounter <= 0) {
            DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
            // If media for an account cannot be created, its counter keeps its current value and
            // ids for that side continue from there, starting at 1 if it was 0.
            if (db != null) {
                generalOnlineRoutineCounter = RoutineDBHandler.getMaxId(db, ROUTINE_SQL_MODULE);
                db.close();
            }
            
            db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
            if (db != null) {
                generalRoutineCounter = RoutineDBHandler.getMaxId(db, ROUTINE_SQL_MODULE);
                db.close();
            }
        }
    }
    
    /**
     * Seeds first, then pre-increments, so the returned id is one past the last issued; e.g. a
     * stored offline maximum of 120 gives 121 on the first call with false, then 122.
     */
    protected synchronized static long createGeneralRoutineId(boolean isOnlineSession) {
        updateRoutineId();
        if (isOnlineSession) {
            generalOnlineRoutineCounter++;
            return generalOnlineRoutineCounter;
        } else {
            generalRoutineCounter++;
            return generalRoutineCounter;
        }
    }
    
    
    
    /**
     * Used only when createNewRoutine has no media; the routine then gets an in-memory id like
     * "1", "2" and no row is written.
     */
    private synchronized String createRoutineId() {
        routineCounter++;
        return String.valueOf(routineCounter);
    }
    

    /**
     * Returns the row count reported by the named delete statement, with 2 bound as its only
     * parameter. It returns -1 when no media is available, and 0 when the statement could not be
     * prepared or execution threw (the error is logged).
     */
    @Override
    public int deleteUnusedRoutines() {
        triggerTimeStamp("deleteUnusedRoutines", true);
        int result = 0;
        DBMedia db = getMedia();
        if (db == null) {
            return -1;
        }
        
        PreparedStatement stat = null;
        try {
            stat = createPreparedStatment(db, 
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "deleteUnusedRoutines"), true);
            if (stat != null) {
                // Binds 2, the same state value the create methods write into new rows.
                stat.setInt(1, 2);
                result = stat.executeUpdate();
            }
        } catch (Exception e) {
            log.error("failed to create new routine", e);
        } finally {
            try {
                stat.close();
            } catch (Exception e) {
                log.error("failed to close statement " + stat);
            }
            db.close();
        }
        triggerTimeStamp("deleteUnusedRoutines", false);
        return result;
    }
    
    /**
     * Stamps the creation time only when it is still 0, so a routine that already carries a time
     * keeps it. The atomic's reference count is raised before any persistence, even for moved
     * routines, which get no row here. Without media the routine only receives a per-handler id.
     */
    @Override
    public synchronized void createNewRoutine(Routine routine) {
        DBMedia db = getMedia();
        long created = System.currentTimeMillis();
        
        if (routine.getCreatedTimeStamp() == 0) {
            routine.setCreatedTimeStamp(created);
        }
        
        if (routine.getAtomic() != null) {
            routine.getAtomic().addReference();
        }
        
        if (db == null) {
            routine.setId(createRoutineId());
        } else {
            try {
                if (!routine.isMovedRoutine()) {
                    createNewRoutine(routine, db);
                }
                db.close();
            } catch (Exception e) {
                log.error("Failed to create new routine", e); 
            }
        }
    }
    
    @SuppressWarnings("resource")
    public void createNewRoutine(Routine routine, DBMedia db) {
        triggerTimeStamp("createNewRoutine", true);
        
        try {
            // create new record 
            PreparedStatement stat = createPreparedStatment(db,
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                    isLocalId() ? "createNewRoutineWithId" : "createNewRoutine"), true);
            if (stat != null) {
                int i = 1;
                // The -1 placeholder is never bound; with database ids the id is read back after
                // the insert instead.
                long id = isLocalId() ? createGeneralRoutineId(isOnlineSession) : -1;
                if (isLocalId()) {
                    stat.setLong(i++, id);
                }
                // Paradigm and atomic ids are strings parsed here; a non-numeric value throws, is
                // logged by the catch, and skips the state update below.
                stat.setInt(i++, Integer.parseInt(routine.getRoutineParadigm().getId()));
                stat.setLong(i++, Long.parseLong(routine.getAtomicId()));
                stat.setLong(i++, routine.getCreatedTimeStamp());
                stat.setInt(i++, 2);
                if (!isLocalId()) {
                    // With generated-key support the id is read from the statement itself.
                    // Otherwise the insert and the last-id query run together under routineLock,
                    // so no other insert guarded by that lock can land between them and be read
                    // back instead.
                    if (db.isSupportGeneratedKeys()) {
                        int rowCount = stat.executeUpdate();
                        if (rowCount > 0) {
                            routine.setId(getLastId(stat));
                        }
                        stat.close();
                    } else {
                        synchronized (routineLock) {
                            int rowCount = stat.executeUpdate();
                            stat.close();
                            if (rowCount > 0) {
                                routine.setId(getLastId0(db, ROUTINE_SQL_MODULE, "getLastRoutineId")); 
                            }
                        }
                    }
                } else {
                    stat.executeUpdate();
                    stat.close();
                    routine.setId(String.valueOf(id));
                }
                // Marks the routine's atomic as in use in the atomic repository after the insert,
                // on both id paths.
                AtomicDataRepository.getRepository(getDataSessionRuntime(),false).setAtomicInUsed(routine.getAtomic());
            }
            // Runs even when no statement could be prepared, so the object gets state 2 without a
            // row, but not when an exception was thrown.
            routine.setSystemState(2);
        } catch (Exception e) {
            log.error("Failed to create new routine " + routine, e); 
        } 
        triggerTimeStamp("createNewRoutine", false);
    }
    
    @SuppressWarnings("resource")
    public void createNewRoutineFull(Routine routine, DBMedia db, boolean updateId) {
        // Like the single insert but also writes the parent transaction id and the key; the parent
        // transaction must be set, since its id is parsed directly. With database ids and updateId
        // false the row is written but the routine's id is left unchanged; with local ids the id
        // is always assigned. Atomic reference counts and in-use flags are not touched.
        if (routine.isMovedRoutine()) {
            return;
        }
        triggerTimeStamp("createNewRoutineFull", true);
        
        try {
            // create new record 
            PreparedStatement stat = createPreparedStatment(db, 
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                    isLocalId() ? "createNewRoutineFullWithId" : "createNewRoutineFull"), true);
            if (stat != null) {
                int i = 1;
                long id = isLocalId() ? createGeneralRoutineId(isOnlineSession) : -1;
                if (isLocalId()) {
                    stat.setLong(i++, id);
                }
                stat.setInt(i++, Integer.parseInt(routine.getRoutineParadigm().getId()));
                stat.setLong(i++, Long.parseLong(routine.getParentTransaction().getId()));
                stat.setLong(i++, Long.parseLong(routine.getAtomicId()));
                String key = routine.getKey();
                // A null key is stored as an empty string, so reading the row back yields ""
                // rather than null.
                stat.setString(i++, key == null? "" : key);
                stat.setLong(i++, routine.getCreatedTimeStamp());
                stat.setInt(i++, 2);
                if (!isLocalId()) {
                    // The three branches differ only in how the new id is obtained; the last one
                    // inserts without reading any id back.
                    if (updateId && db.isSupportGeneratedKeys()) {
                        int rowCount = stat.executeUpdate();
                        if (rowCount > 0) {
                            routine.setId(getLastId(stat));
                        }
                        stat.close();
                    } else if (updateId) {
                        synchronized (routineLock) {
                            int rowCount = stat.executeUpdate();
                            stat.close();
                            if (rowCount > 0) {
                                routine.setId(getLastId0(db, ROUTINE_SQL_MODULE,
                                        "getLastRoutineId")); 
                            }
                        }
                    } else {
                        stat.executeUpdate();
                        stat.close();
                    }
                } else {
                    stat.executeUpdate();
                    stat.close();
                    routine.setId(String.valueOf(id));
                }
            }
            routine.setSystemState(2);
        } catch (Exception e) {
            log.error("Failed to create new routine " + routine, e); 
        } 
        triggerTimeStamp("createNewRoutineFull", false);
    }
    
    @SuppressWarnings("resource")
    public void createNewRoutinesFull(Routine[] routines, DBMedia db) {
        triggerTimeStamp("createNewRoutinesFull", true);
        try {
            // create new record 
            PreparedStatement stat = createPreparedStatment(db, 
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                    isLocalId() ? "createNewRoutineFullWithId" : "createNewRoutineFull"), true);
            if (stat != null) {
                for (int i = 0; i < routines.length; i++) {
                    if (!routines[i].isMovedRoutine()) {
                        int j = 1;
                        long id = isLocalId() ? createGeneralRoutineId(isOnlineSession) : -1;
                        if (isLocalId()) {
                            stat.setLong(j++, id);
                        }
                        stat.setInt(j++, Integer.parseInt(routines[i].getRoutineParadigm().getId()));
                        // Unlike the single-row variant, a missing parent transaction is written
                        // as 0 instead of throwing.
                        stat.setLong(j++, routines[i].getParentTransaction() == null? 0 : Long.parseLong(routines[i].getParentTransaction().getId()));
                        stat.setLong(j++, Long.parseLong(routines[i].getAtomicId()));
                        String key = routines[i].getKey();
                        stat.setString(j++, key == null? "" : key);
                        stat.setLong(j++, routines[i].getCreatedTimeStamp());
                        stat.setInt(j++, 2);
                        stat.addBatch();
                        if (isLocalId()) {
                            routines[i].setId(String.valueOf(id));
                        }
                    }
                }
                stat.executeBatch();
                stat.close();
                
                for (int i = 0; i < routines.length; i++) {
                }
            }
            
            // Sets state 2 on every routine in the array, moved ones included, once the batch has
            // executed without an exception.
            for (int i = 0; i < routines.length; i++) {
                routines[i].setSystemState(2);
            }
        } catch (Exception e) {
            log.error("Failed to create new routines ", e); 
        } 
        triggerTimeStamp("createNewRoutines", false);
    }
    
    
    @Override
    public synchronized void updateRoutine(Routine routine, String transactionId) {
        if (routine.isMovedRoutine()) {
            return;
        }
        triggerTimeStamp("updateRoutine", true);

        DBMedia db = getMedia();
        if (db != null) {
            try {
                PreparedStatement stat = createPreparedStatment(db,
                        SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                                      "updateRoutine"), false);
                // A null transaction id is stored as SQL NULL rather than 0.
                if (transactionId != null) {
                    stat.setLong(1, Long.parseLong(transactionId));
                } else {
                    stat.setNull(1, Types.BIGINT);
                }
                stat.setString(2, routine.getKey());
                stat.setLong(3, Long.parseLong(routine.getId()));
                stat.executeUpdate();
                stat.close();
                db.close();
            } catch (Throwable e) {
                log.error("Failed to update routine " + routine, e); 
            }
        }
        triggerTimeStamp("updateRoutine", false);
    }
    
    @Override
    public String getTransactionIdByRoutineKey(String key) {
        triggerTimeStamp("getTransactionIdByRoutineKey", true);
        String tranId = null;
        DBMedia db = getMedia();
        if (db != null) {
            try {
                String sql = SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                        "getTransactionIdByRoutineKeyForSession.getRoutines");
                PreparedStatement stat = createPreparedStatment(db, sql, false);
                stat.setString(1, key); 
                stat.setString(2, this.getDataSessionRuntime().getId());
                ResultSet rs = stat.executeQuery();
                if (rs != null && rs.next()){
                    long result = rs.getLong(3);
                    // getLong returns 0 for SQL NULL, so a NULL column and a stored 0 both count
                    // as not found.
                    if (result > 0){ 
                        tranId = String.valueOf(result);
                    }
                }
                stat.close();
                
                // The dummy-routine query runs only when the routine query gave no positive
                // transaction id.
                if (tranId == null) {
                    stat = createPreparedStatment(db, 
                            SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                                    "getTransactionIdByRoutineKeyForSession.getDummyRoutines"), false);
                    stat.setString(1, key); 
                    stat.setString(2, this.getDataSessionRuntime().getId());
                    rs = stat.executeQuery();
                    if (rs != null && rs.next()){
                        long result = rs.getLong(3);
                        if (result > 0){ 
                            tranId = String.valueOf(result);
                        }
                    }
                    stat.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                log.error("Failed to get transaction id for key routine " + key, e); 
            }
            db.close();
        }
        triggerTimeStamp("getTransactionIdByRoutineKey", false);
        return tranId;
    }
    
    @Override
    public synchronized void updateRoutineStatus(Routine routine, String type, RoutineStatus status, boolean createNew) {
        routine.setStatusForType(type, status);
        
        DBMedia db = getMedia();
        if (db != null) {
            if (createNew) {
                createNewRoutineStatus(db, routine, type, status); 
            } else {
                updateRoutineStatus(db, routine, type, status);
            }
        }
    }
    
    @SuppressWarnings("resource")
    public void createNewRoutinesStatus(Routine[] routines, DBMedia db) {
        triggerTimeStamp("createNewRoutinesFull", true);
        try {
            PreparedStatement stat = db.getConnection().prepareStatement(
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "createNewRoutineStatus"));
            if (stat != null) {
                for (int i = 0; i < routines.length; i++) {
                    Routine routine = routines[i];
                    HashMap map = routine.getStatusMap();
                    Iterator iter = map.keySet().iterator();
                    while (iter.hasNext()) {
                        String type = (String)iter.next();
                        RoutineStatus status = (RoutineStatus)map.get(type);
                        stat.setLong(1, Long.parseLong(routines[i].getId()));
                        stat.setInt(2, Integer.parseInt(type));
                        stat.setInt(3, status.getStatus());
                        
                        stat.addBatch();
                    }
                }
                stat.executeBatch();
                stat.close();
            }
        } catch (Exception e) {
            log.error("Failed to create new routines ", e); 
        } 
        triggerTimeStamp("createNewRoutineStatus", false);
    }
    
    /**
     * Inserts a single status row, then closes the media it was given, even after a failure, so
     * the caller cannot reuse it.
     */
    public void createNewRoutineStatus(DBMedia db, Routine routine, String type, RoutineStatus status) {
        triggerTimeStamp("createNewRoutineStatus", true);
        try {
            PreparedStatement stat = db.getConnection().prepareStatement(
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "createNewRoutineStatus"));
            stat.setLong(1, Long.parseLong(routine.getId()));
            stat.setInt(2, Integer.parseInt(type));
            stat.setInt(3, status.getStatus());
            
            stat.executeUpdate();
            stat.close();
        } catch (Exception e) {
            log.error("Failed to create new status " + type + "." + status.getStatus() 
                   + " for routine " + routine, e);
        } 
        db.close();
        triggerTimeStamp("createNewRoutineStatus", false);
    }
    
    
    /**
     * Parameter order differs from the insert: the status code comes first, then routine id and
     * type as the row key. The media is closed afterwards.
     */
    protected void updateRoutineStatus(DBMedia db, Routine routine, String type, RoutineStatus status) {
        triggerTimeStamp("updateRoutineStatus", true);
        try {
            PreparedStatement stat = db.getConnection().prepareStatement(
                    SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "updateRoutineStatus"));
            stat.setInt(1, status.getStatus());
            stat.setLong(2, Long.parseLong(routine.getId()));
            stat.setInt(3, Integer.parseInt(type));
            stat.executeUpdate();
            stat.close();
        } catch (Exception e) {
            log.error("Failed to update status " + status.getStatus()
                   + " for routine " + routine, e); 
        } 
        db.close();
        triggerTimeStamp("updateRoutineStatus", false);
    }     
    
    
    @Override
    public synchronized void updateRoutineState(Routine routine, int systemState) {
        triggerTimeStamp("updateRoutineStatus1", true);
        routine.setSystemState(systemState);
        DBMedia db = getMedia();
        if (db != null) {
            try {
                PreparedStatement stat = createPreparedStatment(db, 
                        SQLManager.getInstance().getSql(db, 
                        ROUTINE_SQL_MODULE, "updateRoutineState"), false);
                stat.setInt(1, systemState);
                stat.setLong(2, Long.parseLong(routine.getId()));
                stat.executeUpdate();
                stat.close();
                db.close();
                
                routine.getAtomic();
                AtomicDataRepository.getRepository(getDataSessionRuntime(), false).deleteAtomic(routine.getAtomic());
            } catch (Exception e) {
                log.error("Failed to update state for routine " + routine, e); 
            }
        }
        triggerTimeStamp("updateRoutineStatus1", false);
    }
    

    @Override
    public void loadRepository() {
        DBMedia db = getMedia();
        if (db != null) {
            clearUnusedDummyRoutine(db);
            loadRoutineRepository(db);
            loadDummyRoutineRepository(db);

            db.close();
        }
    }

    /**
     * Loads rows for state 2 and the current session id. Columns are 1 id, 2 paradigm, 3
     * transaction, 4 atomic, 5 key, 6 created time, 7 state. Each routine's atomic comes from the
     * already loaded atomics map, and its reference count is raised for every routine that finds
     * it.
     */
    protected void loadRoutineRepository(DBMedia db) {
        try {// load routines
            String sql = SQLManager.getInstance().getSql(db, 
                    ROUTINE_SQL_MODULE, "loadRoutineRepositoryForSession");
            PreparedStatement stat = createPreparedStatment(db, sql, false);
            stat.setInt(1, 2);
            stat.setString(2, this.getDataSessionRuntime().getId());
            ResultSet rs = stat.executeQuery();
            if (rs == null) {
                return;
            }
            
            Map atomicsMap = AtomicDataRepository.getRepository(getDataSessionRuntime(),false).getAtomicsFromRepository();
            BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
            BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
            boolean more = true;
            while ((more = rs.next())) {
                AtomicRoutine routine = new AtomicRoutine();
                // get routine 
                String routineId = String.valueOf(rs.getLong(1));
                routine.setId(routineId); 

                // get routine paradigm
                String paradigmId = String.valueOf(rs.getInt(2));
                RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
                routine.setRoutineParadigm(paradigm);

                // get related transaction
                String tranId = String.valueOf(rs.getLong(3));
                Transaction tran = rep.getTransactionHandler().getTransactionById(tranId);
                routine.setParentTransaction(tran);
                
                // get related atomic model
                String atomicId = String.valueOf(rs.getLong(4));
                AtomicModel atomic = (AtomicModel)atomicsMap.get(atomicId);
                if (atomic != null) {
                    atomic.addReference();
                }
                routine.setAtomic(atomic);
                
                String key = rs.getString(5);
                routine.setKey(key);
                
                long createdAt = rs.getLong(6);
                routine.setCreatedTimeStamp(createdAt);
                
                // get state
                int systemState = rs.getInt(7);
                routine.setSystemState(systemState);
                
                // Routines whose transaction is not known to the session's transaction handler are
                // parked in unInitRoutinesList instead of being registered or added to the graph.
                if (tran == null) {
                    unInitRoutinesList.add(routine);
                } else {
                    addRoutine(routine);
                    // Indexed by the transaction paradigm id taken from the routine's paradigm, so
                    // the paradigm must resolve or this line throws and ends loading through the
                    // catch.
                    addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
                    rep.addVertex(routine);
                }
            }
            rs.close();
            stat.close();
        } catch (Exception e) {
            log.error("Failed to load routines repository", e);
        }
    }

    
    /**
     * Loads dummy rows for state 2 and the session id, with columns 1 key, 2 paradigm and 3
     * transaction. Dummies get no id or atomic and are not added through addRoutine; they are only
     * indexed by key and added as graph vertices.
     */
    protected void loadDummyRoutineRepository(DBMedia db) {
        try {// load dummy routines
            String sql = SQLManager.getInstance().getSql(db, 
                    ROUTINE_SQL_MODULE, "loadDummyRoutineRepositoryForSession");
            PreparedStatement stat = createPreparedStatment(db, sql, false);
            stat.setInt(1, 2);
            stat.setString(2, this.getDataSessionRuntime().getId());
            ResultSet rs = stat.executeQuery();
            if (rs == null) {
                return;
            }

            List deletingDummyRouList = new ArrayList();
            BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
            BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
            boolean more = true;
            while ((more = rs.next())) {
                DummyRoutine dummy = new DummyRoutine();

                // get key
                String key = rs.getString(1);
                
                // get routine paradigm
                String paradigmId = String.valueOf(rs.getInt(2));
                RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
                dummy.setRoutineParadigm(paradigm);

                // get related transaction
                String transactionId = String.valueOf(rs.getLong(3));
                Transaction tran = rep.getTransactionHandler().getTransactionById(transactionId);
                // A dummy whose transaction cannot be found is removed through deleteDummyRoutine
                // with its paradigm id, transaction id and key, and is not registered.
                if (tran == null) {
                    deleteDummyRoutine(paradigmId, transactionId, key);
                    continue;
                }
                dummy.setParentTransaction(tran);
                
                dummy.setKey(key);
                
                // Unlike routines, the index key here comes from the transaction's own paradigm
                // id, not from the routine paradigm.
                addRoutineKey(tran.getTransactionParadigmID(), dummy);

                rep.addVertex(dummy);
            }
            rs.close();
            stat.close();
        } catch (Exception e) {
            log.error("Failed to load dummy routines ", e);
        }
    }
    
    
    
    /**
     * Session id "0" runs the statement with no parameter through DBMedia directly; any other
     * session runs the per-session variant bound to its id. The media stays open for the caller.
     */
    public void clearUnusedDummyRoutine(DBMedia db) {
        triggerTimeStamp("clearUnusedDummyRoutine", true);
        if (getDataSessionRuntime().getId().equals("0")) {
            db.executeUpdate(SQLManager.getInstance().getSql(db, 
                    ROUTINE_SQL_MODULE, "clearUnusedDummyRoutine"));
        } else {
            try{
                PreparedStatement stat = createPreparedStatment(db, 
                        SQLManager.getInstance().getSql(db, 
                        ROUTINE_SQL_MODULE, "clearUnusedDummyRoutineForSession"), false);
                stat.setString(1, getDataSessionRuntime().getId());
                stat.executeUpdate();
                stat.close();
            } catch (Exception e) {
                log.error(e);
            }
        }
        triggerTimeStamp("clearUnusedDummyRoutine", false);
    }
    

    
    
    @Override
    public Routine getRoutineFromRepositoryById(Transaction tran, String routineId) {
        triggerTimeStamp("getRoutineFromRepositoryById", true);
        DBMedia db = getMedia();
        Routine routine = null;
        if (db != null) {
            try {
                PreparedStatement stat = createPreparedStatment(db, 
                        SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                        "getRoutineById"), false);
                stat.setLong(1, Long.parseLong(routineId));
                ResultSet rs = stat.executeQuery();
                routine = getRoutineFromRepositoryById(tran, rs);
                stat.close();
                if (routine == null) {
                    stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
                            ROUTINE_SQL_MODULE, "getHistoryRoutineById"), false);
                    stat.setLong(1, Long.parseLong(routineId));
                    rs = stat.executeQuery();
                    routine = getRoutineFromRepositoryById(tran, rs);
                    stat.close();
                }
            } catch (Exception e) {
                log.error("Failed to getRoutineFromRepositoryById tran "
                        + tran + " , routine " + routineId, e); 
            }
            db.close();
        } 
        triggerTimeStamp("getRoutineFromRepositoryById", false);
        return routine; 
    }
    
    
    @Override
    public Routine getRoutineFromRepositoryByParadigmId(Transaction tran, String routineParadigmId) {
        triggerTimeStamp("getRoutineFromRepositoryByParadigmId", true);
        if (tran == null) {
            return null;
        }

        DBMedia db = getMedia();
        Routine routine = null;
        if (db != null) {
            try {
                PreparedStatement stat = createPreparedStatment(db, 
                        SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                               "getRoutineByParadigmId"), false);
                stat.setLong(1, Integer.parseInt(routineParadigmId));
                stat.setLong(2, Long.parseLong(tran.getId()));
                ResultSet rs = stat.executeQuery();
                routine = getRoutineFromRepositoryById(tran, rs);
                if (routine == null) {
                    stat = createPreparedStatment(db, 
                            SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, 
                                    "getHistoryRoutineByParadigmId"), false);
                    stat.setLong(1, Integer.parseInt(routineParadigmId));
                    stat.setLong(2, Long.parseLong(tran.getId()));
                    rs = stat.executeQuery();
                    routine = getRoutineFromRepositoryById(tran, rs);
                }
            } catch (Exception e) {
                log.error("Failed to getRoutineFromRepositoryByParadigmId tran "
                        + tran + " , routine pardigm " + routineParadigmId, e); 
            }
            db.close();
        } 
        triggerTimeStamp("getRoutineFromRepositoryByParadigmId", false);
        return routine; 
    }
    

    /**
     * Reads only the first row: columns 1 id, 2 paradigm, 3 transaction, 4 atomic and 6 created
     * time, while key and state are not set. A null transaction argument is resolved from the
     * transaction id column, and if that fails the result set is closed and null returned.
     */
    public Routine getRoutineFromRepositoryById(Transaction tran, ResultSet rs) throws Exception {
        triggerTimeStamp("getRoutineFromRepositoryById", true);
        AtomicRoutine routine = null;
        if (rs == null) {
            return null;
        }
        
        String atomicId = null;
        BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
        BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
        if (rs.next()) {
            routine = new AtomicRoutine();
            // get routine 
            routine.setId(String.valueOf(rs.getLong(1)));

            // get routine paradigm
            String paradigmId = String.valueOf(rs.getInt(2));
            RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
            routine.setRoutineParadigm(paradigm);

            // get related transaction
            String tranId = String.valueOf(rs.getLong(3));
            if (tran == null) {
                tran = rep.getTransactionHandler().getTransactionFromRepositoryById(tranId);
                if (tran == null) {
                    rs.close();
                    return null;
                }
            }
            routine.setParentTransaction(tran);
            
            // get related atomic model
            atomicId = String.valueOf(rs.getLong(4));
            
            // get created timestamp
            routine.setCreatedTimeStamp(rs.getLong(6));
        }
        rs.close();
        // atomicId is set whenever a routine was built. The atomic is fetched through
        // getAtomicsByIds with that single id after the result set is closed, and its reference
        // count is raised when found.
        if (routine != null && atomicId != null) {
            String[] ids = new String[]{atomicId};
            Map atomicsMap = AtomicDataRepository.getRepository(getDataSessionRuntime(), true).getAtomicsByIds(ids);
            AtomicModel atomic = (AtomicModel)atomicsMap.get(atomicId);
            if (atomic != null) {
                atomic.addReference();
            }
            routine.setAtomic(atomic);
        }
        triggerTimeStamp("getRoutineFromRepositoryById", false);
        return routine;
    }
    
    @Override
    public DummyRoutine getDummyRoutineFromRepositoryById(Transaction tran, String tranId,
                                                                            String routineParadigmId) {
        triggerTimeStamp("getDummyRoutineFromRepositoryById", true);
        DBMedia db = getMedia();
        DummyRoutine dummy = null;
        if (db != null) {
            try {
                StringBuffer buf = new StringBuffer();
                buf.append(SQLManager.getInstance().getSql(
                           db, ROUTINE_SQL_MODULE, "getDummyRoutineById"));
                PreparedStatement stat = createPreparedStatment(db, buf.toString(), false);
                stat.setLong(1, Long.parseLong(tranId));
                stat.setLong(2, Long.parseLong(routineParadigmId));

                ResultSet rs = stat.executeQuery();
                if (rs == null){
                    return null;
                }
                
                String atomicId = null;
                BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(),true,getSessionConfigRep());
                BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
                if (rs.next()) {
                    dummy = new DummyRoutine();
                    // get key
                    String key = rs.getString(1);

                    // get routine paradigm
                    RoutineParadigm paradigm = confRep.getRoutineParadigmById(routineParadigmId);
                    dummy.setRoutineParadigm(paradigm);

                    if (tran == null) {
                        tran = rep.getTransactionHandler().getTransactionFromRepositoryById(tranId);
                        if (tran == null) {
                            return null;
                        }
                    }
                    dummy.setParentTransaction(tran);
                    dummy.setKey(key);
                }
                rs.close();
            } catch (Exception e) {
                // Exceptions here are printed to standard error instead of logged, and whatever
                // dummy was built before the failure is still returned.
                e.printStackTrace();
            }
            db.close();
        } 
        triggerTimeStamp("getDummyRoutineFromRepositoryById", false);
        return dummy;
    }
    
}
