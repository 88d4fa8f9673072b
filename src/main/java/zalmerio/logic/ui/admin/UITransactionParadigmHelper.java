/*
 * Translates the edited UI view of a transaction graph, held by a UITransactionParadigmBuilder,
 * into the stored business-logic model, and exports the same graph as XML. Small static helpers
 * read and build the parts that edges carry: table transform functions and their column cells,
 * life-cycle time rules, and mail alert actions. save walks the graph from the transaction's start
 * edges, recursing through routines and sub-transactions. It persists atomics, routines, edges,
 * function edges and filters, then merges them into BrainConfigurationRepository. getXMLDescriptor
 * walks the graph in the same order to build an XML descriptor, and deleteTransactionParadigm
 * removes a transaction and everything reachable from it along its edges.
 */
package zalmerio.logic.ui.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.SMSMailAlertAction;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.transaction.DBTransactionsParadigmBuilder;
import zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTransactionTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLLifeCycleRuleBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRuleBuilder;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.exe.OnlineExeMgr;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.filters.EventFilter;
import zalmerio.logic.filters.TransactionFilter;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.RoutineFunctionEdge;
import zalmerio.logic.functions.op.EqualsOP;
import zalmerio.logic.functions.op.NullOP;
import zalmerio.logic.functions.op.OP;
import zalmerio.logic.functions.transform.TableCellComputation;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.rules.TransactionAdminRule;
import zalmerio.logic.transaction.rules.TransactionTimeRule;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.util.LogicMediaManager;

/**
 * A funtional set manages UI transactions and translates (with the aid of the
 * UITransactionParadigmBuilder) the UI view of the logic model into the
 * business logic model
 */

@SuppressWarnings({"unchecked","rawtypes"})
public class UITransactionParadigmHelper {

	// Time unit definitions
	public static final long MILLISECOND = 1;
	// Time units expressed in milliseconds: SECOND is 1000, MINUTE is 60000, HOUR is 3600000 and
	// DAY is 86400000. calculateTimeUnit chooses among these to display a duration.
	public static final long SECOND = 1000;
	public static final long MINUTE = SECOND*60;
	public static final long HOUR = MINUTE*60;
	public static final long DAY = HOUR*24;
	
	
	// Keys for events types for the actions associated with transactions
	public static final String TRANSACTION_LF_WARNING_STATUS_KEY = "2_0_3";
	
	// Keys for events types for the actions associated with edges
	public static final String ROUTINE_LF_STATUS_KEY = "3_0_2";
	
	public static final String TRANSACTION_FLOW_ERROR_STATUS_KEY = "4_1_2";
	public static int filterCounter = 0;

	/**
	 * Get the Function that defines the connection between the specified edge's
	 * source and target nodes
	 * 
	 * @param edge
	 * @return
	 */
	public static Function getFunctionForEdge(RoutineEdgeParadigm edge) {
		// A missing edge or a missing endpoint yields null rather than an exception, so callers
		// can treat "no function" and "no edge" the same way.
		if (edge == null || edge.getSourceParadigm() == null || edge.getTargetRoutineParadigm() == null) {
			return null;
		}
		// The source node may hold several outgoing function edges to the same target id. Only the
		// first one is used here, so any others are ignored by every column lookup below.
		NodeFunctionEdge[] funcEdges = edge.getSourceParadigm().getOutgoingRoutineFunctionEdgesForTarget(edge.getTargetRoutineParadigm().getId());

		if (funcEdges.length > 0) {
			return funcEdges[0].getFunction();
		}
		return null;
	}

	/**
	 * Get the index of the source column on which the Function for the specified
	 * edge operates
	 * 
	 * @param edge
	 * @return
	 */
	public static int getSourceColumnIndex(RoutineEdgeParadigm edge) {
		// The cast requires the edge's function to be a TableModelTransformFunction, which
		// includes the transaction variant. Any other Function type makes the cast throw.
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return -1;
		}
		// Only the first cell is read. When the function maps several columns, this returns just
		// the first source column; use getSourceColumnIndexes to get all of them.
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0) {
			// -1 marks "no column". This matches the negative index that createComputationCell
			// turns into a NullOP.
			return -1;
		}
		return computations[0].getSourceColumnIndex();
	}

	/**
	 * Get the indexes of the source columns for the specified
	 * routine edge
	 * 
	 * @param edge
	 * @return
	 */
	public static int[] getSourceColumnIndexes(RoutineEdgeParadigm edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0) {
			return new int[0];
		}
		// The result has one entry per cell, in cell order. With cells mapping source 2 to target
		// 0 and source 5 to target 1, the result is {2, 5}.
		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getSourceColumnIndex();
		}
		return result;
	}

	/**
	 * Get the indexes of the source columns for the specified
	 * NodeFunctionEdge
	 * 
	 * @param edge
	 * @return
	 */
	public static int[] getSourceColumnIndexes(NodeFunctionEdge edge) {
		// Reads the function straight from the given function edge instead of looking it up
		// through a routine edge. The edge itself must not be null.
		TableModelTransformFunction func = (TableModelTransformFunction) edge.getFunction();
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0) {
			return new int[0];
		}
		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getSourceColumnIndex();
		}
		return result;
	}
	
	/**
	 * Get the index of the target column on which the Function for the specified
	 * edge operates
	 * 
	 * @param edge
	 * @return
	 */
	public static int getTargetColumnIndex(RoutineEdgeParadigm edge) {
		// Mirrors getSourceColumnIndex but reads the target side of the first cell. It returns -1
		// when there is no function or no cells.
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return -1;
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0) {
			return -1;
		}
		return computations[0].getTargetColumnIndex();
	}
	
	/**
	 * Get the indexes of the target columns for the specified
	 * NodeFunctionEdge
	 * 
	 * @param edge
	 * @return
	 */
	public static int[] getTargetColumnIndexes(NodeFunctionEdge edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) edge.getFunction();
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0) {
			return new int[0];
		}
		// Each entry is the target column of the cell at the same position. This keeps it aligned
		// index by index with getSourceColumnIndexes for the same edge.
		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getTargetColumnIndex();
		}
		return result;
	}
	
	/**
	 * Get the indexes of the target columns for the specified
	 * RoutineEdgeParadigm
	 * 
	 * @param edge
	 * @return
	 */
	public static int[] getTargetColumnIndexes(RoutineEdgeParadigm edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0) {
			return new int[0];
		}
		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getTargetColumnIndex();
		}
		return result;
	}

	/**
	 * Get RecordMask of the specified data source
	 * 
	 * @param dsId
	 * @return
	 */
	public static RecordMask getDSRecordMask(String dsId) {
		// Resolves the data source id through the atomic configuration manager. The result is cast
		// to ZalmeRioAtomicParadigm, so the stored paradigm must be of that type.
		AtomicConfigurationManager atomicConfig = ConfigMgr.getInstance().getAtomicConfigManager();
		ZalmeRioAtomicParadigm atomic = (ZalmeRioAtomicParadigm) atomicConfig.getParadigmById(dsId);
		return getDSRecordMask(atomic);
	}

	/**
	 * Get RecordMask of the specified data source
	 * 
	 * @param atomic
	 * @return
	 */
	public static RecordMask getDSRecordMask(ZalmeRioAtomicParadigm atomic) {
		// A null atomic gives a null mask, and getColumnNames turns that into an empty array. An
		// atomic whose browsing manager is null is not guarded here.
		if (atomic == null) {
			return null;
		}
		LinearBrowsingManager lbm = atomic.getLbm();
		return lbm.getRecordMask();
	}

	/**
	 * Get LinearBrowsingManager of the specified data source
	 * 
	 * @param dsId
	 * @return
	 */
	public static LinearBrowsingManager getDSLinearBrowsingManager(String dsId) {
		// Same lookup as getDSRecordMask, but returns the browsing manager itself, or null when no
		// atomic has that id.
		AtomicConfigurationManager atomicConfig = ConfigMgr.getInstance().getAtomicConfigManager();
		ZalmeRioAtomicParadigm atomic = (ZalmeRioAtomicParadigm) atomicConfig.getParadigmById(dsId);
		if (atomic == null) {
			return null;
		}
		return atomic.getLbm();
	}

	/**
	 * Get the names of the columns of the data source with the specified ID
	 * 
	 * @param dsId
	 * @return
	 */
	public static String[] getDSColumnNames(String dsId) {
		// An unknown data source id gives an empty array rather than null.
		return getColumnNames(getDSRecordMask(dsId));
	}

	/**
	 * Get the names of the RecordMask columns
	 * 
	 * @param mask
	 * @return
	 */
	public static String[] getColumnNames(RecordMask mask) {
		if (mask == null) {
			return new String[0];
		}
		// Column names come back in mask order, so array index i is the column index used by
		// TableCellComputation.
		String[] names = new String[mask.getCulomnsNumber()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mask.getMaskColumn(i).getName();
		}
		return names;
	}

	/**
	 * Update the Function associated with the given RoutineEdgeParadigm
	 * 
	 * @param edge
	 * @param sourceColumn
	 * @param targetColumn
	 */
	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, RoutineEdgeParadigm edge, int sourceColumn, int targetColumn) {
		// Wraps the single columns in one-element arrays. The resulting function has exactly one
		// cell.
		updateEdgeFunction(builder, edge, new int[] { sourceColumn }, new int[] { targetColumn });
	}

	/**
	 * Update the Function associated with the given RoutineEdgeParadigm
	 * 
	 * @param edge
	 * @param sourceColumn
	 * @param targetColumn
	 */
	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, RoutineEdgeParadigm edge, int[] sourceColumn, int[] targetColumn) {
		// Builds a plain table transform (no target sub-transaction). Nothing happens when either
		// array is empty, because createTableTransformFunction then returns null.
		Function func = createTableTransformFunction(builder, (RoutineParadigm) edge.getSourceParadigm(), edge.getTargetRoutineParadigm(), null, sourceColumn, targetColumn);
		if (func != null) {
			// A null function id makes the builder generate the id. Passing true registers the new
			// edge on both the source and the target routine.
			createFunctionEdge(builder, null, (RoutineParadigm) edge.getSourceParadigm(), edge.getTargetRoutineParadigm(), null, func, true);
		}
	}

	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, String functionId, RoutineParadigm sourceParadigm,
			RoutineParadigm targetParadigm, TransactionParadigm targetSubTransaction, int[] sourceColumn, int[] targetColumn) {
		// A non-null targetSubTransaction makes the created function a
		// TransactionTableModelTransformFunction that records targetParadigm's id. In that case
		// the edge is attached to the sub-transaction.
		Function func = createTableTransformFunction(builder, sourceParadigm, targetParadigm, targetSubTransaction, sourceColumn, targetColumn);
		if (func != null) {
			createFunctionEdge(builder, functionId, sourceParadigm, targetParadigm, targetSubTransaction, func, true);
		}
	}

	public static FunctionEdge createFunctionEdge(UITransactionParadigmBuilder builder, String functionId, RoutineParadigm sourceParadigm,
			RoutineParadigm targetParadigm, TransactionParadigm targetSubTransaction, Function func, boolean addToRoutines) {
		// When func is null, nothing is created and null is returned.
		NodeFunctionEdge result = null;
		if (func != null) {
			if (targetSubTransaction == null) {
				// With no sub-transaction the edge connects two routines directly, and its type
				// comes from the two routine endpoints.
				result = new RoutineFunctionEdge();
				result.setSourceParadigm(sourceParadigm);
				result.setTargetParadigm(targetParadigm);
				result.setType(Edgehandler.getInnerEdgeType(sourceParadigm, targetParadigm));
			} else {
				// With a sub-transaction, the edge runs from the routine to the sub-transaction
				// node. targetParadigm stays referenced only by the function and by the generated
				// id and name.
				result = new NodeFunctionEdge();
				result.setSourceParadigm(sourceParadigm);
				result.setTargetParadigm(targetSubTransaction);
				result.setType(Edgehandler.getInnerEdgeType(sourceParadigm, targetSubTransaction));
			}

			if (functionId == null || functionId.equals("")) {
				// The generated id is derived from the source and target routine ids, even when
				// the edge actually ends at a sub-transaction.
				builder.setFunctionEdgeId(result, sourceParadigm.getId(), targetParadigm.getId());
			} else {
				result.setId(functionId);
			}

			// The name is built from both routine names, for example "Equals, Login->Audit" for
			// routines named Login and Audit.
			String name = "Equals, " + sourceParadigm.getName() + "->" + targetParadigm.getName();
			result.setName(name);
			result.setDescription("");
			result.setFunction(func);

			// With false, the edge is returned without being registered on any node, so callers
			// can attach it themselves.
			if (addToRoutines) {
				if (sourceParadigm != null) {
					sourceParadigm.addOutgoingRoutineFunctionEdge(result);
				}
				if (targetSubTransaction == null) {
					if (targetParadigm != null) {
						targetParadigm.addIncomingRoutineFunctionEdge(result);
					}
				} else {
					// The sub-transaction, not the target routine, receives the incoming edge.
					targetSubTransaction.addIncomingRoutineFunctionEdge(result);
				}
			}
		}
		return result;
	}

	public static Function createTableTransformFunction(UITransactionParadigmBuilder builder, NodeModelParadigm source, NodeModelParadigm target,
			TransactionParadigm targetSubTransaction, int[] sourceColumn, int[] targetColumn) {
		// An empty column array on either side means no mapping was chosen. The caller then gets
		// null and creates no function edge.
		if (sourceColumn.length == 0 || targetColumn.length == 0)
			return null;
		TableModelTransformFunction func = null;
		if (targetSubTransaction == null) {
			func = new TableModelTransformFunction();
		} else {
			// The transaction variant stores the target routine's id. save later rewrites that id
			// when the routine had a temporary id.
			func = new TransactionTableModelTransformFunction();
			((TransactionTableModelTransformFunction) func).setTargetRoutineParadigmId(target.getId());
		}

		// Masks are looked up through the builder's atomics, so routines not yet saved still
		// resolve to their in-memory atomic.
		RecordMask sourceMask = getDSRecordMask(builder.getAtomicByRoutineId(source.getId()));
		RecordMask targetMask = getDSRecordMask(builder.getAtomicByRoutineId(target.getId()));
		// Table dimensions are set only when both masks are known; otherwise they keep whatever
		// defaults the function has. Each side is treated as a single row.
		if (sourceMask != null && targetMask != null) {
			func.setSourceCols(sourceMask.getCulomnsNumber());
			func.setSourceRows(1);
			func.setTargetCols(targetMask.getCulomnsNumber());
			func.setTargetRows(1);
		}

		// One cell per source column, paired by position with targetColumn. targetColumn must
		// therefore be at least as long as sourceColumn.
		TableCellComputation[] cells = new TableCellComputation[sourceColumn.length];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = createComputationCell(sourceColumn[i], targetColumn[i]);
		}

		func.setCellsTransform(cells);

		return func;
	}

	// Builds one cell on row 0 of both tables. Source (3, 1) gives an EqualsOP comparing source
	// column 3 with target column 1, while (3, -1) gives a NullOP.
	private static TableCellComputation createComputationCell(int sourceColumn, int targetColumn) {
		TableCellComputation cell = new TableCellComputation();

		OP op = null;
		// Columns are compared only when both are set
		if (sourceColumn >= 0 && targetColumn >= 0) {
			op = new EqualsOP();
		} else {
			op = new NullOP();
		}

		cell.setOperation(op);

		cell.setSourceColumnIndex(sourceColumn);
		cell.setSourceRowIndex(0);
		cell.setTargetColumnIndex(targetColumn);
		cell.setTargetRowIndex(0);

		return cell;
	}

	public static long getLifeCycle(TransactionParadigm tran) {
		// Reads the lifetime stored in a "TransactionLifeCycle" rule, in milliseconds, or -1 when
		// none exists.
		return getLifeCycle(tran, "TransactionLifeCycle");
	}

	public static long getWarnLifeCycle(TransactionParadigm tran) {
		// Same lookup as getLifeCycle, for the "TransactionWarnLifeCycle" rule type.
		return getLifeCycle(tran, "TransactionWarnLifeCycle");
	}

	protected static long getLifeCycle(TransactionParadigm tran, String type) {

		// A transaction with no rule collection reports -1, the same as one without a matching
		// rule.
		if (tran.getRules() == null) {
			return -1;
		}
		TransactionRule[] rules = tran.getRules().getRules();
		for (int i = 0; i < rules.length; i++) {
			// The first rule whose type matches wins. That rule must be a TransactionTimeRule, or
			// the cast throws.
			if (rules[i].getRuleType().equals(type)) {
				TransactionTimeRule rule = (TransactionTimeRule) rules[i];
				return rule.getLifeCycle();
			}
		}
		return -1;
	}

	public static TransactionRule createLifeCycleRule(long time) {
		return createTransactionRule("TransactionLifeCycle", time);
	}

	public static TransactionRule createWarningLifeCycleRule(long time) {
		return createTransactionRule("TransactionWarnLifeCycle", time);
	}

	protected static TransactionRule createTransactionRule(String type, long time) {
		// A negative time means "no limit" and produces no rule. Callers must skip null entries
		// when building the rule array.
		if (time < 0) {
			return null;
		}
		TransactionTimeRule rule = new TransactionTimeRule();
		rule.setName("");
		rule.setLifeCycle(time);
		// The rule type string is what getLifeCycle later matches against, so the two must use the
		// same constants.
		rule.setRuleType(type);

		return rule;
	}

	public static TransactionRule createTransactionAdminRule() {
		TransactionAdminRule rule = new TransactionAdminRule();
		rule.setName("");
		// The rule has only a name and type set, and carries no time.
		rule.setRuleType("TransactionAdmin");

		return rule;
	}

	public static void updateRules(TransactionParadigm tran, TransactionRule[] rules) {
		// Replaces the whole rule array, so any rule left out of the argument is dropped. The
		// transaction must already have a rule collection.
		TransactionRuleCollection col = tran.getRules();
		col.setRules(rules);
	}

	public static long getLifeCycle(InnerEdgeParadigm edge) {
		if (edge.getRules() == null) {
			return -1;
		}
		EdgeRule[] rules = edge.getRules().getRules();
		for (int i = 0; i < rules.length; i++) {
			// Only the first "EdgeLifeCycle" rule is read, and it must be an EdgeTimeRule.
			if (rules[i].getRuleType().equals("EdgeLifeCycle")) {
				EdgeTimeRule rule = (EdgeTimeRule) rules[i];
				return rule.getLifeCycle();
			}
		}
		return -1;
	}

	public static void updateRules(InnerEdgeParadigm edge, long time) {
		EdgeRule[] rules = null;
		// A negative time clears every edge rule. Otherwise a single life-cycle rule replaces
		// whatever rules were there.
		if (time < 0) {
			rules = new EdgeRule[0];
		} else {
			EdgeTimeRule rule = new EdgeTimeRule();
			rule.setName("");
			rule.setLifeCycle(time);
			rule.setRuleType("EdgeLifeCycle");
			rules = new EdgeRule[] { rule };
		}
		EdgeRuleCollections col = edge.getRules();
		col.setRules(rules);
	}

	/**
	 * Create an SMS mail action
	 * 
	 * @param from
	 * @param to
	 * @param subject
	 * @param msg
	 * @return
	 */
	public static MailAlertAction createSmsMailAction(String from, String to, String subject, String msg) {
		// A null or blank sender or recipient yields no action. Callers such as updateAlertAction
		// then do nothing with the null.
		if (from == null || to == null || from.trim().length() == 0 || to.trim().length() == 0) {
			return null;
		}
		SMSMailAlertAction mailAction = new SMSMailAlertAction();
		initMailAction(from, to, subject, msg, mailAction);
		return mailAction;
	}

	/**
	 * Create mail action with text
	 * 
	 * @param from
	 *            mail addrr
	 * @param to
	 *            mail addrr
	 * @param subject
	 *            string
	 * @param msg
	 *            string
	 */
	public static MailAlertAction createMailAction(String from, String to, String subject, String msg) {
		// Same validation as the SMS variant. Only the concrete action class differs.
		if (from == null || to == null || from.trim().length() == 0 || to.trim().length() == 0) {
			return null;
		}
		MailAlertAction mailAction = new MailAlertAction();
		initMailAction(from, to, subject, msg, mailAction);
		return mailAction;
	}

	protected static void initMailAction(String from, String to, String subject, String msg, MailAlertAction mailAction) {
		// The sender and recipient are wrapped in MailAccount objects with ids "From" and "To".
		// Subject and message go into a PostOffice attached to the action.
		MailAccount fromAccount = new MailAccount();
		fromAccount.setMailAddress(from);
		fromAccount.setId("From");
		fromAccount.setAccountName("");
		fromAccount.setDescription("");

		MailAccount toAccount = new MailAccount();
		toAccount.setMailAddress(to);
		toAccount.setId("To");
		toAccount.setAccountName("");
		toAccount.setDescription("");

		PostOffice postOffice = new PostOffice();
		postOffice.setInfo(fromAccount, toAccount, subject, msg);
		mailAction.setPostOffice(postOffice);
	}

	public static void updateAlertAction(TransactionParadigm tran, AlertAction action, String key) {
		// A null action, for example from a blank address, leaves the map untouched.
		if (action == null) {
			return;
		}
		Map map = tran.getActionsForEventsMap();
		// Actions for each event key are stored as an array. Adding one copies the existing array
		// into a new one that is one longer, so order is kept and repeated adds store duplicates.
		AlertAction[] actions = (AlertAction[]) map.get(key);
		if (actions == null) {
			actions = new AlertAction[] { action };
		} else {
			AlertAction[] newArr = new AlertAction[actions.length + 1];
			System.arraycopy(actions, 0, newArr, 0, actions.length);
			newArr[actions.length] = action;
			actions = newArr;
		}
		// The enlarged array is written back under the same key, replacing the old one.
		map.put(key, actions);
	}

	public static MailAlertAction getSmsMailAlert(TransactionParadigm tran, String key) {
		return getMailAlert(tran, "SmsMail", key);
	}

	public static MailAlertAction getMailAlert(TransactionParadigm tran, String key) {
		return getMailAlert(tran, "Mail", key);
	}

	public static MailAlertAction getMailAlert(TransactionParadigm tran, String mailType, String key) {
		// Returns the first action under the key whose type equals mailType. A mail and an SMS
		// mail can therefore coexist under one key.
		AlertAction[] actions = tran.getActions(key);
		if (actions == null) {
			return null;
		}
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getType().equals(mailType)) {
				return (MailAlertAction) actions[i];
			}
		}
		return null;
	}

	public static void removeEmailAction(TransactionParadigm tran, String key) {
		// Removes every action under the key, whatever its type.
		tran.getActionsForEventsMap().remove(key);
	}

	public static void updateAlertAction(RoutineEdgeParadigm edge, AlertAction action, String key) {
		if (action == null) {
			return;
		}
		// Same append-to-array logic as the transaction overload, applied to the edge's own action
		// map.
		Map map = edge.getActionsForEventsMap();
		AlertAction[] actions = (AlertAction[]) map.get(key);
		if (actions == null) {
			actions = new AlertAction[] { action };
		} else {
			AlertAction[] newArr = new AlertAction[actions.length + 1];
			System.arraycopy(actions, 0, newArr, 0, actions.length);
			newArr[actions.length] = action;
			actions = newArr;
		}
		map.put(key, actions);
	}

	public static MailAlertAction getSmsMailAlert(RoutineEdgeParadigm edge) {
		return getMailAlert(edge, "SmsMail");
	}

	public static MailAlertAction getMailAlert(RoutineEdgeParadigm edge) {
		return getMailAlert(edge, "Mail");
	}

	protected static MailAlertAction getMailAlert(RoutineEdgeParadigm edge, String actionType) {
		// Edge mail alerts are always looked up under ROUTINE_LF_STATUS_KEY, unlike the
		// transaction variant, which takes the key as a parameter.
		String key = ROUTINE_LF_STATUS_KEY;
		AlertAction[] actions = edge.getActions(key);
		if (actions == null) {
			return null;
		}
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getType().equals(actionType)) {
				return (MailAlertAction) actions[i];
			}
		}
		return null;
	}

	public static AlertAction[] getAllAlertsByKey(RoutineEdgeParadigm edge, String key) {
		// The stored array itself is returned, so changes made to it by the caller affect the
		// edge's actions.
		AlertAction[] actions = edge.getActions(key);
		if (actions == null) {
			return null;
		}

		return actions;
	}

	public static AlertAction[] getAllAlertsByKey(TransactionParadigm tran, String key) {
		AlertAction[] actions = tran.getActions(key);
		if (actions == null) {
			return null;
		}

		return actions;
	}

	public static void removeEmailAction(RoutineEdgeParadigm edge) {
		String key = ROUTINE_LF_STATUS_KEY;
		// Clears all actions registered under ROUTINE_LF_STATUS_KEY on this edge, both mail and
		// SMS.
		edge.getActionsForEventsMap().remove(key);
	}

	public static void deleteTransactionParadigm(String paradigmId) {
		deleteTransactionParadigm(paradigmId, null);
	}

	public static void deleteTransactionParadigm(String paradigmId, UserContext userContext) {
		// An unknown id does nothing. Otherwise the transaction is deleted from the store first,
		// then everything reachable from its start edges is removed, and finally the transaction
		// itself.
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		TransactionParadigm tran = rep.getTransactionParadigmById(paradigmId);

		if (tran != null) {
			rep.getTranConfigBuilder().deleteTransactionParadigm(tran);
			// One visited set is shared across all start edges, so a node reached from two start
			// edges is deleted once.
			Set deleted = new HashSet();
			List list = rep.outgoingEdgesOf(tran);
			for (int i = 0; i < list.size(); i++) {
				// Each outgoing edge of a transaction is a StartEdgeParadigm. The target subtree
				// is deleted before the edge, and the edge is removed from the store, the edge map
				// and the graph.
				StartEdgeParadigm edge = (StartEdgeParadigm) list.get(i);

				deleteNodeParadigm(rep, edge.getTargetParadigm(), userContext, deleted);
				rep.getEdgeConfigBuilder().deleteEdgeParadigm(edge);
				rep.removeEdgeFromMap(edge);
				rep.removeEdge(edge);
			}
			// The transaction vertex leaves the repository only after its edges are gone.
			rep.removeTransactionParadigm(tran);
			rep.removeVertex(tran);

			// Remove transaction from meta data
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			// Drops the metadata entry recorded for the transaction.
			mdMgr.removeXplgObjectMetaData("TransactionParadigm", paradigmId, userContext, true);
		}
	}

	public static ModuleMemberPermissions getTransactionPermissions(String paradigmId) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		TransactionParadigm tran = rep.getTransactionParadigmById(paradigmId);
		// Returns null when no transaction has the given id.
		return getTransactionPermissions(tran);
	}

	public static ModuleMemberPermissions getTransactionPermissions(TransactionParadigm tran) {
		if (tran != null) {
			return tran.getTransactionPermissions();
		}

		return null;
	}

	public static ModuleMemberPermissions getTransactionDefaultPermissions() {

		ModuleMemberPermissions permissions = new ModuleMemberPermissions();
		// New transactions default to edit rights for the members "All" and "administrators".
		String[] editNames = { "All", "administrators" };
		permissions.setEditMembers(Arrays.asList(editNames));

		return permissions;
	}

	public static synchronized void saveTransactionPermissions(TransactionParadigm tran) throws Exception {
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();

		// Persists only the permissions part of the transaction through the configured builder.
		// Like the other synchronized helpers, it holds the class lock.
		configRep.getTranConfigBuilder().updateTransactionPermissions(tran);
	}

	protected static void deleteNodeParadigm(BrainConfigurationRepository rep, NodeModelParadigm node) {
		deleteNodeParadigm(rep, node, null);
	}

	protected static void deleteNodeParadigm(BrainConfigurationRepository rep, NodeModelParadigm node, UserContext userContext) {
		// Starts a fresh visited set. Each call through this overload is an independent deletion
		// pass.
		deleteNodeParadigm(rep, node, userContext, new HashSet());
	}

	// Each node is deleted only once, also when two edges or a cycle lead to it.
	private static void deleteNodeParadigm(BrainConfigurationRepository rep, NodeModelParadigm node, UserContext userContext, Set deleted) {
		if (!deleted.add(node))
			return;
		// The node is deleted from storage first. For a routine, the atomic it uses is deleted as
		// well.
		if (node.getNodeType().equals("TransactionParadigm")) {
			rep.getTranConfigBuilder().deleteTransactionParadigm((TransactionParadigm) node);
		} else if (node.getNodeType().equals("routineParadigm")) {
			rep.getRoutineConfigBuilder().deleteRoutineParadigm((AtomicRoutineParadigm) node);
			
			// Delete the atomic used by the routine as well
			UIDataSourceHelper.deleteAtomic(((AtomicRoutineParadigm)node).getAtomicParadigmID());
		}
		// Only inner edges are followed. Each target is deleted depth-first before the connecting
		// edge is removed.
		List list = rep.outgoingEdgesOf(node);
		for (int i = 0; i < list.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) list.get(i);
			if (edge instanceof InnerEdgeParadigm) {

				deleteNodeParadigm(rep, edge.getTargetParadigm(), userContext, deleted);
				rep.getEdgeConfigBuilder().deleteEdgeParadigm((InnerEdgeParadigm) edge);
				rep.removeEdgeFromMap(edge);
				rep.removeEdge(edge);
			}
		}
		// A sub-transaction is finished off by deleteTransactionParadigm, which also walks its
		// start edges and metadata. A routine is simply removed from the repository and the graph.
		if (node.getNodeType().equals("TransactionParadigm")) {
			deleteTransactionParadigm(node.getId(), userContext);
		} else if (node.getNodeType().equals("routineParadigm")) {
			rep.removeNodeModelParadigm(node);
			rep.removeVertex(node);
		}
	}

	/**
	 * Calculate and return the appropriate time unit in which to express a given
	 * amount of time
	 * 
	 * @param time
	 * @return
	 */
	public static long calculateTimeUnit(long time) {
		// Returns the largest unit that divides time exactly. 7200000 is not a multiple of DAY but
		// is a multiple of HOUR, so it gives HOUR; 90000 gives SECOND; 0 or negative gives -1.
		if (time <= 0) {
			return -1;
		} else if ((time % DAY) == 0) {
			return DAY;
		} else if ((time % HOUR) == 0) {
			return HOUR;
		} else if ((time % MINUTE) == 0) {
			return MINUTE;
		} else if ((time % SECOND) == 0) {
			return SECOND;
		} else {
			return MILLISECOND;
		}
	}

	public static UIProperty addGlobalProperty(UIProperties properties, String type, String globalId, String key, String groupType) {
		// Nothing is added, and null is returned, when any identifying argument is null.
		if (type == null || globalId == null || key == null) {
			return null;
		}

		// The new property only points at the global property through setReferenceProperty. Its
		// own name and value stay empty, and it is added only when the global property exists.
		UIProperty property = UIPreferences.getInstance().getGlobalProperties().getProperty(type, globalId);
		if (property != null) {
			UIProperty prop = new UIProperty();
			prop.setType(type);
			prop.setKey(key);
			prop.setName("");
			prop.setValue("");
			prop.setGroupType(groupType);
			prop.setReferenceProperty(property);

			properties.addProperty(prop);
		}

		return property;
	}

	public static synchronized void save(UITransactionParadigmBuilder builder) throws Exception {
		// Saves without a user context, so no metadata entry is added for a new transaction.
		save(builder, null);
	}

	public static synchronized void save(UITransactionParadigmBuilder builder, UserContext userContext) throws Exception {
		// Top-level save: duplicates the graph if the topology changed, creates fresh shared sets,
		// and saves function edges and filters.
		save(builder, builder.getTransactionParadigm(), userContext, true, null, true, null, null, null);

	}

	// Saves a transaction and its whole graph. When duplicateIfNeeded is true and the edge set
	// differs from the builder's old edges, the graph is duplicated and the old transaction
	// deleted first, so the save writes new ids and projects are repointed afterwards. Nested
	// sub-transactions recurse with duplicateIfNeeded false and share the nodes, id mapping and
	// function-edge sets of the outer call. Exceptions are printed and then passed on to the
	// caller.
	public static synchronized void save(UITransactionParadigmBuilder builder, TransactionParadigm tran, UserContext userContext, boolean duplicateIfNeeded,
			HashSet nodes, boolean saveNodesFunctionEdges, HashMap nodeIdsMapping, HashSet functionEdges, HashSet functions) throws Exception {
		// db is opened only for a database-backed builder and is released in the finally block,
		// also on the early returns below.
		DBMedia db = null;
		boolean topologyHasChanged = false;
		String oldTransactionId = "";
		// The old id is captured before handleChangedTopology duplicates the graph, so
		// updateProjects can later swap it for the new one.
		if (duplicateIfNeeded) {
			oldTransactionId = tran.getId();
			topologyHasChanged = topolgyHasChanged(builder, userContext);
			if (topologyHasChanged) {
				handleChangedTopology(builder, userContext);
			}
		}

		try {
			BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
			LogicDirectedGraph transactionGraph = builder.getTransactionGraph();

			if (tran == null) {
				return;
			}

			String appRoutineId = tran.getApplicationNameAtomicId();
			AtomicRoutineParadigm appRoutine = null;

			// An application routine still holding a temporary "new" id is set aside. The field is
			// cleared so the transaction is not saved pointing at that id, and it is restored from
			// the routine's atomic id after the graph is saved.
			if (appRoutineId != null && appRoutineId.startsWith("new")) {
				appRoutine = builder.getRoutineById(appRoutineId);
				tran.setApplicationNameAtomicId(null);
			}

			// A transaction with a null or blank id is new. No new transaction is saved when the
			// configuration manager allows no more transactions.
			boolean isNew = tran.getId() == null || tran.getId().trim().length() == 0;
			if (isNew && !ConfigMgr.getInstance().isMoreTransactionsAllowed()) {
				return;
			}

			boolean isDB = configRep.getTranConfigBuilder() instanceof DBTransactionsParadigmBuilder;
			if (isDB) {
				DBAccount relevantAccount = configRep.getDbDataAccount();
				if (relevantAccount == null) {
					return;
				}
				// The media is created for the current thread and closed in finally.
				db = LogicMediaManager.getInstance().createNewMedia(relevantAccount, Thread.currentThread());
			}

			if (isNew) {
				// Creating the paradigm is expected to give it an id. Without one, the save stops
				// at the next check.
				configRep.getTranConfigBuilder().createTransactionParadigm(tran);
			}

			if (tran.getId() == null || tran.getId().trim().length() == 0) {
				return;
			}

			builder.removeNewEdgeFromLast();

			// Nested calls receive the outer call's collections. Only the top-level call creates
			// them, so node dedup, id mapping and old function edges accumulate over the whole
			// graph.
			if (nodes == null) {
				nodes = new HashSet<>();
			}

			if (nodeIdsMapping == null) {
				nodeIdsMapping = new HashMap<>();
			}

			if (functionEdges == null) {
				functionEdges = new HashSet<>();
			}

			if (functions == null) {
				functions = new HashSet<>();
			}

			// Outgoing edges are taken from the builder's graph, not the repository's, because the
			// builder holds the edited state.
			List edges = transactionGraph.outgoingEdgesOf(tran);

			if (isNew) {
				configRep.addTransactionParadigm(tran);
				configRep.addVertex(tran);
			}

			// Reset the filters associated with each routine
			tran.setFiltersForRoutinesMap(new HashMap<>());

			// Non-start edges are skipped here. Inner edges are reached through saveGraph.
			for (int i = 0; i < edges.size(); i++) {
				if (edges.get(i) instanceof StartEdgeParadigm) {
					StartEdgeParadigm edge = (StartEdgeParadigm) edges.get(i);
					// clear the temporary id of new objects
					if (edge.getId().startsWith("new")) {
						edge.setId("");
					}
					// The target subgraph is saved before the start edge itself.
					saveGraph(configRep, builder, transactionGraph, edge.getTargetParadigm(), tran, isNew, nodes, userContext, nodeIdsMapping, functionEdges,
							functions);
					configRep.getEdgeConfigBuilder().save(edge);
					UIPreferences.getInstance().saveProperties(edge);

					// A new transaction adds its edges to the repository. An existing one copies
					// the edited values into the repository's own edge instance, so holders of
					// that instance see the change.
					if (isNew) {
						configRep.addEdgeToMap(edge);
						configRep.addEdge(edge);
					} else {
						StartEdgeParadigm oldEdge = configRep.getStartEdgeParadigm(edge.getId());
						if (oldEdge != null && oldEdge != edge) {
							oldEdge.set(edge);
						}
					}
				}
			}
			if (appRoutine != null) {
				tran.setApplicationNameAtomicId(appRoutine.getAtomicParadigmID());
			}

			// Old function edges and functions collected by updateOldFunctionEdges are removed
			// from the store and the repository first. Every saved node's incoming function edges
			// are then written again as new.
			if (saveNodesFunctionEdges) {
				Iterator it = functionEdges.iterator();
				while (it.hasNext()) {
					String id = (String) it.next();
					NodeFunctionEdge functionEdge = configRep.getFunctionEdge(id);
					if (functionEdge != null) {
						configRep.getEdgeConfigBuilder().removeFunctionEdge(functionEdge);
					}
					configRep.removeFunctionEdge(id);
				}

				it = functions.iterator();
				while (it.hasNext()) {
					String id = (String) it.next();
					configRep.removeFunction(id);
				}

				Iterator iter = nodes.iterator();
				while (iter.hasNext()) {
					NodeModelParadigm node = (NodeModelParadigm) iter.next();
					NodeFunctionEdge[] funcEdges = node.getIncomingRoutineFunctionEdge();
					// clear the ids of the function edges so they are saved as new
					for (int i = 0; i < funcEdges.length; i++) {
						funcEdges[i].setId(null);
						if (funcEdges[i].getFunction() instanceof TransactionTableModelTransformFunction) {
							TransactionTableModelTransformFunction function = (TransactionTableModelTransformFunction) funcEdges[i].getFunction();
							String targetRoutineParadigmId = function.getTargetRoutineParadigmId();
							if (targetRoutineParadigmId != null && targetRoutineParadigmId.length() > 0) {
								// nodeIdsMapping is keyed by temporary id. A function that
								// targeted "new3" is repointed to the id that node received when
								// it was saved.
								NodeModelParadigm n = (NodeModelParadigm) nodeIdsMapping.get(targetRoutineParadigmId);

								if (n != null) {
									targetRoutineParadigmId = n.getId();
									if (targetRoutineParadigmId != null) {
										function.setTargetRoutineParadigmId(targetRoutineParadigmId);
									}
								}
							}
						}
					}

					// Nodes without incoming function edges skip the store write.
					if (funcEdges.length > 0) {
						configRep.getRoutineConfigBuilder().saveFunctionEdges(node);
					}

					for (int i = 0; i < funcEdges.length; i++) {
						NodeModelParadigm source = funcEdges[i].getSourceParadigm();
						NodeModelParadigm target = funcEdges[i].getTargetParadigm();
						String sourceType = source.getNodeType();
						String sourceId = source.getId();
						String targetType = target.getNodeType();
						String targetId = target.getId();

						// Endpoints are swapped for the repository's instances with the same type
						// and id. The registered function edge then links repository nodes rather
						// than the builder's copies.
						NodeModelParadigm repSource = configRep.getNodeModelParadigmByTypeAndId(sourceType, sourceId);
						NodeModelParadigm repTarget = configRep.getNodeModelParadigmByTypeAndId(targetType, targetId);

						funcEdges[i].setSourceParadigm(repSource);
						funcEdges[i].setTargetParadigm(repTarget);

						configRep.addRoutineFunctionEdge(funcEdges[i]);
						configRep.addFunction(funcEdges[i].getFunction());
					}
				}
			}

			// Filters are saved after the graph because they depend on the routine and
			// filter-collection id mappings filled in while saving it. saveMultiFilters must run
			// last so its children already have new ids.
			if (saveNodesFunctionEdges) {
				saveTransactionFilters(builder);
				saveMultiFilters(builder);
			}
			if (!isNew) {
				// For an existing transaction, the repository instance takes the edited values and
				// becomes the object that is saved from here on.
				TransactionParadigm oldTran = configRep.getTransactionParadigmById(tran.getId());
				if (oldTran != null && oldTran != tran) {
					oldTran.set(tran);
					tran = oldTran;
				}
			}
			configRep.getTranConfigBuilder().save(null, tran);
			UIPreferences.getInstance().saveProperties(tran);
			if (isNew && userContext != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();

				// Add transaction to meta data
				mdMgr.addXplgObjMetaData("TransactionParadigm", tran.getId(), userContext, true, true);
			}

			// Runs after the transaction and its graph are fully stored.
			configRep.optimizeTransactionParadigm(tran);

			// Only a top-level save with a changed topology gets here. The duplicate got a new id,
			// so sessions referencing the old id are updated.
			if (topologyHasChanged) {
				// Update projects that contain the old transaction
				String newTransactionId = tran.getId();
				updateProjects(userContext, oldTransactionId, newTransactionId);
			}

			// notify the online execution about the changed transaction
			if (!isNew && Configuration.getInstance().isMaster()) {
				OnlineExeMgr.getInstace().configurationChanged(tran.getId());
			}
		} catch (Exception e) {
			// The exception is printed and rethrown unchanged, so callers still see the failure.
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				LogicMediaManager.getInstance().closeMedia(db);
			}
		}
	}

	public static boolean topolgyHasChanged(UITransactionParadigmBuilder builder, UserContext userContext) {
		boolean topolgyHasChanged = false;
		Set oldEdges = builder.getOldEdges();
		// Without a recorded old edge set, the topology counts as unchanged.
		if (oldEdges != null) {
			Set currentEdges = builder.getTransactionGraph().edgeSet();
			// Mutual containment means the two edge sets are equal. Adding, removing or replacing
			// any single edge makes this true.
			topolgyHasChanged = !currentEdges.containsAll(oldEdges) || !oldEdges.containsAll(currentEdges);
		}

		return topolgyHasChanged;
	}

	// Duplicate the transaction graph and delete the old transaction
	protected static void handleChangedTopology(UITransactionParadigmBuilder builder, UserContext userContext) {
		String oldTranId = builder.getTransactionParadigm().getId();
		// After duplication the builder holds the copy. Deleting by the captured old id then
		// removes the original from the repository, the store and the metadata.
		builder.duplicateTransactionGraph();
		deleteTransactionParadigm(oldTranId, userContext);
	}

	// Updates sessions/projects that contain the old transaction id
	protected static void updateProjects(UserContext userContext, String oldTranId, String newTranId) {
		CtrlMgr ctrlManager = CtrlMgr.getInstance();

		// Only the workspaces and data sessions visible to the given user context are updated.
		Workspace[] workspaces = ctrlManager.getWorkspaces(userContext);
		if (workspaces != null) {
			for (int i = 0; i < workspaces.length; i++) {
				Workspace workspace = workspaces[i];
				DataSession[] dataSessions = ctrlManager.getDataSessionsByWorkspace(userContext, workspace.getId());
				if (dataSessions != null) {
					for (int j = 0; j < dataSessions.length; j++) {
						DataSession dataSession = dataSessions[j];
						// Each session using the old id has its references replaced, and its
						// session paradigm entry is swapped from the old transaction to the new
						// one.
						if (dataSession.usesTransaction(oldTranId)) {
							// Replace transaction id references
							dataSession.replaceTransParadigmId(oldTranId, newTranId);
							ctrlManager.deleteTransactionFromSessionParadigm(dataSession.getId(), oldTranId);
							ctrlManager.addTransactionToSessionParadigm(dataSession.getId(), newTranId);
						}
					}
				}
			}
		}
	}

	protected static void saveGraph(BrainConfigurationRepository configRep, UITransactionParadigmBuilder builder, LogicDirectedGraph transactionGraph,
			NodeModelParadigm node, TransactionParadigm tran, boolean isNew, HashSet nodes, UserContext userContext, HashMap nodeIdsMapping,
			HashSet functionEdges, HashSet functions) throws Exception {

		// Guards against saving a node twice when several edges or a cycle lead to it.
		if (nodes.contains(node)) {
			return;
		}

		node.setTransactionParadigmId(tran.getId());
		String nodeId = node.getId();
		String nodeType = node.getNodeType();
		// clear the temporary id of new objects
		if (nodeId.startsWith("new")) {
			nodeIdsMapping.put(nodeId, node);
			node.setId("");
		}

		if (nodeType.equals("TransactionParadigm")) {
			// A sub-transaction is saved with duplicateIfNeeded and saveNodesFunctionEdges both
			// false. The outer call keeps ownership of topology handling, function edges and
			// filters.
			save(builder, (TransactionParadigm) node, userContext, false, nodes, false, nodeIdsMapping, functionEdges, functions);
			if (!isNew) {
				TransactionParadigm oldTransaction = configRep.getTransactionParadigmById(node.getId());
				if (oldTransaction != null && oldTransaction != node) {
					oldTransaction.set((TransactionParadigm) node);
				}
			}

		} else if (nodeType.equals("routineParadigm")) {

			// The builder is queried with the id the node had on entry, which may be the temporary
			// one.
			ZalmeRioAtomicParadigm atomicParadigm = builder.getAtomicByRoutineId(nodeId);
			XplgDataSource xplgDs = builder.getDataSourceByRoutineId(nodeId);

			// The atomic id is known only after the atomic is saved, so it is set in the
			// routine afterwards
			// TODO: add some kind of transaction so that if one of the saves fail
			// we undo both
			String atomicId = UIDataSourceHelper.saveAtomic(atomicParadigm, xplgDs);
			((AtomicRoutineParadigm) node).setAtomicParadigmID(atomicId);
			// The routine is saved only after its atomic, because it must carry the atomic's id.
			configRep.getRoutineConfigBuilder().saveRoutine((AtomicRoutineParadigm) node);
			// Records the routine's original id against its saved id. saveTransactionFilters uses
			// this mapping to repoint event filters.
			String oldRoutineId = builder.getOldRoutineId(nodeId);
			builder.addRoutineIdsMapping(oldRoutineId, node.getId());

			// Update filters
			UIPreferences.getInstance().saveProperties((AtomicRoutineParadigm) node);
			HashMap filters = builder.getRoutineFilters((AtomicRoutineParadigm) node);
			if (filters != null) {
				Iterator it = filters.values().iterator();
				while (it.hasNext()) {
					FilterCollection fc = (FilterCollection) it.next();
					// Only collections holding exactly one filter are handled.
					if (fc == null || fc.getFilters().size() != 1) {
						continue;
					}

					Filter filter = (Filter) fc.getFilters().get(0);
					if (filter instanceof zalmerio.eye.data.filters.MultiFilter) {
						// Multi filters are deferred to saveMultiFilters, because they reference
						// other collections that must be saved first.
						builder.addMultiFilter(node.getId(), fc);
					} else {

						if (filter instanceof AtomicDataFilter) {
							((AtomicDataFilter) filter).setAtomicParadigmId(atomicId);
							((AtomicDataFilter) filter).setRoutineParadigmId(node.getId());
						}
						// The saved collection id is added to the transaction's filter set for
						// this routine, creating the set on first use. save cleared this map
						// before the walk.
						HashMap map = (HashMap) tran.getFiltersForRoutinesMap();
						HashSet set = (HashSet) map.get(node.getId());
						if (set == null) {
							set = new HashSet<>();
							map.put(node.getId(), set);
						}
						// The id before saving is kept so the builder can map the original
						// collection id to the newly saved one.
						String oldId = fc.getId();
						saveDataFilter(fc);
						updateFilterIdsMapping(oldId, fc, builder);
						set.add(fc.getId());
					}
				}
			}
			// End update filters

			if (isNew) {
				configRep.addRoutineParadigm((AtomicRoutineParadigm) node);
				/**
				 * Add the new routine to the visualization set
				 */
				configRep.addVertex(node);
			}

			else {
				// An existing routine's repository instance takes the edited values, so references
				// already held to it stay valid.
				AtomicRoutineParadigm oldRoutine = (AtomicRoutineParadigm) configRep.getRoutineParadigmById(node.getId());
				if (oldRoutine != null && oldRoutine != node) {
					oldRoutine.set((AtomicRoutineParadigm) node);
				}
			}
		}

		// The stored node is looked up under the id the node had on entry. Its current incoming
		// function edges are queued for removal by the outer save.
		NodeModelParadigm oldNode = configRep.getNodeModelParadigmByTypeAndId(nodeType, nodeId);
		if (oldNode != null) {
			updateOldFunctionEdges(oldNode, functionEdges, functions);
		}

		// The node is marked saved before its outgoing edges are followed. An edge leading back to
		// it then stops immediately.
		nodes.add(node);

		List edges = transactionGraph.outgoingEdgesOf(node);
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm nodesEdge = (NodesEdgeParadigm) edges.get(i);
			// Only inner edges are walked. Start edges are handled by save for their owning
			// transaction.
			if (nodesEdge instanceof InnerEdgeParadigm) {
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nodesEdge;

				// clear the temporary id of new objects
				if (edge.getId().startsWith("new")) {
					edge.setId("");
				}

				// The edge is stamped with the transaction currently being saved. The target is
				// saved before the edge, as in save.
				edge.setTransactionParadigmId(tran.getId());
				saveGraph(configRep, builder, transactionGraph, edge.getTargetParadigm(), tran, isNew, nodes, userContext, nodeIdsMapping, functionEdges,
						functions);
				configRep.getEdgeConfigBuilder().save(edge);
				UIPreferences.getInstance().saveProperties(edge);

				if (isNew) {
					configRep.addEdgeToMap(edge);
					configRep.addEdge(edge);
				} else {
					// As in save, an edited edge overwrites the repository's existing instance
					// instead of replacing it.
					InnerEdgeParadigm oldEdge = configRep.getEdgeParadigm(edge.getId());
					if (oldEdge != null && oldEdge != edge) {
						oldEdge.set(edge);
					}
				}

			}
		}
	}

	protected static void updateOldFunctionEdges(NodeModelParadigm node, HashSet funcEdges, HashSet functions) {
		NodeFunctionEdge[] edges = node.getIncomingRoutineFunctionEdge();
		for (int i = 0; i < edges.length; i++) {
			// Every incoming function edge must have a function, because its id is read too.
			funcEdges.add(edges[i].getId());
			functions.add(edges[i].getFunction().getId());
		}
	}

	/**
	 * Get the filter collection created for given filterCollectionId.
	 * 
	 * @param routine
	 * @param filterCollectionId
	 * @param builder
	 * @return
	 */

	public static FilterCollection getFilterCollectionFromId(AtomicRoutineParadigm routine, String filterCollectionId, UITransactionParadigmBuilder builder) {
		FilterCollection result = null;
		// Saved collections are looked up in the repository's filter manager first.
		DataFilterManager df = BrainConfigurationRepository.getRepository().getDataFilterManager();
		result = df.getFilterCollection(filterCollectionId);
		/*
		 * when a new filter is created it will not be available in the data filter
		 * manager. Therefore need to check in the builder itself.
		 */
		if (result == null) {
			// Falls back to the builder's per-routine map when the manager does not know the id.
			HashMap filters = builder.getRoutineFilters(routine);
			if (filters != null) {
				result = (FilterCollection) filters.get(filterCollectionId);
			}
		}

		return result;
	}

	public static void saveTransactionFilters(UITransactionParadigmBuilder builder) {
		// Handles the filters attached to the builder's transaction-level filter routine. They are
		// recorded in the transaction's map under that routine's id.
		AtomicRoutineParadigm routine = builder.getTranFilterRoutine();
		HashMap filters = builder.getRoutineFilters(routine);

		if (filters != null) {
			Iterator it = filters.values().iterator();
			while (it.hasNext()) {
				FilterCollection fc = (FilterCollection) it.next();
				if (fc == null || fc.getFilters().size() != 1) {
					continue;
				}

				Filter filter = (Filter) fc.getFilters().get(0);
				if (filter instanceof zalmerio.eye.data.filters.MultiFilter) {
					builder.addMultiFilter(routine.getId(), fc);
				} else {

					if (filter instanceof zalmerio.logic.filters.EventFilter) {
						EventFilter eFilter = (EventFilter) filter;
						// Event filters are repointed from old to new routine ids. This needs the
						// mapping that saveGraph filled in while saving routines.
						eFilter.updateRpToFilterOp(builder.getRoutinesIdsMapping());
					}

					HashMap map = (HashMap) builder.getTransactionParadigm().getFiltersForRoutinesMap();
					HashSet set = (HashSet) map.get(routine.getId());
					if (set == null) {
						set = new HashSet<>();
						map.put(routine.getId(), set);
					}
					String oldId = fc.getId();
					saveDataFilter(fc);
					updateFilterIdsMapping(oldId, fc, builder);
					set.add(fc.getId());

				}
			}
		}

	}

	private static void saveMultiFilters(UITransactionParadigmBuilder builder) {
		// savedFilters is shared across all routines and nested calls, so a multi filter reached
		// from more than one place is saved once.
		HashSet savedFilters = new HashSet<>();

		HashMap multiFilters = builder.getMultiFilters();
		Iterator mfIt = multiFilters.keySet().iterator();
		while (mfIt.hasNext()) {
			String routineId = (String) mfIt.next();
			HashSet filters = (HashSet) multiFilters.get(routineId);
			if (filters == null) {
				continue;
			}
			Iterator it = filters.iterator();
			while (it.hasNext()) {
				FilterCollection fc = (FilterCollection) it.next();
				if (fc == null || fc.getFilters().size() != 1) {
					continue;
				}

				Filter filter = (Filter) fc.getFilters().get(0);
				if (filter instanceof zalmerio.eye.data.filters.MultiFilter) {
					// Each multi filter is handed to saveMultiFilter, which saves its children
					// before the parent.
					saveMultiFilter(builder, savedFilters, fc, routineId);
				}
			}
		}

	}

	private static void saveMultiFilter(UITransactionParadigmBuilder builder, HashSet savedFilters, FilterCollection fc, String routineId) {
		// Skips collections already saved in this pass.
		if (savedFilters.contains(fc)) {
			return;
		}

		if (fc == null || fc.getFilters().size() != 1) {
			return;
		}
		Filter filter = (Filter) fc.getFilters().get(0);
		if (!(filter instanceof zalmerio.eye.data.filters.MultiFilter)) {
			return;
		}

		MultiFilter mf = (MultiFilter) filter;
		// list of filter collections id including new ids
		ArrayList newFiltersColId = new ArrayList<>();
		List filtersColId = mf.getFilterCollectionList();
		DataFilterManager dfm = BrainConfigurationRepository.getRepository().getDataFilterManager();
		for (int i = 0; i < filtersColId.size(); i++) {
			String oldChildId = (String) filtersColId.get(i);
			// the child ids must be updated from mapping containing old/new
			String newChildId = builder.getNewFcId(oldChildId);

			// get the child filter collection. If there is multi filter check childs

			FilterCollection child = dfm.getFilterCollection(newChildId);
			// Children missing from the manager are dropped. With children [a, b], where a maps to
			// a saved collection and b is not found, the list becomes just a's new id.
			if (child == null) {
				continue;
			}
			Filter childFilter = (Filter) child.getFilters().get(0);
			// Nested multi filters are saved depth-first before their parent's list is rewritten.
			if (childFilter instanceof zalmerio.eye.data.filters.MultiFilter) {
				saveMultiFilter(builder, savedFilters, child, routineId);
			}
			if (newChildId != null) {
				newFiltersColId.add(newChildId);
			}
		}
		// The rewritten child list is in place before the parent is saved, so the stored parent
		// references saved child ids.
		mf.setFilterCollectionList(newFiltersColId);

		HashMap map = (HashMap) builder.getTransactionParadigm().getFiltersForRoutinesMap();
		HashSet set = (HashSet) map.get(routineId);
		if (set == null) {
			set = new HashSet<>();
			map.put(routineId, set);
		}
		String oldId = fc.getId();
		saveDataFilter(fc);
		updateFilterIdsMapping(oldId, fc, builder);
		set.add(fc.getId());

		savedFilters.add(fc);
	}

	private static void updateFilterIdsMapping(String id, FilterCollection fc, UITransactionParadigmBuilder builder) {

		// A mapping is recorded only when the builder knows an original id for the pre-save id.
		String orgId = builder.getOldFilterCollectionId(id);
		if (orgId != null) {
			builder.addFcIdsMapping(orgId, fc.getId());
		}

	}

	public static synchronized void saveNewDataFilters(UITransactionParadigmBuilder builder) throws Exception {
		// Every collection of every data source filter map is saved, whatever the number of
		// filters it holds.
		Collection filters = builder.getAllDataSourceFilters();

		Iterator it = filters.iterator();
		while (it.hasNext()) {
			HashMap filterMap = (HashMap) it.next();
			Iterator iter = filterMap.values().iterator();
			while (iter.hasNext()) {
				FilterCollection fc = (FilterCollection) iter.next();
				saveDataFilter(fc);
			}
		}
	}

	/**
	 * Get the filter collection created for given dataFilterId.
	 * 
	 * @param routine
	 * @param dataFilterId
	 * @param builder
	 * @return
	 */

	public static FilterCollection getDataFilterFromId(RoutineParadigm routine, String dataFilterId, UITransactionParadigmBuilder builder) {
		// Same two-step lookup as getFilterCollectionFromId: filter manager first, then the
		// builder's map for this routine.
		FilterCollection fc = null;

		DataFilterManager df = BrainConfigurationRepository.getRepository().getDataFilterManager();
		fc = df.getFilterCollection(dataFilterId);

		/*
		 * when a new filter is created it will not be available in the data filter
		 * manager. Therefore need to check in the builder itself.
		 */
		if (fc == null) {
			HashMap filters = builder.getRoutineFilters(routine);
			if (filters != null) {
				fc = (FilterCollection) filters.get(dataFilterId);
			}
		}

		return fc;
	}

	/**
	 * Get filters from data filter manager saved for currently edited transaction
	 * 
	 * @param transactionParadigmId
	 * @return
	 */
	public static FilterCollection[] getDataFilters(String transactionParadigmId) {
		return BrainConfigurationRepository.getRepository().getDataFilterManager().getDataFiltersForTransaction(transactionParadigmId);
	}

	public static FilterCollection[] getDataFilters(String transactionParadigmId, boolean statFilter, boolean dispFilter) {

		return BrainConfigurationRepository.getRepository().getDataFilterManager().getDataFiltersForTransaction(transactionParadigmId, statFilter,
				dispFilter);
	}

	public static FilterCollection[] getDataFiltersForAtomic(String atomicParadigmId, boolean statFilter, boolean dispFilter) {

		return BrainConfigurationRepository.getRepository().getDataFilterManager().getDataFiltersForAtomic(atomicParadigmId, statFilter, dispFilter);
	}

	public static synchronized int addDataFilter(FilterCollection fc) {
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		// Registers the collection in memory only, without writing it to the store, and always
		// returns 0.
		configRep.getDataFilterManager().addFilterCollection(fc);
		return 0;
	}

	public static synchronized String saveDataFilter(FilterCollection fc) {
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		// The store assigns the id. The collection must hold at least one filter, because the
		// first one is read next.
		String id = configRep.getDataFilterBuilder().saveTransactionFilter(fc);
		Filter filter = (Filter) fc.getFilters().get(0);
		// A TransactionFilter receives the same id as its collection.
		if (filter instanceof TransactionFilter) {
			((TransactionFilter) filter).setId(String.valueOf(id));
		}
		fc.setId(id);

		// After saving, the collection is registered in the manager under its new id, so later
		// lookups by that id succeed.
		configRep.getDataFilterManager().addFilterCollection(fc);
		return id;
	}

	public static synchronized void saveTransactionDataFilters(TransactionParadigm trans) {
		BrainConfigurationRepository.getRepository().getTranConfigBuilder().updateTransactionFilters(trans);
	}

	public static synchronized void removeFilterCollection(String filterCollectionId) {
		// A null id does nothing. Otherwise the collection is deleted from the store and then from
		// the in-memory manager.
		if (filterCollectionId == null) {
			return;
		}
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getDataFilterBuilder().deleteTransactionFilter(filterCollectionId);
		configRep.getDataFilterManager().removeFilterCollection(filterCollectionId);
	}

	public static synchronized void updateDataFilter(FilterCollection fc) {
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getDataFilterBuilder().updateTransactionFilter(fc);
		// Re-registers the collection so the manager holds the updated object.
		configRep.getDataFilterManager().addFilterCollection(fc);
	}

	public static void saveXMLDescriptor(UITransactionParadigmBuilder builder, File file) throws Exception {
		// Builds a new document and appends the transaction element returned by getXMLDescriptor
		// as its root before writing it to the file.
		Document doc = XMLUtil.buildXml();
		Element tranElem = getXMLDescriptor(doc, builder);
		doc.appendChild(tranElem);
		XMLUtil.saveXml(doc, file);
	}

	public static Element getXMLDescriptor(Document doc, UITransactionParadigmBuilder builder) {
		// The XML builders are initialised with null arguments. They are used only to produce
		// descriptor elements.
		XMLBrainConfigurationBuilder xmlConfigBuilder = new XMLBrainConfigurationBuilder();
		xmlConfigBuilder.initBuilders(null, null);

		TransactionParadigm tran = builder.getTransactionParadigm();
		// Only a transaction that already has an id can be exported. A new, unsaved one gives
		// null.
		if (tran == null || tran.getId() == null || tran.getId().trim().length() == 0) {
			return null;
		}

		LogicDirectedGraph transactionGraph = builder.getTransactionGraph();
		// The visited sets and element sets are filled by getXMLForGraph across all start edges.
		// Because they are HashSets, sibling elements appear in hash order, not graph order.
		HashSet subTransactions = new HashSet<>();
		HashSet subTransactionElements = new HashSet<>();
		HashSet routines = new HashSet<>();
		HashSet routineElements = new HashSet<>();
		HashSet atomicElements = new HashSet<>();
		HashSet edgeElements = new HashSet<>();
		HashSet filterElements = new HashSet<>();
		HashSet functionElements = new HashSet<>();
		HashSet functionEdgesElements = new HashSet<>();

		List edges = transactionGraph.outgoingEdgesOf(tran);
		for (int i = 0; i < edges.size(); i++) {
			StartEdgeParadigm edge = (StartEdgeParadigm) edges.get(i);
			// Temporary ids are cleared in place, so exporting also changes the builder's edges.
			if (edge.getId().startsWith("new")) {
				edge.setId("");
			}

			getXMLForGraph(doc, xmlConfigBuilder, builder, transactionGraph, edge.getTargetParadigm(), tran, subTransactions, subTransactionElements,
					routines, routineElements, atomicElements, edgeElements, filterElements, functionElements, functionEdgesElements);

			// Each start edge element carries its UI properties as a child, when there are any.
			Element edgeElement = (Element) xmlConfigBuilder.getEdgesBuilder().getStartEdgeParadigmDescriptor(doc, edge);
			Element propElement = UIPreferences.getInstance().getPropertiesForEdgeXMLElement(doc, edge);
			if (edgeElement != null) {
				if (propElement != null) {
					edgeElement.appendChild(propElement);
				}
				edgeElements.add(edgeElement);
			}
		}

		Element tranElem = (Element) xmlConfigBuilder.getTransactionsBuilder().getTransactionParadigmDescriptor(doc, tran);
		if (tranElem != null) {

			Element tranPropElem = UIPreferences.getInstance().getPropertiesForTransactionXMLElement(doc, tran);
			if (tranPropElem != null) {
				tranElem.appendChild(tranPropElem);
			}
			// Section order under the transaction element is: atomics, sub-transactions, routines,
			// functions, function edges, edges, rules, actions, filters.
			Element atomicParadigmsElem = doc.createElement("AtomicParadigms");
			Iterator it = atomicElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null) {
					atomicParadigmsElem.appendChild(e);
				}
			}
			tranElem.appendChild(atomicParadigmsElem);

			Element subTransactionParadigmsElem = doc.createElement("SubTransactionParadigms");
			it = subTransactionElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null) {
					subTransactionParadigmsElem.appendChild(e);
				}
			}
			tranElem.appendChild(subTransactionParadigmsElem);

			Element routineParadigmsElem = doc.createElement("RoutineParadigms");
			it = routineElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null) {
					routineParadigmsElem.appendChild(e);
				}
			}
			tranElem.appendChild(routineParadigmsElem);

			Element functionsElem = doc.createElement("Functions");
			Element functionEdgesElem = doc.createElement("FunctionEdges");
			// Functions and function edges are written from the outgoing function edges of every
			// visited sub-transaction and routine. The serializer is chosen by function type.
			Iterator iter = subTransactions.iterator();
			while (iter.hasNext()) {
				NodeModelParadigm node2 = (NodeModelParadigm) iter.next();
				NodeFunctionEdge[] funcEdges = node2.getOutgoingRoutineFunctionEdge();
				for (int i = 0; i < funcEdges.length; i++) {
					Element e;
					Function func = funcEdges[i].getFunction();
					if (func.getType().equals("tableTransform")) {
						e = new XMLTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
					} else if (func.getType().equals("transactionTableTransform")) {
						e = new XMLTransactionTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
					} else {
						e = new XMLFunctionBuilder().getFunctionDescriptor(doc, func);
					}
					if (e != null) {
						functionsElem.appendChild(e);
					}

					e = new XMLFunctionBuilder().getFunctionEdgeDescriptor(doc, funcEdges[i]);
					if (e != null) {
						functionEdgesElem.appendChild(e);
					}
				}

			}

			Iterator iter1 = routines.iterator();
			while (iter1.hasNext()) {
				NodeModelParadigm node2 = (NodeModelParadigm) iter1.next();
				NodeFunctionEdge[] funcEdges = node2.getOutgoingRoutineFunctionEdge();
				for (int i = 0; i < funcEdges.length; i++) {
					Element e;
					Function func = funcEdges[i].getFunction();
					if (func.getType().equals("tableTransform")) {
						e = new XMLTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
					} else if (func.getType().equals("transactionTableTransform")) {
						e = new XMLTransactionTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
					} else {
						e = new XMLFunctionBuilder().getFunctionDescriptor(doc, func);
					}
					if (e != null) {
						functionsElem.appendChild(e);
					}

					e = new XMLFunctionBuilder().getFunctionEdgeDescriptor(doc, funcEdges[i]);
					if (e != null) {
						functionEdgesElem.appendChild(e);
					}
				}

			}

			tranElem.appendChild(functionsElem);
			tranElem.appendChild(functionEdgesElem);

			Element routineEdgesElem = doc.createElement("Edges");
			it = edgeElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null) {
					routineEdgesElem.appendChild(e);
				}
			}
			tranElem.appendChild(routineEdgesElem);

			// Rules and actions are appended only when their descriptors are not null.
			Element rulesElem = getRulesDescriptor(doc, tran);
			if (rulesElem != null) {
				tranElem.appendChild(rulesElem);
			}

			Element actionsElem = getActionsDescriptor(doc, tran);
			if (actionsElem != null) {
				tranElem.appendChild(actionsElem);
			}

			Element filtersElem = doc.createElement("Filters");

			// add filters associated with the transaction
			updateFiltersElement(doc, tran, filterElements, xmlConfigBuilder);

			it = filterElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null) {
					filtersElem.appendChild(e);
				}
			}
			tranElem.appendChild(filtersElem);
		}

		return tranElem;
	}

	private static void updateFiltersElement(Document doc, TransactionParadigm tran, HashSet filterElements, XMLBrainConfigurationBuilder xmlConfigBuilder) {
		if (filterElements == null) {
			filterElements = new HashSet<>();
		}

		// add filters associated with the transaction
		HashSet filters = (HashSet) tran.getRoutineFilters("-1");
		if (filters == null) {
			return;
		}

		Iterator it = filters.iterator();

		while (it.hasNext()) {
			String filterId = (String) it.next();
			if (filterId == null) {
				continue;
			}

			FilterCollection fc = DataFilterManager.getInstance().getFilterCollection(filterId);
			// Collections that are unknown, empty or transient are left out of the export.
			if (fc == null || fc.getFilters().size() == 0) {
				continue;
			}

			if (fc == null || fc.isTransientFilter()) {
				continue;
			}

			Element filterElem = (Element) xmlConfigBuilder.getDataFiltersBuilder().getTransactionFilterDescriptor(doc, fc);
			if (filterElem != null) {
				filterElements.add(filterElem);
			}
		}

	}

	protected static Element getRulesDescriptor(Document doc, TransactionParadigm paradigm) {
		// Rules in "timeGroup" use the life-cycle serializer, and all others use the generic rule
		// serializer. An empty rule array gives an empty Rules element.
		TransactionRule[] rules = paradigm.getRules().getRules();
		Element elem = null;
		{
			elem = doc.createElement("Rules");
			for (int i = 0; i < rules.length; i++) {
				Element e;
				if (rules[i].getRuleGroup().equals("timeGroup")) {
					e = new XMLLifeCycleRuleBuilder().getRuleDescriptor(doc, (AbstractRule) rules[i]);
				} else {
					e = new XMLRuleBuilder().getRuleDescriptor(doc, (AbstractRule) rules[i]);
				}

				if (e != null) {
					elem.appendChild(e);
				}
			}
		}

		return elem;
	}

	protected static Element getActionsDescriptor(Document doc, TransactionParadigm paradigm) {
		XMLActionsBuilder builder = new XMLActionsBuilder();
		Element elem = null;
		{
			elem = doc.createElement("Actions");
			Map map = paradigm.getActionsForEventsMap();

			// Actions under every non-empty key are written as flat children of one Actions
			// element. The event key itself is not written.
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.length() > 0) {
					AlertAction[] actions = paradigm.getActions(key);
					for (int i = 0; i < actions.length; i++) {
						if (actions[i] != null) {
							Element e = (Element) builder.getActionDescriptor(doc, actions[i]);
							if (e != null) {
								elem.appendChild(e);
							}
						}
					}
				}
			}
		}

		return elem;
	}

	protected static void getXMLForGraph(Document doc, XMLBrainConfigurationBuilder xmlConfigBuilder, UITransactionParadigmBuilder builder,
			LogicDirectedGraph transactionGraph, NodeModelParadigm node, TransactionParadigm tran, Set subTransactions, Set subTransactionElements,
			Set routines, Set routineElements, Set atomicElements, Set edgeElements, Set filterElements, Set functionElements, HashSet functionEdgesElements) {
		// A node already present in either visited set is skipped. This stops cycles and repeated
		// visits.
		if (subTransactions.contains(node) || routines.contains(node)) {
			return;
		}

		String nodeId = node.getId();
		String nodeType = node.getNodeType();
		Element nodeElem = null;
		if (nodeType.equals("TransactionParadigm")) {
			nodeElem = (Element) xmlConfigBuilder.getTransactionsBuilder().getTransactionParadigmDescriptor(doc, (TransactionParadigm) node);
		} else if (nodeType.equals("routineParadigm")) {

			ZalmeRioAtomicParadigm atomicParadigm = builder.getAtomicByRoutineId(nodeId);
			XplgDataSource xplgDs = builder.getDataSourceByRoutineId(nodeId);
			// The builder is queried with the original id before it is cleared. Element ids below
			// use the original id held in nodeId.
			if (nodeId.startsWith("new")) {
				node.setId("");
			}
			String atomicId = atomicParadigm.getId();

			// The atomic's element is built from the in-memory atomic and its data source, whether
			// or not they have been saved.
			Element atomicElem = UIDataSourceHelper.getAtomicElement(doc, atomicParadigm, xplgDs);
			atomicElements.add(atomicElem);

			nodeElem = (Element) xmlConfigBuilder.getRoutinesBuilder().getRoutineParadigmDescriptor(doc, (AtomicRoutineParadigm) node);
			UIPreferences.getInstance().saveProperties((AtomicRoutineParadigm) node);

			// filters
			HashMap filters = builder.getRoutineFilters((AtomicRoutineParadigm) node);
			if (filters != null) {
				Iterator it = filters.values().iterator();
				while (it.hasNext()) {
					FilterCollection fc = (FilterCollection) it.next();
					if (fc == null) {
						continue;
					}

					// Unlike save, this does not filter on the number of filters. A collection
					// whose filter list is empty makes get(0) throw.
					Filter filter = (Filter) fc.getFilters().get(0);
					if (filter instanceof AtomicDataFilter) {
						((AtomicDataFilter) filter).setAtomicParadigmId(atomicId);
						((AtomicDataFilter) filter).setRoutineParadigmId(nodeId);
					}
					// Ensures the transaction map has a set for this routine, but adds no ids to
					// it.
					HashMap map = (HashMap) tran.getFiltersForRoutinesMap();
					HashSet set = (HashSet) map.get(nodeId);
					if (set == null) {
						set = new HashSet<>();
						map.put(nodeId, set);
					}

					// Get filter collection code element
					Element filterElem = (Element) xmlConfigBuilder.getDataFiltersBuilder().getTransactionFilterDescriptor(doc, fc);
					if (filterElem != null) {
						filterElements.add(filterElem);
					}
				}
			}
		}

		// Function edges
		NodeFunctionEdge[] incomingEdges = node.getIncomingRoutineFunctionEdge();

		if (nodeElem != null) {
			// Function edges are exported only for nodes that produced an element. Each incoming
			// edge is nested under the node and also gathered into the function and function-edge
			// sets.
			for (int i = 0; i < incomingEdges.length; i++) {
				Element incomingFunctionEdgeElem = new XMLFunctionBuilder().getRoutineFunctionEdgeDescriptor(doc, incomingEdges[i]);
				if (incomingFunctionEdgeElem != null) {
					nodeElem.appendChild(incomingFunctionEdgeElem);
				}

				Element functionElem;
				Function func = incomingEdges[i].getFunction();
				if (func.getType().equals("tableTransform")) {

					functionElem = new XMLTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
				} else if (func.getType().equals("transactionTableTransform")) {
					functionElem = new XMLTransactionTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
				} else {
					functionElem = new XMLFunctionBuilder().getFunctionDescriptor(doc, func);
				}

				if (functionElem != null) {
					functionElements.add(functionElem);
				}

				Element functionEdgeElem = new XMLFunctionBuilder().getFunctionEdgeDescriptor(doc, incomingEdges[i]);
				if (functionEdgeElem != null) {
					functionEdgesElements.add(functionEdgeElem);
				}
			}
		}

		// The node joins its visited set before its outgoing edges are walked, so an edge back to
		// it stops the recursion.
		if (nodeType.equals("TransactionParadigm")) {
			subTransactionElements.add(nodeElem);
			subTransactions.add(node);
		} else if (nodeType.equals("routineParadigm")) {
			routineElements.add(nodeElem);
			routines.add(node);
		}

		List edges = transactionGraph.outgoingEdgesOf(node);
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(i);
			if (edge.getId().startsWith("new")) {
				edge.setId("");
			}

			getXMLForGraph(doc, xmlConfigBuilder, builder, transactionGraph, edge.getTargetParadigm(), tran, subTransactions, subTransactionElements,
					routines, routineElements, atomicElements, edgeElements, filterElements, functionElements, functionEdgesElements);

			Element edgeElement = null;
			// Both inner and start edges are exported here, each with its own descriptor method
			// and with its UI properties as a child.
			if (edge instanceof InnerEdgeParadigm) {
				edgeElement = (Element) xmlConfigBuilder.getEdgesBuilder().getInnerEdgeParadigmDescriptor(doc, (InnerEdgeParadigm) edge);
			} else {
				edgeElement = (Element) xmlConfigBuilder.getEdgesBuilder().getStartEdgeParadigmDescriptor(doc, (StartEdgeParadigm) edge);
			}
			Element propElement = UIPreferences.getInstance().getPropertiesForEdgeXMLElement(doc, edge);
			if (edgeElement != null) {
				if (propElement != null) {
					edgeElement.appendChild(propElement);
				}
				edgeElements.add(edgeElement);
			}

		}
	}

	/*
	 * Returns the atomics of the transaction whose data source cannot be used
	 */
	public static ZalmeRioAtomicParadigm[] checkTransationParadigmValidity(UITransactionParadigmBuilder builder) {
		RoutineParadigm[] routineParadigms = builder.getRoutineParadimgs();
		List list = new LinkedList<>();
		// An atomic is reported as unusable when it has no browsing manager, when its configured
		// filter id is not found, or when any step throws.
		for (int i = 0; i < routineParadigms.length; i++) {

			RoutineParadigm routine = routineParadigms[i];
			ZalmeRioAtomicParadigm atomic = (builder.getAtomicByRoutineId(routine.getId()));
			XplgDataSource ds = builder.getDataSourceByRoutineId(routine.getId());
			// A data source filter id of null, empty or "none" means no filter has to be checked.
			String filterId = ds == null ? null : ds.getFilterId();

			try {
				LogBrowsingManager lbm = (LogBrowsingManager) atomic.getLbm();
				if (lbm == null) {
					list.add(atomic);
				} else if (filterId == null || filterId.equals("none") || filterId.equals("")) {
					// For usable atomics, the name is refreshed from the browsing manager as a
					// side effect.
					atomic.setName(lbm.getName());
				} else {
					FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(filterId);
					if (fc == null) {
						list.add(atomic);
					} else {
						atomic.setName(lbm.getName());
					}
				}
			} catch (Exception e) {
				// Any exception, for example from the cast to LogBrowsingManager or a null atomic,
				// marks the atomic as unusable instead of stopping the check.
				list.add(atomic);
			}
		}
		return (ZalmeRioAtomicParadigm[]) list.toArray(new ZalmeRioAtomicParadigm[list.size()]);
	}

	public static void updateTransactionInfo(TransactionParadigm transaction) {
		// A null transaction does nothing. Otherwise only the transaction's information is updated
		// through the configured builder.
		if (transaction == null) {
			return;
		}
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getTranConfigBuilder().updateTransactionInfo(transaction);

	}

}
