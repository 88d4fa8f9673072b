package zalmerio.logic.brain;

import java.util.List;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * This class is responsible of the execution of rules enforced on the
 * paradigms of nodes in the logic layer of Brain.
 */

public class RulesManager {
	/*
	 * The data repository of session.
	 */
	BrainSessionDataRepository brainDataSesRepository;

	/**
	 * Constructor of RulesManager.
	 * 
	 * @param _brainDataSesRepository
	 *            Brain's data repository.
	 */
	public RulesManager(BrainSessionDataRepository _brainDataSesRepository) {
		brainDataSesRepository = _brainDataSesRepository;
	}

	public void init() {
	}

	/**
	 * Execute rules enforced on transaction paradigms by iterating through
	 * content starting with a Transaction.
	 * 
	 * @param tran
	 *            Transaction entry point.
	 */
	public void updateRules(Transaction tran) {
		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();

		TransactionParadigm tranParadigm = rep.getTransactionParadigmById(tran
				.getTransactionParadigmID());

		updateRulesForTransaction(tran, tranParadigm, rep);

		return;
	}

	/**
	 * Execute rules enforced on transactions, from a specific transaction down
	 * to its child nodes
	 * 
	 * @param tran
	 *            The transaction.
	 * @param tranParadigm
	 *            The transaction's paradigm.
	 * @param rep
	 *            Repository containing the configuration and logic.
	 */
	public void updateRulesForTransaction(Transaction tran,
			TransactionParadigm tranParadigm, BrainConfigurationRepository rep) {

		// find all routines related to this transaction
		BrainSessionDataRepository dataRep = brainDataSesRepository;
		// Only start edges from the transaction are followed; any other outgoing edge kind is
		// skipped, so routines reached by other edge kinds get no rule pass from here.
		List list = dataRep.outgoingEdgesOf(tran);
		NodeLogicEdge nodeEdge = null;

		for (int i = 0; i < list.size(); ++i) {
			nodeEdge = (NodeLogicEdge) list.get(i);
			if (nodeEdge instanceof StartLogicEdge) {
				StartLogicEdge edge = (StartLogicEdge) list.get(i);
				NodeRuntimeInstance target = edge.getTargetNode();
				updateRulesForRoutine(target, dataRep);
			}
		}
		// Transaction rules run after every routine and edge below it has been processed, so they
		// see the results of the child rules.
		TransactionRuleCollection rule = dataRep
				.getTransactionParadigmRules(tranParadigm);
		// A paradigm with no registered rules is skipped rather than treated as an error.
		if (rule != null) {

			rule.executeByGroup(tran, "defaultGroup");
		}
		return;
	}

	/**
	 * Execute the rules defined by the routine belonging to a specific node and
	 * its child nodes recursively.
	 * 
	 * @param node
	 *            A node for which rules should be executed.
	 * @param dataRep
	 *            The data repository db containing configuration and state
	 *            information.
	 */
	public void updateRulesForRoutine(NodeRuntimeInstance node,
			BrainSessionDataRepository dataRep) {

		// A dummy node runs no rules of its own and its outgoing edges run none either, but the
		// walk still passes through it so real routines below it are reached.
		boolean isDummy = node.isDummy();
		String nodeType = node.getNodeType();

		// The node is cast to Routine and its paradigm to RoutineParadigm only after the type
		// string check, so other node types never reach those casts.
		if (!isDummy && (nodeType.equals("Routine"))) {
			RoutineRuleCollections rule = dataRep
					.getRoutineParadigmRules((RoutineParadigm) node
							.getParadigm());
			if (rule != null) {
				rule
						.executeByGroup((Routine) node,
								"defaultGroup");
			}

		}
		// now execute rules of edges and routines from this node down
		List list = dataRep.outgoingEdgesOf(node);
		NodeLogicEdge nodeEdge = null;
		for (int i = 0; i < list.size(); ++i) {
			nodeEdge = (NodeLogicEdge) list.get(i);
			// Only inner edges are followed; the recursion has no visited set, so it relies on the
			// edge graph below a transaction having no cycles.
			if (nodeEdge instanceof InnerLogicEdge) {
				InnerLogicEdge edge = (InnerLogicEdge) list.get(i);
				if (!isDummy)
					updateRulesForEdge(edge);
				updateRulesForRoutine(edge.getTargetNode(), dataRep);
			}
		}
		return;
	}

	/**
	 * Execute the rules of the specific edge.
	 * 
	 * @param edge
	 *            edge for which rules should be executed.
	 */
	public void updateRulesForEdge(InnerLogicEdge edge) {
		EdgeRuleCollections rule = brainDataSesRepository
				.getEdgeParadigmRules(edge.getParadigm());
		if (rule == null) {
			return;
		}
		// Rules are looked up for any inner edge but run only on routine edges; other inner edge
		// kinds return without effect.
		if (edge instanceof RoutineLogicEdge)
			rule.executeByGroup((RoutineLogicEdge) edge,
					"defaultGroup");
		return;
	}
}
