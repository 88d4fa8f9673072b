/*
 * Persists a tree of transaction wrappers to a database through the repository's transaction,
 * routine and edge handlers. writeTransaction opens a database media when none is held, runs the
 * recursive writeTransaction0, and closes only a media it opened itself. The recursion writes each
 * transaction record as it goes, but it only gathers routines and edges into lists shared by the
 * whole tree. The root call, flagged by writeSubTree, sorts the gathered routines with
 * RoutineComparator and writes them, writes the edges, and then disposes routines and
 * transactions.
 */
package zalmerio.logic.brain.repository.writers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.db.EdgeDBHandler;
import zalmerio.logic.brain.repository.db.RoutineDBHandler;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.util.LogicMediaManager;

public class DBTransactionWriter extends AbstractTransactionWriter {

	Logger log = Logger.getLogger(DBTransactionWriter.class);
	/**
	 * Used with Arrays.sort on Routine arrays so routines are written by creation time, then
	 * numeric id.
	 */
	public Comparator routineComp = new RoutineComparator();

	/**
	 * Reused if already set when writeTransaction starts, and left open in that case; a media
	 * opened by writeTransaction is closed and cleared in its finally block.
	 */
	protected DBMedia db = null;

	/**
	 * The casts throw ClassCastException if the repository holds handlers of another type.
	 */
	protected TransactionDBHandler getDBTransactionHandler() {
		return (TransactionDBHandler) rep.getTransactionHandler();
	}
	
	protected RoutineDBHandler getDBRoutineHandler() {
		return (RoutineDBHandler) rep.getRoutineHandler();
	}
	
	protected EdgeDBHandler getDBEdgeHandler() {
		return (EdgeDBHandler) rep.getEdgeHandler();
	}
	
	/**
	 * Returns without writing when no repository is set. dbCreated keeps the finally block from
	 * closing a media this call did not open.
	 */
	public void writeTransaction(TransactionWrapper tranWrapper) {
		
		if (rep == null) {
			return;
		}
		
		boolean dbCreated = false;
		try {
			if (db == null) {
				db = LogicMediaManager.getInstance().createNewMedia(rep.getDBAccount(), Thread.currentThread());
				if (db != null) {
					dbCreated = true;
				}
			}
			
			if (db == null) {
				log.error("No db media was connected for " + ( (rep != null && rep.getDBAccount() != null ? rep.getDBAccount().getAccountName() : "null" ) ) );
				return;
			}
			
			// The root writes routines and edges only when the routine handler reports offline.
			// Otherwise transactions are written, routines and edges are only collected, and
			// nothing is disposed.
			boolean writeSubTree = rep.getRoutineHandler().isOffline();
			// These three fresh lists collect routines, unused routines and edges across the whole
			// recursion.
			writeTransaction0(tranWrapper, db, writeSubTree, new ArrayList(), new ArrayList(), new ArrayList());	
		} finally {
			if (db != null && dbCreated) {
				LogicMediaManager.getInstance().closeMedia(db);
				db = null;
			}
		}
		
	}
 
	/**
	 * Writes this transaction, then recurses depth first into the child wrappers with writeSubTree
	 * false so that they only append to the shared lists. Example: a root with children A and B
	 * writes the records of root, A and B, and then the root alone writes the routines gathered
	 * from all three.
	 */
	public void writeTransaction0(TransactionWrapper tranWrapper, DBMedia db, boolean writeSubTree, ArrayList routines, ArrayList unusedRoutines, ArrayList edges) {
		writeTransaction(db, tranWrapper.getTran());
		HashMap transMap = tranWrapper.getTransactionWrappers();
		Iterator iter = transMap.values().iterator();
		while (iter.hasNext()) {
			TransactionWrapper wrapper = (TransactionWrapper) iter.next();			
			
			// child transactions only collect their routines and edges; the root writes them
			writeTransaction0(wrapper, db, false, routines, unusedRoutines, edges);
		}
		
		HashMap routineMap = tranWrapper.getRoutines();
		// With local ids, unused routines join the same list and everything goes out in one sorted
		// batch through writeRoutines. Otherwise unused routines go into a separate list and each
		// routine is written one by one.
		if (rep.getRoutineHandler().isLocalId()) {
			Iterator iter1 = routineMap.values().iterator();
			while (iter1.hasNext()) {
				Routine routine = (Routine) iter1.next();
				
				// Routines without an id are not collected.
				if (routine.getId() != null) {
					routines.add(routine);
				}
				
			}
			
			List unusedRoutinesList = tranWrapper.getTran().getUnusedRoutines();
			// Unlike mapped routines, unused ones are added here regardless of id.
			routines.addAll(unusedRoutinesList);
			if (routines.size() > 0 && writeSubTree) {
				Routine[] routinesArr = (Routine[]) routines.toArray(new Routine[routines.size()]);
				Arrays.sort(routinesArr, routineComp);
				writeRoutines(db, routinesArr);
			}
			
		} else {
			
			Iterator iter1 = routineMap.values().iterator();
			while (iter1.hasNext()) {
				Routine routine = (Routine) iter1.next();
				
				if (routine.getId() != null) {
					routines.add(routine);
				}
			}
			
			
			if (routines.size() > 0 && writeSubTree) {
				Routine[] routinesArr = (Routine[]) routines.toArray(new Routine[routines.size()]);
				Arrays.sort(routinesArr, routineComp);
				// Each routine is written with all of its statuses.
				for (int i = 0; i < routinesArr.length; i++) {
					writeRoutine(db, routinesArr[i]);
				}
			}
			
			List unusedRoutinesList = tranWrapper.getTran().getUnusedRoutines();
			
			for (int i=0; i<unusedRoutinesList.size(); i++) {
				Routine routine = (Routine) unusedRoutinesList.get(i);
				
				if (routine.getId() != null) {
					unusedRoutines.add(routine);
				}
			}
			
			// Unused routines are written as bare records, without statuses.
			if (unusedRoutines.size() > 0 && writeSubTree) {
				Routine[] routinesArr = (Routine[]) unusedRoutines.toArray(new Routine[unusedRoutines.size()]);
				Arrays.sort(routinesArr, routineComp);
				for (int i = 0; i < routinesArr.length; i++) {
					writeUnusedRoutine(db, routinesArr[i]);
				}
			}
			
		}
		
		// Every edge is collected. At the root, an InnerLogicEdge is written with its statuses and
		// a StartLogicEdge as the edge alone; other NodeLogicEdge kinds are not written. Each
		// written edge is disposed right after.
		HashMap edgesMap = tranWrapper.getEdges();
		Iterator iter1 = edgesMap.values().iterator();
		while (iter1.hasNext()) {
			NodeLogicEdge edge = (NodeLogicEdge) iter1.next();
			edges.add(edge);
		}
		
		if (edges.size() > 0 && writeSubTree) {
			for (int i = 0; i < edges.size(); i++) {
				NodeLogicEdge edge = (NodeLogicEdge) edges.get(i);
				
				if (edge instanceof InnerLogicEdge) {
					writeEdge(db, (InnerLogicEdge) edge);
				} else if (edge instanceof StartLogicEdge) {
					writeEdge(db, (StartLogicEdge) edge);
				}
				
			}
		}

		// After writing, the root disposes the collected routines, the transactions of its direct
		// child wrappers and its own transaction.
		if (writeSubTree) {
			for (int i=0; i<routines.size(); i++) {
				Routine routine = (Routine) routines.get(i);
				routine.dispose();
			}
			transMap = tranWrapper.getTransactionWrappers();			
			iter = transMap.values().iterator();
			while (iter.hasNext()) {
				TransactionWrapper wrapper = (TransactionWrapper) iter.next();
				wrapper.getTran().dispose();
			}
			tranWrapper.getTran().dispose();
		}
	}

	/**
	 * Closes and clears any media still held, through the media manager.
	 */
	public void dispose() {
		if (db != null) {
			LogicMediaManager.getInstance().closeMedia(db);
			db = null;
		}
	}

	/**
	 * At garbage collection, closes a media that is still held, calling close on it directly.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if (db != null) {
			db.close();
		}
	}

	/**
	 * isCreated chooses update over insert. Then every status in the map is written under its type
	 * key, with true passed to the handler.
	 */
	protected void writeTransaction(DBMedia db, Transaction tran) {
		if (tran.isCreated()) {
			getDBTransactionHandler().updateTransactionFull(tran, db);
		} else {
			getDBTransactionHandler().createNewTransactionFull(tran, db);
		}

		HashMap map = tran.getStatusMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String type = (String) iter.next();
			TransactionStatus status = (TransactionStatus) map.get(type);
			getDBTransactionHandler().createNewTransactionStatus(db, tran, type, status, true);
		}
	}

	/**
	 * Bulk path: first all routine records for the sorted array, then all their statuses.
	 */
	protected void writeRoutines(DBMedia db, Routine[] routines) {
		getDBRoutineHandler().createNewRoutinesFull(routines, db);
		getDBRoutineHandler().createNewRoutinesStatus(routines, db);
	}

	/**
	 * Writes the record with the flag true, then one status per entry in the routine's map.
	 */
	protected void writeRoutine(DBMedia db, Routine routine) {
		if (routine.getId() == null) {
			return;
		}

		getDBRoutineHandler().createNewRoutineFull(routine, db, true);
		HashMap map = routine.getStatusMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String type = (String) iter.next();
			RoutineStatus status = (RoutineStatus) map.get(type);
			getDBRoutineHandler().createNewRoutineStatus(db, routine, type, status);
		}
	}
	
	/**
	 * Writes the record only, with the flag false.
	 */
	protected void writeUnusedRoutine(DBMedia db, Routine routine) {
		if (routine.getId() == null) {
			return;
		}

		getDBRoutineHandler().createNewRoutineFull(routine, db, false);
		
	}
	
	protected void writeEdge(DBMedia db, InnerLogicEdge edge) {
		getDBEdgeHandler().createNewEdge(db, edge, false);
		HashMap map = edge.getStatusMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String type = (String) iter.next();
			LogicEdgeStatus status = (LogicEdgeStatus) map.get(type);
			getDBEdgeHandler().createNewEdgeStatus(db, edge, type, status);
		}
		edge.dispose();
	}
	
	protected void writeEdge(DBMedia db, StartLogicEdge edge) {
		getDBEdgeHandler().createNewEdge(db, edge, false);
		edge.dispose();
	}

	/**
	 * Orders routines by creation time, then by numeric id; nulls sort last.
	 */
	public class RoutineComparator implements Comparator {

		public int compare(Object o1, Object o2) {

			Routine r1 = (Routine) o1;
			Routine r2 = (Routine) o2;

			if (r1 == r2) {
				return 0;
			}

			if (r1 == null) {
				return 1;
			}

			if (r2 == null) {
				return -1;
			}
			
			// Only the sign of the long difference is returned. Example: with equal times, ids
			// "12" and "9" give 12-9=3, so the result is 1. If either id does not parse as a
			// number, the exception is swallowed, diff stays 0 and the two routines compare equal.
			long diff = r1.getCreatedTimeStamp() - r2.getCreatedTimeStamp();
			if (diff == 0) {
				String id1 = r1.getId();
				String id2 = r2.getId();
				if (id1 == id2) {
					return 0;
				}
				
				if (id1 == null) {
					return 1;
				}
				
				if (id2 == null) {
					return -1;
				}
				
				try {
					long l1 = Long.parseLong(id1);
					long l2 = Long.parseLong(id2);
					
					diff = l1 - l2;
				} catch (Exception e) {					
				}
				
			}
			return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
		}
				
	}
	
}
