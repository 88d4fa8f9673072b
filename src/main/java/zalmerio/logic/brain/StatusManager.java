package zalmerio.logic.brain;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.status.EdgeStatusLogic;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.status.RoutineStatusLogic;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRule;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.RuleCollections;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.rules.RuleListener;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.rules.TransactionAdminRule;
import zalmerio.logic.transaction.status.TransactionStatusLogic;

/**
 * This class is responsible of managing the status of the logic layer of
 * Brain. The status is calculated from the results of rules set with the
 * session ending.
 * 
 */

public class StatusManager {
	/*
	 * Logger for this class.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/*
	 * The listener that listens to the executions of rules that are set on
	 * transaction paradigms.
	 */
	protected TransactionRuleListener tranRuleListener;

	/*
	 * The listener that listens to executions of rules that are set on routines.
	 */
	protected RoutineRuleListener routineRuleListener;
	
	/*
	 * The listener that listens to executions of rules that are set on edges.
	 */
	protected EdgeRuleListener edgeRuleListener;

	/*
	 * The data repository of session.
	 */
	protected BrainSessionDataRepository brainDataSesRepository = null;

	/*
	 * The brain session configuration repository.
	 */
	protected BrainSessionConfigurationRepository brainSessionConfigRepository = null;

	/**
	 * Constructor of status manager.
	 * 
	 * @param _brainDataSesRepository
	 *            Brain's data repository.
	 * @param _brainSessionConfigRepository
	 *            the brain session configuration repository
	 */
	public StatusManager(BrainSessionDataRepository _brainDataSesRepository,
			BrainSessionConfigurationRepository _brainSessionConfigRepository) {

		brainDataSesRepository = _brainDataSesRepository;
		brainSessionConfigRepository = _brainSessionConfigRepository;
	}

	/**
	 * Must run before rules execute: it builds the listeners and attaches them to every rule
	 * reachable from each transaction paradigm, and rules registered later get no listener.
	 */
	public void init() {
		
		tranRuleListener = new TransactionRuleListener();
		routineRuleListener = new RoutineRuleListener();
		edgeRuleListener = new EdgeRuleListener();

		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();

		Collection col = rep.getTransactionsParadigms();
		Iterator iter = col.iterator();
		TransactionParadigm element;
		while (iter.hasNext()) {
			element = (TransactionParadigm) iter.next();
			initTransactionParadigm(element, rep);

		}
	}
	
	protected void initTransactionParadigm(TransactionParadigm tran,
			BrainConfigurationRepository rep) {

		// The transaction paradigm's own rules are wired first, then every paradigm its outgoing
		// edges point to.
		updateTransactionParadigm(tran);

		List list = rep.outgoingEdgesOf(tran);
		for (int i = 0; i < list.size(); ++i) {
			EdgeParadigm edge = (EdgeParadigm) list.get(i);
			// Each edge target is cast to NodeModelParadigm, so every outgoing edge of a
			// transaction paradigm must point to a node model paradigm.
			initNodeModelParadigm((NodeModelParadigm) edge.getTarget(), rep);
		}
	}

	protected void updateTransactionParadigm(TransactionParadigm tran) {

		TransactionRuleCollection rules = brainDataSesRepository
				.getTransactionParadigmRules(tran);
		if (rules != null) {
			TransactionRule[] ruleArr = rules.getRules();
			for (int i = 0; i < ruleArr.length; ++i) {
				// Null entries in the rule array are tolerated and skipped.
				if (ruleArr[i] != null) {
					ruleArr[i].addExecutionStatusListener(tranRuleListener);
				}
			}
		}
	}
	

	protected void initNodeModelParadigm(NodeModelParadigm node,
			BrainConfigurationRepository rep) {
		initNodeModelParadigm(node, rep, new HashSet());
	}

	private void initNodeModelParadigm(NodeModelParadigm node,
			BrainConfigurationRepository rep, HashSet path) {
		path.add(node);
		updateNodeModelParadigm(node);

		List list = rep.outgoingEdgesOf(node);
		for (int i = 0; i < list.size(); ++i) {
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm) list.get(i);
			// Only inner edge paradigms carry rules and lead deeper; a node already on the
			// current path is not entered again, so a cycle in the configuration ends.
			if (logicEdge != null && logicEdge instanceof InnerEdgeParadigm) {
				InnerEdgeParadigm edge = (InnerEdgeParadigm) logicEdge;
				updateEdgeParadigm(edge);
				if (!path.contains(edge.getTargetParadigm()))
					initNodeModelParadigm(edge.getTargetParadigm(), rep, path);
			}
		}
		path.remove(node);
	}

	protected void updateNodeModelParadigm(NodeModelParadigm node) {

		RuleCollections rules = brainDataSesRepository
				.getNodeModelParadigmRules(node);
		// Node paradigms whose rules are missing or are not routine rule collections get no
		// listener.
		if (rules == null || !(rules instanceof RoutineRuleCollections)) {
			return;
		}
		RoutineRule[] ruleArr = ((RoutineRuleCollections) rules).getRules();
		for (int i = 0; i < ruleArr.length; ++i) {
			if (ruleArr[i] != null) {
				ruleArr[i].addExecutionStatusListener(routineRuleListener);
			}
		}
	}

	protected void updateEdgeParadigm(InnerEdgeParadigm edge) {

		EdgeRuleCollections rules = brainDataSesRepository
				.getEdgeParadigmRules(edge);
		if (rules == null) {
			return;
		}
		EdgeRule[] ruleArr = rules.getRules();
		for (int i = 0; i < ruleArr.length; ++i) {
			if (ruleArr[i] != null) {
				ruleArr[i].addExecutionStatusListener(edgeRuleListener);
			}
		}
	}

	/**
	 * Calculate and update the status of the transaction.
	 * 
	 * @param tran
	 *            Transaction entry point.
	 */
	public void updateStatus(Transaction tran) {
		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();
		TransactionParadigm tranParadigm = rep.getTransactionParadigmById(tran
				.getTransactionParadigmID());
		updateStatusForTransaction(tran, tranParadigm, rep);
	}

	/**
	 * Calculate and update the status of the transaction using the status
	 * logic of each status adapter type of its paradigm.
	 * 
	 * @param tran
	 *            Transaction entry point.
	 * @param tranParadigm
	 *            TransactionParadigm entry point.
	 * @param rep
	 *            Repository containing the configuration and logic.
	 */
	public void updateStatusForTransaction(Transaction tran,
			TransactionParadigm tranParadigm,
			BrainConfigurationRepository rep) {

		// update status of the transaction
		BrainSessionDataRepository dataRep = brainDataSesRepository;
		String[] types = tranParadigm.getStatusAdaptersTypes();
		for (int i = 0; i < types.length; ++i) {
			TransactionStatusLogic logic = brainDataSesRepository
					.getTransactionStatusLogic(
							tranParadigm.getId(), types[i]);
			// Every status adapter type declared on the paradigm must have a status logic in the
			// repository; a missing one throws NullPointerException here.
			logic.updateTransactionStatus(tran, brainDataSesRepository,
					brainSessionConfigRepository);
		}

		return;
	}

	public void updateStatusForRoutine(Routine routine) {
		updateStatusForRoutine(routine, brainDataSesRepository, false);
	}

	/**
	 * Calculate and update the status of the routine and its child nodes
	 * recursively.
	 * 
	 * @param routine
	 *            routine for which status should be calculated.
	 * @param brainDataSesRepository
	 *            Brain's data session repository.
	 * @param iterate
	 *            True if this action should also be executed recursively on
	 *            its children. False if only on this node.
	 */
	public void updateStatusForRoutine(Routine routine,
			BrainSessionDataRepository brainDataSesRepository,
			boolean iterate) {

		// A routine with a null id is treated as dummy: its own status and its outgoing edge
		// statuses are skipped, but its children are still visited when iterating.
		boolean isDummy = routine.getId() == null;

		if (!isDummy) {

			String[] types = routine.getRoutineParadigm()
					.getStatusAdaptersTypes();

			for (int i = 0; i < types.length; ++i) {
				RoutineStatusLogic logic = brainDataSesRepository
						.getRoutineStatusLogic(routine.getRoutineParadigm()
								.getId(), types[i]);
				logic.updateRoutineStatus(routine, brainDataSesRepository);
			}

		}
		if (!iterate)
			return;
		// now update status of edges and routines from this node down
		List list = brainDataSesRepository.outgoingEdgesOf(routine);
		for (int i = 0; i < list.size(); ++i) {
			// Every outgoing edge of a routine is cast to RoutineLogicEdge, so any other edge kind
			// here throws ClassCastException.
			RoutineLogicEdge edge = (RoutineLogicEdge) list.get(i);
			if (!isDummy)
				updateStatusForEdge(edge);
			updateStatusForRoutine(edge.getTargetRoutine(),
					brainDataSesRepository, iterate);
		}
		return;
	}

	/**
	 * Update the status of the specific edge.
	 * 
	 * @param edge
	 *            edge for which status should be updated.
	 */
	public void updateStatusForEdge(RoutineLogicEdge edge) {

		String[] types = edge.getParadigm().getStatusAdaptersTypes();
		for (int i = 0; i < types.length; ++i) {
			EdgeStatusLogic logic = brainDataSesRepository.getEdgeStatusLogic(
					edge.getParadigmId(), types[i]);
			logic.updateEdgeStatus(edge, brainDataSesRepository);
		}

		return;
	}

	/**
	 * This method executes the administration rules on all non-dummy
	 * transactions with the given type and time.
	 * 
	 * @param type
	 *            The type of administration status of the end of the
	 *            transaction by Brain.
	 * @param time
	 *            The timestamp of the latest administration status that was
	 *            requested by Brain.
	 */
	public void doAdminStatus(int type, long time) {

		BrainConfigurationRepository.getRepository();

		Transaction[] transactions = brainDataSesRepository
				.getTransactionHandler().getAllTransactions();

		for (int i = 0; i < transactions.length; ++i) {
			// Dummy transactions are excluded from admin rule execution.
			if (transactions[i].isDummy())
				continue;
			doTransactionAdminStatus(transactions[i], type, time);
		}
	}

	/**
	 * This method executes the administration rules of the transaction's
	 * paradigm on the given transaction.
	 * 
	 * @param transaction
	 *            The transaction to administrate.
	 * @param type
	 *            The type of administration status of the end of the
	 *            transaction by Brain.
	 * @param time
	 *            The timestamp of the latest administration status that was
	 *            requested by Brain.
	 */
	public void doTransactionAdminStatus(Transaction transaction, int type,
			long time) {

		TransactionParadigm tranParadigm = transaction.getTransactionParadigm();

		// Assumes every non-dummy transaction's paradigm has rules and that every rule in the
		// admin group is a TransactionAdminRule; otherwise this throws.
		TransactionRule[] rules = brainDataSesRepository
				.getTransactionParadigmRules(tranParadigm).getRulesByGroup(
						"adminGroup");

		for (int j = 0; j < rules.length; ++j) {
			TransactionAdminRule adminRule = (TransactionAdminRule) rules[j];

			// Type and timestamp are set on the shared rule object just before each execution, so
			// the values from the latest call are the ones seen.
			adminRule.setAdminType(type);
			adminRule.setTimestamp(time);
			adminRule.execute(transaction);
		}
	}

	/**
	 * Recomputes transaction status after each rule execution; a failure in one status type is
	 * logged and the remaining types still run.
	 */
	class TransactionRuleListener implements RuleListener {

		@Override
		public void ruleExecutionStatus(RuleEvent event) {
			Transaction tran = (Transaction) event.getResult()
					.getContextSource();
			TransactionParadigm tranParadigm = BrainConfigurationRepository
					.getRepository().getTransactionParadigmById(
							tran.getTransactionParadigmID());
			String[] types = tranParadigm.getStatusAdaptersTypes();
			for (int i = 0; i < types.length; ++i) {
				TransactionStatusLogic logic = brainDataSesRepository
						.getTransactionStatusLogic(tranParadigm.getId(), types[i]);
				try{
				logic.updateTransactionStatusByRule(tran, event,
						brainDataSesRepository, brainSessionConfigRepository);
				}
				catch(RuntimeException e){
					log.error("Failed to execute rule "+event.getRule()+" for transaction "+tran,e);
				}
			}
		}
	}
	
	/**
	 * Unlike the other listeners, a status logic failure here is not caught and propagates to
	 * whoever fired the rule event.
	 */
	class RoutineRuleListener implements RuleListener {

		@Override
		public void ruleExecutionStatus(RuleEvent event) {
			Routine routine = (Routine) event.getResult().getContextSource();
			String[] types = routine.getRoutineParadigm()
					.getStatusAdaptersTypes();
			for (int i = 0; i < types.length; ++i) {
				RoutineStatusLogic logic = brainDataSesRepository.getRoutineStatusLogic(routine
						.getRoutineParadigm().getId(), types[i]);
				logic.updateRoutineStatusByRule(routine, event, brainDataSesRepository);
			}
		}
	}

	class EdgeRuleListener implements RuleListener {

		@Override
		public void ruleExecutionStatus(RuleEvent event) {
			InnerLogicEdge edge = (InnerLogicEdge) event.getResult().getContextSource();
			String[] types = edge
					.getParadigm().getStatusAdaptersTypes();
			for (int i = 0; i < types.length; ++i) {
				EdgeStatusLogic logic = brainDataSesRepository.getEdgeStatusLogic(edge
						.getParadigmId(), types[i]);
				try{
					logic.updateEdgeStatusByRule(edge, event, brainDataSesRepository);
				}
				catch(RuntimeException e){
					log.error("Failed to execute rule "+event.getRule()+" for edge "+edge,e);
				}
			}
		}
	}

}
