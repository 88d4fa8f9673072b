/*
 * Finds, builds and re-keys runtime transactions in the session data graph by walking the
 * configured paradigm graph of routines and transactions. The scan methods walk function edges
 * backward and then forward from a paradigm, deriving each neighbour's data and key and looking up
 * dummy nodes by that key, to reach existing transactions of a requested paradigm; removeUsedNode
 * then drops candidates that already hold this node. buildSubTransaction and the createDummies
 * methods fill a transaction with runtime nodes, reusing dummies found by key or creating new
 * ones, and add function and inner edges to the data repository. The computeKeys methods push
 * recomputed keys along existing function logic edges and re-register each dummy under its new
 * key. Visited sets and node maps share one key form, the paradigm's "nodeType_id", and the
 * computeKeys and isLinear flags gate key work and walk direction.
 */
package zalmerio.logic.brain.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.SimpleLogicEdge;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.DefaultTransactionDataModel;
import zalmerio.logic.transaction.data.DefaultTransactionModel;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionHelperComputationUnit {

	
	/**
	 * Session graph store: queried for nodes by transaction, key and paradigm, and changed through
	 * addVertex, addEdge and the routine and transaction handlers. The four-argument constructor
	 * reads its session configuration, so it must be non-null there.
	 */
	protected BrainSessionDataRepository dataRepository = null;
	protected RoutineHelperComputationUnit routineUnit;
	protected KeysComputationUnit keysUnit;
	protected CleanerManager cleaner;
	/**
	 * When false, buildSubTransaction stops before adding a node that matched no dummy and never
	 * builds function-edge neighbours, and computeKeysForNodeRuntimeInstance only marks the node
	 * as visited.
	 */
	protected boolean computeKeys = true;
	protected BrainSessionConfigurationRepository sessionConfigRep = null;
	/**
	 * Taken from the static repository when the object is created; in this class it is read only
	 * by getTransactionByRoutineKey to resolve a transaction paradigm by id.
	 */
	protected BrainConfigurationRepository configRep = 
		BrainConfigurationRepository.getRepository();
	/**
	 * Turns on the start and finish lines printed around dummy creation, key computation and
	 * transaction model updates; the failure message in updateTransactionModel is printed whether
	 * or not this is set.
	 */
	protected boolean writeToConsole = false;
	
	/**
	 * When true, the transaction search never walks forward from a node and key propagation never
	 * walks backward.
	 */
	protected boolean isLinear = false;
	
	/**
	 * Leaves the repositories, both units and the cleaner null; only configRep and the flags get
	 * values, so most methods need those fields set some other way first.
	 */
	public TransactionHelperComputationUnit() {}
	
	public TransactionHelperComputationUnit(BrainSessionDataRepository dataRepository, 
			RoutineHelperComputationUnit routineUnit, 
			KeysComputationUnit keysUnit,
			CleanerManager cleaner) {

		this.dataRepository = dataRepository;
		// The session configuration comes from the data repository, so the paradigm graph walked
		// here belongs to the same session as the runtime nodes.
		this.sessionConfigRep = this.dataRepository.getSessionConfigRep();
		this.routineUnit = routineUnit;
		this.keysUnit = keysUnit;
		this.cleaner = cleaner;
		
	}

	public boolean isLinear() {
		return isLinear;
	}

	public void setLinear(boolean isLinear) {
		this.isLinear = isLinear;
	}
	
	/**
	 * Returns the existing transactions of parentTransactionParadigm reachable from
	 * nodeModelParadigm, or null rather than an empty array when none survive filtering. idsSet is
	 * filled with every visited "nodeType_id"; if it already holds the start node's key the search
	 * finds nothing. With scanAll false the walk stops at the first transaction found.
	 */
	public Transaction[] scanForTransaction(NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			DataModel data, 
			Set idsSet, 
			boolean scanAll) {
		
		ArrayList transactions = new ArrayList();
		HashMap tranDataModels = new HashMap();
		
		// The requested paradigm id is passed separately so that every hit can be climbed up to
		// the transaction of exactly that paradigm; the search starts with no parent data model
		// and a fresh per-call map of transaction data models.
		scanForTransaction(nodeModelParadigm, parentTransactionParadigm, data, idsSet, transactions, scanAll, parentTransactionParadigm.getId(), null, tranDataModels);
		
		// Filtering runs after the whole walk, so a filtered-out transaction still ended an
		// early-stopping search even though it is not returned.
		transactions = removeUsedNode(transactions, nodeModelParadigm);
		
		return transactions.size() == 0 ? null : (Transaction[]) transactions.toArray(new Transaction[transactions.size()]);
		
	}
	
	
	/**
	 * Keeps a transaction only if it has no real node yet where this node would go. For a
	 * single-logic paradigm, a transaction that already holds a node of this paradigm with a
	 * non-null id is dropped; other logic types skip that check. Any transaction still kept is
	 * then dropped if it already holds a node with a non-null id for a target of one of this
	 * paradigm's inner edges of logic type 1L. Example: T has no node of paradigm A but holds B
	 * with an id, and A has a 1L inner edge to B, so T is dropped.
	 */
	protected ArrayList removeUsedNode(ArrayList transactions, NodeModelParadigm nodeModelParadigm) {
		
		ArrayList list = new ArrayList();
		boolean isSingle = nodeModelParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE);

		Transaction tran;
		NodeRuntimeInstance routine;
		for(int i=0; i<transactions.size(); i++) {
			
			tran = (Transaction) transactions.get(i);
			
			boolean addNode = false;
			
			if(isSingle) {
				
				routine = dataRepository.getNodeForTransaction(tran, 
						nodeModelParadigm.getNodeType(), 
						nodeModelParadigm.getId());
				
				// A node with a null id counts as absent, the same as no node at all.
				if(routine == null || routine.getId() == null) {
					
					addNode = true;
					
				}
				
			} else {
				
				addNode = true;
				
			}
			
			
			
			// The edges depend only on the paradigm; only InnerEdgeParadigm edges of logic type 1L
			// take part in the check below.
			List outgoingEdges = sessionConfigRep.outgoingEdgesOf(nodeModelParadigm);
			NodesEdgeParadigm nodeEdge = null;
			NodeModelParadigm target;
			NodeRuntimeInstance node;

			// The loop condition stops as soon as addNode turns false, and the break below ends it
			// at the first occupied target.
			for(int j=0; addNode && j<outgoingEdges.size(); j++) {
				
				nodeEdge = (NodesEdgeParadigm) outgoingEdges.get(j);
				
				if(nodeEdge instanceof InnerEdgeParadigm) {
					
					InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
					
					if(edge.isLogicFromType(1L)) {
						
						target = edge.getTargetParadigm();

						node = dataRepository.getNodeForTransaction(tran, target.getNodeType(), target.getId());
						
						if(node != null && node.getId() != null) {
							
							addNode = false;
							
							break;
							
						}
						
					}
					
				}
				
				
			}
			
			if(addNode) {
				
				list.add(tran);
				
			}
			
			
		}
		
		
		return list;
		
	}
	
	/**
	 * Core of the recursive search; both walk directions call back into it for each neighbour,
	 * sharing idsSet, transactions and tranDataModels across the whole walk.
	 */
	protected void scanForTransaction(NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			DataModel data, Set idsSet, ArrayList transactions, 
			boolean scanAll, 
			String parentTransactionParadigmId, 
			DataModel parentDataModel, 
			HashMap tranDataModels) {

		// Cycle guard: each paradigm is visited at most once per search, keyed by node type and
		// id.
		if(idsSet.contains(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId())) return;

		// Data already built for a transaction paradigm is stored by its id, so transform edges
		// reaching the same paradigm later add to that model instead of creating another.
		if(nodeModelParadigm.getNodeType().equals("TransactionParadigm") && data instanceof DefaultTransactionDataModel) {
		
			tranDataModels.put(nodeModelParadigm.getId(), data);
			
		}
		
		// The node is marked before either walk, so edges leading back here are skipped.
		idsSet.add(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId());
		
		scanTransactionBackward(nodeModelParadigm, parentTransactionParadigm, data, idsSet, transactions, scanAll, parentTransactionParadigmId, parentDataModel, tranDataModels);


		// Forward walking only runs when all results are wanted or the backward walk found
		// nothing, and never in linear mode.
		if((scanAll || transactions.size() == 0) && !isLinear) {
			
			scanTransactionForward(nodeModelParadigm, parentTransactionParadigm, data, idsSet, transactions, scanAll, parentTransactionParadigmId, parentDataModel, tranDataModels);
			
		}
		
	}
	
	
	/**
	 * For each outgoing function edge, derives the target's data and key and looks for a dummy
	 * node under that key; a hit yields a candidate transaction and stops walking along that edge,
	 * while a miss continues the search at the target. Transaction targets linked through a
	 * transaction-table transform first collect the target routine's data into a shared
	 * transaction data model, search from that routine, and key the transaction on the assembled
	 * model.
	 */
	public void scanTransactionForward(NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm transactionParadigm, 
			DataModel data, Set idsSet, ArrayList transactions, 
			boolean scanAll, 
			String parentTransactionParadigmId, 
			DataModel parentDataModel, 
			HashMap tranDataModels) {

		Transaction result = null;
		NodeFunctionEdge[] edges = nodeModelParadigm.getOutgoingRoutineFunctionEdge();

		DataModel targetData = null;
		String targetKey = null;
		NodeModelParadigm target;
		NodeRuntimeInstance tmpNode;
		String targetType;

		
		for(int i=0; i<edges.length; i++) {

			target = edges[i].getTargetParadigm();
			targetType = target.getNodeType();

			
			// A null result means the edge yields no data for the target, so the target is neither
			// keyed nor walked.
			targetData = routineUnit.getDataForTarget(edges[i], data);
			
			if(targetData == null) continue;
			
			if(targetType.equals("TransactionParadigm")) {
				// The function is taken from the session configuration's edge with the same id,
				// not from the paradigm's edge object itself.
				NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getId());
				Function f = edge.getFunction();
				if(f instanceof TransactionTableModelTransformFunction) {
					TransactionParadigm t = (TransactionParadigm) target;
					// One model per transaction paradigm id for the whole search; if two transform
					// edges reach paradigm T, both routine data sets end up in the same model.
					DefaultTransactionDataModel transactionDataModel = (DefaultTransactionDataModel) tranDataModels.get(t.getId());
					if(transactionDataModel == null) {
						transactionDataModel = new DefaultTransactionDataModel(dataRepository, 
								sessionConfigRep, 
								routineUnit, 
								keysUnit);
						tranDataModels.put(t.getId(), transactionDataModel);
					}
					TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
					String targetRoutineParadigmId = func.getTargetRoutineParadigmId();
					if(targetRoutineParadigmId != null) {
						// The routine's data is recorded under the routine paradigm id named by
						// the transform before the search moves into that routine.
						transactionDataModel.addRoutineNode(targetRoutineParadigmId, targetData);
						NodeModelParadigm routineParadigm = 
							sessionConfigRep.getNodeModelParadigmByTypeAndId("routineParadigm", targetRoutineParadigmId);
						
						// The transaction data model is passed as the parent data model, so
						// routines reached from here add their data into it.
						scanForTransaction(routineParadigm, t, targetData, idsSet, transactions, scanAll, parentTransactionParadigmId, transactionDataModel, tranDataModels);
						
						
					}
					// From here on the transaction is keyed from its assembled model rather than
					// from the raw edge data.
					targetData = transactionDataModel;
				}
			}
			
			
			// With a key handler the key comes from the edge; without one the target is keyed as a
			// routine, which needs a RoutineParadigm target and AtomicDataModel data or the casts
			// throw.
			targetKey = (keysUnit.getKeyHandler() != null) ? 
					(keysUnit.getKeyForTarget(edges[i], targetData, target.getId())) : 
						(keysUnit.getKeyForRoutine((RoutineParadigm) target, 
								(AtomicDataModel) targetData, 
								sessionConfigRep));

			// Reset per edge so a dummy found on an earlier edge cannot decide whether this target
			// is walked.
			tmpNode = null;
			
			if(targetKey != null) {
			
			
				// Dummies are looked up in the key space of the transaction paradigm being
				// scanned, not of the target's own paradigm.
				if(target.getNodeType().equals("TransactionParadigm")) {
	
					if(keysUnit.getKeyHandler() == null) {
						
						tmpNode = getDummyTransaction(targetKey, transactionParadigm);
						
					} else {
						
						// The key handler splits the key into several candidate keys; for
						// transactions the first key that resolves wins.
						tmpNode = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(targetKey), 
								transactionParadigm);
						
					}
					
				} else if(target.getNodeType().equals("routineParadigm")) {
	
					
					if(keysUnit.getKeyHandler() == null) {
						
						tmpNode = routineUnit.getDummyRoutine(targetKey, transactionParadigm);
						
					} else {
						
						tmpNode = routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(targetKey), 
								transactionParadigm);
						
					}
					
				}
			
				if(tmpNode != null) {
					
					// The dummy's parent is climbed to the transaction of the requested paradigm;
					// for example a parent sub-transaction S under top transaction T, with T's
					// paradigm requested, gives T.
					result = tmpNode.getParentTransaction();
					if(result != null) {
						
						result = getParentTransactionByParadigmId(result, parentTransactionParadigmId);
						
					}
					
					// Only transactions present in the session graph are accepted, and each is
					// listed once.
					if(result != null && dataRepository.containsVertex(result) && !transactions.contains(result)) {
						
						transactions.add(result);
						
						if(!scanAll) {
							
							return;
							
						}
						
					}
					
				}
				
				
			}
			
			
			// No dummy matched, either because no key was derived or the lookup missed, so the
			// search continues at the target itself.
			if(tmpNode == null) {
			
				// A parent data model is only present when the walk came through a transform edge;
				// the target's data is added to it only when stepping out of a routine paradigm.
				if(parentDataModel != null && parentDataModel instanceof DefaultTransactionDataModel) {
					
					DefaultTransactionDataModel m = (DefaultTransactionDataModel) parentDataModel;
					if(nodeModelParadigm.getNodeType().equals("routineParadigm")) {
					
						m.addRoutineNode(target.getId(), targetData);
						
					}
					
					
				}

				// Recursion keeps the same transaction paradigm and requested id, so a deep hit is
				// still climbed to the right transaction.
				scanForTransaction(target, transactionParadigm, targetData, idsSet, transactions, scanAll, parentTransactionParadigmId, parentDataModel, tranDataModels);
				
				// Lets an early stop anywhere deeper end this loop as well.
				if(!scanAll && transactions.size() > 0) {
					
					return;
					
				}
				
			}
			
		}
		
	
	}
	
	/**
	 * Mirror of the forward walk over incoming function edges, keying and looking up each source.
	 * Unlike the forward walk, the key is taken from the raw source data before any transaction
	 * data model is assembled, and the transaction-table step only runs when that key is non-null.
	 */
	public void scanTransactionBackward(NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm transactionParadigm, 
			DataModel data, Set idsSet, ArrayList transactions, 
			boolean scanAll, 
			String parentTransactionParadigmId, 
			DataModel parentDataModel, 
			HashMap tranDataModels) {

		Transaction result = null;
		NodeFunctionEdge[] edges = nodeModelParadigm.getIncomingRoutineFunctionEdge();
		DataModel sourceData = null;
		String sourceKey = null;
		NodeModelParadigm source;
		NodeRuntimeInstance tmpNode;
		String sourceType;
		
		for(int i=0; i<edges.length; i++) {
			
			source = edges[i].getSourceParadigm();
			sourceType = source.getNodeType();
			

			// Null source data skips the edge entirely: no key, no lookup, no recursion.
			sourceData = routineUnit.getDataForSource(edges[i], data);
			
			if(sourceData == null) continue;

			// Without a key handler the source must be a RoutineParadigm with AtomicDataModel data
			// for the casts to succeed.
			sourceKey = (keysUnit.getKeyHandler() != null) ?
					keysUnit.getKeyForSource(edges[i], sourceData, source.getId()) : 
						keysUnit.getKeyForRoutine((RoutineParadigm) source, (AtomicDataModel) sourceData, sessionConfigRep);
						
			tmpNode = null;
			
			if(sourceKey != null) {
			
				if(sourceType.equals("TransactionParadigm")) {
					
					NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getId());
					Function f = edge.getFunction();
					if(f instanceof TransactionTableModelTransformFunction) {
						TransactionParadigm t = (TransactionParadigm) source;
						// Shares the per-search map with the forward walk, so both directions fill
						// one model per transaction paradigm id.
						DefaultTransactionDataModel transactionDataModel = (DefaultTransactionDataModel) tranDataModels.get(t.getId());
						if(transactionDataModel == null) {
							transactionDataModel = new DefaultTransactionDataModel(dataRepository, 
									sessionConfigRep, 
									routineUnit, 
									keysUnit);
							tranDataModels.put(t.getId(), transactionDataModel);
						}
						TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
						String sourceRoutineParadigmId = func.getSourceRoutineParadigmId();
						if(sourceRoutineParadigmId != null) {
							transactionDataModel.addRoutineNode(sourceRoutineParadigmId, sourceData);
							NodeModelParadigm routineParadigm = 
								sessionConfigRep.getNodeModelParadigmByTypeAndId("routineParadigm", sourceRoutineParadigmId);
							
							// Searches from the routine named by the transform as the source
							// routine, with the transaction data model as the parent data model.
							scanForTransaction(routineParadigm, t, sourceData, idsSet, transactions, scanAll, parentTransactionParadigmId, transactionDataModel, tranDataModels);
							
							
						}
						// Replaces the data handed to the recursion further down; the key used for
						// the dummy lookup was computed before this step.
						sourceData = transactionDataModel;
					}
				}
				
				
				if(source.getNodeType().equals("TransactionParadigm")) {
		
					if(keysUnit.getKeyHandler() == null) {
						
						tmpNode = getDummyTransaction(sourceKey, transactionParadigm);
						
					} else {
						
						tmpNode = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(sourceKey), 
								transactionParadigm);
						
					}
					
					
				} else if(source.getNodeType().equals("routineParadigm")) {
		
					if(keysUnit.getKeyHandler() == null) {
						
						tmpNode = routineUnit.getDummyRoutine(sourceKey, transactionParadigm);
						
					} else {
						
						tmpNode = routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(sourceKey), 
								transactionParadigm);
						
					}
					
				}

				if(tmpNode != null) {
					
					// A found dummy's parent is climbed to the transaction of the requested
					// paradigm id before being accepted.
					result = tmpNode.getParentTransaction();
					if(result != null) {
						
						result = getParentTransactionByParadigmId(result, parentTransactionParadigmId);
						
					}
					
					// Only transactions present in the session graph are accepted, and each is
					// listed once.
					if(result != null && dataRepository.containsVertex(result) && !transactions.contains(result)) {
						
						transactions.add(result);
						
						if(!scanAll) {
							
							return;
							
						}
						
					}
					
					
				}
				
			}

			
			// Walking continues at the source only when no dummy matched its key.
			if(tmpNode == null) {
			
				if(parentDataModel != null && parentDataModel instanceof DefaultTransactionDataModel) {
					
					DefaultTransactionDataModel m = (DefaultTransactionDataModel) parentDataModel;
					if(nodeModelParadigm.getNodeType().equals("routineParadigm")) {
					
						m.addRoutineNode(source.getId(), sourceData);
						
					}
					
					
				}
				
				
				scanForTransaction(source, transactionParadigm, sourceData, idsSet, transactions, scanAll, parentTransactionParadigmId, parentDataModel, tranDataModels);
				
				if(!scanAll && transactions.size() > 0) {
					
					return;
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Climbs the parent chain until a transaction of the given paradigm id is found, returning
	 * null once it passes the top. Example: chain S (paradigm "a") then T (paradigm "b") with "b"
	 * requested returns T; with "c" requested it returns null. Each transaction on the way needs a
	 * non-null paradigm ID for the equals call.
	 */
	protected Transaction getParentTransactionByParadigmId(Transaction tran, 
			String parentTransactionParadigmId) {
		
		if(tran == null) return null; 

		if(tran.getTransactionParadigmID().equals(parentTransactionParadigmId)) return tran;

		Transaction parentTransaction = tran.getParentTransaction();
		
		return getParentTransactionByParadigmId(parentTransaction, 
				parentTransactionParadigmId);

	}
	
	
	/**
	 * Starts a search at each start-edge target of the transaction paradigm, sharing idsSet and
	 * transactions across starts so later starts skip nodes already visited. Each start gets its
	 * own empty map of transaction data models, and with scanAll false the loop stops after the
	 * first start that finds anything.
	 */
	public void scanTransactionNodes(TransactionParadigm transactionParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			DataModel data, Set idsSet, ArrayList transactions, 
			boolean scanAll, String parentTransactionParadigmId) {
		
		List outgoingEdges = sessionConfigRep.outgoingEdgesOf(transactionParadigm);
		NodesEdgeParadigm nodeEdge = null;
		NodeModelParadigm target;

		for(int i=0; i<outgoingEdges.size(); i++) {
		
			nodeEdge = (NodesEdgeParadigm) outgoingEdges.get(i);
			
			if(nodeEdge instanceof StartEdgeParadigm) {
				
				StartEdgeParadigm edge = (StartEdgeParadigm) nodeEdge;
				target = edge.getTargetParadigm();

				scanForTransaction(target, transactionParadigm, data, idsSet, transactions, scanAll, parentTransactionParadigmId, null, new HashMap());
				
				if(!scanAll && transactions.size() > 0) {
					
					return;
					
				}
					
			}
	
		}

	}
	
	
	/**
	 * Adds every routine of the given routine's parent transaction to the map, keyed by runtime
	 * id; null entries are skipped and a later routine with the same id replaces an earlier one.
	 */
	public void addRoutinesFromTransaction(Routine routine, HashMap routines) {
		
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(routine.getParentTransaction());
		
		if(routinesArr != null) {
			
			
			for(int i=0; i<routinesArr.length; i++) {
				if(routinesArr[i] != null) {
					
					
					routines.put(routinesArr[i].getId(), routinesArr[i]);
					
				}
				
			}
			
		}
		
		
	}

	/**
	 * Collects the routines and child transactions of the node's parent transaction, keyed by
	 * the paradigm's "nodeType_id", the same form used by buildSubTransactionEdges.
	 */
	public void addNodesFromTransaction(NodeRuntimeInstance node, HashMap nodes) {
		
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(node.getParentTransaction());
		
		if(routinesArr != null) {
			
			
			for(int i=0; i<routinesArr.length; i++) {
				if(routinesArr[i] != null) {
					
					
					nodes.put(routinesArr[i].getParadigm().getNodeType() + "_" + routinesArr[i].getParadigm().getId(), routinesArr[i]);
					
				}
				
			}
			
		}
			
		// Child transactions go in after routines; because keys include the paradigm node type,
		// entries only overwrite one another when both type and id match.
		Transaction[] transactionsArr = dataRepository.getTransactionsForParentTransaction(node.getParentTransaction());
		
		if(transactionsArr != null) {
			
			
			for(int i=0; i<transactionsArr.length; i++) {
				if(transactionsArr[i] != null) {
					
					
					nodes.put(transactionsArr[i].getParadigm().getNodeType() + "_" + transactionsArr[i].getParadigm().getId(), transactionsArr[i]);
					
				}
				
			}
			
		}
		
		
	}

	
	/**
	 * Returns the first routine, in repository order, whose routine paradigm id equals the given
	 * id, or null if the transaction has none.
	 */
	public Routine getFirstRoutineFromTransaction(Transaction tran, String routineParadigmId) {
		
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(tran);
		
		if(routinesArr != null) {
			
			
			for(int i=0; i<routinesArr.length; i++) {
				if(routinesArr[i] != null && routinesArr[i].getRoutineParadigm().getId().equals(routineParadigmId)) {
					
					return routinesArr[i];
					
				}
				
			}
			
		}
		
		return null;
		
	}

	
	/**
	 * Matches only on paradigm id, returning the first match among the child transactions in
	 * repository order, or null.
	 */
	public Transaction getFirstTransactionFromParentTransaction(Transaction parentTransaction, String tranParadigmId) {
		
		Transaction[] transactionsArr = dataRepository.getTransactionsForParentTransaction(parentTransaction);
		
		if(transactionsArr != null) {
			
			
			for(int i=0; i<transactionsArr.length; i++) {
				if(transactionsArr[i] != null && transactionsArr[i].getParadigm().getId().equals(tranParadigmId)) {
					
					return transactionsArr[i];
					
				}
				
			}
			
		}
		
		return null;
		
	}
	
	public void buildSubTransaction(NodeRuntimeInstance node, 
			NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			Transaction parentTransaction, 
			DataModel data, 
			HashMap nodes) {

		// Passing null makes the full overload collect the existing nodes from the node's parent
		// transaction.
		buildSubTransaction(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data, nodes, null);
		
	}
	
	
	/**
	 * Places node in parentTransaction and, when keys are computed, grows the transaction through
	 * its function edges. If a dummy already exists under the node's default dummy key, the node
	 * takes the dummy's place and the dummy is deleted; otherwise the node is added to the graph
	 * as a new vertex. Function logic edges and inner edges are only created when no dummy was
	 * found. nodes records every placed node by "nodeType_id" and also stops recursion.
	 */
	public void buildSubTransaction(NodeRuntimeInstance node, 
			NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			Transaction parentTransaction, 
			DataModel data, 
			HashMap nodes, 
			HashMap existingNodes) {

		// Computed once at the top call and handed down through every recursive call.
		if(existingNodes == null) {
			
			existingNodes = new HashMap();
			
			this.addNodesFromTransaction(node, existingNodes);
			
		}
		
		
		// A paradigm already placed in this build is skipped, so cycles among function edges end
		// here.
		if(nodes.containsKey(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId())) {
			
			return;
		}
		
		
		// Recorded before any recursion, so neighbours that lead back here are skipped.
		nodes.put(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId(), node);
		
		NodeRuntimeInstance dummy = null;
		
		String nodeType = node.getNodeType();
		
		// Runtime node types are "Routine" and "Transaction", unlike the paradigm types
		// "routineParadigm" and "TransactionParadigm" used elsewhere.
		if(nodeType.equals("Routine")) {
		
			dummy = routineUnit.getDummyRoutine(keysUnit.createKeyDefaultDummyKey(node), parentTransactionParadigm);
			
		} else if(nodeType.equals("Transaction")) {
		
			dummy = getDummyTransaction(keysUnit.createKeyDefaultDummyKey(node), parentTransactionParadigm);
			
		}
			
		// A dummy equal to the node itself counts the same as no dummy, so the node is added as a
		// vertex.
		if(dummy != null && node != dummy) {
				
			if(nodeType.equals("Routine")) {
			
				// For routines the switch comes first and the dummy is deleted afterwards; for
				// transactions the order is reversed.
				routineUnit.switchRoutineWithDummy(node, dummy, parentTransaction, dataRepository);
					
				dataRepository.getRoutineHandler().deleteDummyRoutine((DummyRoutine) dummy);
			
			} else if(nodeType.equals("Transaction")) {
			
				dataRepository.getTransactionHandler().deleteDummyTransaction((DummyTransaction) dummy, dataRepository);
					
				routineUnit.switchRoutineWithDummy(node, dummy, parentTransaction, dataRepository);
			
			}
			
			existingNodes.remove(dummy.getParadigm().getId());
			
			// The dummy is disposed only after every handler and map has let go of it.
			dummy.dispose();
			
		} else {
			
			if(!computeKeys) {
				
				return;
				
			}

			// New vertex for a node that did not take over a dummy.
			dataRepository.addVertex(node);
			
		}
			
			
		if(computeKeys) {

			// The flag passed as createEdge is true only when no dummy matched, so a node that
			// replaced a dummy gets no new edges from these calls.
			buildSubTransactionBackward(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data, nodes, dummy == null, existingNodes);
			buildSubTransactionForward(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data, nodes, dummy == null, existingNodes);
			
		}
		
		// Inner edges are built even when key computation is off, as long as the node got this
		// far.
		buildSubTransactionEdges(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data, nodes, dummy == null, existingNodes);
		
	}
	
	
	
	/**
	 * For each outgoing function edge whose target paradigm is not placed yet, derives the
	 * target's data and key and finds or creates the target node. An existing dummy found by key
	 * is recorded in nodes without further building; a newly created dummy is registered with its
	 * handler and passed to buildSubTransaction, which places and expands it. Edges with no
	 * derivable data produce neither a node nor an edge.
	 */
	public void buildSubTransactionForward(NodeRuntimeInstance node, 
			NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			Transaction parentTransaction, 
			DataModel data, 
			HashMap nodes, 
			boolean createEdge, 
			HashMap existingNodes) {
		
		NodeFunctionEdge[] outgoingEdges = nodeModelParadigm.getOutgoingRoutineFunctionEdge();
		String targetKey = null;
		DataModel targetData = null;
		NodeModelParadigm target;
		NodeRuntimeInstance tmp;
		String targetType;
		
		
		for(int i=0; i<outgoingEdges.length; i++) {
			
			target = outgoingEdges[i].getTargetParadigm();
			
			if(nodes.containsKey(target.getNodeType() + "_" + target.getId())) {
				
				continue;
			}
			
			
			targetData = routineUnit.getDataForTarget(outgoingEdges[i], data);

			if(targetData != null) {
				
				
				// The routine key only decides whether a real key exists; with a key handler the
				// lookup itself uses the in-routine key split into candidate keys.
				targetKey = keysUnit.getKeyForRoutine(target, targetData, sessionConfigRep);
				targetType = target.getNodeType();
				
				tmp = null;
				
				
				if(targetType.equals("routineParadigm")) {
					
					if(targetKey != null) {
					
						if(keysUnit.getKeyHandler() == null) {
					
							tmp = routineUnit.getDummyRoutine(targetKey, parentTransactionParadigm);
						
						} else {
							
							String key = keysUnit.getKeyForInRoutine(target, targetData, sessionConfigRep);
							tmp = routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(key), parentTransactionParadigm);
					
						}
						
					} else {
						
						// With no key from the data, the target gets a default key built from its
						// paradigm and the parent transaction, and that key is used both for the
						// lookup and for a new dummy.
						targetKey = keysUnit.createKeyDefaultDummyKey(target, parentTransaction);
						tmp = routineUnit.getDummyRoutine(targetKey, parentTransactionParadigm);
						
					}
				
				} else if(targetType.equals("TransactionParadigm")) {
					
					if(targetKey != null) {
					
						if(keysUnit.getKeyHandler() == null) {
							
							tmp = getDummyTransaction(targetKey, parentTransactionParadigm);
							
						} else {
							
							String key = keysUnit.getKeyForInRoutine(target, targetData, sessionConfigRep);
							tmp = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(key), parentTransactionParadigm);
								
						}
						
					} else {
						
						targetKey = keysUnit.createKeyDefaultDummyKey(target, parentTransaction);
						tmp = getDummyTransaction(targetKey, parentTransactionParadigm);
						
					}
					
				}
					
				
				// Nothing is registered under the key yet, so a new dummy is built for the target
				// paradigm.
				if(tmp == null) {

					NodeRuntimeInstance dummy = null;
					
					if(targetType.equals("routineParadigm")) {
					
						dummy = new DummyRoutine();
						
					} else if(targetType.equals("TransactionParadigm")) {
						
						dummy = ((TransactionParadigm)target).createDummyTransaction(dataRepository);
						
					}
					
					dummy.setParadigm(target);
					dummy.setParentTransaction(parentTransaction);
					// Key and key handler are set before registration, since the handler calls
					// below receive the dummy with its key.
					dummy.setKey(targetKey);
					dummy.setKeyHandler(keysUnit.getKeyHandler());
					
					if(targetType.equals("routineParadigm")) {
						
						dataRepository.getRoutineHandler().createNewDummyRoutine(dummy); 
						
					} else if(targetType.equals("TransactionParadigm")) {
						
						// Dummy transactions are registered under the parent transaction's
						// paradigm id.
						dataRepository.getTransactionHandler().createNewDummyTransaction(dummy, parentTransaction.getTransactionParadigm().getId());
						
					}
					
					
					tmp = dummy;
					
					// Recursing with the derived target data lets the new dummy grow its own
					// neighbours from that data.
					buildSubTransaction(tmp, target, parentTransactionParadigm, parentTransaction, targetData, nodes, existingNodes);
					
				} else {
					
					// A dummy that already existed is only recorded, which also keeps later edges
					// from building it again.
					nodes.put(tmp.getParadigm().getNodeType() + "_" + tmp.getParadigm().getId(), tmp);
					
				}
				
				
				// The containment check stops a second logic edge for the same paradigm edge when
				// a node is built more than once.
				if(createEdge && !node.isContainOutgoingFunctionEdge(outgoingEdges[i])) {
					
					NodeFunctionLogicEdge logicEdge = outgoingEdges[i].createLogicEdge(node, tmp, parentTransaction, dataRepository);
					
					node.addOutgoingFunctionEdge(logicEdge);
					tmp.addIncomingFunctionEdge(logicEdge);
					
				}
			
			}
				
			
			
			
		}
		
		
	}
	
	

	/**
	 * Mirror of the forward build over incoming function edges: finds or creates each source node
	 * and, when allowed, adds a logic edge from that source into node. With a key handler the
	 * lookup uses the out-routine key split into candidate keys.
	 */
	public void buildSubTransactionBackward(NodeRuntimeInstance node, 
			NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			Transaction parentTransaction, 
			DataModel data, 
			HashMap nodes, 
			boolean createEdge, 
			HashMap existingNodes) {
		
		NodeFunctionEdge[] incomingEdges = nodeModelParadigm.getIncomingRoutineFunctionEdge();
		DataModel sourceData = null;
		String sourceKey = null;
		NodeModelParadigm source;
		NodeRuntimeInstance tmp;
		String sourceType;
		
		for(int i=0; i<incomingEdges.length; i++) {
			
			
			source = incomingEdges[i].getSourceParadigm();
			
			if(nodes.containsKey(source.getNodeType() + "_" + source.getId())) {
				
				continue;
			}
			

			
			// Null source data skips the edge: no node is found or created and no edge is added.
			sourceData = routineUnit.getDataForSource(incomingEdges[i], data);
			
			if(sourceData != null) {
				
				
				sourceKey = keysUnit.getKeyForRoutine(source, sourceData, sessionConfigRep);
				sourceType = source.getNodeType();
				
				tmp = null;
				
				
				if(sourceType.equals("routineParadigm")) {
					
					if(sourceKey != null) {
					
						if(keysUnit.getKeyHandler() == null) {
					
							tmp = routineUnit.getDummyRoutine(sourceKey, parentTransactionParadigm);
						
						} else {
						
							String key = keysUnit.getKeyForOutRoutine(source, sourceData, sessionConfigRep);
							tmp = routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(key), parentTransactionParadigm);
					
						}
						
					} else {
						
						// Falls back to a default key from the source paradigm and parent
						// transaction when the data gives none.
						sourceKey = keysUnit.createKeyDefaultDummyKey(source, parentTransaction);
						tmp = routineUnit.getDummyRoutine(sourceKey, parentTransactionParadigm);
						
					}
				
				} else if(sourceType.equals("TransactionParadigm")) {
					
					if(sourceKey != null) {
					
						if(keysUnit.getKeyHandler() == null) {
							
							tmp = getDummyTransaction(sourceKey, parentTransactionParadigm);
							
						} else {
							
							String key = keysUnit.getKeyForOutRoutine(source, sourceData, sessionConfigRep);
							tmp = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(key), parentTransactionParadigm);
								
						}
						
					} else {
						
						sourceKey = keysUnit.createKeyDefaultDummyKey(source, parentTransaction);
						tmp = getDummyTransaction(sourceKey, parentTransactionParadigm);
						
					}
					
				}
					
				
				if(tmp == null) {

					NodeRuntimeInstance dummy = null;
					
					if(sourceType.equals("routineParadigm")) {
					
						dummy = new DummyRoutine();
						
					} else if(sourceType.equals("TransactionParadigm")) {
						
						dummy = ((TransactionParadigm)source).createDummyTransaction(dataRepository);
						
					}
					
					dummy.setParadigm(source);
					dummy.setParentTransaction(parentTransaction);
					// Here the handler is set before the key, the reverse of the forward build;
					// both are in place before registration.
					dummy.setKeyHandler(keysUnit.getKeyHandler());
					dummy.setKey(sourceKey);
					
					if(sourceType.equals("routineParadigm")) {
						
						dataRepository.getRoutineHandler().createNewDummyRoutine(dummy); 
						
					} else if(sourceType.equals("TransactionParadigm")) {
						
						dataRepository.getTransactionHandler().createNewDummyTransaction(dummy, parentTransaction.getTransactionParadigm().getId());
						
					}
					
					
					tmp = dummy;
					
					// The new dummy is placed and expanded with the derived source data.
					buildSubTransaction(tmp, source, parentTransactionParadigm, parentTransaction, sourceData, nodes, existingNodes);
					
				} else {
					
					nodes.put(tmp.getParadigm().getNodeType() + "_" + tmp.getParadigm().getId(), tmp);
					
				}
				
				
				if(createEdge && !node.isContainIncomingFunctionEdge(incomingEdges[i])) {
					
					// The logic edge runs from the found or created source into node, and both
					// ends record it.
					NodeFunctionLogicEdge logicEdge = incomingEdges[i].createLogicEdge(tmp, node, parentTransaction, dataRepository);
					
					node.addIncomingFunctionEdge(logicEdge);
					tmp.addOutgoingFunctionEdge(logicEdge);
					
				}
			
			}
			
		}
		
		
	}
	
	

	/**
	 * Adds graph edges for the paradigm's inner edges, in both directions, between node and
	 * neighbours already placed. Neighbours are looked up first in this build's nodes and then in
	 * the nodes that already existed in the transaction; paradigm edges of other kinds are
	 * ignored. Nothing is added when createEdge is false or the graph already has an edge between
	 * the pair.
	 */
	public void buildSubTransactionEdges(NodeRuntimeInstance node, 
			NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			Transaction parentTransaction, 
			DataModel data, 
			HashMap nodes, 
			boolean createEdge, 
			HashMap existingNodes) {

		List outgoingEdges = sessionConfigRep.outgoingEdgesOf(nodeModelParadigm);
		NodesEdgeParadigm nodeEdge = null;
		NodeModelParadigm target;
		NodeRuntimeInstance targetNode = null;

		for(int i=0; i<outgoingEdges.size(); i++) {
		
			nodeEdge = (NodesEdgeParadigm) outgoingEdges.get(i);
			
			if(nodeEdge instanceof InnerEdgeParadigm) {
				
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
				target = edge.getTargetParadigm();

				targetNode = (NodeRuntimeInstance) nodes.get(target.getNodeType() + "_" + target.getId());

				if(targetNode == null) {
					
					targetNode = (NodeRuntimeInstance) existingNodes.get(target.getNodeType() + "_" + target.getId());
					
				}
				
				// containsEdge keeps repeated builds from adding parallel edges between the same
				// two nodes.
				if(targetNode != null && createEdge && !dataRepository.containsEdge(node, targetNode)) {
					
					dataRepository.addEdge(edge.createEdge(node, targetNode, parentTransaction, dataRepository));
					
				}
					
			}
	
		}

		List incomingEdges = sessionConfigRep.incomingEdgesOf(nodeModelParadigm);
		NodeModelParadigm source;
		NodeRuntimeInstance sourceNode = null;

		for(int i=0; i<incomingEdges.size(); i++) {
		
			nodeEdge = (NodesEdgeParadigm) incomingEdges.get(i);
			
			if(nodeEdge instanceof InnerEdgeParadigm) {
				
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
				source = edge.getSourceParadigm();

				sourceNode = (NodeRuntimeInstance) nodes.get(source.getNodeType() + "_" + source.getId());

				if(sourceNode == null) {
					
					sourceNode = (NodeRuntimeInstance) existingNodes.get(source.getNodeType() + "_" + source.getId());
					
				}
				
				// Incoming inner edges are added with the neighbour as source and node as target.
				if(sourceNode != null && createEdge && !dataRepository.containsEdge(sourceNode, node)) {
					
					dataRepository.addEdge(edge.createEdge(sourceNode, node, parentTransaction, dataRepository));
					
				}
					
			}
	
		}

	}
	
	
	
	/**
	 * Creates a sub-transaction or a top transaction according to the paradigm, stamped with
	 * node's creation time, so node must be non-null whenever the paradigm is. The new transaction
	 * is added as a vertex and linked from its paradigm by a simple logic edge; a null paradigm
	 * returns null with no graph change.
	 */
	public Transaction createNewTransaction(TransactionParadigm transactionParadigm, NodeRuntimeInstance node) {
		
		if(transactionParadigm == null) return null;
		
		Transaction transaction = null;
		
		
		if(transactionParadigm.isSubTransaction()) {
			
			transaction = transactionParadigm.createSubTransaction(dataRepository, node.getCreatedTimeStamp());
			
		} else {
			
			transaction = transactionParadigm.createTransaction(dataRepository, node.getCreatedTimeStamp());
			
		}
		
		dataRepository.addVertex(transaction);

		SimpleLogicEdge simpleEdge = new SimpleLogicEdge(transactionParadigm, transaction);
		dataRepository.addEdge(simpleEdge);
		
		return transaction;
		
	}
	
	public void createDummiesAndInsertNode(Transaction transaction, 
			TransactionParadigm paradigm, 
			NodeRuntimeInstance routine, NodeModelParadigm routineParadigm) {
		
		if(writeToConsole) {
			System.out.println("start creating dummies for node " + routine + " and transaction " + transaction);
		}
		
		BrainConfigurationRepository confRepository = BrainConfigurationRepository.getRepository();
		
		// Fresh map per insertion, so dummies are shared only within this one transaction's build.
		HashMap routineDummiesMap = new HashMap();

		List edges = sessionConfigRep.outgoingEdgesOf(paradigm);
		
		// Starts from the transaction paradigm's own outgoing edges; only the start edges among
		// them are used.
		createDummiesForTransactionEdges(routineDummiesMap, edges, routine, transaction, dataRepository, confRepository);
		
		if(writeToConsole) {
			System.out.println("finished creating dummies for node " + routine + " and transaction " + transaction);
		}
		
	}
	
	/**
	 * For each start edge of the transaction paradigm, uses the given runtime instance when it
	 * matches the start target, or a new dummy with a default key otherwise. Each start node gets
	 * its function edges, a map entry, a vertex and a start edge from the transaction, and then
	 * its inner-edge descendants are built. An exception for one start node is printed and the
	 * loop moves on to the next, leaving that node's remaining steps undone.
	 */
	public void createDummiesForTransactionEdges(HashMap dummiesMap, 
			List edges, 
			NodeRuntimeInstance runtimeInstance, 
			Transaction transaction, 
			BrainSessionDataRepository dataRepository, 
			BrainConfigurationRepository confRepository) {
		
		if(edges == null || edges.size() == 0) return;
		
		// Read before the loop, so runtimeInstance and its paradigm must be non-null on entry.
		String sourceType = runtimeInstance.getParadigm().getNodeType();
		
		NodesEdgeParadigm nodesEdge;
		NodeModelParadigm target;
		String targetType;
		NodeRuntimeInstance tmp = null;
		
		for(int i=0; i<edges.size(); i++) {
			
			nodesEdge = (NodesEdgeParadigm) edges.get(i);
			
			if(!(nodesEdge instanceof StartEdgeParadigm)) continue;
				
			StartEdgeParadigm edge = (StartEdgeParadigm) nodesEdge;
			target = edge.getTargetParadigm();
			targetType = target.getNodeType();
			
			// The real instance is used only when both paradigm id and node type match the start
			// target, and it is moved under this transaction.
			if(runtimeInstance != null && target.getId().equals(runtimeInstance.getParadigm().getId()) &&
					targetType.equals(sourceType)) {
				
				tmp = runtimeInstance;
				tmp.setParentTransaction(transaction);
				
			} else {
				
				NodeRuntimeInstance dummy = null;
				
				if(targetType.equals("routineParadigm")) {
				
					dummy = new DummyRoutine();
					
				} else if(targetType.equals("TransactionParadigm")) {
					
					dummy = ((TransactionParadigm)target).createDummyTransaction(dataRepository);
					
				}
				
				
				dummy.setParadigm(target);
				dummy.setParentTransaction(transaction);
				dummy.setKeyHandler(keysUnit.getKeyHandler());
				// The default key is set last, from a dummy that already carries its paradigm,
				// parent transaction and key handler.
				dummy.setKey(keysUnit.createKeyDefaultDummyKey(dummy));
				
				if(targetType.equals("routineParadigm")) {
					
					dataRepository.getRoutineHandler().createNewDummyRoutine(dummy);
					
				} else if(targetType.equals("TransactionParadigm")) {
					
					dataRepository.getTransactionHandler().createNewDummyTransaction(dummy, transaction.getTransactionParadigm().getId());
					
				}

				tmp = dummy;
				
			}
			
			try {
		
				// Function edges are made before the node enters the map, so they can only link to
				// nodes created earlier in this build.
				routineUnit.createFunctionEdgeForNode(tmp, dummiesMap, transaction);
			
				dummiesMap.put(tmp.getParadigm().getNodeType() + "_" + tmp.getParadigm().getId(), tmp);
				
				dataRepository.addVertex(tmp);
			
				// The start edge ties the transaction to each start node.
				dataRepository.addEdge(edge.createEdge(transaction, tmp, dataRepository));

				// Continues into the start node's inner edges with the same shared map.
				createDummiesForEdges(dummiesMap, sessionConfigRep.outgoingEdgesOf(target), tmp, runtimeInstance, transaction, dataRepository, confRepository);
				
			} catch (Throwable t) {
				
				t.printStackTrace();
				
			}
			
			
		}
		
		
		
	}

	
	/**
	 * Follows inner edges from source, reusing nodes already in the map and otherwise using the
	 * runtime instance or a new dummy, then recurses from each new node. The shared map both
	 * avoids duplicates and ends cycles, because a node already present only gets its edge.
	 * Exceptions here are not caught and reach the caller's catch in
	 * createDummiesForTransactionEdges.
	 */
	public void createDummiesForEdges(HashMap dummiesMap, 
			List edges, 
			NodeRuntimeInstance source, 
			NodeRuntimeInstance runtimeInstance, 
			Transaction transaction, 
			BrainSessionDataRepository dataRepository, 
			BrainConfigurationRepository confRepository) {
		
		if(edges == null || edges.size() == 0) return; 

		NodeModelParadigm target;
		String targetType;
		NodeRuntimeInstance tmp = null;
		NodesEdgeParadigm nodeEdge = null;
		
		for(int i=0; i<edges.size(); i++) {
			
			nodeEdge = (NodesEdgeParadigm) edges.get(i);
			
			if(!(nodeEdge instanceof InnerEdgeParadigm)) continue;
			
			InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;

			target = edge.getTargetParadigm();
			targetType = target.getNodeType();
			
			// A hit means this paradigm was already built in this insertion; only the edge from
			// source is added below.
			tmp = (NodeRuntimeInstance) dummiesMap.get(targetType + "_" + target.getId());
			
			if(tmp == null) {

				// Unlike the start-edge case, the runtime instance is matched on paradigm id
				// alone.
				if(target.getId().equals(runtimeInstance.getParadigm().getId())) {
				
					tmp = runtimeInstance;
					tmp.setParentTransaction(transaction);
					
				} else {
					
					NodeRuntimeInstance dummy = null;
					
					if(targetType.equals("routineParadigm")) {
					
						dummy = new DummyRoutine();
						
					} else if(targetType.equals("TransactionParadigm")) {
						
						dummy = ((TransactionParadigm)target).createDummyTransaction(dataRepository);
						
					}
					
					
					dummy.setParadigm(target);
					dummy.setParentTransaction(transaction);
					dummy.setKeyHandler(keysUnit.getKeyHandler());
					dummy.setKey(keysUnit.createKeyDefaultDummyKey(dummy));
					
					if(targetType.equals("routineParadigm")) {
						
						dataRepository.getRoutineHandler().createNewDummyRoutine(dummy);
						
					} else if(targetType.equals("TransactionParadigm")) {
						
						dataRepository.getTransactionHandler().createNewDummyTransaction(dummy, transaction.getTransactionParadigm().getId());
						
					}

					tmp = dummy;
					
				}
				
				// Function edges are made before the node is put in the map, as in the start-edge
				// case.
				routineUnit.createFunctionEdgeForNode(tmp, dummiesMap, transaction);
				
				dummiesMap.put(tmp.getParadigm().getNodeType() + "_" + tmp.getParadigm().getId(), tmp);
				
				dataRepository.addVertex(tmp);

				// A transaction target is filled with its own start nodes first, with that
				// transaction as their parent.
				if(targetType.equals("TransactionParadigm")) {
					
					createDummiesForTransactionEdges(dummiesMap, 
							sessionConfigRep.outgoingEdgesOf(target), 
							runtimeInstance, 
							(Transaction)tmp, 
							dataRepository, 
							confRepository);
					
				}

				// The inner edge is added under the outer transaction, not the nested one.
				dataRepository.addEdge(edge.createEdge(source, tmp, transaction, dataRepository));

				// Recursing with tmp as the new source continues down the paradigm's inner edges.
				createDummiesForEdges(dummiesMap, sessionConfigRep.outgoingEdgesOf(target), tmp, runtimeInstance, transaction, dataRepository, confRepository);
				
			} else {
			
				dataRepository.addEdge(edge.createEdge(source, tmp, transaction, dataRepository));
				
			}
			
		}
		
		
		
	}
	
	
	/**
	 * Entry point: starts from the node's own data model with an empty visited set.
	 */
	public void computeKeysForNodeRuntimeInstance(NodeRuntimeInstance node, Transaction parentTransaction) {
		
		if(writeToConsole) {
			
			System.out.println("start computing keys for " + node + " and transaction " + parentTransaction);
			
		}
		
		computeKeysForNodeRuntimeInstance(node, node.getDataModel(), parentTransaction, new HashSet());
		
		if(writeToConsole) {
			
			System.out.println("finished computing keys for " + node + " and transaction " + parentTransaction);
			
		}
		
	}
	
	
	/**
	 * Marks the node's paradigm as visited, then re-keys neighbours backward (unless linear) and
	 * forward when key computation is on. The set is shared by all recursive calls, so each
	 * paradigm is processed at most once per run.
	 */
	public void computeKeysForNodeRuntimeInstance(NodeRuntimeInstance node, 
			DataModel data, 
			Transaction parentTransaction, 
			Set idsSet) {

		idsSet.add(node.getParadigm().getNodeType() + "_" + node.getParadigm().getId());
		
		
		if(computeKeys) {
			
			
			if(!isLinear) {
			
				computeBackwardsKeysForRuntimeInstance(node, data, parentTransaction, idsSet);
				
			}
			
			computeForwardsKeysForRuntimeInstance(node, data, parentTransaction, idsSet);
			
			
		}
		
		
	}

	
	/**
	 * For each incoming function logic edge whose source paradigm is not yet visited, derives the
	 * source data, computes a key for the source runtime node, moves its registrations from its
	 * old keys to the new one, and recurses from it. A source that is a transaction behind a
	 * transaction-table transform first re-keys its routine named by the transform and then is
	 * keyed from the transaction's own data model.
	 */
	public void computeBackwardsKeysForRuntimeInstance(NodeRuntimeInstance node, 
			DataModel data, 
			Transaction parentTransaction, 
			Set idsSet) {
		
		NodeFunctionLogicEdge[] edges = node.getIncomingRoutineFunctionEdge();
		
		DataModel sourceData = null;
		String sourceKey = null;
		NodeRuntimeInstance dummy = null;
		
		for(int i=0; i<edges.length; i++) {
			
			NodeModelParadigm sourceParadigm = edges[i].getSourceNode().getParadigm();
			
				// The check is by paradigm, so two runtime nodes of the same paradigm are not both
				// processed in one run.
				if(!idsSet.contains(sourceParadigm.getNodeType() + "_" + sourceParadigm.getId())) {
			
				
				String sourceType = sourceParadigm.getNodeType();
				
				
				dummy = edges[i].getSourceNode();
						
				sourceData = routineUnit.getDataForSource(edges[i], data);
				
				
				if(sourceData != null) {
					

					if(sourceType.equals("TransactionParadigm")) {
						
						NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getParadigmId());
						Function f = edge.getFunction();
						if(f instanceof TransactionTableModelTransformFunction) {
							Transaction t = (Transaction) dummy;
							// Passing false makes sure a model exists without refreshing its data.
							this.updateTransactionModel(t, false);
							TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
							String sourceRoutineParadigmId = func.getSourceRoutineParadigmId();
							if(sourceRoutineParadigmId != null) {
								Routine routine = (Routine) dataRepository.
									getNodeRuntimeInstanceByTranAndParadigmId(t, sourceRoutineParadigmId);
								if(routine != null) {
									// The routine inside the transaction is keyed from the raw
									// source data; if no key results, it is left alone.
									String tKey = keysUnit.getKeyForRoutine(routine.getParadigm() , sourceData, sessionConfigRep);
									if(tKey != null) {
										// The routine is re-keyed within the transaction t it
										// belongs to, and the walk then continues from it inside
										// that transaction.
										this.updateDummyKeys(t, routine, sourceData, tKey);
										computeKeysForNodeRuntimeInstance(routine, sourceData, t, idsSet);
									}
								}
							}
							// The outer transaction is then keyed from its own data model rather
							// than the edge data.
							sourceData = t.getDataModel();
						}
					}
					
					String dummyType = dummy.getNodeType();
					
					sourceKey = keysUnit.getKeyForRoutine(dummy.getParadigm(), 
							sourceData, 
							sessionConfigRep);

					// A null key leaves the node, its registrations and its neighbours untouched.
					if(sourceKey != null) {
	
						Routine oldRoutine;
						Transaction oldTran;
						
						if(dummyType.equals("Routine")) {
							
							oldRoutine = (keysUnit.getKeyHandler() == null) ?
									routineUnit.getDummyRoutine(sourceKey, parentTransaction.getTransactionParadigm()) : 
									routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(sourceKey), parentTransaction.getTransactionParadigm());
							
						} else if(dummyType.equals("Transaction")) {
							
							oldTran = (keysUnit.getKeyHandler() == null) ? 
									getDummyTransaction(sourceKey, parentTransaction.getTransactionParadigm()) : 
										getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(sourceKey), parentTransaction.getTransactionParadigm());
							
						}
		
						// Every key the node held is removed from the handler, in the parent
						// transaction paradigm's key space, before the new key is set.
						if(dummy.getKey() != null) {
							
							String[] keys = dummy.getKeys();
							
							if(keys != null) {
								
								for(int j=0; j<keys.length; j++) {
									
									if(dummyType.equals("Routine")) {
										
										dataRepository.getRoutineHandler().removeDummyRoutine(keys[j], 
												parentTransaction.getTransactionParadigmID(), 
												(DummyRoutine) dummy);
										
									} else if(dummyType.equals("Transaction")) {

										dataRepository.getTransactionHandler().removeDummyTransaction(keys[j], 
												parentTransaction.getTransactionParadigmID(), 
												(DummyTransaction) dummy);
										
									}
									
								}
								
							}
							
						}
						
						// Re-registration follows, so lookups by the new key find this node.
						dummy.setKey(sourceKey);
						
						if(dummyType.equals("Routine")) {
							
							dataRepository.getRoutineHandler().setDummyRoutineKey((DummyRoutine) dummy);
							
						} else if(dummyType.equals("Transaction")) {
							
							dataRepository.getTransactionHandler().setDummyTransactionKey((DummyTransaction) dummy);
							
						}
						
						// Only sub-transactions with a model get the source data added, under the
						// node's paradigm id.
						if(parentTransaction.isSubTransaction() && parentTransaction.getTransactionModel() != null) {
							
							DataModel transactionModel = parentTransaction.getTransactionModel().getDataModel();
							
							if(transactionModel != null && transactionModel instanceof DefaultTransactionDataModel) {
								
								DefaultTransactionDataModel m = (DefaultTransactionDataModel) transactionModel;
								
								m.addRoutineNode(dummy.getParadigm().getId(), sourceData);
								
							}
							
							
						}
						
						// Recursion continues from the re-keyed node with its newly derived data.
						computeKeysForNodeRuntimeInstance(dummy, sourceData, parentTransaction, idsSet);
						
						
					}
					
				}
				
			}
			
		}
		
		
		
	}
	
		
	
	
	/**
	 * Mirror of the backward pass over outgoing function logic edges: derives each unvisited
	 * target's data, re-keys the target node and recurses from it. Transaction targets behind a
	 * transaction-table transform re-key the routine named by the transform first and are keyed
	 * from their own data model.
	 */
	public void computeForwardsKeysForRuntimeInstance(NodeRuntimeInstance node, 
			DataModel data, 
			Transaction parentTransaction, 
			Set idsSet) {
		
		NodeFunctionLogicEdge[] edges = node.getOutgoingRoutineFunctionEdge();
		
		DataModel targetData;
		String targetKey;
		NodeRuntimeInstance dummy;
		
		
		
		for(int i=0; i<edges.length; i++) {
			
			NodeModelParadigm targetParadigm = edges[i].getTargetNode().getParadigm();

			if(!idsSet.contains(targetParadigm.getNodeType() + "_" + targetParadigm.getId())) {
			
				
				
				
				dummy = null;
				
				String targetType = targetParadigm.getNodeType();
				
				dummy = edges[i].getTargetNode();

				// Null target data skips the edge.
				targetData = routineUnit.getDataForTarget(edges[i], data);
				
				
				
				if(targetData != null) {
					
					
					if(targetType.equals("TransactionParadigm")) {
						
						NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getParadigmId());
						Function f = edge.getFunction();
						if(f instanceof TransactionTableModelTransformFunction) {
							Transaction t = (Transaction) dummy;
							// Makes sure the transaction has a model without updating its data.
							this.updateTransactionModel(t, false);
							TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
							String targetRoutineParadigmId = func.getTargetRoutineParadigmId();
							if(targetRoutineParadigmId != null) {
								Routine routine = (Routine) dataRepository.
									getNodeRuntimeInstanceByTranAndParadigmId(t, targetRoutineParadigmId);
								if(routine != null) {
									// The inner routine is keyed from the edge data and re-keyed
									// within its transaction only when a key results.
									String tKey = keysUnit.getKeyForRoutine(routine.getParadigm() , targetData, sessionConfigRep);
									if(tKey != null) {
										this.updateDummyKeys(t, routine, targetData, tKey);
										computeKeysForNodeRuntimeInstance(routine, targetData, t, idsSet);
									}
								}
							}
							// The transaction is keyed from its own data model from here on.
							targetData = t.getDataModel();
						}
					}
					
					
					String dummyType = dummy.getNodeType();
					
					targetKey = keysUnit.getKeyForRoutine(dummy.getParadigm(), 
							targetData, 
							sessionConfigRep);
					
					// A null key leaves the target and everything past it unchanged.
					if(targetKey != null) {
	
						Routine oldRoutine;
						Transaction oldTransaction;
						
						
						if(dummyType.equals("Routine")) {
							
							oldRoutine = (keysUnit.getKeyHandler() == null) ? 
									routineUnit.getDummyRoutine(targetKey, parentTransaction.getTransactionParadigm()) : 
									routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(targetKey), parentTransaction.getTransactionParadigm());
		
						} else if(dummyType.equals("Transaction")) {
	
							oldTransaction = (keysUnit.getKeyHandler() == null) ?
									getDummyTransaction(targetKey, parentTransaction.getTransactionParadigm()) : 
									getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(targetKey), parentTransaction.getTransactionParadigm());
		
						}
	
						// Old registrations are removed for every key the node holds before the
						// new key is set.
						if(dummy.getKey() != null) {
							
							String[] keys = dummy.getKeys();
							
							if(keys != null) {
								
								for(int j=0; j<keys.length; j++) {
									
									if(dummyType.equals("Routine")) {
									
										dataRepository.getRoutineHandler().removeDummyRoutine(keys[j], 
													parentTransaction.getTransactionParadigmID(), 
													dummy);
										
									} else if(dummyType.equals("Transaction")) {
	
										dataRepository.getTransactionHandler().removeDummyTransaction(keys[j], 
												parentTransaction.getTransactionParadigmID(), 
												dummy);
										
									}
									
								}
							
							}
							
						}
						
						// Re-registration under the new key follows.
						dummy.setKey(targetKey);
						
						if(dummyType.equals("Routine")) {
							
							dataRepository.getRoutineHandler().setDummyRoutineKey((DummyRoutine) dummy);
							
						} else if(dummyType.equals("Transaction")) {
							
							dataRepository.getTransactionHandler().setDummyTransactionKey((DummyTransaction) dummy);
							
						}
		
						
						// Sub-transactions with a model receive the target's data under its
						// paradigm id.
						if(parentTransaction.isSubTransaction() && parentTransaction.getTransactionModel() != null) {
							
							DataModel transactionModel = parentTransaction.getTransactionModel().getDataModel();
							
							if(transactionModel != null && transactionModel instanceof DefaultTransactionDataModel) {
								
								DefaultTransactionDataModel m = (DefaultTransactionDataModel) transactionModel;
								
								m.addRoutineNode(dummy.getParadigm().getId(), targetData);
								
							}
							
						}
						
						
						// Continues the forward pass from the re-keyed node.
						computeKeysForNodeRuntimeInstance(dummy, targetData, parentTransaction, idsSet);
						
						
					}
					
				}
				
			}
			
		}
		
		
		
	}
	
	
	/**
	 * Moves a node from its old keys to targetKey in the key space of parentTransaction's
	 * paradigm, with the same steps the key passes use inline, except that sub-transaction data is
	 * added before re-registration here. A null key returns without any change.
	 */
	protected void updateDummyKeys(Transaction parentTransaction, NodeRuntimeInstance dummy, DataModel targetData, String targetKey) {
		
		String dummyType = dummy.getNodeType();


		if(targetKey == null) return;
			
		Routine oldRoutine;
		Transaction oldTransaction;
		
		if(dummyType.equals("Routine")) {
			
			oldRoutine = (keysUnit.getKeyHandler() == null) ? 
					routineUnit.getDummyRoutine(targetKey, parentTransaction.getTransactionParadigm()) : 
							routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(targetKey), parentTransaction.getTransactionParadigm());

		} else if(dummyType.equals("Transaction")) {
	
			oldTransaction = (keysUnit.getKeyHandler() == null) ?
					getDummyTransaction(targetKey, parentTransaction.getTransactionParadigm()) : 
						getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(targetKey), parentTransaction.getTransactionParadigm());

		}
			
		// Every old key is removed before the node takes its new one.
		if(dummy.getKey() != null) {
			
			String[] keys = dummy.getKeys();
			
			if(keys != null) {
				
				for(int j=0; j<keys.length; j++) {
					
					if(dummyType.equals("Routine")) {
					
						dataRepository.getRoutineHandler().removeDummyRoutine(keys[j], 
								parentTransaction.getTransactionParadigmID(), 
								dummy);
						
					} else if(dummyType.equals("Transaction")) {

						dataRepository.getTransactionHandler().removeDummyTransaction(keys[j], 
								parentTransaction.getTransactionParadigmID(), 
								dummy);
						
					}
					
				}
				
			}
				
		}
			
		dummy.setKey(targetKey);
		
		// The data is stored in the parent sub-transaction's model under the node's paradigm id.
		if(parentTransaction.isSubTransaction() && parentTransaction.getTransactionModel() != null) {
			
			DataModel transactionModel = parentTransaction.getTransactionModel().getDataModel();
			
			if(transactionModel != null && transactionModel instanceof DefaultTransactionDataModel) {
				
				DefaultTransactionDataModel m = (DefaultTransactionDataModel) transactionModel;
				
				m.addRoutineNode(dummy.getParadigm().getId(), targetData);
				
			}
			
			
		}
		
		
		// Registration happens last, once the node carries its new key.
		if(dummyType.equals("Routine")) {
			
			dataRepository.getRoutineHandler().setDummyRoutineKey((DummyRoutine) dummy);
			
		} else if(dummyType.equals("Transaction")) {
			
			dataRepository.getTransactionHandler().setDummyTransactionKey((DummyTransaction) dummy);
			
		}
		
		
	}
	

	/**
	 * Removes only the node's immediate parent transaction.
	 */
	public void removeOldTransaction(NodeRuntimeInstance oldNode) {
		
		removeOldTransaction(oldNode, false);
		
	}
	
	/**
	 * Passes the node's parent transaction, or with the flag its topmost ancestor, to the cleaner;
	 * a null node or a node with no parent changes nothing.
	 */
	public void removeOldTransaction(NodeRuntimeInstance oldNode, boolean removeTopTransaction) {
		
		if(oldNode != null) {
			
			Transaction oldTran = oldNode.getParentTransaction();
			
			if(oldTran != null) {
				
				if(removeTopTransaction) {
					
					oldTran = getTopTransaction(oldTran);
					
				}
				
				cleaner.removeOldTransaction(oldTran);
				
			}
			
		}
		
		
	}
	
	/**
	 * Climbs parent links to the root. Example: routine in S, S under T, T with no parent, so S
	 * gives T; null gives null.
	 */
	public Transaction getTopTransaction(Transaction tran) {
		
		if(tran == null) return null;
		
		if(tran.getParentTransaction() == null) return tran;
			
		return getTopTransaction(tran.getParentTransaction());
			
	}
	
	public boolean isComputeKeys() {
		return computeKeys;
	}

	public void setComputeKeys(boolean computeKeys) {
		this.computeKeys = computeKeys;
	}
	

	/**
	 * 
	 * @return non-empty routines
	 */
	public Routine[] getAllRealRoutinesFromTransaction(Transaction tran) {
		
		// Keeps routines with a non-null id and then appends the transaction's unused routines;
		// the unused ones are appended only when the repository returned an array.
		ArrayList result = new ArrayList();
		
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(tran);
		
		if(routinesArr != null) {
			
			
			for(int i=0; i<routinesArr.length; i++) {
				
				if(routinesArr[i] != null && routinesArr[i].getId() != null) {
					
					result.add(routinesArr[i]);
					
				}
				
			}
			
			result.addAll(tran.getUnusedRoutines());
			
		}
		
		
		return (Routine[]) result.toArray(new Routine[result.size()]);
		
	}
	
	/**
	 * 
	 * @return non-empty transactions
	 */
	public Transaction[] getAllRealTransactionsFromParentTransaction(Transaction tran) {

		// Keeps child transactions with a non-null id, then appends the unused ones, again only
		// when the repository returned an array.
		ArrayList result = new ArrayList();

		Transaction[] tranArr = dataRepository.getTransactionsForParentTransaction(tran);
		
		if(tranArr != null) {
			
			
			for(int i=0; i<tranArr.length; i++) {
				
				if(tranArr[i] != null && tranArr[i].getId() != null) {
					
					result.add(tranArr[i]);
					
				}
				
			}
			
			result.addAll(tran.getUnusedTransactions());

		}
		
		
		return (Transaction[]) result.toArray(new Transaction[result.size()]);
		
		
	}
	
	
	/**
	 * True when both the transaction paradigm and the routine paradigm are openers, or whenever
	 * the parent paradigm is a sub-transaction. Example: opener transaction with a non-opener
	 * routine under a sub-transaction parent gives true.
	 */
	public boolean isTransactionShouldOpenTransaction(TransactionParadigm transactionParadigm, 
			TransactionParadigm parentTransactionParadigm, 
			RoutineParadigm routineParadigm) {
		
		return (transactionParadigm.isTransactionOpener() && routineParadigm.isTransactionOpener()) ||
		 	   parentTransactionParadigm.isSubTransaction();
		
	}
	
	
	/**
	 * Creates the transaction's model and its data model on first use, binding the data model to
	 * the transaction; an existing model must be a DefaultTransactionModel. The data is refreshed
	 * only when updateDataModel is true, and an exception from that refresh is printed and
	 * swallowed, so callers cannot see the failure.
	 */
	public void updateTransactionModel(Transaction tran, boolean updateDataModel) {
		
		
		if(writeToConsole) {
			System.out.println("start updating transaction model for transaction " + tran);
		}
	
		DefaultTransactionModel transactionModel = (DefaultTransactionModel) tran.getTransactionModel();
		DefaultTransactionDataModel dataModel = null;
		
		if(transactionModel == null) {
		
			transactionModel = new DefaultTransactionModel(); 
			
			dataModel = new DefaultTransactionDataModel(dataRepository, sessionConfigRep, routineUnit, keysUnit);

			dataModel.setTransaction(tran);
			
			transactionModel.setDataModel(dataModel);

			tran.setTransactionModel(transactionModel);
			
		} else {
			
			dataModel = (DefaultTransactionDataModel) transactionModel.getDataModel();
			
		}
		
		if(updateDataModel) {

			try {
			
				dataModel.update();
			
			} catch(Exception e) {
				
				System.out.println("Failed to update model for transaction " + tran);
				
			}
			
		}
		
		if(writeToConsole) {
			System.out.println("finished updating transaction model for transaction " + tran);
		}
		

	}
	
	public Transaction getDummyTransaction(String transactionKey, TransactionParadigm tranParadigm) {
		
		// A null paradigm is passed on as a null paradigm id.
		return getDummyTransaction(transactionKey, (tranParadigm == null ? null : tranParadigm.getId()));
		
	}

	public Transaction getDummyTransaction(String[] transactionKeys, TransactionParadigm tranParadigm) {
		
		return getDummyTransaction(transactionKeys, (tranParadigm == null ? null : tranParadigm.getId()));
		
	}

	
	public Transaction getDummyTransaction(String transactionKey, String tranParadigmId) {
		
		// A null key returns null without asking the handler.
		if(transactionKey == null) return null;
		
		return dataRepository.getTransactionHandler().getTransactionByKey(transactionKey, tranParadigmId);
		
	}

	
	/**
	 * Tries each key in array order and returns the first transaction found; a null array, an
	 * empty array or no match gives null.
	 */
	public Transaction getDummyTransaction(String[] transactionKeys, String tranParadigmId) {
		
		if(transactionKeys == null) return null;
		
		Transaction result = null;
		
		for(int i=0; i<transactionKeys.length; i++) {
		
			result = getDummyTransaction(transactionKeys[i], tranParadigmId);
			
			if(result != null) {
				
				return result;
				
			}
			
		}
		
		
		return result;
		
	}
	
	
	/**
	 * Finds a transaction by a routine's key: the key is rewritten by the key handler for the
	 * transaction paradigm and looked up in the key space of one parent paradigm. That parent is
	 * the first id from a HashSet, whose iteration order is unspecified, so with several parents
	 * the choice is arbitrary. Returns null for an unknown paradigm, no parents or no rewritten
	 * key; a key handler must be present.
	 */
	public Transaction getTransactionByRoutineKey(String routineKey, String routineParadigmId, String transactionParadigmId) {
		
		String parentTransactionParadigmId = null;
		
		TransactionParadigm tranParadigm = configRep.getTransactionParadigmById(transactionParadigmId);
		
		if(tranParadigm != null) {
		
			HashSet parentTransactions = tranParadigm.getParentTransactions();
			
			if(parentTransactions != null) {
				
				Iterator it = parentTransactions.iterator();
				
				if(it.hasNext()) {
					
					parentTransactionParadigmId = (String) it.next();
					
				}
				
			}

			if(parentTransactionParadigmId == null) return null;
			
			String key = keysUnit.getKeyHandler().updateKey(routineKey, routineParadigmId, transactionParadigmId);

			if(key != null) {
			
				return dataRepository.getTransactionHandler().getTransactionByKey(key, parentTransactionParadigmId);
				
			}
			
		}
		
		return null;
		
	}
	
	
}
