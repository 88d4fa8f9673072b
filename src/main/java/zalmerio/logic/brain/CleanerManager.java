/*
 * Removes transactions from the brain's session graph, along with every routine and
 * sub-transaction reachable through their start and inner edges, and publishes a snapshot of each
 * removed tree when a publisher is set. removeTransaction and cleanTransaction first build a
 * TransactionWrapper with prepareTransaction, because the graph walk that follows deletes the
 * edges the snapshot reads. The walk deletes nodes and edges through the repository handlers,
 * drops nodes from the life cycle, and disposes objects only when no publisher will receive the
 * wrapper, or when cleanTransaction is asked not to write. init must run before time-status
 * changes can trigger any removal, and setTranPublisher decides whether snapshots are sent at all.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.timer.LifeCycleMgr;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.rules.AdminRule;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.RuleStatusChangedEvent;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.TopologyStatusLogic;
import zalmerio.logic.transaction.status.TransactionStatusLogic;
import zalmerio.logic.transaction.status.TransactionTimeStatusLogic;
import zalmerio.logic.util.LogicMediaManager;

public class CleanerManager {

	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Created in init and attached to the "TIME" transaction status logic, where it turns
	 * time-status changes into removals.
	 */
	protected TransactionRuleListener transactionCleanerListener;
	
	protected BrainSessionDataRepository dataRep;
	protected LifeCycleMgr lifeCycle = null;
	protected StatusManager statusManager;
	/**
	 * Incremented on every writeTransaction(wrapper) call, whether or not a publisher is set, and
	 * shared by all instances.
	 */
	public static int count = 0;
	
	protected ArrayList transList = new ArrayList();
	
	/**
	 * When null, the removal walk disposes nodes, edges and transactions at once, and
	 * writeTransaction publishes nothing.
	 */
	protected Publisher tranPublisher;
	
	public CleanerManager(BrainSessionDataRepository _dataRep, LifeCycleMgr _lifeCycle, StatusManager _statusManager){
		this.dataRep = _dataRep;
		this.lifeCycle = _lifeCycle;
		this.statusManager = _statusManager;
	}
	
	/**
	 * If the repository has no TIME status logic, no listener is attached and status changes never
	 * remove anything here.
	 */
	public void init(){
		this.transactionCleanerListener = new TransactionRuleListener();
		TransactionStatusLogic logic = this.dataRep.getTransactionStatusLogic(null, "TIME");
		if(logic != null)
			logic.addStatusChangedListener(this.transactionCleanerListener);
	}
	
	public void doClean(Transaction transaction){
		this.doClean(transaction, false);
	}

	/**
	 * A transaction whose type "1" status is closed, or partially closed when aClosePartial is
	 * true, is removed. Any other transaction, including one with a null status, stays in the
	 * graph and is only marked as used if it is still new.
	 */
	public void doClean(Transaction transaction, boolean aClosePartial){
		TransactionStatus status = transaction.getStatusByType("1");
		if(status != null && (status.equals(TopologyStatusLogic.CLOSE_STATUS) || (aClosePartial && status.equals(TopologyStatusLogic.PARTIAL_CLOSE_STATUS)))){
			transaction.setSystemState(1);
			this.removeTransaction(transaction);
		}
		else{
			if(transaction.isNew())
				this.dataRep.getTransactionHandler().setTransactionAsUsed(transaction);
		}
	}

	/**
	 * Removes at most one transaction per call. With a limit of 100 and 101 transactions held, the
	 * oldest of the given paradigm is removed and true is returned. With 100 held, a limit of zero
	 * or less, or no life cycle, nothing is removed. The count covers all transactions, not just
	 * this paradigm's.
	 */
	public boolean optimizeMaxTransactions(TransactionParadigm aTransactionParadigm, int maxOnlineTransactions) {
		// not defined
		if (aTransactionParadigm == null)
			return false;
		
		if(maxOnlineTransactions > 0) {
			int transCount = dataRep.getTransactionHandler().getTransactionsCount();
			if(transCount > maxOnlineTransactions && this.lifeCycle != null){
				Transaction oldTran = this.lifeCycle.getOldestTransaction(aTransactionParadigm);
				if(oldTran != null){
					removeTransaction(oldTran);
					
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The system state is set even when the transaction is no longer in the graph.
	 */
	public void removeOldTransaction(Transaction transaction){
		transaction.setSystemState(1);
		if(dataRep.containsVertex(transaction))
			removeTransaction(transaction);
	}

	/**
	 * Synchronized together with cleanTransaction. The wrapper is built first because
	 * removeTransactionSubTree deletes the edges it reads, and it is published only after the
	 * life-cycle, admin-status and graph removal. A transaction not in the graph is ignored.
	 */
	public synchronized void removeTransaction(Transaction transaction){
		if(dataRep.containsVertex(transaction)){
			TransactionWrapper wrapper = this.prepareTransaction(transaction);
			if(this.lifeCycle != null)
				this.lifeCycle.removeTransaction(transaction, true);
			this.statusManager.doTransactionAdminStatus(transaction, 2, -1L);
			removeTransactionSubTree(transaction);
			
			if(wrapper != null)
				this.writeTransaction(wrapper);
		}
	}
	
	protected void removeTransactionSubTree(Transaction tran){
		this.removeTransactionSubTree(tran, new HashSet(), new HashSet());
	}

	protected void removeTransactionSubTree(Transaction tran, Set routines, Set transactions){
		BrainSessionDataRepository rep = this.dataRep;
		// With a publisher set, nothing is disposed here, because the wrapper built by
		// removeTransaction still holds these objects when it is published.
		boolean doDispose = tranPublisher == null;
		// A media is opened for the current thread only while the transaction handler is online
		// and is closed at the end of this call. Each nested call for a sub-transaction opens its
		// own.
		DBMedia db = rep.getTransactionHandler().isOffline() ? null : LogicMediaManager.getInstance().createNewMedia(this.dataRep.getDBAccount(), Thread.currentThread());
		
		// The two sets are shared by the whole recursive walk, so each routine and sub-transaction
		// is handled once even where edges meet again. Null sets start a fresh walk.
		if(routines == null){
			routines = new HashSet();
		}
		
		if(transactions == null)
			transactions = new HashSet();
	
		// A sub-transaction reached from a routine tree is already in transactions and was
		// deleted there, by its own kind.
		if(!transactions.contains(tran))
			rep.getTransactionHandler().deleteTransaction(tran);
		List list = rep.outgoingEdgesOf(tran);
		NodeLogicEdge nodeEdge = null;

		// Edges are walked from last to first. Only start edges lead into the routine tree, and
		// each is removed from the graph and deleted before its target subtree is removed.
		for(int i = list.size(); --i >= 0 ; ){
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof StartLogicEdge){
				StartLogicEdge edge = (StartLogicEdge)list.get(i);
				NodeRuntimeInstance node = edge.getTargetNode();
				rep.removeEdge(edge);
				rep.getEdgeHandler().deleteEdge(edge);
				this.removeRoutineSubTree(node, rep, routines, transactions, doDispose);
				if(doDispose)
					edge.dispose();
			}
		}
		// The vertex goes only after all its start edges are gone.
		rep.removeVertex(tran);
		if(doDispose)
			tran.dispose();
	
		if(db != null)
			LogicMediaManager.getInstance().closeMedia(db);
	}
	
	/**
	 * Visits each routine or transaction once per walk. The order is: incoming inner edges
	 * (sources), the node's own deletion through its handler, outgoing inner edges (targets),
	 * life-cycle removal, then vertex removal. A sub-transaction hands off to
	 * removeTransactionSubTree, which removes and disposes it and its own routine tree with the
	 * same sets.
	 */
	protected void removeRoutineSubTree(NodeRuntimeInstance node, BrainSessionDataRepository rep, Set routines, Set transactions, boolean doDispose){
		if(node == null)
			return;
		
		// Nodes of any other type are not recorded in the sets, so another edge can reach them
		// again.
		String nodeType = node.getNodeType();
		if(nodeType.equals("Routine")){
			if(routines.contains(node))
				return;
			routines.add(node);
		}
		else if(nodeType.equals("Transaction")){
			if(transactions.contains(node))
				return;
			transactions.add(node);
		}
		
		List list = rep.incomingEdgesOf(node);
		LogicEdge nodeEdge = null;
		if(list != null && list.size() > 0){
			for(int i = list.size(); --i >= 0;){
				
				// Recursive removal can shrink the list; this guard skips indexes that now lie
				// past its end.
				if(i >= list.size())
					continue;
				
				nodeEdge = (LogicEdge)list.get(i);
				if(nodeEdge instanceof InnerLogicEdge){
					InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
					rep.removeEdge(edge);
					rep.getEdgeHandler().deleteEdge(edge);
					this.removeRoutineSubTree(edge.getSourceNode(), rep, routines, transactions, doDispose);
					if(doDispose)
						edge.dispose();
				}
			}
		}
		// Dummy nodes go through the dummy-specific handler methods, with casts that match their
		// type.
		if(nodeType.equals("Routine")){
			if(node.isDummy())
				rep.getRoutineHandler().deleteDummyRoutine((DummyRoutine)node);
			else
				rep.getRoutineHandler().deleteRoutine((Routine)node);
		}
		else if(nodeType.equals("Transaction")){
			if(node.isDummy())
				rep.getTransactionHandler().deleteDummyTransaction((DummyTransaction)node, rep);
			else
				rep.getTransactionHandler().deleteTransaction((Transaction)node);
		}
		
		list = rep.outgoingEdgesOf(node);
		for(int i = list.size(); --i >= 0;){
			
			if(i >= list.size())
				continue;
			
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof InnerLogicEdge){
				InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
				// Inner edges without a target are left in the graph.
				if(edge.getTargetNode() == null)
					continue;
				rep.removeEdge(edge);
				rep.getEdgeHandler().deleteEdge(edge);
				this.removeRoutineSubTree(edge.getTargetNode(), rep, routines, transactions, doDispose);
				if(doDispose)
					edge.dispose();
			}
		}
		if(this.lifeCycle != null)
			this.lifeCycle.removeNode(node);
		// Transactions are disposed by removeTransactionSubTree below, not here.
		if(doDispose && !nodeType.equals("Transaction"))
			node.dispose();
		
		if(nodeType.equals("Transaction"))
			this.removeTransactionSubTree((Transaction) node, routines, transactions);
		else
			rep.removeVertex(node);
	}
	
	public synchronized void cleanTransaction(Transaction transaction){
		this.cleanTransaction(transaction, true);
	}
	
	/**
	 * Only drops the transaction from the life cycle; the graph is left untouched.
	 */
	public synchronized void cleanTransactionLifeCycle(Transaction transaction){
		if(this.lifeCycle != null)
			this.lifeCycle.removeTransaction(transaction, true);
	}
	
	/**
	 * Does nothing when the transaction is not in the graph.
	 */
	public synchronized void cleanTransaction(Transaction transaction, boolean writeTransaction){
		if(dataRep.containsVertex(transaction))
			cleanTransactionSubTree(transaction, writeTransaction);
	}
	
	/**
	 * Works like removeTransactionSubTree, with these differences: it sets system state 5, skips
	 * the life-cycle and admin-status steps for the transaction itself, and disposes objects
	 * whenever writeTransaction is false, even with a publisher set. The wrapper is built before
	 * any edge is removed.
	 */
	protected void cleanTransactionSubTree(Transaction tran, boolean writeTransaction){
		TransactionWrapper wrapper = this.prepareTransaction(tran);
		boolean doDispose = this.tranPublisher == null || !writeTransaction;
		BrainSessionDataRepository rep = this.dataRep;
		tran.setSystemState(5);
		rep.getTransactionHandler().deleteTransaction(tran);
		List list = rep.outgoingEdgesOf(tran);
		NodeLogicEdge nodeEdge = null;
		Set routines = new HashSet();
		Set transactions = new HashSet();
		for(int i = list.size(); --i >= 0 ; ){
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof StartLogicEdge){
				StartLogicEdge edge = (StartLogicEdge)nodeEdge;
				NodeRuntimeInstance node = edge.getTargetNode();
				rep.removeEdge(edge);
				rep.getEdgeHandler().deleteEdge(edge);
				this.removeRoutineSubTree(node, rep, routines, transactions, doDispose);
			}
		}
		rep.removeVertex(tran);
		if(doDispose)
			tran.dispose();
		// Sub-transactions are not published alone; prepareTransaction carries them as nested
		// wrappers of their parent.
		if(!tran.isSubTransaction() && wrapper != null && writeTransaction)
			this.writeTransaction(wrapper);
	}
	
	/**
	 * Removes a transaction paradigm, and the paradigm nodes reached through its start edges, from
	 * the shared configuration repository. Each edge is dropped from the repository's map and from
	 * the graph before its target subtree is cleaned.
	 */
	protected void cleanTransactionParadigm(TransactionParadigm tran, boolean writeTransaction){
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		rep.removeTransactionParadigm(tran);
		
		List list = rep.outgoingEdgesOf(tran);
		NodesEdgeParadigm logicEdge = null;
		for(int i = list.size(); --i >= 0; ){
			logicEdge = (NodesEdgeParadigm)list.get(i);
			if(logicEdge instanceof StartEdgeParadigm){
				StartEdgeParadigm edge = (StartEdgeParadigm)logicEdge;
				NodeModelParadigm node = edge.getTargetParadigm();
				rep.removeEdgeFromMap(edge);
				rep.removeEdge(edge);
				this.cleanSubTree(node, rep, writeTransaction);
			}
		}
		rep.removeVertex(tran);
	}
	
	/**
	 * Removes the paradigm node from the repository first, follows outgoing inner edges depth
	 * first, and removes the vertex last.
	 */
	protected void cleanSubTree(NodeModelParadigm node, BrainConfigurationRepository rep, boolean writeTransaction){
		rep.removeNodeModelParadigm(node);
		List list = rep.outgoingEdgesOf(node);
		NodesEdgeParadigm logicEdge = null;
		for(int i = list.size(); --i >= 0; ){
			logicEdge = (NodesEdgeParadigm)list.get(i);
			if(logicEdge instanceof InnerEdgeParadigm){
				InnerEdgeParadigm edge = (InnerEdgeParadigm)logicEdge;
				rep.removeEdgeFromMap(edge);
				rep.removeEdge(edge);
				cleanSubTree(edge.getTargetParadigm(), rep, writeTransaction);
			}
		}
		rep.removeVertex(node);
	}
	
	/**
	 * Ignores any event caused by an AdminRule. A change to FAILED sets system state 3 and removes
	 * the transaction. A change from FAILED to SUCCESS sets state 1 and removes it. Every other
	 * change leaves the transaction in place. The event's context source is cast to Transaction.
	 */
	class TransactionRuleListener implements StatusChangedListener{
	
		public void statusChanged(StatusChangedEvent event) {
			if(event instanceof RuleStatusChangedEvent){
				RuleEvent cause = ((RuleStatusChangedEvent)event).getRuleEventCause();
				if(cause != null && cause.getResult() != null && cause.getResult().getSource()!= null){
					if(cause.getResult().getSource() instanceof AdminRule)
						return;
				}
			}

			if(TransactionTimeStatusLogic.FAILED_STATUS.equals(event.getNewStatus())){
				Transaction tran = (Transaction)event.getContextSource();
				tran.setSystemState(3);
				removeTransaction(tran);
			}
			else if(TransactionTimeStatusLogic.SUCCESS_STATUS.equals(event.getNewStatus()) && TransactionTimeStatusLogic.FAILED_STATUS.equals(event.getOldStatus())){
				Transaction tran = (Transaction)event.getContextSource();
				tran.setSystemState(1);
				removeTransaction(tran);
			}			
		}
	}
	
	/**
	 * Publishes every non-dummy top-level transaction still held. A failure is logged and the loop
	 * moves on to the next one. With no publisher set, the method does nothing.
	 */
	public void doFinished(){
		if(this.tranPublisher != null){
			Transaction[] transactions = this.dataRep.getTransactionHandler().getAllTransactions();
			for (int i = 0; i < transactions.length; i++) {
				if(!transactions[i].isDummy() && !transactions[i].isSubTransaction()){
					try {
						this.writeTransaction(transactions[i]);
					} catch (Exception e) {
						this.log.error("Failed to doFinished on transaction " + transactions[i], e);
					}
				}
			}
		}
	}
	
	/**
	 * A transaction with a parent is skipped; only top-level transactions build and send a wrapper
	 * here.
	 */
	protected void writeTransaction(Transaction tran){
		if(tran.getParentTransaction() != null)
			return;
		TransactionWrapper wrapper = this.prepareTransaction(tran);
		if(wrapper != null)
			this.writeTransaction(wrapper);
	}
	
	/**
	 * Wraps the snapshot in a CommunicationMessage for the publisher; the count rises even when
	 * nothing is sent.
	 */
	protected void writeTransaction(TransactionWrapper wrapper){
		count ++;
		if(tranPublisher != null) {
			tranPublisher.publish((new CommunicationMessage(1, wrapper)));
		}
	}
	
	/**
	 * Publishes a wrapper holding only the transaction, with no edges or routines, and leaves the
	 * graph unchanged. Sub-transactions are ignored.
	 */
	public void deleteTransactionOnly(Transaction tran){
		if(tran.isSubTransaction())
			return;
		TransactionWrapper wrapper = new TransactionWrapper();
		wrapper.setTran(tran);
		if(wrapper != null)
			this.writeTransaction(wrapper);
	}
	
	/**
	 * Snapshots the transaction's tree without changing the graph: each start edge is added, then
	 * its target subtree. The visited sets are local to this call, so a nested wrapper for a
	 * sub-transaction is built with fresh sets.
	 */
	protected TransactionWrapper prepareTransaction(Transaction tran){
		TransactionWrapper wrapper = new TransactionWrapper();
		wrapper.setTran(tran);
		BrainSessionDataRepository rep = this.dataRep;
		List list = rep.outgoingEdgesOf(tran);
		NodeLogicEdge nodeEdge = null;
		Set routines = new HashSet();
		Set transactions = new HashSet();
		for(int i = list.size(); --i >= 0 ; ){
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof StartLogicEdge){
				StartLogicEdge edge = (StartLogicEdge)list.get(i);
				NodeRuntimeInstance node = edge.getTargetNode();
				wrapper.addEdge(edge);
				
				// The target routine or sub-transaction is added by prepareTransactionSubTree, which
				// returns early on a null target.
				this.prepareTransactionSubTree(wrapper, node, rep, routines, transactions);
			}
		}
		return wrapper;
	}
	
	/**
	 * Follows the same visiting order as removeRoutineSubTree but only records. Routines are added
	 * to the wrapper directly. A non-dummy sub-transaction becomes a nested wrapper; a dummy one
	 * is not added, but its edges are still followed. Every inner edge met, incoming or outgoing,
	 * is added before its far end is visited.
	 */
	protected void prepareTransactionSubTree(TransactionWrapper wrapper, NodeRuntimeInstance node, BrainSessionDataRepository rep, Set routines, Set transactions){
		if(node == null)
			return;
		
		String nodeType = node.getNodeType();
		if(nodeType.equals("Routine")){
			if(routines.contains(node))
				return;
			routines.add(node);
			wrapper.addRoutine(node);
		}
		else if(nodeType.equals("Transaction")){
			if(transactions.contains(node))
				return;
			transactions.add(node);
			if(!node.isDummy()){
				wrapper.addTransactionWrapper(this.prepareTransaction((Transaction) node));
			}
		}
		
		LogicEdge nodeEdge = null;
		List list = rep.incomingEdgesOf(node);
		if(list != null && list.size() > 0){
			for(int i = list.size(); --i >= 0;){
				if(i >= list.size())
					continue;
				nodeEdge = (LogicEdge)list.get(i);
				if(nodeEdge instanceof InnerLogicEdge){
					InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
					wrapper.addEdge(edge);
					this.prepareTransactionSubTree(wrapper, edge.getSourceNode(), rep, routines, transactions);
				}
			}
		}
		
		list = rep.outgoingEdgesOf(node);
		for(int i = list.size(); --i >= 0;){
			if(i >= list.size())
				continue;
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof InnerLogicEdge){
				InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
				if(edge.getTargetNode() == null)
					continue;
				wrapper.addEdge(edge);
				this.prepareTransactionSubTree(wrapper, edge.getTargetNode(), rep, routines, transactions);
			}
		}
	}

	public Publisher getTranPublisher() {
		return tranPublisher;
	}
	public void setTranPublisher(Publisher tranPublisher) {
		this.tranPublisher = tranPublisher;
	}
}
