/*
 * Loads the edges recorded for one transaction from the database and turns each row into an edge
 * object linked to routine and transaction nodes taken from maps the caller supplies. Each loader
 * runs a runtime query first and a history query only when the runtime one added nothing. When a
 * referenced node is not in the maps, a dummy node is built from the edge's paradigm and stored in
 * the caller's routine map under "transactionId_paradigmId", so later rows and later calls reuse
 * it. After loading, edges keyed by id are passed to loadStatusValues with a flag telling whether
 * history rows were used.
 */
package zalmerio.logic.ui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.repository.db.EdgeDBHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DbEdgeHandler extends EdgeDBHandler {

	/**
	 * Module name under which SQLManager looks up every query used here, both runtime and history
	 * variants.
	 */
	protected static final String APPLICATION_EDGE_SQL_MODULE = "applicationEdge";

	public DbEdgeHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	/**
	 * Opens a database media, loads the edges and closes the media in finally even if loading
	 * throws. It returns null when getMedia yields no media and otherwise an array that may be
	 * empty; routinesMap may gain dummy nodes.
	 */
	public NodeLogicEdge[] getAllEdgesFromDbForTransaction(Transaction transaction, Map routinesMap,
			Map transMap) {
		triggerTimeStamp("getAllEdgesFromDbForTransaction", true);

		DBMedia db = getMedia();
		NodeLogicEdge[] edgearr = null;
		if (db != null) {
			try {
				edgearr = getEdgesFromDb(db, routinesMap, transMap, transaction);
			} finally {
				db.close();
			}
		}
		triggerTimeStamp("getAllEdgesFromDbForTransaction", false);
		return edgearr;
	}

	protected NodeLogicEdge[] getEdgesFromDb(DBMedia db, Map routineMap, Map transactionMap,
			Transaction transaction) {
		ArrayList list = new ArrayList();
		addEdgesFromDb(db, list, SQLManager.getInstance().getSql(db, APPLICATION_EDGE_SQL_MODULE,
				"getAllEdgeRuntimeForTransaction"), routineMap, transactionMap, transaction);
		// History rows are queried only when the runtime query added no edge, including when it
		// failed before its first row; a partial runtime result is kept without falling back.
		if (list.isEmpty()) {
			addEdgesFromDb(db, list, SQLManager.getInstance().getSql(db, APPLICATION_EDGE_SQL_MODULE,
					"getAllHistoryEdgeRuntimeForTransaction"), routineMap, transactionMap, transaction);
		}
		return (NodeLogicEdge[]) list.toArray(new NodeLogicEdge[list.size()]);
	}

	protected void addEdgesFromDb(DBMedia db, ArrayList list, String sql, Map routineMap,
			Map transactionMap, Transaction transaction) {
		HashMap map = new HashMap();
		PreparedStatement stat = null;
		try {
			stat = createPreparedStatment(db, sql, false);
			// The transaction id must parse as a long; otherwise the NumberFormatException is
			// caught below and no row is added.
			stat.setLong(1, Long.parseLong(transaction.getId()));
			ResultSet rs = stat.executeQuery();
			BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();

			while (rs.next()) {
				// Create the empty edge instance (type, dbid)
				String type = rs.getString(3);
				// Columns read per row: 1 edge id, 2 paradigm id, 3 edge type, 5 source node id, 6
				// target node id, 8 edge count. The type string picks the edge class, the branch
				// below and the maps searched.
				NodeLogicEdge edge = NodeLogicEdge.getNodeLogicEdgeByType(type);
				String edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);

				// load db values
				edge.setParadigmId(String.valueOf(rs.getInt(2)));
				edge.setType(type);
				NodeRuntimeInstance source = null;
				NodeRuntimeInstance target = null;
				String sourceId = String.valueOf(rs.getLong(5));
				String targetId = String.valueOf(rs.getLong(6));
				// find source and target in the applicative map
				if (edge instanceof StartLogicEdge) {
					/* ***** CASE OF STARTEVENTS **** */
					// get the target

					// this is the case of a subTransaction or Routine
					if (type.equals("tranToSubTran")) {
						// Only tranToSubTran and tranToRoutine targets are looked up by database
						// id; any other start-edge type leaves target null and goes to the dummy
						// path.
						target = (Transaction) transactionMap.get(targetId);
					} else if (type.equals("tranToRoutine")) {
						target = (Routine) routineMap.get(targetId);
					}

					// if the target is null, then create it
					if (target == null) {
						// We will create a dummy
						// From the transaction
						StartEdgeParadigm paradigm = confRep.getStartEdgeParadigm(edge
								.getParadigmId());
						NodeModelParadigm targetParadigm = paradigm.getTargetParadigm();
						// Dummies live in routineMap under "transactionId_paradigmId", e.g.
						// transaction 42 and paradigm 7 give "42_7", so later rows pointing at the
						// same paradigm reuse one dummy and the caller's map keeps it.
						target = (NodeRuntimeInstance) routineMap.get(transaction.getId() + "_"
								+ targetParadigm.getId());
						if (target == null) {
							target = createDummy(transaction, targetParadigm, type);
							routineMap.put(transaction.getId() + "_" + targetParadigm.getId(),
									target);
						}
					}

					// The template edge is created for the
					// transaction
					// - set the transaction
					edge.setTransaction(transaction);
					// - set the target
					edge.setTargetNode(target);
				} else if (edge instanceof InnerLogicEdge) {
					/* ***** CASE OF INNEREVENTS **** */

					// calculate the targets if they exists
					if (type.equals("routineToRoutine")) {
						// Each end is looked up by its database id in the map matching its kind; a
						// type not listed here leaves both ends null.
						source = (Routine) routineMap.get(sourceId);
						target = (Routine) routineMap.get(targetId);
					} else if (type.equals("routineToSubTran")) {
						source = (Routine) routineMap.get(sourceId);
						target = (Transaction) transactionMap.get(targetId);
					} else if (type.equals("tranToSubTran") || type.equals("subTranToSubTran")) {
						source = (Transaction) transactionMap.get(sourceId);
						target = (Transaction) transactionMap.get(targetId);
					} else if (type.equals("tranToRoutine") || type.equals("subTranToRoutine")) {
						source = (Transaction) transactionMap.get(sourceId);
						target = (Routine) routineMap.get(targetId);
					}

					// Calculate the Source
					if (source == null) {
						// For tranToSubTran and tranToRoutine no existing dummy is looked up, so a
						// missing source always gets a fresh dummy that replaces any entry under
						// the same key.
						InnerEdgeParadigm paradigm = confRep.getEdgeParadigm(edge.getParadigmId());
						NodeModelParadigm sourceParadigm = paradigm.getSourceParadigm();
						// Find the source
						if (type.equals("routineToRoutine") || type.equals("routineToSubTran")) {
							source = (Routine) routineMap.get(transaction.getId() + "_"
									+ sourceParadigm.getId());
						} else if (type.equals("subTranToRoutine") || type.equals("subTranToSubTran")) {
							// Sub-transaction dummy sources are looked up in the routine map, where
							// a newly created dummy is stored below.
							source = (Transaction) routineMap.get(transaction.getId() + "_"
									+ sourceParadigm.getId());
						}

						if (source == null) {
							// We will create a dummy that is paired
							// From the transaction
							source = createDummy(transaction, sourceParadigm, type);
							routineMap.put(transaction.getId() + "_" + sourceParadigm.getId(),
									source);
						}
					}

					// Calculate the Target
					if (target == null) {
						InnerEdgeParadigm paradigm = confRep.getEdgeParadigm(edge.getParadigmId());
						NodeModelParadigm targetParadigm = paradigm.getTargetParadigm();
						// try to find the target
						if (type.equals("routineToRoutine") || type.equals("subTranToRoutine")) {
							// The key uses the edge paradigm's target paradigm, the same key under
							// which a new dummy is stored just below.
							target = (Routine) routineMap.get(transaction.getId() + "_"
									+ paradigm.getTargetParadigm().getId());
						} else if (type.equals("routineToSubTran") || type.equals("subTranToSubTran")) {
							target = (Transaction) routineMap.get(transaction.getId() + "_"
									+ paradigm.getTargetParadigm().getId());
						}

						// If it does not exist create the dummy
						if (target == null) {
							// We will create a dummy that is paired
							// From the transaction
							target = createDummy(transaction, targetParadigm, type);
							routineMap.put(transaction.getId() + "_" + targetParadigm.getId(),
									target);
						}
					}

					// now set both to the models
					edge.setSourceNode(source);
					edge.setTargetNode(target);
				}
				// Set the counter
				edge.setEdgeCount(rs.getInt(8));

				// Now add to the edges array
				list.add(edge);
				// Edges that are neither StartLogicEdge nor InnerLogicEdge skip both branches and
				// are added with no nodes attached. Duplicate edge ids keep both entries in the
				// list but only the later one in the map.
				map.put(edge.getId(), edge);
			}
			rs.close();
			// Statuses are loaded with the history flag set only for history rows.
			loadStatusValues(db, map, sql.equals(SQLManager.getInstance().getSql(db,
					APPLICATION_EDGE_SQL_MODULE, "getAllHistoryEdgeRuntimeForTransaction")));
		} catch (Exception e) {
			// Errors are logged and swallowed: rows added before the failure stay in the list, and
			// status values are not loaded for them.
			log.error("Failed to addTransactionToRoutineEdgeFromDb", e);
		} finally {
			// The statement is closed whatever happened, and errors from closing are ignored.
			try {
				if (stat != null) {
					stat.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses the same runtime-then-history fallback as getEdgesFromDb, limited to tranToRoutine rows
	 * and with no status loading.
	 */
	protected LogicEdge[] getTransactionToRoutineEdgeFromDb(DBMedia db, Map routineMap,
			Transaction transaction) {
		ArrayList list = new ArrayList();
		addTransactionToRoutineEdgeFromDb(db, list, SQLManager.getInstance().getSql(db,
				APPLICATION_EDGE_SQL_MODULE, "getEdgeRuntime"), routineMap, transaction);
		if (list.isEmpty()) {
			addTransactionToRoutineEdgeFromDb(db, list, SQLManager.getInstance().getSql(db,
					APPLICATION_EDGE_SQL_MODULE, "getHistoryEdgeRuntime"), routineMap, transaction);
		}
		return (LogicEdge[]) list.toArray(new LogicEdge[list.size()]);
	}

	protected void addTransactionToRoutineEdgeFromDb(DBMedia db, ArrayList list, String sql,
			Map routineMap, Transaction transaction) {
		PreparedStatement stat = null;
		try {
			stat = createPreparedStatment(db, sql, false);
			// Parameter 1 filters by edge type and parameter 2 by transaction id, which must parse
			// as a long.
			stat.setString(1, "tranToRoutine");
			stat.setLong(2, Long.parseLong(transaction.getId()));
			ResultSet rs = stat.executeQuery();
			BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();

			while (rs.next()) {
				// Create the empty edge instance
				TranToRoutineLogicEdge edge = new TranToRoutineLogicEdge();
				String edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);

				// load db values
				edge.setParadigmId(String.valueOf(rs.getInt(2)));

				// Column 5 is not read here: the source is always the given transaction, and only
				// the target routine is resolved from column 6.
				Transaction source = transaction;
				Routine target = (Routine) routineMap.get(String.valueOf(rs.getLong(6)));

				// if the target is null, then create it
				if (target == null) {
					// We will create a dummy
					// From the transaction
					TranToRoutineEdgeParadigm paradigm = (TranToRoutineEdgeParadigm) confRep
							.getStartEdgeParadigm(edge.getParadigmId());
					RoutineParadigm targetParadigm = paradigm.getTargetRoutineParadigm();
					// Dummy routines use the same "transactionId_paradigmId" key as the other
					// loaders, so a dummy made by one is reused by the others while the same
					// routineMap is passed.
					target = (Routine) routineMap.get(source.getId() + "_" + targetParadigm.getId());
					if (target == null) {
						target = createDuummyRoutine(transaction, targetParadigm);
						routineMap.put(transaction.getId() + "_" + targetParadigm.getId(), target);
					}
				}

				// set the target, source
				edge.setSourceTransaction(source);
				edge.setTargetRoutine(target);

				// Set the counter
				edge.setEdgeCount(rs.getInt(8));
				// Now add to the edges array
				list.add(edge);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Failed to addTransactionToRoutineEdgeFromDb", e);
		} finally {
			try {
				if (stat != null) {
					stat.close();
				}
			} catch (Exception e) {
			}
		}
	}

	protected LogicEdge[] getRoutineToRoutineEdgeFromDb(DBMedia db, Map routineMap,
			Transaction transaction) {
		ArrayList list = new ArrayList();
		// One edge map is filled by both queries and handed to loadStatusValues once, with the
		// history flag true only when the runtime query gave no edges.
		HashMap edges = new HashMap();
		addRoutineToRoutineEdgeFromDb(db, list, edges, SQLManager.getInstance().getSql(db,
				APPLICATION_EDGE_SQL_MODULE, "getEdgeRuntime"), routineMap, transaction);
		if (list.isEmpty()) {
			addRoutineToRoutineEdgeFromDb(db, list, edges, SQLManager.getInstance().getSql(db,
					APPLICATION_EDGE_SQL_MODULE, "getHistoryEdgeRuntime"), routineMap, transaction);
			loadStatusValues(db, edges, true);
		} else {
			loadStatusValues(db, edges, false);
		}
		return (LogicEdge[]) list.toArray(new LogicEdge[list.size()]);
	}

	protected void addRoutineToRoutineEdgeFromDb(DBMedia db, ArrayList list, HashMap edges,
			String sql, Map routineMap, Transaction transaction) {
		PreparedStatement stat = null;
		try {
			stat = createPreparedStatment(db, sql, false);
			stat.setString(1, "routineToRoutine");
			stat.setLong(2, Long.parseLong(transaction.getId()));
			ResultSet rs = stat.executeQuery();
			BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();

			while (rs.next()) {
				// Create the empty edge instance
				RoutineLogicEdge edge = new RoutineLogicEdge();
				String edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);

				// load db values
				edge.setParadigmId(String.valueOf(rs.getInt(2)));
				Transaction tran = transaction;
				edge.setTransaction(tran);

				// Both ends come from routineMap by database id (columns 5 and 6); a missing end
				// is replaced by a dummy routine built from the routine edge paradigm.
				Routine source = (Routine) routineMap.get(String.valueOf(rs.getLong(5)));
				Routine target = (Routine) routineMap.get(String.valueOf(rs.getLong(6)));

				if (source == null) {
					// We will create a dummy
					// From the transaction
					RoutineEdgeParadigm paradigm = (RoutineEdgeParadigm) confRep
							.getEdgeParadigm(edge.getParadigmId());
					RoutineParadigm sourceParadigm = paradigm.getSourceRoutineParadigm();
					source = (Routine) routineMap.get(tran.getId() + "_" + sourceParadigm.getId());
					if (source == null) {
						source = createDuummyRoutine(tran, sourceParadigm);
						routineMap.put(tran.getId() + "_" + sourceParadigm.getId(), source);
					}
				}

				if (target == null) {
					// We will create a dummy
					// From the transaction
					RoutineEdgeParadigm paradigm = (RoutineEdgeParadigm) confRep
							.getEdgeParadigm(edge.getParadigmId());
					RoutineParadigm targetParadigm = paradigm.getTargetRoutineParadigm();
					target = (Routine) routineMap.get(tran.getId() + "_"
							+ paradigm.getTargetRoutineParadigm().getId());
					if (target == null) {
						target = createDuummyRoutine(tran, targetParadigm);
						routineMap.put(tran.getId() + "_" + targetParadigm.getId(), target);
					}
				}

				// set the target, source
				edge.setSourceRoutine(source);
				edge.setTargetRoutine(target);

				// Set the counter
				edge.setEdgeCount(rs.getInt(8));
				// Now add to the edges array
				list.add(edge);
				// Edges are keyed by id for the status load done afterwards by
				// getRoutineToRoutineEdgeFromDb.
				edges.put(edge.getId(), edge);
			}
			rs.close();
			stat.close();
		} catch (Exception e) {
			// On failure the error is logged and rows added so far stay in list and edges; the
			// caller decides the history fallback from list alone.
			log.error("Failed to addRoutineToRoutineEdgeFromDb", e);
		} finally {
			try {
				if (stat != null) {
					stat.close();
				}
			} catch (Exception e) {
			}
		}
	}

}
