/*
 * Loads the routines of one or several transactions from the database, using statements looked up
 * in the "applicationRoutine" SQL module. If the current tables yield no rows, the same load is
 * retried against the history statements. The public getters open the media, run the protected add
 * helpers, and close the media afterwards; the helpers fill a shared routine list and a parallel
 * atomic-id list. Each built routine also gets its statuses from a per-routine query on the
 * still-open media. Atomic models are then fetched in one bulk repository call and attached by
 * matching index, and message text is returned in routine order.
 */
package zalmerio.logic.ui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.repository.db.RoutineDBHandler;
import zalmerio.logic.routine.data.AtomicRoutine;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DbRoutineHandler extends RoutineDBHandler {
	
	protected static final String APPLICATION_ROUTINE_SQL_MODULE = "applicationRoutine";
	
	/**
	 * Read by getRoutineMessageFromDb; when false, message text from the database is replaced by
	 * the data held in the atomic repository.
	 */
	protected boolean saveAtomicData = true;
	
	public DbRoutineHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
		String str = Configuration.getInstance().getPropertiesManager().getProperty("logic.atomicParaigm.saveAtomicData", "true");
		// A missing or empty property keeps the default true; otherwise only a case-insensitive
		// "true" enables it, so "TRUE" gives true and "yes" gives false.
		if ((str != null) && (str.length() > 0)) this.saveAtomicData = str.equalsIgnoreCase("true");
	}

	public Routine[] getRoutineFromDbForTransaction(Transaction tran) {
		return getRoutineFromDbForTransaction(tran, null);
	}

	public Routine[] getRoutineFromDbForTransaction(Transaction tran, String routineId) {
		return getRoutineFromDbForTransaction(tran, routineId, false);
	}
	
	/**
	 * The history statements are queried only when the current ones return no rows at all. A
	 * non-null routineId selects the single-routine statement, which binds the id as a second
	 * parameter. A null transaction yields an empty array without touching the database.
	 */
	public Routine[] getRoutineFromDbForTransaction(Transaction tran, String routineId, boolean ignoreAtomic) {
		if (tran == null) return new Routine[0];
		triggerTimeStamp("getRoutineFromDbForTransaction", true);
		ArrayList list = new ArrayList();
		ArrayList atomicIds = new ArrayList(); 
		
		DBMedia db = this.getMedia();
		if (db != null) {
			// The helper expects the media to be open; it is closed only after both the current
			// and the history attempts have run.
			addRoutineFromDbForTransaction(db, list, atomicIds, SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, (((routineId == null)?"getTransactionRoutines":"getTransactionRoutine"))), tran, routineId);
			if (list.isEmpty()) {
				addRoutineFromDbForTransaction(db, list, atomicIds, SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, (((routineId == null)?"getHistoryTransactionRoutines":"getHistoryTransactionRoutine"))), tran, routineId);
			}
		
			db.close();
		}
		Routine[] routines = (Routine[]) list.toArray(new Routine[list.size()]);
		if (!ignoreAtomic) {
			// ids[i] belongs to routines[i] because the helper appends to both lists in the same
			// loop pass. Each match calls addReference, so one atomic shared by two routines gains
			// two references.
			String[] ids = (String[]) atomicIds.toArray(new String[atomicIds.size()]);
			Map atomicsMap = AtomicDataRepository.getRepository(this.getDataSessionRuntime(), false).getAtomicsByIds(ids);
			for (int i = 0; i < routines.length; i++) {
				AtomicModel atomic = (AtomicModel) atomicsMap.get(ids[i]);
				if (atomic != null) atomic.addReference();
				routines[i].setAtomic(atomic);
			}
		}
		
		triggerTimeStamp("getRoutineFromDbForTransaction", false);

		return routines;
	}
	
	/**
	 * Reads columns by position: 1 is the routine id, 2 the paradigm id, 4 the atomic id and 6 the
	 * creation timestamp; column 3 is ignored and the given transaction becomes the parent. A
	 * non-numeric transaction id throws inside the try, so the error is logged and the lists stay
	 * unchanged.
	 */
	protected void addRoutineFromDbForTransaction(DBMedia db, ArrayList list, ArrayList atomicIds, String sql, Transaction tran, String routineId) {
		if (db != null) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sb = new StringBuffer();
				stmt = db.getConnection().prepareStatement(sql);
				stmt.setLong(1, Long.parseLong(tran.getId()));
				if (routineId != null) stmt.setLong(2, Long.parseLong(routineId));
				boolean more = true;
				
				ResultSet rs = stmt.executeQuery();
				if (rs == null) return;
				BrainConfigurationRepository confRep 	= BrainConfigurationRepository.getRepository();
				while (more = rs.next()){
					AtomicRoutine routine = new AtomicRoutine();  
					String id = String.valueOf(rs.getLong(1));
					routine.setId(id);
					String paradigmId = String.valueOf(rs.getInt(2));
					RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
					
					routine.setRoutineParadigm(paradigm);
					routine.setParentTransaction(tran);
					String atomicId = String.valueOf(rs.getLong(4));
					routine.setCreatedTimeStamp(rs.getLong(6));
					
					// Runs a second statement for every row while this result set is still open,
					// so the connection must allow that.
					loadStatusForRoutine(db, routine);
					
					list.add(routine);
					atomicIds.add(atomicId);
				}
				rs.close();
				
			} catch (Exception e) {
				log.error("Failed to addRoutineFromDbForTransaction", e);
			} finally {
				if (stmt != null) try { stmt.close();} catch (Exception e) {}
			}

		}
		
	}

	public Routine[] getRoutineFromDbForTransactions(Transaction[] transactions) {
		return getRoutineFromDbForTransactions(transactions, null);
	}
	
	public Routine[] getRoutineFromDbForTransactions(Transaction[] transactions, String routineId) {
		return getRoutineFromDbForTransactions(transactions, routineId, false);
	}

	/**
	 * Same flow as the single-transaction version, except that with a routineId the helper issues
	 * one single-routine query per transaction instead of a batched query.
	 */
	public Routine[] getRoutineFromDbForTransactions(Transaction[] transactions, String routineId, boolean ignoreAtomic) {
		if ((transactions == null) || (transactions.length == 0)) return new Routine[0];
		triggerTimeStamp("getRoutineFromDbForTransactions", true);
		ArrayList list = new ArrayList();
		ArrayList atomicIds = new ArrayList(); 
		
		DBMedia db = this.getMedia();
		if (db != null) {
			addRoutineFromDbForTransactions(db , list, atomicIds, SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, (((routineId == null)?"getTransactionsRoutines":"getTransactionRoutine"))), transactions, routineId);
			if (list.isEmpty()) {
				addRoutineFromDbForTransactions(db , list, atomicIds, SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, (((routineId == null)?"getHistoryTransactionsRoutines":"getHistoryTransactionRoutine"))), transactions, routineId);
			}
			db.close();
		}
		
		Routine[] routines = (Routine[]) list.toArray(new Routine[list.size()]);
		if (!ignoreAtomic) {
			String[] ids = (String[]) atomicIds.toArray(new String[atomicIds.size()]);
			Map atomicsMap = AtomicDataRepository.getRepository(this.getDataSessionRuntime(), false).getAtomicsByIds(ids);
			for (int i = 0; i < routines.length; i++) {
				AtomicModel atomic = (AtomicModel) atomicsMap.get(ids[i]);
				if (atomic != null) atomic.addReference();
				routines[i].setAtomic(atomic);
			}
		}		
		triggerTimeStamp("getRoutineFromDbForTransactions", false);

		return routines;
	}

	/**
	 * The caller's precondition of a non-empty array matters here, because the placeholder list is
	 * built from it.
	 */
	protected void addRoutineFromDbForTransactions(DBMedia db, ArrayList list, ArrayList atomicIds, String sql, Transaction[] transactions, String routineId) {
		if (db != null) {
			if (routineId != null) {
				// Each transaction is queried separately with the single-routine statement, and
				// all routines found are appended to the same shared lists.
				for (int i = 0; i < transactions.length; i++) addRoutineFromDbForTransaction(db, list, atomicIds, sql, transactions[i], routineId);
				return;
			}
			PreparedStatement stmt = null;
			try {
				HashMap transMap = new HashMap();
				// one bound parameter per transaction id for the IN list
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < transactions.length; i++) {
					if (i > 0) sb.append(",");
					sb.append("?");
					transMap.put(transactions[i].getId(), transactions[i]);
				}
				
				// The module statement is followed directly by the placeholder list and then the
				// order clause; for three transactions the list is "(?,?,?)" with parameters 1 to
				// 3.
				sql = sql + "(" + sb.toString() + ")";
				sql = sql + SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, "getTransactionsRoutines.order");
				
				
				sb = new StringBuffer();
				stmt = db.getConnection().prepareStatement(sql);
				for (int i = 0; i < transactions.length; i++) {
					stmt.setLong(i + 1, Long.parseLong(transactions[i].getId()));
				}
				boolean more = true;
				
				ResultSet rs = stmt.executeQuery();
				if (rs == null) return;
				BrainConfigurationRepository confRep 	= BrainConfigurationRepository.getRepository();
				while (more = rs.next()){
					AtomicRoutine routine = new AtomicRoutine();  
					String id = String.valueOf(rs.getLong(1));
					routine.setId(id);
					String paradigmId = String.valueOf(rs.getInt(2));
					RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
					
					routine.setRoutineParadigm(paradigm);
					// The parent is found by turning column 3 into a decimal string and looking it
					// up by transaction id. An id not present in the map, or one written
					// differently (for example "042" against 42), leaves the parent null. With
					// duplicate ids the map keeps the last transaction.
					String tranId = String.valueOf(rs.getLong(3));
					Transaction tran = (Transaction) transMap.get(tranId);
					routine.setParentTransaction(tran);
					String atomicId = String.valueOf(rs.getLong(4));
					routine.setCreatedTimeStamp(rs.getLong(6));
					
					loadStatusForRoutine(db, routine);
					
					list.add(routine);
					atomicIds.add(atomicId);
				}
				rs.close();
				
			} catch (Exception e) {
				log.error("Failed to addRoutineFromDbForTransaction", e);
			} finally {
				if (stmt != null) try { stmt.close();} catch (Exception e) {}
			}

		}
		
	} 
	
	/**
	 * The caller owns the media, which must be open and is not closed here. The routine id is
	 * bound as an int, and each row sets a status code (column 3) under its type (column 2) as a
	 * string key. On failure the error is logged and statuses already set remain.
	 */
	public void loadStatusForRoutine(DBMedia db, Routine routine) {
		if (routine == null) return;
		try { 
			PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, "loadStatusValues"));
			stmt.setInt(1, Integer.parseInt(routine.getId()));
			ResultSet rs = stmt.executeQuery();
			if (rs == null) return;
			
			while (rs.next()){ 
				String type = String.valueOf(rs.getInt(2));
				int status = rs.getInt(3);
				routine.setStatusForType(type, new RoutineStatus(status));
			}
			rs.close();
			stmt.close();
			stmt = null;
		} catch (Exception e) {
			log.error("Failed to load status values", e);
		}
	}

	/**
	 * Registers each dummy in the caller's map under transaction id, "_" and paradigm id, so
	 * transaction "42" with paradigm 7 gives "42_7". A repeated paradigm replaces the map entry,
	 * but both dummies stay in the returned array. A null transaction or map fails inside the try,
	 * is logged, and yields the rows collected so far. Unlike the other readers, this method
	 * closes the media in its finally block.
	 */
	public Routine[] getDummyRoutineFromDbForTransaction(Transaction tran, HashMap dummies) {
		triggerTimeStamp("getDummyRoutineFromDbForTransaction", true);
		ArrayList list = new ArrayList();
		DBMedia db = this.getMedia();
		if (db != null) {
			PreparedStatement stmt = null;
			try {
				stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, "getTransactionDummyRoutine"));
				stmt.setLong(1, Long.parseLong(tran.getId()));
				boolean more = true;
				
				ResultSet rs = stmt.executeQuery();
				if (rs == null) return (Routine[]) list.toArray(new Routine[list.size()]);
				ArrayList list2 = new ArrayList();
				BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
				while (more = rs.next()){
					DummyRoutine dummy = new DummyRoutine();
					String key = rs.getString(1);
					
					String paradigmId = String.valueOf(rs.getInt(2));
					RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
					
					dummy.setRoutineParadigm(paradigm);
					dummy.setParentTransaction(tran);
					dummy.setKey(key);
					dummies.put(tran.getId() + "_" + paradigmId, dummy);
					list.add(dummy);
				}
				rs.close();
				
			} catch (Exception e) {
				log.error("Failed to getDummyRoutineFromDbForTransaction", e);
			} finally {
				if (stmt != null) try { stmt.close();} catch (Exception e) {}
				db.close();
			}
			
		}
		triggerTimeStamp("getDummyRoutineFromDbForTransaction", false);

		return (Routine[]) list.toArray(new Routine[list.size()]);
	}
	
	/**
	 * Queries message text (column 3) by each routine's atomic id, falling back to the history
	 * statement on a miss. It returns one entry per routine in input order, or an empty list when
	 * no media is available.
	 */
	public List getRoutineMessageFromDb(Routine[] rarr) {
		triggerTimeStamp("getRoutineMessageFromDb", true);
		ArrayList result = new ArrayList();
		DBMedia db = this.getMedia();
		if (db != null) {
			String[] atomicIds = new String[rarr.length];
			try {
				for (int i = 0; i < rarr.length; i++) {
					PreparedStatement stmt = null;
					boolean more = false;
					try {
						atomicIds[i] = rarr[i].getAtomicId();
						boolean checkHistory = false;
						try {
							stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, "getRoutineMessage"));
							stmt.setLong(1, Long.parseLong(atomicIds[i]));
							ResultSet rs = stmt.executeQuery();
							// A null result set counts as no row, which triggers the history
							// lookup.
							more = (rs == null)? false: rs.next();
							checkHistory = !more;
							if (more){
								String data = rs.getString(3);
								result.add(data);
							}
							rs.close();
						} finally {
							if (stmt != null) stmt.close();
						}
						
						if (checkHistory) {
							try {
								stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, "getHistoryRoutineMessage"));
								stmt.setLong(1, Long.parseLong(atomicIds[i]));
								ResultSet rs = stmt.executeQuery();
								more = (rs == null)? false: rs.next();
								if (more){
									String data = rs.getString(3);
									result.add(data);
								}
								rs.close();
							} finally {
								if (stmt != null) stmt.close();
							}
						}
						// Each routine adds exactly one entry, either data or this placeholder, so
						// result index i matches rarr[i].
						if (!more) result.add("No Data Found");
					} catch (Exception e) {
						log.error("Failed to getRoutineMessageFromDb", e);
						// This adds a placeholder only if this routine has no entry yet, so a
						// failure that comes after the data was added does not shift later
						// indexes.
						if (result.size() <= i) result.add("No Data Found");
					} 
				}
			} finally {
				db.close();
			}
			
			// When atomic data is not saved, the repository's in-memory data replaces entry i.
			// This works only because every routine contributed exactly one entry, and routines
			// whose model or data is null keep the database text.
			if (!this.saveAtomicData) {
				Map atomicsMap = AtomicDataRepository.getRepository(this.getDataSessionRuntime(), false).getAtomicsByIds(atomicIds);
				for (int i = 0; i < atomicIds.length; i++) {
					AtomicModel model = (AtomicModel) atomicsMap.get(atomicIds[i]);
					if (model != null) {
						AtomicDataModel dataModel = model.getDataModel();
						if (dataModel != null) {
							String data = dataModel.getData();
							if (data != null) result.set(i, data);
						}
					}
				}
			}
		}
		
		triggerTimeStamp("getRoutineMessageFromDb", false);

		return result;
	}
 
	public Routine[] getAllRoutineFromDbForTransactoin(Transaction tran, HashMap dummies) {
		return getAllRoutineFromDbForTransactoin(tran, dummies, false);
	}
	
	/**
	 * Returns a fresh array holding all routines of the transaction, loaded through
	 * getRoutineFromDbForTransaction with no routine filter.
	 */
	public Routine[] getAllRoutineFromDbForTransactoin(Transaction tran, HashMap dummies, boolean ignoreAtomic) {
		Routine[] rarr = getRoutineFromDbForTransaction(tran, null, ignoreAtomic);
		Routine[] allarr = new Routine[rarr.length];
		System.arraycopy(rarr, 0, allarr, 0, rarr.length);
		return allarr;
	}
	 
	/**
	 * Always attaches atomic models, since the delegated call uses the default ignoreAtomic of
	 * false, and it returns a new array copy.
	 */
	public Routine[] getAllRoutineFromDbForTransactions(Transaction[] trans, HashMap dummies) {
		Routine[] rarr = getRoutineFromDbForTransactions(trans);
		Routine[] allarr = new Routine[rarr.length];
		System.arraycopy(rarr, 0, allarr, 0, rarr.length);
		return allarr;
	}

}
