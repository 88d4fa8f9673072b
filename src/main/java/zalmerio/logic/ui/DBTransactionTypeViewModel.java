/*
 * Database-backed TransactionTypeViewModel. initBasic creates routine, edge, alert and transaction
 * handlers for the session. It stores each one both in a typed field here and in the inherited
 * generic field (rhandler, ehandler, alertHandler, handler), so inherited code and these overrides
 * use the same objects. The transaction handler is chosen from the DB account that applies to the
 * session. Most overrides delegate straight to one handler, and the getAll* methods first expand a
 * transaction through the inherited getAllTransactions.
 */
package zalmerio.logic.ui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.repository.RepositoryHandlerFactory;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbAlertsHandler;
import zalmerio.logic.ui.data.DbEdgeHandler;
import zalmerio.logic.ui.data.DbRoutineHandler;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class DBTransactionTypeViewModel extends TransactionTypeViewModel {
	/**
	 * Orders by numeric id, so "9" sorts before "10", unlike plain string order. A null argument
	 * sorts after a non-null one. If neither argument is a Transaction, both are cast to String
	 * and parsed. Otherwise both are cast to Transaction and their getId values are parsed. Both
	 * arguments must therefore be of the same kind and hold integer text.
	 */
	public static final Comparator transIdComparator = new Comparator() {

		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 == null)
				return 1;
			if (obj2 == null)
				return -1;
			int id1 = 0, id2 = 0;
			if ((!(obj1 instanceof Transaction))
					&& (!(obj2 instanceof Transaction))) {
				id1 = Integer.parseInt((String) obj1);
				id2 = Integer.parseInt((String) obj2);
			} else {
				Transaction t1 = (Transaction) obj1;
				Transaction t2 = (Transaction) obj2;
				id1 = Integer.parseInt(t1.getId());
				id2 = Integer.parseInt(t2.getId());
			}
			if (id1 < id2)
				return -1;
			else if (id1 == id2)
				return 0;
			else
				return 1;
		}
	};
	
	/**
	 * Set in initBasic and may be null when the repository returns no account.
	 */
	protected DBAccount account;
	
	protected DbTransactionHandler dbhandler = null;
	protected DbRoutineHandler dbrhandler = null;
	protected DbEdgeHandler dbehandler = null;
	protected DbAlertsHandler dbalertHandler;

	public DBTransactionTypeViewModel(DataSessionRuntime dataSession) {
		super(dataSession);
		// initBasic reads the inherited dataSession field rather than the parameter.
		this.initBasic();
	}

	protected void initBasic() {
		dbrhandler = new DbRoutineHandler(dataSession);
		rhandler = dbrhandler;

		dbehandler = new DbEdgeHandler(dataSession);
		ehandler = dbehandler;
		dbalertHandler = new DbAlertsHandler(dataSession);
		alertHandler = dbalertHandler;
		
		atomicRep = AtomicDataRepository.getRepository(dataSession, true);
		// The atomic repository receives the global atomic config manager before any of this
		// model's methods use it.
		atomicRep.setConfManager(ConfigMgr.getInstance().getAtomicConfigManager());
		
		// session "0" (or no session) uses the online data account
		account = (dataSession != null && !dataSession.getId().equals("0")) ? BrainConfigurationRepository.getRepository().getDbDataAccount() :
			BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
		// A null driver type, or one equal to "datasource" or "other" (case-insensitive), is
		// replaced by the account's database type before the factory picks a handler. With no
		// account, a plain DbTransactionHandler is used.
		if(account != null){
			String type = account.getDriverType();
			if(type == null || type.equalsIgnoreCase("datasource") || type.equalsIgnoreCase("other")){
				type = account.getDatabaseType();
			}
			dbhandler = RepositoryHandlerFactory.createDbTransactionHandler(dataSession, type);
		} else {
			dbhandler = new DbTransactionHandler(dataSession);
		}
		// Assigned after the branch so the inherited handler field always points at whichever
		// transaction handler was chosen.
		handler = dbhandler;
	}

	@Override
	public Map getOnlineCountForTransaction(String [] paradigmIds) {
		return this.dbhandler.getCountForTransaction(paradigmIds);
	}

	@Override
	public Map getOnlineCountForTransaction(String [] paradigmIds,long start,long end) {
		return this.dbhandler.getCountForTransaction(paradigmIds,start,end);
	}
	
	@Override
	public List getDataMessageForRoutines(Routine[] rarr) {
		return this.dbrhandler.getRoutineMessageFromDb(rarr);
	}

	@Override
	public Transaction[] loadStatusForTransactions(Transaction[] trarr) {
		return this.dbhandler.loadStatusForTransactions(trarr);
	}

	@Override
	public Transaction[] getTransactionFromRepositoryByStatus(
			TransactionQuery tranQuery, HashSet sysState, long timeCreated) {
		return this.dbhandler.getTransactionFromRepositoryByStatus(tranQuery,
				sysState, timeCreated);
	}

	@Override
	public Transaction[] getOfflineTransactionFromRepositoryByParadigmId(
			String paradigmid) {
		return this.dbhandler.getOfflineTransactionFromDbByParadigmId(paradigmid);
	}

	@Override
	public Routine[] getRoutines(Transaction transaction, HashMap routinesMap) {
		return this.dbrhandler.getAllRoutineFromDbForTransactoin(transaction, routinesMap);
	}

	@Override
	public Routine[] getAllRoutines(Transaction transaction, HashMap routinesMap) {
		// Expands through the inherited transactionsMap, not routinesMap. routinesMap goes only to
		// the routine handler.
		Transaction[] transactions = this.getAllTransactions(transaction, transactionsMap);
		return this.dbrhandler.getAllRoutineFromDbForTransactions(transactions, routinesMap);
	}

	@Override
	public Routine[] getAllRoutines(Transaction[] transactions, HashMap routinesMap) {
		return this.dbrhandler.getAllRoutineFromDbForTransactions(transactions, routinesMap);
	}

	@Override
	public NodeLogicEdge[] getEdges(Transaction transaction, HashMap routinesMap, HashMap transMap) {
		return this.dbehandler.getAllEdgesFromDbForTransaction(transaction, routinesMap, transMap);
	}
	
	@Override
	public Transaction[] getTransactions(Transaction transaction, HashMap transactionsMap) {
		return this.dbhandler.getAllTransactionsFromDbForParentTransaction(transaction, transactionsMap);
	}

	@Override
	protected Map countTransactionStatusForParadigms(String[] tprdgid,
			String stausDimId, int valuesId) {
		return dbhandler.countTransactionStatusForParadigms(tprdgid,
				stausDimId, valuesId);
	}
	@Override
	protected Map countTransactionStatusForParadigms(String[] tprdgid, String[] stausDimIds, int[] valuesIds, long startTime, long endTime) {
		return dbhandler.countTransactionStatusForParadigms(tprdgid, stausDimIds, valuesIds, startTime, endTime);
	}
	@Override
	public Routine[] getRealRoutines(Transaction tran, String routineId) {

		// A null transaction yields an empty array, and a whitespace-only routine id is treated
		// the same as null.
		if (tran == null)
			return new Routine[0];
		if (routineId != null && routineId.trim().length() == 0)
			routineId = null;
		return dbrhandler.getRoutineFromDbForTransaction(tran, routineId);

	}

	@Override
	public Routine[] getAllRealRoutines(Transaction tran, String routineId) {

		if (tran == null)
			return new Routine[0];
		if (routineId != null && routineId.trim().length() == 0)
			routineId = null;
		// With no routine id, a transaction that expands to more than one transaction has routines
		// fetched for all of them in one call. Otherwise only tran's own routines are fetched.
		if (routineId == null) {
			Transaction[] allTrans = this.getAllTransactions(tran, transactionsMap);
			if (allTrans != null && allTrans.length > 1)
				return dbrhandler.getRoutineFromDbForTransactions(allTrans);
			else
				return dbrhandler.getRoutineFromDbForTransaction(tran);
		} else
			return dbrhandler.getRoutineFromDbForTransaction(tran, routineId);
	}

	@Override
	public String getLastTransactionId(TransactionQuery tranQuery) {
		return this.dbhandler.getLastTransactionId(tranQuery);
	}
	@Override
	public int getTransactionsCountByParadigmId(String paradigmid, String transId, boolean toEnd) {
		return dbhandler.getTransactionsCountFromDbByParadigmId(paradigmid, transId, toEnd);
	}
	@Override
	public int getTransactionsCount(TransactionQuery tranQuery, boolean toEnd) {
		return dbhandler.getTransactionsCountFromDb(tranQuery, toEnd);
	}

	@Override
	public HashSet getStatusValuesForDimension(int dimensionId) {
		return this.dbhandler.getStatusValuesForDimension(dimensionId);
	}
	
	public DBAccount getAccount() {
        return account;
    }

	@Override
	public void getStautForTransactions(String transactionParadigmId, long minTime, Map topologyStat, Map flowStat, 
			Map timeStat, Map dataStat) {
		dbhandler.loadStatusForTransaction(transactionParadigmId, minTime, topologyStat, flowStat, timeStat, dataStat);
	}
	
	@Override
	protected Transaction[] getNextPrevTransactionFromRepository(TransactionQuery tranQuery, int offset, int numRows, boolean forward) {
		return dbhandler.getNextPrevTransactionFromDb(tranQuery, offset, numRows, forward);
	}

	@Override
	public Comparator getTransactionIdComparator() {
		return transIdComparator;
	}

	
}
