/*
 * Supports the runtime graph of routines inside a transaction: it reads data through function
 * edges, decides whether a routine comes first or opens a transaction, and replaces a dummy
 * placeholder node with a real routine node by rewiring its edges. It also looks up dummy routines
 * by key and fills in a transaction's application name from routine data. State comes from the
 * configuration repository, the session data repository and the session configuration repository
 * taken from it. The no-argument constructor leaves the session repositories null, so any method
 * that reads those fields needs the one-argument constructor.
 */
package zalmerio.logic.brain.computation;

import java.util.HashMap;
import java.util.List;

import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class RoutineHelperComputationUnit
{
	protected BrainConfigurationRepository confRepository = null;
	/**
	 * Session graph of nodes and edges, used by updateRoutineApplicationName, the getDummyRoutine
	 * overloads and createFunctionEdgeForNode; the other graph methods take their repository as a
	 * parameter instead.
	 */
	protected BrainSessionDataRepository dataRepository = null;
	/**
	 * Set only by the one-argument constructor; the NodeFunctionLogicEdge overloads and
	 * isFirstRoutine dereference it, so they throw a NullPointerException after the no-argument
	 * constructor.
	 */
	protected BrainSessionConfigurationRepository sessionConfigRep = null;

	public RoutineHelperComputationUnit()
	{
		confRepository = BrainConfigurationRepository.getRepository();
	}

	public RoutineHelperComputationUnit(BrainSessionDataRepository dataRepository)
	{
		// Chaining to this() first fills confRepository before the session repositories are set.
		this();
		this.dataRepository = dataRepository;
		sessionConfigRep = dataRepository.getSessionConfigRep();
	}

	public AtomicDataModel getDataForSource(NodeFunctionLogicEdge edge, DataModel data)
	{
		// Resolves the runtime logic edge to its configured NodeFunctionEdge by paradigm id, then
		// reads the data through that edge's function.
		return getDataForSource(sessionConfigRep.getFunctionEdge(edge.getParadigmId()), data);
	}

	public AtomicDataModel getDataForSource(NodeFunctionEdge edge, DataModel data)
	{
		Function func = edge.getFunction();
		if (func != null)
			return (AtomicDataModel) func.getSourceResult(data);
		return null;
	}

	public DataModel getDataForTarget(NodeFunctionLogicEdge edge, DataModel data)
	{
		return getDataForTarget(sessionConfigRep.getFunctionEdge(edge.getParadigmId()), data);
	}

	public DataModel getDataForTarget(NodeFunctionEdge edge, DataModel data)
	{
		Function func = edge.getFunction();
		if (func != null)
			return func.getTargetResult(data);
		return null;
	}

	public boolean isFirstRoutine(Routine routine)
	{
		// Checks the configuration graph, not the session graph: the routine is first when any
		// incoming edge of its paradigm comes straight from a transaction, and a paradigm with no
		// incoming edges gives false.
		RoutineParadigm paradigm = routine.getRoutineParadigm();
		List list = sessionConfigRep.incomingEdgesOf(paradigm);
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i) instanceof TranToRoutineEdgeParadigm)
				return true;
		}
		return false;
	}

	public void switchRoutineWithDummy(NodeRuntimeInstance node, NodeRuntimeInstance dummy, Transaction tran, BrainSessionDataRepository dataRepository)
	{
		// Defaults to removing the dummy once its edges are moved.
		switchRoutineWithDummy(node, dummy, tran, dataRepository, true);
	}

	public void switchRoutineWithDummy(NodeRuntimeInstance node, NodeRuntimeInstance dummy, Transaction tran,
			BrainSessionDataRepository dataRepository, boolean removeDummy)
	{
		// The real node is added and tied to the transaction before any edge is rewired, so every
		// cloned edge finds both endpoints in the repository.
		dataRepository.addVertex(node);
		node.setParentTransaction(tran);
		List edges = dataRepository.outgoingEdgesOf(dummy);
		InnerLogicEdge routineEdge = null;
		InnerLogicEdge newRoutineEdge = null;
		NodeLogicEdge nodeLogicEdge = null;
		int i = edges.size();
		while (--i >= 0)
		{
			// Every outgoing edge must be a NodeLogicEdge; only inner edges are moved, each by
			// cloning with the new source, adding the clone, removing the old edge, notifying the
			// edge handler and disposing the old edge.
			nodeLogicEdge = (NodeLogicEdge) edges.get(i);
			if (nodeLogicEdge instanceof InnerLogicEdge)
			{
				routineEdge = (InnerLogicEdge) nodeLogicEdge;
				newRoutineEdge = (InnerLogicEdge) routineEdge.clone();
				newRoutineEdge.setSourceNode(node);
				dataRepository.addEdge(newRoutineEdge);
				dataRepository.removeEdge(routineEdge);
				dataRepository.getEdgeHandler().updateEdge(newRoutineEdge);
				routineEdge.dispose();
			}
		}
		// Among incoming edges, only the start edge from this transaction and inner edges from
		// nodes of the same transaction are retargeted; other edges stay on the dummy.
		edges = dataRepository.incomingEdgesOf(dummy);
		LogicEdge edge = null;
		StartLogicEdge tranEdge = null;
		int i1 = edges.size();
		while (--i1 >= 0)
		{
			edge = (LogicEdge) edges.get(i1);
			if (edge.getSource() == tran)
			{
				// Any incoming edge whose source is the transaction itself is assumed to be a
				// StartLogicEdge.
				tranEdge = (StartLogicEdge) edge;
				StartLogicEdge newTranEdge = (StartLogicEdge) tranEdge.clone();
				newTranEdge.setTargetNode(node);
				dataRepository.addEdge(newTranEdge);
				dataRepository.removeEdge(edge);
				dataRepository.getEdgeHandler().updateEdge(newTranEdge);
				tranEdge.dispose();
			} else if (edge instanceof InnerLogicEdge)
			{
				routineEdge = (InnerLogicEdge) edge;
				NodeRuntimeInstance source = routineEdge.getSourceNode();
				// only edges coming from nodes of the same transaction are moved
				if (source != null && source.getParentTransaction() == tran)
				{
					newRoutineEdge = (InnerLogicEdge) routineEdge.clone();
					newRoutineEdge.setTargetNode(node);
					dataRepository.addEdge(newRoutineEdge);
					dataRepository.removeEdge(routineEdge);
					dataRepository.getEdgeHandler().updateEdge(newRoutineEdge);
					routineEdge.dispose();
				}
			}
		}
		// Function edges are not cloned: the same objects are retargeted and added to the node, so
		// the dummy's own arrays still refer to them until clearFunctions runs.
		NodeFunctionLogicEdge[] incomingEdges = dummy.getIncomingRoutineFunctionEdge();
		for (int i2 = 0; i2 < incomingEdges.length; i2++)
		{
			incomingEdges[i2].setTargetNode(node);
			node.addIncomingFunctionEdge(incomingEdges[i2]);
		}
		NodeFunctionLogicEdge[] outgoingEdges = dummy.getOutgoingRoutineFunctionEdge();
		for (int i2 = 0; i2 < outgoingEdges.length; i2++)
		{
			outgoingEdges[i2].setSourceNode(node);
			node.addOutgoingFunctionEdge(outgoingEdges[i2]);
		}

		// With removeDummy false, the dummy stays in the repository and keeps its function-edge
		// lists, which now point at the new node.
		if (removeDummy)
		{
			dummy.clearFunctions();
			dataRepository.removeVertex(dummy);
		}
	}

	public boolean isRoutineShouldOpenTransaction(RoutineParadigm routineParadigm, TransactionParadigm transactionParadigm)
	{
		// True when either the routine paradigm opens transactions or the transaction paradigm is
		// a sub-transaction.
		return (
				routineParadigm.isTransactionOpener() 
				|| 
				transactionParadigm.isSubTransaction());
	}

	public void updateEdgeRepeatCount(BrainSessionDataRepository dataRepository, NodeRuntimeInstance oldRoutine)
	{
		// Increments the count on every incoming edge of the old routine through the edge handler;
		// a routine with no incoming edges changes nothing.
		List edges = dataRepository.incomingEdgesOf(oldRoutine);
		for (int i = 0; i < edges.size(); i++)
		{
			LogicEdge edge = (LogicEdge) edges.get(i);
			dataRepository.getEdgeHandler().addEdgeCount(edge);
		}
	}

	public void updateRoutineApplicationName(TransactionParadigm transactionParadigm, Transaction tran, Routine routine)
	{
		// A name already set is never overwritten, so the first routine that yields a non-empty
		// value decides it.
		if (tran.getApplicationName() != null)
			return;

		String value = getRoutineApplicationName(transactionParadigm, routine);
		if (value != null && value.length() > 0)
		{
			dataRepository.getTransactionHandler().setTransactionApplicationName(tran, value);
		}
	}

	public String getRoutineApplicationName(TransactionParadigm transactionParadigm, Routine routine)
	{
		// Returns a name only when the transaction paradigm names the same atomic paradigm as this
		// routine's atomic; a null configured id gives null.
		String atomicId = transactionParadigm.getApplicationNameAtomicId();
		if (atomicId == null || !atomicId.equals(routine.getAtomic().getAtomicParadigmId()))
			return null;
		int index = transactionParadigm.getApplicationNameAtomicDataIndex();
		if (index < 0)
			return null;
		// The routine's atomic data must be a table; the name is the cell in row 0 at the
		// configured column, for example index 2 reads getValueAt(0, 2) and returns its toString.
		AtomicTableDataModel model = (AtomicTableDataModel) routine.getAtomic().getDataModel();
		Object obj = model.getValueAt(0, index);
		if (obj != null)
			return obj.toString();
		return null;

	}

	public Routine getDummyRoutine(String routineKey, TransactionParadigm tranParadigm)
	{
		if (routineKey == null)
			return null;
		// A null transaction paradigm passes a null id to the lookup.
		return dataRepository.getRoutineHandler().getRoutineByKey(routineKey, tranParadigm == null ? null : tranParadigm.getId());
	}

	public Routine getDummyRoutine(String[] routineKeys, TransactionParadigm tranParadigm)
	{
		if (routineKeys == null)
			return null;
		Routine result = null;
		// Keys are tried in array order and the first one that resolves wins; an empty array gives
		// null.
		for (int i = 0; i < routineKeys.length; i++)
		{
			result = getDummyRoutine(routineKeys[i], tranParadigm);
			if (result != null)
				return result;
		}
		return result;
	}

	public Routine getDummyRoutine(String routineKey, String tranParadigmId)
	{
		if (routineKey == null)
			return null;
		return dataRepository.getRoutineHandler().getRoutineByKey(routineKey, tranParadigmId);
	}

	public Routine getDummyRoutine(String[] routineKeys, String tranParadigmId)
	{
		if (routineKeys == null)
			return null;
		Routine result = null;
		// Same first-match search as the paradigm overload, keyed by a transaction paradigm id
		// string.
		for (int i = 0; i < routineKeys.length; i++)
		{
			result = getDummyRoutine(routineKeys[i], tranParadigmId);
			if (result != null)
				return result;
		}
		return result;
	}

	public void createFunctionEdgeForNode(NodeRuntimeInstance node, HashMap dummiesMap, Transaction transaction)
	{
		// Only function edges that the node does not already hold are created, so calling this
		// again does not duplicate edges already present.
		NodeFunctionEdge[] incomingEdges = node.getParadigm().getIncomingRoutineFunctionEdge();
		NodeModelParadigm nodeModelParadigm = null;
		for (int i = 0; i < incomingEdges.length; i++)
		{
			if (!node.isContainIncomingFunctionEdge(incomingEdges[i]))
			{
				nodeModelParadigm = incomingEdges[i].getSourceParadigm();
				String sourceType = nodeModelParadigm.getNodeType();
				String sourceId = nodeModelParadigm.getId();
				// Dummies are keyed by node type, "_" and paradigm id; for example type "R" and id
				// "5" give "R_5", and a paradigm with no matching dummy is skipped.
				NodeRuntimeInstance sourceNode = (NodeRuntimeInstance) dummiesMap.get(sourceType + "_" + sourceId);
				if (sourceNode != null)
				{
					NodeFunctionLogicEdge edge = incomingEdges[i].createLogicEdge(sourceNode, node, transaction, dataRepository);
					node.addIncomingFunctionEdge(edge);
					sourceNode.addOutgoingFunctionEdge(edge);

					node.addIncomingFunctionEdge(edge);
				}
			}
		}

		// Mirrors the incoming pass: a missing outgoing edge is linked to the dummy found under
		// its target's type and id key.
		NodeFunctionEdge[] outgoingEdges = node.getParadigm().getOutgoingRoutineFunctionEdge();
		for (int i = 0; i < outgoingEdges.length; i++)
		{
			if (!node.isContainOutgoingFunctionEdge(outgoingEdges[i]))
			{
				nodeModelParadigm = outgoingEdges[i].getTargetParadigm();
				String targetType = nodeModelParadigm.getNodeType();
				String targetId = nodeModelParadigm.getId();
				NodeRuntimeInstance targetNode = (NodeRuntimeInstance) dummiesMap.get(targetType + "_" + targetId);
				if (targetNode != null)
				{
					NodeFunctionLogicEdge edge = outgoingEdges[i].createLogicEdge(node, targetNode, transaction, dataRepository);
					node.addOutgoingFunctionEdge(edge);
					targetNode.addIncomingFunctionEdge(edge);

					node.addOutgoingFunctionEdge(edge);
				}
			}
		}

	}
}
