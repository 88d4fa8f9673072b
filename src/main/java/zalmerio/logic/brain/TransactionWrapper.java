package zalmerio.logic.brain;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.transaction.data.Transaction;

/**
 * 
 * This class manages a specific transaction and its routines and edges.
 * 
 *
 */
public class TransactionWrapper implements Serializable{
	
	/**
	 * Fixed serial version so serialized wrappers stay compatible while the class shape is
	 * unchanged.
	 */
	static final long serialVersionUID = -7809070046350421003L;
	
	/*
	 * The transaction managed by this TransactionWrapper instance.
	 */
	protected Transaction tran;
	
	/*
	 * The routines in the transaction managed by this TransactionWrapper instance.
	 */
	protected HashMap routines = new HashMap();
	
	/*
	 * The edges in the transaction managed by this TransactionWrapper instance.
	 */
	protected HashMap edges = new HashMap();
	
	/*
	 * The transactions to be correlated to this transaction.
	 */
	protected HashMap transactionWrappers = new HashMap();

	/**
	 * Set the transaction which this TransactionWrapper instance manages.
	 * 
	 * @param tran
	 *            Transaction to set.
	 */
	public void setTran(Transaction tran) {
		this.tran = tran;
	}

	/**
	 * Add a routine to be owned by this transaction.
	 * 
	 * @param routine
	 *            routine to be owned by this transaction.
	 */
	public void addRoutine(NodeRuntimeInstance routine) {
		// Routines with equal ids overwrite each other; a null id is accepted by HashMap as one
		// shared key.
		routines.put(routine.getId(), routine);
	}
	
	/**
	 * Add a TransactionWrapper instance to be correlated to this TransactionWrapper instance.
	 * 
	 * @param tranWrapper
	 *            wrapper of the transaction to be correlated to this transaction.
	 */	
	public void addTransactionWrapper(TransactionWrapper tranWrapper) {
		// The wrapper must already hold a transaction, otherwise getTran() is null and this throws
		// NullPointerException.
		transactionWrappers.put(tranWrapper.getTran().getId(), tranWrapper);
	}
	
	/**
	 * Add a edge to be in this transaction.
	 * 
	 * @param edge
	 *            edge to be added to this transaction.
	 */
	public void addEdge(LogicEdge edge) {
		edges.put(edge.getId(), edge);
	}
	
	/**
	 * Get all the edges from the transaction represented by this TransactionWrapper instance.
	 * 
	 * @return All the edges from the transaction represented by this TransactionWrapper instance.
	 */
	public HashMap getEdges() {
		// Returns the live map, not a copy; changes by callers alter this wrapper's contents.
		return edges;
	}

	/**
	 * Set the edges for this transaction
	 * 
	 * @param edges
	 *            edges to be associated with this transaction
	 */
	public void setEdges(HashMap edges) {
		this.edges = edges;
	}

	/**
	 * Get all the routines in this transaction.
	 * 
	 * @return All the routines in this transaction.
	 */
	public HashMap getRoutines() {
		return routines;
	}

	/**
	 * Set the routines for this transaction
	 * 
	 * @param routines
	 *            routines to be associated with this transaction
	 */
	public void setRoutines(HashMap routines) {
		this.routines = routines;
	}

	/**
	 * Get all the transactions associated with this transaction.
	 * 
	 * @return All the transactions associated with this transaction.
	 */
	public HashMap getTransactionWrappers() {
		return transactionWrappers;
	}

	/**
	 * Set the transactions associated for this transaction
	 * 
	 * @param transactions Transactions associated with this transaction
	 */
	public void setTransactionWrappers(HashMap transactions) {
		this.transactionWrappers = transactions;
	}

	/**
	 * Get the transaction that this TransactionWrapper instance manages.
	 * @return The transaction that this TransactionWrapper instance manages.
	 */
	public Transaction getTran() {
		return tran;
	}
}
