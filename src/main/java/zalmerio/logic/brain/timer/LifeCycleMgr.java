/*
 * Tracks the transactions, routines and routine edges whose paradigm has rules in the "timeGroup"
 * group, so that time-driven jobs can fire those rules. Each of the three kinds keeps two maps:
 * one from paradigm id to a LifeCycleData that holds the rules and one queue of instances per
 * rule, and one from instance id to instance that turns repeated adds into no-ops. Add methods
 * fetch the paradigm's rules from the repository, skip objects with no time rules, and then either
 * create the paradigm's data or append to it. Remove methods undo both maps. init must run first,
 * because it creates every map.
 */
package zalmerio.logic.brain.timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRule;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class LifeCycleMgr {
	public static final String	LIFE_CYCLE_MGR_DATA_SESSION = "dataSesRuntime";

	protected Logger			log	= Logger.getLogger(getClass());

	/**
	 * Paradigm id to LifeCycleData. Transactions are filed under the paradigm of their top-level
	 * ancestor.
	 */
	protected HashMap			transactionMap	= null;
	protected HashMap			routineMap		= null;
	protected HashMap			edgeMap			= null;

	/**
	 * Instance id to instance. An entry means the instance is already queued, so a later add of
	 * the same id returns at once.
	 */
	protected HashMap			transactionInstancesMap	= null;
	protected HashMap			routineInstancesMap		= null;
	protected HashMap			edgeInstancesMap		= null;

	protected BrainSessionDataRepository	dataRep	= null;

	public LifeCycleMgr(BrainSessionDataRepository _dataRep) {
		dataRep	= _dataRep;
	}
	
	/**
	 * Each map is replaced with a new empty one, so calling init again drops all tracked data.
	 * Until init runs, the maps are null and any add or remove given a non-null argument throws
	 * NullPointerException.
	 */
	public void init() {
		transactionMap	= new HashMap();
		routineMap		= new HashMap();
		edgeMap			= new HashMap();
		
		transactionInstancesMap	= new HashMap();
		routineInstancesMap	= new HashMap();
		edgeInstancesMap	= new HashMap();
	}
	
	public void start() {}
	public void stop() {}
	
	public synchronized void addTransaction(Transaction transaction) {
		if(transaction == null)
			return;

		// time rules are tracked on the top level transaction
		transaction = getParentTransaction(transaction);
		
		// A duplicate returns before any rule lookup, so the queues never hold the same id twice
		// through this path.
		if(transactionInstancesMap.containsKey(transaction.getId()))
			return;

		TransactionParadigm	paradigm	=
			transaction.getTransactionParadigm();

		TransactionRuleCollection col
		= dataRep.getTransactionParadigmRules(paradigm);
		
		// A paradigm with no rule collection is not tracked, and the id is not recorded either, so
		// a later add checks again.
		if(col == null)
			return;

		TransactionRule[] rules = col.getRulesByGroup("timeGroup");

		LifeCycleData data = (LifeCycleData)
							 transactionMap.get(paradigm.getId());

		if(rules == null || rules.length == 0)
			return;

		// The id is recorded only after the rules are known to be non-empty, so an instance whose
		// paradigm has no time rules stays unrecorded.
		transactionInstancesMap.put(transaction.getId(), transaction);

		if(data == null) {
			data = createTransactionLifeCycle(paradigm, transaction, rules);
			transactionMap.put(paradigm.getId(), data);
		} else {
			// The data object is also locked because the paradigm update and remove methods lock
			// only the data and not the manager.
			synchronized(data) {
				updateTransactionData(paradigm, transaction, data);
			}
		}
	}

	protected LifeCycleData createTransactionLifeCycle(
		TransactionParadigm paradigm, Transaction transaction,
		TransactionRule[] rules
	) {
		LifeCycleData data = new LifeCycleData(rules);
		data.setParadigmId(paradigm.getId());
		data.addLastToLists(transaction);
		return data;
	}

	protected void updateTransactionData(
		TransactionParadigm paradigm, Transaction transaction,
		LifeCycleData data
	) {
		// Appends at the tail, so each queue stays in arrival order and its head is the oldest
		// instance.
		data.addLastToLists(transaction);
	}
	
	public synchronized void addRoutine(Routine routine) {
		// Defaults to dropping the routine's incoming routine edges before its outgoing ones are
		// added.
		addRoutine(routine, true);
	}

	public synchronized void addRoutine(Routine routine, boolean doEdgesRemove) {
		if(routine == null)
			return;
		
		if(routineInstancesMap.containsKey(routine.getId()))
			return;
		
		// The edge handling runs before the routine's own rules are checked, so edges are added or
		// dropped even when the routine's paradigm has no time rules. A routine that is already
		// tracked leaves its edges untouched, because the duplicate check returns first.
		if (doEdgesRemove)
			removeIncomingEdgesForRoutine(routine);

		addEdgesForRoutine(routine);
		
		RoutineParadigm	paradigm	= routine.getRoutineParadigm();

		RoutineRuleCollections col
		= dataRep.getRoutineParadigmRules(paradigm);
		
		if(col == null)
			return;

		RoutineRule[] rules = col.getRulesByGroup("timeGroup");

		LifeCycleData data = (LifeCycleData) routineMap.get(paradigm.getId());
		
		if(rules == null || rules.length == 0)
			return;

		routineInstancesMap.put(routine.getId(), routine);

		if(data == null) {
			data = createRoutineLifeCycle(paradigm, routine, rules);
			routineMap.put(paradigm.getId(), data);
		} else
			synchronized(data) {
				updateRoutineData(paradigm, routine, data);
			}
	}

	protected LifeCycleData createRoutineLifeCycle(
		RoutineParadigm paradigm, Routine routine, RoutineRule[] rules
	) {
		LifeCycleData data = new LifeCycleData(rules);
		data.setParadigmId(paradigm.getId());
		data.addLastToLists(routine);
		return data;
	}

	protected void updateRoutineData(
		RoutineParadigm paradigm, Routine routine, LifeCycleData data
	) {
		data.addLastToLists(routine);
	}

	/**
	 * Only RoutineLogicEdge instances are dropped from tracking; other edge types among the
	 * incoming edges are left as they are.
	 */
	private void removeIncomingEdgesForRoutine(Routine routine) {
		List edges = getDataRep().incomingEdgesOf(routine);
		for (int i = 0; i < edges.size(); i++) {
			LogicEdge edge = (LogicEdge)edges.get(i);
			if (edge instanceof RoutineLogicEdge)
				removeRoutineLogicEdge((RoutineLogicEdge)edge);
		}
	}

	public BrainSessionDataRepository getDataRep() {
		return dataRep;
	}
	
	public void setDataRep(BrainSessionDataRepository dataRep) {
		this.dataRep = dataRep;
	}

	/**
	 * Every outgoing edge of a routine is cast to RoutineLogicEdge; an edge of another type makes
	 * the cast throw ClassCastException.
	 */
	private void addEdgesForRoutine(Routine routine) {
		List edges = getDataRep().outgoingEdgesOf(routine);
		for (int i = 0; i < edges.size(); i++)
			addLogicEdge((RoutineLogicEdge)edges.get(i));
	}

	/**
	 * Follows the same steps as addTransaction: duplicate check, rule lookup, record the id, then
	 * create or append to the paradigm's data.
	 */
	public synchronized void addLogicEdge(RoutineLogicEdge edge) {
		if (edge == null) return;

		if(edgeInstancesMap.containsKey(edge.getId()))
			return;
		
		RoutineEdgeParadigm	paradigm	=
				(RoutineEdgeParadigm) edge.getParadigm();

		EdgeRuleCollections col
		= dataRep.getEdgeParadigmRules(paradigm);
			
		if(col == null)
			return;

		EdgeRule[] rules = col.getRulesByGroup("timeGroup");

		LifeCycleData data = (LifeCycleData) edgeMap.get(paradigm.getId());

		if(rules == null || rules.length == 0)
			return;

		edgeInstancesMap.put(edge.getId(), edge);

		if(data == null) {
			data = createEdgeLifeCycle(paradigm, edge, rules);
			edgeMap.put(paradigm.getId(), data);
		} else {
			synchronized(data) {
				updateEdgeData(paradigm, edge, data);
			}
		}
	}

	protected LifeCycleData createEdgeLifeCycle(
		RoutineEdgeParadigm paradigm, RoutineLogicEdge edge,
		EdgeRule[] rules
	) {
		LifeCycleData data = new LifeCycleData(rules);
		data.setParadigmId(paradigm.getId());
		data.addLastToLists(edge);
		return data;
	}

	protected void updateEdgeData(
		RoutineEdgeParadigm paradigm, RoutineLogicEdge edge, 
		LifeCycleData data
	) {
		data.addLastToLists(edge);
	}

	/**
	 * Null data means the paradigm is not tracked, so only the caller's instance map entry is
	 * removed.
	 */
	protected void removeObjFromData(LifeCycleData data, Object obj) {
		if(data == null) return;
		
		synchronized(data) {
			data.removeFromLists(obj);
		}
	}

	/**
	 * Compares rule ids position by position, so the same rules in a different order count as
	 * changed. For example, [a, b] against [b, a] returns false and causes a rebuild. Neither
	 * array may be null.
	 */
	protected boolean isEquals(Rule[] oldRules, Rule[] rules) {
		if(oldRules.length == rules.length) {
			for(int i = 0; i < rules.length; i++)
				if(!rules[i].getId().equals(oldRules[i].getId()))
					return false;
			return true;
		}

		return false;			
	}
	
	/**
	 * Rebuilds the paradigm's data only when its time-group rule ids change. A missing entry is
	 * treated as having no rules, so any non-empty rule set creates one. Synchronized on the
	 * manager, so it cannot interleave with the synchronized add methods.
	 */
	public synchronized void updateTransactionParadigm(TransactionParadigm paradigm) {
		LifeCycleData oldData = (LifeCycleData)
								transactionMap.get(paradigm.getId());
		
		boolean isNew = oldData == null;

		if(oldData == null) {
			// The empty placeholder makes any non-empty rule set compare as changed. It is never
			// put in the map itself.
			oldData = new LifeCycleData(new TransactionRule[0]);
			oldData.setJobClass(TranLifeCycleJob.class);
		}

		if(oldData != null) synchronized(oldData) {
			Rule[] oldRules = oldData.getRules();
			TransactionRuleCollection col =
				dataRep.getTransactionParadigmRules(paradigm);
			// Without a rule collection, the existing data is kept unchanged.
			if(col == null)
				return;
			TransactionRule[] rules = col.getRulesByGroup(
				"timeGroup");

			if(!isEquals(oldRules, rules)) {
				// The old data is emptied before it is replaced, and its counter is carried over,
				// so names built by createNameForData keep counting from where they were. For
				// example, a counter of 3 becomes the new data's starting counter.
				oldData.clear();

				LifeCycleData data = new LifeCycleData(rules);
				data.setJobClass(TranLifeCycleJob.class);
				data.setParadigmId(paradigm.getId());
				data.setCounter(oldData.getCounter());
				
				// The queues are refilled from every transaction the repository holds for the
				// paradigm, not only from those tracked before. They are sorted because the job
				// fires from the head of each queue.
				Transaction[] trans
				= getDataRep().getTransactionsForParadigm(paradigm);
				
				// oldest transactions first
				Arrays.sort(trans, new Comparator() {
					public int compare(Object o1, Object o2) {
						Transaction tran1 = (Transaction)o1;
						Transaction tran2 = (Transaction)o2;
						// Long.compare orders the timestamps without the overflow that subtracting
						// two longs could cause.
						return Long.compare(tran1.getCreatedTimeStamp(),
								tran2.getCreatedTimeStamp());
					}
				});
				
				for(int i = 0; i < trans.length; i++) {
					data.addLastToLists(trans[i]);
					transactionInstancesMap.put(trans[i].getId(), trans[i]);
				}
							
				transactionMap.put(paradigm.getId(), data);
			}
		}
	}

	/**
	 * Locks only the paradigm's data and not the manager. It unregisters every queued id across
	 * all queues before clearing and dropping the data; an id held in several queues is removed
	 * more than once, which has no further effect.
	 */
	public void removeTransactionParadigm(TransactionParadigm paradigm) {
		LifeCycleData data = (LifeCycleData)
							transactionMap.get(paradigm.getId());
		
		if(data != null) synchronized(data) {
			List[] lists = data.getLogics();
			for(int i = 0; i < lists.length; i++)
				for(int j = 0; j < lists[i].size(); j++) {
					Transaction tran = (Transaction) lists[i].get(j);
					transactionInstancesMap.remove(tran.getId());
				}
			
			data.clear();
			transactionMap.remove(paradigm.getId());
		}
	}

	public void removeTransaction(Transaction tran, boolean removeAll) {
		if(tran == null) return;

		LifeCycleData data = (LifeCycleData)
							 transactionMap.get(tran.getTransactionParadigmID());

		removeTransaction(tran, data);
	}

	/**
	 * The lock order here, the manager and then the data inside removeObjFromData, matches the
	 * order in the add methods.
	 */
	protected synchronized void removeTransaction(Transaction tran, LifeCycleData data) {
		transactionInstancesMap.remove(tran.getId());
		removeObjFromData(data, tran);
	}

	/**
	 * Each outgoing edge of the transaction is cast to TranToRoutineLogicEdge, and everything
	 * reachable from its target routine is removed.
	 */
	protected void removeAllFromTransaction(Transaction tran) {
		List edges = getDataRep().outgoingEdgesOf(tran);
		for (int i = 0; i < edges.size(); i++) {
			TranToRoutineLogicEdge edge = (TranToRoutineLogicEdge)edges.get(i);
			removeAllFromRoutine(edge.getTargetRoutine());
		}
	}

	/**
	 * Depth-first and recursive with no visited set, so it ends only when the outgoing routine
	 * edges form no cycle.
	 */
	protected void removeAllFromRoutine(Routine routine) {
		// A routine without an id is not removed, but its outgoing edges are still followed.
		if (routine.getId() != null)
			removeRoutine(routine);

		List edges = getDataRep().outgoingEdgesOf(routine);

		for (int i = 0; i < edges.size(); i++) {
			RoutineLogicEdge edge = (RoutineLogicEdge)edges.get(i);
			removeRoutineLogicEdge(edge);
			removeAllFromRoutine(edge.getTargetRoutine());
		}
	}

	public void removeNode(NodeRuntimeInstance node) {
		if (node == null)
			return;

		String nodeType = node.getNodeType();

		// Only nodes whose type is "Routine" are handled; any other type is ignored.
		if (nodeType.equals("Routine")) {
			removeRoutine((Routine) node);
		}
	}

	public void removeRoutine(Routine routine) {
		if (routine == null) return;

		RoutineParadigm paradigm = routine.getRoutineParadigm();
		// A routine without a paradigm gets null data, so only its instance map entry is removed.
		LifeCycleData data = paradigm == null ? null : (LifeCycleData)
							routineMap.get(paradigm.getId());

		removeRoutine(routine, data);
	}
	
	protected synchronized void removeRoutine(Routine routine, LifeCycleData data) {
		routineInstancesMap.remove(routine.getId());
		removeObjFromData(data, routine);
	}
	
	public void	removeRoutineLogicEdge(RoutineLogicEdge edge) {
		if (edge == null) return;

		// The data is looked up by the paradigm id stored on the edge, not through the edge's
		// paradigm object.
		LifeCycleData data = (LifeCycleData) edgeMap.get(edge.getParadigmId());
		removeRoutineLogicEdge(edge, data);
	}

	protected synchronized void removeRoutineLogicEdge(RoutineLogicEdge edge, LifeCycleData data) {
		edgeInstancesMap.remove(edge.getId());
		removeObjFromData(data, edge);
	}
	
	/**
	 * Rebuilds like updateTransactionParadigm, but it locks only the paradigm's data and not the
	 * manager.
	 */
	public void	updateEdgeParadigm(RoutineEdgeParadigm paradigm) {
		LifeCycleData data = (LifeCycleData)
								edgeMap.get(paradigm.getId());
		
		boolean isNew = data == null;

		if(data == null) {
			data = new LifeCycleData(new EdgeRule[0]);
			data.setJobClass(EdgeLifeCycleJob.class);
		}

		if(data != null) synchronized(data) {
			Rule[] oldRules = data.getRules();
			EdgeRule[] rules = dataRep.getEdgeParadigmRules(paradigm
					).getRulesByGroup(
							"timeGroup");

			if(!isEquals(oldRules, rules)) {
				data.clear();
				data = new LifeCycleData(rules);
				data.setJobClass(EdgeLifeCycleJob.class);
				data.setParadigmId(paradigm.getId());
				
				RoutineLogicEdge[] edges =
						getDataRep().getEdgesForEdgeParadigm(paradigm);

				// An edge is queued only while it is pending: its source routine has an id and its
				// target routine does not yet have one.
				ArrayList filterEdges = new ArrayList();

				// keep only edges whose source exists but whose target does not yet
				for(int i = 0; i < edges.length; i++)
					if (edges[i].getSourceRoutine().getId() != null &&
							edges[i].getTargetRoutine().getId() == null)
						filterEdges.add(edges[i]);

				edges = (RoutineLogicEdge[])
						filterEdges.toArray(new RoutineLogicEdge[filterEdges.size()]);
				
				// Sorted by the source routine's creation time, so an edge whose source was
				// created at 100 sits ahead of one created at 250.
				Arrays.sort(edges, new Comparator() {
					public int compare(Object o1, Object o2) {
						RoutineLogicEdge edge1 = (RoutineLogicEdge)o1;
						RoutineLogicEdge edge2 = (RoutineLogicEdge)o2;
						return Long.compare(
								edge1.getSourceRoutine().getCreatedTimeStamp(),
								edge2.getSourceRoutine().getCreatedTimeStamp());
					}
				});

				for(int i = 0; i < edges.length; i++) {
					data.addLastToLists(edges[i]);
					edgeInstancesMap.put(edges[i].getId(), edges[i]);
				}
							
				edgeMap.put(paradigm.getId(), data);
			}
		}
	}

	public void removeEdgeParadigm(RoutineEdgeParadigm paradigm) {
		LifeCycleData data = (LifeCycleData)
							edgeMap.get(paradigm.getId());
		
		if(data != null) synchronized(data) {
			List[] lists = data.getLogics();
			for(int i = 0; i < lists.length; i++)
				for(int j = 0; j < lists[i].size(); j++) {
					RoutineLogicEdge edge = (RoutineLogicEdge) lists[i].get(j);
					edgeInstancesMap.remove(edge.getId());
				}
			
			data.clear();
			edgeMap.remove(paradigm.getId());
		}
	}

	protected long calculateRepeatInterval(LifeCycleData data) {
		return data.calulateNextInterval();
	}

	/**
	 * Joins the paradigm id, counter and session runtime id with underscores. For example,
	 * paradigm "p1", counter 2 and session "s9" give "p1_2_s9".
	 */
	protected String createNameForData(LifeCycleData data) {
		return data.getParadigmId() +
				"_" + data.getCounter() +
				"_" + getDataRep().getDataSessionRuntime().getId();
	}
	
	/**
	 * Does nothing in this class; subclasses override it to advance time.
	 */
	public void updateTime(long time) {
	}

	/**
	 * Returns the head of the queue for the rule the data picks to run next. It returns null when
	 * the paradigm is untracked, the index is negative or that queue is empty.
	 */
	public Transaction getOldestTransaction(TransactionParadigm paradigm) {
		LifeCycleData data = (LifeCycleData)
							 transactionMap.get(paradigm.getId());

		if(data == null)
			return null;

		int indexToRun = data.getIndexToRun();
		
		if(indexToRun < 0)
			return null;
		
		LinkedList list = data.getLogics()[indexToRun];
		
		if(list.isEmpty())
			return null;
		
		return (Transaction) list.getFirst();
	}

	protected Transaction getParentTransaction(Transaction tran) {
		// Climbs while the transaction is a sub-transaction with a parent. For example, sub C of
		// sub B of root A resolves to A, and a non-sub transaction returns itself.
		if(tran != null && tran.isSubTransaction() &&
		   tran.getParentTransaction() != null)
			return getParentTransaction(tran.getParentTransaction());
		return tran;
	}
}
