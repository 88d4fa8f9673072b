/*
 * Removes transactions and their runtime rows from the database, using SQL text looked up under
 * the "sweeper" module. The ids to remove are first inserted into a transaction clean-id temp
 * table. executeCleanOnTransaction then runs a fixed sequence: it fills the routine, atomic and
 * edge temp tables, deletes status and runtime rows, and finally empties all four temp tables.
 * cleanTempIds runs only that final emptying step. The query texts are resolved once, in the
 * constructor, for the session's account.
 */
package zalmerio.logic.brain.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DBRepositoryHelper extends RepositoryHandler {
	
	protected static final String SWEEPER_SQL_MODULE = "sweeper";
	
	/**
	 * Key of the insert statement, whose single parameter is one transaction id.
	 */
	protected String insertQueryKey = "insertIntoTransactionCleanIdTemp";
	
	protected ArrayList removeTransactionsQueries;
	protected ArrayList cleanTransactionsQueries;

	public DBRepositoryHelper(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
		init();
	}
	
	public DBRepositoryHelper(String _dataSessionRuntimeId) {
		// Finds the runtime through the CtrlMgr singleton and then runs the same setup as the
		// other constructor.
		this(CtrlMgr.getInstance().getDataSessionRuntimeById(_dataSessionRuntimeId));
	}

	private void init() {
		removeTransactionsQueries = new ArrayList();
		cleanTransactionsQueries= new ArrayList();
		// Runs strictly in this order: the temp tables are filled, then the status and runtime
		// rows are deleted, and the temp tables are emptied only after every delete has run.
		String[] removeQueryKeys = new String[]{"insertIntoRoutineCleanIdTemp",
												"insertIntoAtomicCleanIdTemp",
												"insertIntoEdgeCleanIdTemp",
												"deleteFromStatusToEdgeRuntime",
												"deleteFromStatusToRoutineRuntime",
												"deleteFromStatusToTransactionRuntime",
												"deleteFromEdgeRuntime",
												"deleteFromRoutineRuntime",
												"deleteFromAtomicRuntime",
												"deleteFromTransactionRuntime",
												"deleteFromRoutineCleanIdTemp",
												"deleteFromAtomicCleanIdTemp",
												"deleteFromEdgeCleanIdTemp",
												"deleteFromTransactionCleanIdTemp"};
		for (int i = 0; i < removeQueryKeys.length; i++) {
			removeTransactionsQueries.add(SQLManager.getInstance().getSql(getAccount(), SWEEPER_SQL_MODULE, removeQueryKeys[i]));
		}
		// These are the last four removal steps, kept separately so they can be run on their own.
		String[] cleanQueries = new String[]{"deleteFromRoutineCleanIdTemp",
											 "deleteFromAtomicCleanIdTemp",
											 "deleteFromEdgeCleanIdTemp",
											 "deleteFromTransactionCleanIdTemp"};
		for (int i = 0; i < cleanQueries.length; i++) {
			cleanTransactionsQueries.add(SQLManager.getInstance().getSql(getAccount(), SWEEPER_SQL_MODULE, cleanQueries[i]));
		}
	}
	
	
	/**
	 * Clean temporary ids from the clean-id temp tables.
	 * 
	 * @return - false if there is no connected media or the clean failed,
	 * 			 otherwise return true.
	 */
	public boolean cleanTempIds(){
		DBMedia db = getMedia();
		if(db!=null && db.isConnected()){
			try{
				return cleanTempIds(db);
			}finally{
				// The media is closed even when the cleanup throws.
				db.close();
			}
		}
		return false;
	}
	
	
	/**
	 * Does not close the given media, which stays with the caller. The statements run in list
	 * order, and the first exception is logged and returns false, so the later tables are left as
	 * they were.
	 */
	public boolean cleanTempIds(DBMedia db){
		if(db!=null && db.isConnected()){
			Connection dbcon = null;
			try{
				dbcon = db.getConnection();
				PreparedStatement[] stmt = new PreparedStatement[cleanTransactionsQueries.size()];
				for (int i = 0; i < stmt.length; i++) {
					stmt[i] = dbcon.prepareStatement((String)cleanTransactionsQueries.get(i));
					stmt[i].execute();
					stmt[i].close();
				}
				return true;
			}catch (Exception e) {
				log.error("Failed to clean temp ids", e);
			}
		}
		return false;
	}
	
	public boolean deleteTransaction(final String id){
		return deleteTransactions(new String[]{id});
	}

	/**
	 * Opens its own media, runs every removal query in order, and always closes the media. Returns
	 * false when no connected media is available or when any statement throws.
	 */
	public boolean executeCleanOnTransaction(){
		Connection dbcon = null;
		DBMedia db = getMedia();
		try{
			if(db==null || !db.isConnected()) return false;
			dbcon = db.getConnection();
			PreparedStatement[] stmt = new PreparedStatement[removeTransactionsQueries.size()];
			for (int i = 0; i < stmt.length; i++) {
				stmt[i] = dbcon.prepareStatement((String)removeTransactionsQueries.get(i));
				stmt[i].execute();
				stmt[i].close();
			}
		}catch (Exception e) {
			log.error("Failed to executeCleanOnTransaction", e);
			return false;
		}finally{
			if(db!=null)
				db.close();
		}
		return true;
	}

	/**
	 * Inserts each id into the transaction temp table and then runs the full removal. Returns
	 * false when there is no media or when an insert fails, and otherwise returns the result of
	 * executeCleanOnTransaction. An empty array inserts nothing, but the removal still runs.
	 */
	public boolean deleteTransactions(final String[] ids){
		try {
			PreparedStatement[] stmt = new PreparedStatement[ids.length];
			DBMedia db = getMedia();
			if(db==null) return false;
			Connection dbcon = db.getConnection();
			for (int i = 0; i < ids.length; i++) {
				// This SQL is looked up with the media, while the constructor's queries are looked
				// up with the account.
				stmt[i] = createPreparedStatment(getMedia(), SQLManager.getInstance().getSql(getMedia(), SWEEPER_SQL_MODULE, insertQueryKey), false);
				stmt[i].setString(1, ids[i]);
				stmt[i].executeUpdate();
				stmt[i].close();
			}
			// Closes this connection before executeCleanOnTransaction opens media of its own.
			dbcon.close();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return false;
		}
		return executeCleanOnTransaction();
	}
	
	
	public static void main(String[] args) {
	}
	
}
