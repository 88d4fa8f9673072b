/*
 * Static helpers for editing transaction paradigms. They map table columns across routine edges,
 * read and write lifecycle rules and mail alert actions, and delete a transaction together with
 * the routine graph below it. They also persist or export that graph, save data filters and check
 * data sources. Most state lives outside the class, in the BrainConfigurationRepository and
 * ConfigMgr singletons and in UIPreferences, and the methods read and change it directly. Saving
 * and exporting walk the same shape: each start edge of the transaction leads into a depth-first
 * walk over routine edges, and a visited set makes sure a routine reached twice is handled once.
 * Filter saving runs in two passes, plain collections first and multi-filters afterwards, so each
 * multi-filter can rewrite its child ids to the ones the plain pass produced.
 */
package zalmerio.logic.admin;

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

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.SMSMailAlertAction;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTransactionTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLLifeCycleRuleBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRuleBuilder;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.edge.rules.EdgeTimeRule;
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
import zalmerio.logic.ui.admin.UIDataSourceHelper;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.util.LogicMediaManager;

public class TxDetectHelper {

	/**
	 * Durations in milliseconds: SECOND is 1000, so DAY works out to 86,400,000 and HOUR to
	 * 3,600,000; calculateTimeUnit tests divisibility by these values.
	 */
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	/**
	 * Keys into the actions-for-events maps of transactions and edges; the edge mail helpers
	 * always use ROUTINE_LF_STATUS_KEY, while the transaction helpers take the key from the
	 * caller.
	 */
	public static final String TRANSACTION_LF_WARNING_STATUS_KEY = "2_0_3";
	public static final String ROUTINE_LF_STATUS_KEY = "3_0_2";
	public static final String TRANSACTION_FLOW_ERROR_STATUS_KEY = "4_1_2";

	public static int filterCounter = 0;

	/**
	 * Searches the source node's outgoing function edges for those aimed at the edge's target id
	 * and uses the first match when several exist; a null edge, source or target yields null
	 * instead of an exception.
	 */
	public static Function getFunctionForEdge(RoutineEdgeParadigm edge) {

		if (edge == null || edge.getSourceParadigm() == null)
			return null;
		if (edge.getTargetParadigm() == null)
			return null;

		NodeFunctionEdge[] funcEdges = edge.getSourceParadigm().getOutgoingRoutineFunctionEdgesForTarget(edge
				.getTargetParadigm().getId());
		if (funcEdges.length > 0)
			return funcEdges[0].getFunction();
		return null;
	}

	/**
	 * Column index of the first cell computation only, or -1 when the edge has no function or no
	 * computations. The function must be a TableModelTransformFunction or the cast throws
	 * ClassCastException. Example: cells mapping 4→1 and 6→2 give 4.
	 */
	public static int getSourceColumnIndex(RoutineEdgeParadigm edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return -1;
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0)
			return -1;
		return computations[0].getSourceColumnIndex();
	}

	/**
	 * Same lookup as getSourceColumnIndex, but returns every computation's source column in cell
	 * order, and an empty array instead of -1 when nothing is mapped; cells 4→1 and 6→2 give {4,
	 * 6}.
	 */
	public static int[] getSourceColumnIndexes(RoutineEdgeParadigm edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0)
			return new int[0];

		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getSourceColumnIndex();
		}
		return result;
	}

	/**
	 * Takes the function straight from a function edge instead of searching the source node, so
	 * the edge itself must be non-null; an edge with no function gives an empty array.
	 */
	public static int[] getSourceColumnIndexes(RoutineFunctionEdge edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) edge.getFunction();
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0)
			return new int[0];

		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getSourceColumnIndex();
		}
		return result;
	}

	/**
	 * Target-side twin of getSourceColumnIndex: the first computation's target column, or -1 when
	 * there is none. With cells 4→1 and 6→2 it returns 1.
	 */
	public static int getTargetColumnIndex(RoutineEdgeParadigm edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return -1;
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0)
			return -1;
		return computations[0].getTargetColumnIndex();
	}

	/**
	 * Target columns of every computation in cell order, read directly from the function edge;
	 * empty when it carries no function or no cells.
	 */
	public static int[] getTargetColumnIndexes(RoutineFunctionEdge edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) edge.getFunction();
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0)
			return new int[0];

		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getTargetColumnIndex();
		}
		return result;
	}

	/**
	 * Finds the function through getFunctionForEdge, so a routine edge without a matching function
	 * edge on its source gives an empty array.
	 */
	public static int[] getTargetColumnIndexes(RoutineEdgeParadigm edge) {
		TableModelTransformFunction func = (TableModelTransformFunction) getFunctionForEdge(edge);
		if (func == null) {
			return new int[0];
		}
		TableCellComputation[] computations = func.getCellsTransform();
		if (computations == null || computations.length == 0)
			return new int[0];

		int[] result = new int[computations.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = computations[i].getTargetColumnIndex();
		}
		return result;
	}

	/**
	 * Resolves the data-source id through the atomic configuration manager; an unknown id yields a
	 * null paradigm and so a null mask. A stored paradigm of another class makes the cast fail.
	 */
	public static RecordMask getDSRecordMask(String dsId) {

		AtomicConfigurationManager atomicConfig = ConfigMgr.getInstance().getAtomicConfigManager();
		ZalmeRioAtomicParadigm atomic = (ZalmeRioAtomicParadigm) atomicConfig.getParadigmById(dsId);
		return getDSRecordMask(atomic);
	}

	/**
	 * A null paradigm gives null, but a paradigm whose browsing manager is null throws
	 * NullPointerException on getRecordMask.
	 */
	public static RecordMask getDSRecordMask(ZalmeRioAtomicParadigm atomic) {
		if (atomic == null)
			return null;
		LinearBrowsingManager lbm = atomic.getLbm();
		return lbm.getRecordMask();
	}

	/**
	 * Returns the browsing manager itself, and gives null both for an unknown id and for a
	 * paradigm that has none.
	 */
	public static LinearBrowsingManager getDSLinearBrowsingManager(String dsId) {

		AtomicConfigurationManager atomicConfig = ConfigMgr.getInstance().getAtomicConfigManager();
		ZalmeRioAtomicParadigm atomic = (ZalmeRioAtomicParadigm) atomicConfig.getParadigmById(dsId);
		if (atomic == null)
			return null;
		return atomic.getLbm();
	}

	public static String[] getDSColumnNames(String dsId) {
		return getColumnNames(getDSRecordMask(dsId));
	}

	/**
	 * Copies column names in mask order; a null mask gives an empty array, and a three-column mask
	 * yields names at positions 0, 1 and 2.
	 */
	public static String[] getColumnNames(RecordMask mask) {
		if (mask == null)
			return new String[0];
		String[] names = new String[mask.getCulomnsNumber()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mask.getMaskColumn(i).getName();
		}
		return names;
	}

	/**
	 * Update the given edge to transform one cell of it's source to target. If
	 * the source index is -1, then the transformation is of null only to the
	 * provided target index. If the target index is -1, then the transformation
	 * is from the source index to null.
	 */
	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, RoutineEdgeParadigm edge, int sourceColumn,
			int targetColumn) {
		// Wraps the two indexes in one-element arrays, so exactly one cell computation is built;
		// -1 on either side makes createComputationCell pick NullOP.
		updateEdgeFunction(builder, edge, new int[] { sourceColumn }, new int[] { targetColumn });
	}

	/**
	 * Builds the transform and, when one results, attaches a new function edge to the builder's
	 * copies of both routines; an empty column array yields no function, so nothing changes.
	 */
	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, RoutineEdgeParadigm edge, int[] sourceColumn,
			int[] targetColumn) {
		Function func = createTableTransformFunction(builder, edge.getSourceRoutineParadigm(), edge.getTargetRoutineParadigm(), sourceColumn,
				targetColumn);
		if (func != null)
			createFunctionEdge(builder, edge.getSourceRoutineParadigm(), edge.getTargetRoutineParadigm(), func, true);
	}

	/**
	 * Same as the edge overload, for callers that hold the two routines directly.
	 */
	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, RoutineParadigm source, RoutineParadigm target,
			int[] sourceColumn, int[] targetColumn) {
		Function func = createTableTransformFunction(builder, source, target, sourceColumn, targetColumn);
		if (func != null)
			createFunctionEdge(builder, source, target, func, true);
	}

	public static FunctionEdge createFunctionEdge(UITransactionParadigmBuilder builder, RoutineParadigm sourceParadigm,
			RoutineParadigm targetParadigm, Function func, boolean addToRoutines) {
		// Returns null and attaches nothing when func is null.
		RoutineFunctionEdge result = null;
		if (func != null) {
			result = new RoutineFunctionEdge();
			result.setSourceRoutineParadigm(sourceParadigm);
			result.setTargetRoutineParadigm(targetParadigm);
			// The name is built from routine names and the id from routine ids, e.g. ids r1 and r2
			// give "new_r1->r2"; the "new_" prefix matches the startsWith("new") tests this class
			// applies to unsaved routine and edge ids.
			String name = sourceParadigm.getName() + "->" + targetParadigm.getName();
			result.setId("new_" + sourceParadigm.getId() + "->" + targetParadigm.getId());
			result.setName(name);
			result.setDescription("");
			result.setFunction(func);
			// The routines passed in may be other instances than the builder's, so the builder's
			// routines with the same ids are looked up and receive the edge. If the builder has no
			// routine for an id, that side stays unlinked while the edge is still returned.
			if (addToRoutines) {
				sourceParadigm = (sourceParadigm == null ? null : builder.getRoutineById(sourceParadigm.getId()));
				if (sourceParadigm != null)
					sourceParadigm.addOutgoingRoutineFunctionEdge(result);
				targetParadigm = (targetParadigm == null ? null : builder.getRoutineById(targetParadigm.getId()));
				if (targetParadigm != null)
					targetParadigm.addIncomingRoutineFunctionEdge(result);
			}
		}
		return result;
	}

	public static Function createTableTransformFunction(UITransactionParadigmBuilder builder, RoutineParadigm routineSource,
			RoutineParadigm routineTarget, int[] sourceColumn, int[] targetColumn) {
		// An empty array on either side means no mapping and yields null. sourceColumn drives the
		// loop, so targetColumn must be at least as long, or indexing past its end throws
		// ArrayIndexOutOfBoundsException.
		if (sourceColumn.length == 0 || targetColumn.length == 0)
			return null;
		TableModelTransformFunction func = new TableModelTransformFunction();
		RecordMask sourceMask = UITransactionParadigmHelper.getDSRecordMask(builder.getAtomicByRoutineId(routineSource
				.getId()));
		RecordMask targetMask = UITransactionParadigmHelper.getDSRecordMask(builder.getAtomicByRoutineId(routineTarget
				.getId()));
		// Table sizes are filled in only when both masks are found; each side is one row high
		// because every cell uses row 0.
		if (sourceMask != null && targetMask != null) {
			func.setSourceCols(sourceMask.getCulomnsNumber());
			func.setSourceRows(1);
			func.setTargetCols(targetMask.getCulomnsNumber());
			func.setTargetRows(1);
		}
		// Example: sourceColumn {2, -1} with targetColumn {0, 3} gives an EqualsOP cell 2→0 and a
		// NullOP cell -1→3.
		TableCellComputation[] cells = new TableCellComputation[sourceColumn.length];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = createComputationCell(sourceColumn[i], targetColumn[i]);
		}
		func.setCellsTransform(cells);
		return func;
	}

	private static TableCellComputation createComputationCell(int sourceColumn, int targetColumn) {
		TableCellComputation cell = new TableCellComputation();
		OP op = null;
		// A negative index on either side turns the cell into a NullOP, the one-sided form
		// described in updateEdgeFunction's doc.
		if (sourceColumn >= 0 && targetColumn >= 0)
			op = new EqualsOP();
		else
			op = new NullOP();
		cell.setOperation(op);
		cell.setSourceColumnIndex(sourceColumn);
		cell.setSourceRowIndex(0);
		cell.setTargetColumnIndex(targetColumn);
		cell.setTargetRowIndex(0);
		return cell;
	}

	/**
	 * Reads the rule typed "TransactionLifeCycle", the type createLifeCycleRule writes; -1 when
	 * absent.
	 */
	public static long getLifeCycle(TransactionParadigm tran) {
		return getLifeCycle(tran, "TransactionLifeCycle");
	}

	/**
	 * Reads the "TransactionWarnLifeCycle" rule that createWarningLifeCycleRule writes; -1 when
	 * absent.
	 */
	public static long getWarnLifeCycle(TransactionParadigm tran) {
		return getLifeCycle(tran, "TransactionWarnLifeCycle");
	}

	/**
	 * Returns the first rule whose type matches, so later duplicates are ignored; -1 means no rule
	 * collection or no match. A matching rule must be a TransactionTimeRule or the cast throws.
	 */
	protected static long getLifeCycle(TransactionParadigm tran, String type) {
		if (tran.getRules() == null)
			return -1;
		TransactionRule[] rules = tran.getRules().getRules();
		for (int i = 0; i < rules.length; i++) {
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

	/**
	 * A negative time yields null instead of a rule, so the -1 from getLifeCycle can be passed
	 * through unchanged; zero still creates a rule. The type string set here is what getLifeCycle
	 * later compares against.
	 */
	protected static TransactionRule createTransactionRule(String type, long time) {
		if (time < 0)
			return null;
		TransactionTimeRule rule = new TransactionTimeRule();
		rule.setName("");
		rule.setLifeCycle(time);
		rule.setRuleType(type);
		return rule;
	}

	/**
	 * Admin rule with an empty name and type "TransactionAdmin"; it carries no time.
	 */
	public static TransactionRule createTransactionAdminRule() {
		TransactionAdminRule rule = new TransactionAdminRule();
		rule.setName("");
		rule.setRuleType("TransactionAdmin");
		return rule;
	}

	/**
	 * Replaces the whole rule array rather than merging, so rules missing from the argument are
	 * dropped; the transaction must already have a rule collection or this throws
	 * NullPointerException.
	 */
	public static void updateRules(TransactionParadigm tran, TransactionRule[] rules) {
		TransactionRuleCollection col = tran.getRules();
		col.setRules(rules);
	}

	/** edge */
	public static long getLifeCycle(RoutineEdgeParadigm edge) {
		if (edge.getRules() == null)
			return -1;
		EdgeRule[] rules = edge.getRules().getRules();
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].getRuleType().equals("EdgeLifeCycle")) {
				EdgeTimeRule rule = (EdgeTimeRule) rules[i];
				return rule.getLifeCycle();
			}
		}
		return -1;
	}

	/**
	 * Overwrites every rule on the edge. A negative time clears them; any other time leaves a
	 * single EdgeLifeCycle rule, so getLifeCycle(edge) then returns that time. For example,
	 * updateRules(edge, -1) followed by getLifeCycle(edge) gives -1.
	 */
	public static void updateRules(RoutineEdgeParadigm edge, long time) {
		EdgeRule[] rules = null;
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

	public static MailAlertAction createSmsMailAction(String from, String to, String subject, String msg) {
		// Null or blank addresses yield null, while subject and message are not checked;
		// updateAlertAction ignores null, so the result can go straight into it.
		if (from == null || to == null || from.trim().length() == 0 || to.trim().length() == 0)
			return null;
		SMSMailAlertAction mailAction = new SMSMailAlertAction();

		initMailAction(from, to, subject, msg, mailAction);

		return mailAction;
	}

	/**
	 * Same validation as the SMS variant; only the concrete action class differs.
	 */
	public static MailAlertAction createMailAction(String from, String to, String subject, String msg) {
		if (from == null || to == null || from.trim().length() == 0 || to.trim().length() == 0)
			return null;
		MailAlertAction mailAction = new MailAlertAction();

		initMailAction(from, to, subject, msg, mailAction);

		return mailAction;
	}

	/**
	 * Wraps both addresses in accounts with the fixed ids "From" and "To" and empty names and
	 * descriptions, then hands them with the subject and message to a new PostOffice set on the
	 * action.
	 */
	protected static void initMailAction(String from, String to, String subject, String msg, MailAlertAction mailAction) {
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

	/**
	 * @param tran
	 * @param action
	 * @param key
	 */
	public static void updateAlertAction(TransactionParadigm tran, AlertAction action, String key) {
		// Appends rather than replaces: the existing array under key is copied into one a slot
		// longer, so [a, b] becomes [a, b, action]. Duplicates aren't checked, so adding the same
		// action twice stores it twice. Map values must be AlertAction arrays or the cast throws.
		if (action == null)
			return;
		Map map = tran.getActionsForEventsMap();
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

	/**
	 * Looks up an action of type "SmsMail" under the caller's key; getMailAlert below does the
	 * same for "Mail".
	 */
	public static MailAlertAction getSmsMailAlert(TransactionParadigm tran, String key) {
		return getMailAlert(tran, "SmsMail", key);
	}

	public static MailAlertAction getMailAlert(TransactionParadigm tran, String key) {
		return getMailAlert(tran, "Mail", key);
	}

	/**
	 * Returns the first action under key whose type equals mailType, or null; a matching action
	 * must be a MailAlertAction or the cast throws.
	 */
	public static MailAlertAction getMailAlert(TransactionParadigm tran, String mailType, String key) {
		AlertAction[] actions = tran.getActions(key);
		if (actions == null)
			return null;
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getType().equals(mailType))
				return (MailAlertAction) actions[i];
		}
		return null;
	}

	/**
	 * 
	 * @param tran
	 * @param key
	 */
	public static void removeEmailAction(TransactionParadigm tran, String key) {
		// Drops every action stored under key, not only the mail ones.
		tran.getActionsForEventsMap().remove(key);
	}

	/* edges */

	public static void updateAlertAction(RoutineEdgeParadigm edge, AlertAction action, String key) {
		// Same append-by-copy as the transaction overload, applied to the edge's own map.
		if (action == null)
			return;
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
		// The key is fixed to ROUTINE_LF_STATUS_KEY, so edge mail alerts are read only from that
		// event key; the first match by type wins.
		String key = TxDetectHelper.ROUTINE_LF_STATUS_KEY;
		AlertAction[] actions = edge.getActions(key);
		if (actions == null)
			return null;
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getType().equals(actionType))
				return (MailAlertAction) actions[i];
		}
		return null;
	}

	public static AlertAction[] getAllAlertsByKey(RoutineEdgeParadigm edge, String key) {

		// Returns null when the key holds no actions, otherwise the array the edge gives back.
		AlertAction[] actions = edge.getActions(key);
		if (actions == null)
			return null;
		return actions;

	}

	public static AlertAction[] getAllAlertsByKey(TransactionParadigm tran, String key) {
		AlertAction[] actions = tran.getActions(key);
		if (actions == null)
			return null;
		return actions;
	}

	/**
	 * 
	 * @param edge
	 */
	public static void removeEmailAction(RoutineEdgeParadigm edge) {
		// Removes all actions under the fixed edge key, which is the key getMailAlert(edge) reads.
		String key = TxDetectHelper.ROUTINE_LF_STATUS_KEY;
		edge.getActionsForEventsMap().remove(key);
	}

	/* delete */

	public static void deleteTransactionParadigm(String paradigmId) {
		// The order is: the transaction's stored record is deleted first, then each start edge's
		// routine subtree, then that edge's stored record, its map entry and its graph edge, and
		// finally the transaction's map entry and vertex. An unknown id does nothing.
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		TransactionParadigm tran = rep.getTransactionParadigmById(paradigmId);
		if (tran != null) {
			rep.getTranConfigBuilder().deleteTransactionParadigm(tran);

			// One visited set is shared by all start edges, so a routine reached from two start
			// edges is deleted once.
			Set deleted = new HashSet();
			List list = rep.outgoingEdgesOf(tran);
			for (int i = 0; i < list.size(); i++) {
				NodesEdgeParadigm logicEdge = (NodesEdgeParadigm) list.get(i);
				// Only start edges into routines are followed; other edge kinds are left in place.
				if (!(logicEdge instanceof TranToRoutineEdgeParadigm))
					continue;
				TranToRoutineEdgeParadigm edge = (TranToRoutineEdgeParadigm) list.get(i);
				deleteRoutineParadigm(rep, edge.getTargetRoutineParadigm(), deleted);
				rep.getEdgeConfigBuilder().deleteEdgeParadigm(edge);
				rep.removeEdgeFromMap(edge);
				rep.removeEdge(edge);
			}
			rep.removeTransactionParadigm(tran);
			rep.removeVertex(tran);
		}
	}

	/**
	 * @param paradigmId
	 */
	public static ModuleMemberPermissions getTransactionPermissions(String paradigmId) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		TransactionParadigm tran = rep.getTransactionParadigmById(paradigmId);
		return getTransactionPermissions(tran);
	}

	public static ModuleMemberPermissions getTransactionPermissions(TransactionParadigm tran) {
		if (tran != null) {
			return tran.getTransactionPermissions();
		}
		return null;
	}

	public static ModuleMemberPermissions getTransactionDefaultPermissions() {
		// A new object on each call, with edit members "All" and "administrators"; no other
		// permissions are set here.
		ModuleMemberPermissions permissions = new ModuleMemberPermissions();
		String[] editNames = { "All", "administrators" };
		permissions.setEditMembers(Arrays.asList(editNames));
		return permissions;
	}

	/**
	 * @param tran
	 */
	public static synchronized void saveTransactionPermissions(TransactionParadigm tran) throws Exception {
		// Persists the transaction's current permissions through the transaction builder;
		// exceptions propagate to the caller.
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getTranConfigBuilder().updateTransactionPermissions(tran);
	}

	/**
	 * @param rep
	 * @param paradigm
	 */
	protected static void deleteNodeModelParadigm(BrainConfigurationRepository rep, NodeModelParadigm paradigm) {
		// Only routine paradigms are deleted; any other node type is ignored.
		if (paradigm instanceof RoutineParadigm) {
			deleteRoutineParadigm(rep, (RoutineParadigm) paradigm);
		}
	}

	/**
	 * @param rep
	 * @param routine
	 */
	protected static void deleteRoutineParadigm(BrainConfigurationRepository rep, RoutineParadigm routine) {
		// Starts with a fresh visited set, so it deletes one routine tree on its own.
		deleteRoutineParadigm(rep, routine, new HashSet());
	}

	private static void deleteRoutineParadigm(BrainConfigurationRepository rep, RoutineParadigm routine, Set deleted) {
		// Assumes an AtomicRoutineParadigm; its data source is deleted along with it. Downstream
		// routines are removed depth first, each routine only once.
		if (!deleted.add(routine))
			return;
		// Example: with A→B, A→C and B→C, deleting A reaches C through B first; when A's own edge
		// to C is followed, the add fails and C is skipped. A target is deleted before the edge
		// leading to it is removed.
		rep.getRoutineConfigBuilder().deleteRoutineParadigm((AtomicRoutineParadigm) routine);
		UIDataSourceHelper.deleteAtomic(((AtomicRoutineParadigm) routine).getAtomicParadigmID());
		// Outgoing edges come from the in-memory graph, which still holds this vertex until the
		// last step.
		List list = rep.outgoingEdgesOf(routine);
		for (int i = 0; i < list.size(); i++) {
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm) list.get(i);
			if (!(logicEdge instanceof RoutineEdgeParadigm))
				continue;
			RoutineEdgeParadigm edge = (RoutineEdgeParadigm) logicEdge;
			deleteRoutineParadigm(rep, edge.getTargetRoutineParadigm(), deleted);
			rep.getEdgeConfigBuilder().deleteEdgeParadigm(edge);
			rep.removeEdgeFromMap(edge);
			rep.removeEdge(edge);
		}
		// The routine leaves the map and the graph only after all of its outgoing edges are gone.
		rep.removeRoutineParadigm(routine);
		rep.removeVertex(routine);
	}

	/**
	 * Picks the largest unit that divides time evenly. Example: 7,200,000 is not a multiple of
	 * 86,400,000 but is a multiple of 3,600,000, so HOUR is returned; 90,000 leaves 30,000 over a
	 * minute, so SECOND. SECOND is also the fallback for times that are not whole seconds, such as
	 * 1,500. Zero or negative gives -1.
	 */
	public static long calculateTimeUnit(long time) {
		if (time <= 0)
			return -1;
		if (time % DAY == 0) {
			return DAY;
		}
		if (time % HOUR == 0) {
			return HOUR;
		}
		if (time % MINUTE == 0) {
			return MINUTE;
		}
		return SECOND;
	}

	/**
	 * @param properties
	 * @param type
	 */
	public static void addGlobalProperty(UIProperties properties, String type, String globalId, String key, String groupType) {
		// Does nothing when type, globalId or key is null, or when no global property matches type
		// and globalId. Otherwise it adds a new property with an empty name and value whose
		// reference property is the global one.
		if (type == null || globalId == null || key == null)
			return;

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
	}

	/* save */
	public static synchronized String save(HashMap atomId, TransactionParadigm tran, LogicDirectedGraph transactionGraph)
			throws Exception {
		// Persists a transaction and its routine graph, and returns the stored id or null on an
		// early exit; atomId maps atomic ids to the paradigms to store. Being synchronized on the
		// class, it never overlaps with the other synchronized helpers here.
		DBMedia db = null;
		try {

			BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
			if (tran == null)
				return null;
			DBAccount relevantAccount = configRep.getDbDataAccount();
			if (relevantAccount == null)
				return null;
			// The media opened for this thread stays open through every builder call and is closed
			// in the finally block, including on the early null returns.
			db = LogicMediaManager.getInstance().createNewMedia(relevantAccount, Thread.currentThread());

			// A null or blank id marks an unsaved transaction; createTransactionParadigm must give
			// it an id, which the check two steps later confirms before anything else is stored.
			boolean isNew = (tran.getId() == null || tran.getId().trim().length() == 0);
			if (isNew) {
				configRep.getTranConfigBuilder().createTransactionParadigm(tran);
			}
			// For a new transaction, the ConfigMgr limit is consulted and null is returned when no
			// more transactions are allowed.
			if (isNew && !ConfigMgr.getInstance().isMoreTransactionsAllowed())
				return null;
			if ((tran.getId() == null || tran.getId().trim().length() == 0))
				return null;

			HashSet routines = new HashSet();

			List edges = transactionGraph.outgoingEdgesOf(tran);

			// A new transaction goes into the repository map and graph before any routine or edge
			// below it.
			if (isNew) {
				configRep.addTransactionParadigm(tran);
				configRep.addVertex(tran);
			}

			// Each save starts with an empty routine-filter map on the transaction.
			tran.setFiltersForRoutinesMap(new HashMap());

			for (int i = 0; i < edges.size(); i++) {
				TranToRoutineEdgeParadigm edge = (TranToRoutineEdgeParadigm) edges.get(i);
				// Placeholder ids starting with "new" are cleared to empty before the edge is
				// stored.
				if (edge.getId().startsWith("new"))
					edge.setId("");

				// The target routine and everything below it are stored first, so their ids are
				// updated before the edge that points at them is saved. The routines set collects
				// every routine visited, across all start edges.
				saveGraph(configRep, atomId, transactionGraph, (AtomicRoutineParadigm) edge.getTargetRoutineParadigm(), tran, isNew, routines);

				configRep.getEdgeConfigBuilder().save(edge);
				UIPreferences.getInstance().saveProperties(edge);

				if (isNew) {
					configRep.addEdgeToMap(edge);
					configRep.addEdge(edge);
				} else {
					// For an existing transaction, the repository may hold a different instance
					// with the same id; copying into it keeps that instance in step with the one
					// just saved.
					TranToRoutineEdgeParadigm oldEdge = (TranToRoutineEdgeParadigm) configRep.getStartEdgeParadigm(edge.getId());
					if (oldEdge != null && oldEdge != edge)
						oldEdge.set(edge);
				}
			}

			// Only for new transactions: each routine's function edges get null ids, are stored
			// after all routines have been saved, and are then registered in the repository.
			if (isNew) {
				Iterator iter = routines.iterator();
				while (iter.hasNext()) {
					AtomicRoutineParadigm routine = (AtomicRoutineParadigm) iter.next();
					NodeFunctionEdge[] funcEdges = routine.getOutgoingRoutineFunctionEdge();
					for (int i = 0; i < funcEdges.length; i++) {
						funcEdges[i].setId(null);
					}
					configRep.getRoutineConfigBuilder().saveFunctionEdges(routine);
					for (int i = 0; i < funcEdges.length; i++) {
						configRep.addRoutineFunctionEdge(funcEdges[i]);
					}
				}
			}

			configRep.getTranConfigBuilder().save(null, tran);

			UIPreferences.getInstance().saveProperties(tran);

			// If the repository holds another instance of this transaction, it receives the edited
			// state and becomes the one that is optimized and whose id is returned.
			if (!isNew) {
				TransactionParadigm oldTran = configRep.getTransactionParadigmById(tran.getId());
				if (oldTran != null && oldTran != tran) {
					oldTran.set(tran);
					tran = oldTran;
				}
			}

			configRep.optimizeTransactionParadigm(tran);

		} catch (Exception e) {
			// Failures are printed and rethrown unchanged; the finally block still closes the
			// media.
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null)
				LogicMediaManager.getInstance().closeMedia(db);
		}

		return tran.getId();
	}

	/**
	 * @param atomId
	 * @param transactionGraph
	 * @param routine
	 * @param routines
	 */
	protected static void saveGraph(BrainConfigurationRepository configRep, HashMap atomId, LogicDirectedGraph transactionGraph,
			AtomicRoutineParadigm routine, TransactionParadigm tran, boolean isNew, Set routines) throws Exception {
		// A routine already in routines is skipped, which ends the walk on cycles and on shared
		// targets.
		if (routines.contains(routine))
			return;
		((RoutineParadigm) routine).setTransactionParadigmId(tran.getId());
		String routineId = ((RoutineParadigm) routine).getId();
		String atomicId = routine.getAtomicParadigmID();
		// The atomic paradigm comes from the caller's map, keyed by the routine's atomic id; a
		// missing entry throws NullPointerException on the next line.
		ZalmeRioAtomicParadigm atomicParadigm = (ZalmeRioAtomicParadigm) atomId.get(atomicId);
		XplgDataSource xplgDs = atomicParadigm.getDateSource();
		// Placeholder routine ids are cleared, and the atomic paradigm's id is cleared every time,
		// so saveAtomic returns a new atomic id that the routine then points to.
		if (routineId.startsWith("new"))
			((RoutineParadigm) routine).setId("");
		(atomicParadigm).setId("");

		atomicId = UIDataSourceHelper.saveAtomic(atomicParadigm, xplgDs);
		routine.setAtomicParadigmID(atomicId);

		// The routine is saved only after it points to its newly stored atomic paradigm.
		configRep.getRoutineConfigBuilder().saveRoutine(routine);
		UIPreferences.getInstance().saveProperties(routine);
		HashSet filters = null;
		if (isNew) {
			configRep.addRoutineParadigm(routine);
			configRep.addVertex(routine);
		} else {
			AtomicRoutineParadigm oldRoutine = (AtomicRoutineParadigm) configRep
					.getRoutineParadigmById(((RoutineParadigm) routine).getId());
			if (oldRoutine != null && oldRoutine != routine)
				oldRoutine.set(routine);
		}
		// The routine is marked visited before its edges are walked, so a path back to it stops at
		// the check above.
		routines.add(routine);

		/* save edges and go deeper */
		List edges = transactionGraph.outgoingEdgesOf(routine);
		for (int i = 0; i < edges.size(); i++) {
			RoutineEdgeParadigm edge = (RoutineEdgeParadigm) edges.get(i);

			if (edge.getId().startsWith("new"))
				edge.setId("");

			edge.setTransactionParadigmId(tran.getId());
			// As in save, the target is stored first and the edge afterwards.
			saveGraph(configRep, atomId, transactionGraph, (AtomicRoutineParadigm) edge.getTargetParadigm(), tran, isNew, routines);

			configRep.getEdgeConfigBuilder().save(edge);
			UIPreferences.getInstance().saveProperties(edge);
			if (isNew) {
				configRep.addEdgeToMap(edge);
				configRep.addEdge(edge);
			} else {
				// For an existing graph, the repository's own edge with this id gets the edited
				// fields when it is a different instance.
				RoutineEdgeParadigm oldEdge = (RoutineEdgeParadigm) configRep.getEdgeParadigm(edge.getId());
				if (oldEdge != null && oldEdge != edge)
					oldEdge.set(edge);
			}
		}

	}

	/**
	 * Looks in the repository's filter manager first, then in the builder's unsaved filters for
	 * the routine; null when neither has the id.
	 */
	public static FilterCollection getFilterCollectionFromId(AtomicRoutineParadigm routine, String filterCollectionId,
			UITransactionParadigmBuilder builder) {
		FilterCollection result = null;
		DataFilterManager df = BrainConfigurationRepository.getRepository().getDataFilterManager();
		result = df.getFilterCollection(filterCollectionId);
		if (result == null) {
			HashMap filters = builder.getRoutineFilters(routine);
			if (filters != null) {
				result = (FilterCollection) filters.get(filterCollectionId);
			}
		}
		return result;
	}

	public static void saveTransactionFilters(UITransactionParadigmBuilder builder) {

		// Works only on the builder's transaction-filter routine; a collection is handled only
		// when it holds exactly one filter, and the rest are skipped.
		AtomicRoutineParadigm routine = builder.getTranFilterRoutine();

		HashMap filters = builder.getRoutineFilters(routine);

		if (filters != null) {

			Iterator it = filters.values().iterator();
			while (it.hasNext()) {
				FilterCollection fc = (FilterCollection) it.next();
				if (fc != null && fc.getFilters().size() == 1) {
					Filter filter = (Filter) fc.getFilters().get(0);
				
					if (filter instanceof MultiFilter) {
						// Multi-filters are only registered on the builder here
						builder.addMultiFilter(routine.getId(), fc);						
						// Deferred multi-filters are saved by saveMultiFilters after this loop,
						// once the plain collections they refer to have new ids.
						continue;
					} else if (filter instanceof EventFilter) {
						// Event filters receive the builder's routine-id mapping before they are
						// saved.
						EventFilter eFilter = (EventFilter) filter;
						eFilter.updateRpToFilterOp(builder.getRoutinesIdsMapping());
					}

					// The saved id is recorded in the transaction's filter map under the routine
					// id, and the set is created on first use.
					HashMap map = (HashMap) builder.getTransactionParadigm().getFiltersForRoutinesMap();
					HashSet set = (HashSet) map.get(routine.getId());
					if (set == null) {
						set = new HashSet();
						map.put(routine.getId(), set);
					}

					// The id is read before saveDataFilter overwrites it, so the mapping can link
					// the pre-save id to the new one.
					String oldId = fc.getId();
				    saveDataFilter(fc);
				
				    // Update filter id mapping
					updateFilterIdsMapping(oldId, fc, builder);
					
					set.add(fc.getId());
		
				}
			}

			// Runs after all plain collections are saved and registered, since multi-filters look
			// their children up by the new ids.
			saveMultiFilters(builder);
		}
	}

	
	/**
	 * Save all multi-filters for all routines
	 * @param builder
	 */
	private static void saveMultiFilters(UITransactionParadigmBuilder builder) {
		// One savedFilters set spans all routines, so a multi-filter nested in another, or listed
		// twice, is saved once.
		HashSet savedFilters = new HashSet();
		HashMap multiFilters = builder.getMultiFilters();
		
		Iterator mfIt = multiFilters.keySet().iterator();
		while (mfIt.hasNext()) {
			String routineId = (String) mfIt.next();
			HashSet filters = (HashSet) multiFilters.get(routineId);
			if (filters == null)
				continue;
			
			Iterator it = filters.iterator();
			while (it.hasNext()) {
				FilterCollection fc = (FilterCollection) it.next();
				
				if (fc != null && fc.getFilters().size() == 1) {					
					Filter filter = (Filter) fc.getFilters().get(0);
				
					if (filter instanceof MultiFilter) { 						
						saveMultiFilter(builder, savedFilters, fc, routineId);
					} 
				}
			}
		}
	}

	

	/**
	 * Save a multi-filter
	 * @param builder
	 * @param savedFilters
	 * @param fc
	 * @param routineId
	 */
	private static void saveMultiFilter(UITransactionParadigmBuilder builder, HashSet savedFilters, FilterCollection fc, String routineId) {
		if (savedFilters.contains(fc)) // Already saved
			return;
		
		if (fc != null && fc.getFilters().size() == 1) {					
			Filter filter = (Filter) fc.getFilters().get(0);
		
			if (filter instanceof MultiFilter) { 
			
				MultiFilter mf = (MultiFilter) filter;
				ArrayList newFiltersColId = new ArrayList();				
				List filtersColId = mf.getFilterCollectionList();
				DataFilterManager dfm = BrainConfigurationRepository.getRepository().getDataFilterManager();
					
				// Each child id is translated through the builder to its saved id and looked up in
				// the filter manager; children not found there are dropped. Example: children [f1,
				// f2], where f1 maps to saved id 17 and f2 is not found, yield [17].
				for (int i = 0; i < filtersColId.size(); i++) {
					String oldChildId = (String) filtersColId.get(i);
					// Find new id of child filter
					String newChildId = builder.getNewFcId(oldChildId);
					FilterCollection child = dfm.getFilterCollection(newChildId);
					if (child == null)
						continue;
					
					Filter childFilter = (Filter) child.getFilters().get(0);
					// A nested multi-filter is saved before its parent.
					if (childFilter instanceof MultiFilter) { // Sub multi-filter
						saveMultiFilter(builder, savedFilters, child, routineId);
					}
					
					// Store new id
					if (newChildId != null)
						newFiltersColId.add(newChildId);
				}

				mf.setFilterCollectionList(newFiltersColId);
				
				HashMap map = (HashMap) builder.getTransactionParadigm().getFiltersForRoutinesMap();
				HashSet set = (HashSet) map.get(routineId);
				if (set == null) {
					set = new HashSet();
					map.put(routineId, set);
				}

				// As in saveTransactionFilters, the id before saving feeds the id mapping; the
				// collection is marked saved only after it is stored.
				String oldId = fc.getId();
			   
				saveDataFilter(fc);
				
				// Update filter id mapping
				updateFilterIdsMapping(oldId, fc, builder);
				
				set.add(fc.getId());
				savedFilters.add(fc);				
			} 
		}
	}

	private static void updateFilterIdsMapping(String id, FilterCollection fc, UITransactionParadigmBuilder builder) {
		
			// Maps the original id behind the pre-save id to the new one; when the builder knows
			// no original for it, nothing is recorded.
			String orgId = builder.getOldFilterCollectionId(id);
			if (orgId != null)
				builder.addFcIdsMapping(orgId, fc.getId());		
	}

	public static synchronized void saveNewDataFilters(UITransactionParadigmBuilder builder) throws Exception {

		// Stores every collection in all of the builder's data-source filter maps, and each one
		// gets a new id through saveDataFilter; no check for an earlier save is made here.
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

	public static FilterCollection getDataFilterFromId(AtomicRoutineParadigm routine, String dataFilterId,
			UITransactionParadigmBuilder builder) {
		// Same two-step lookup as getFilterCollectionFromId: the repository manager first, the
		// builder's unsaved filters second.
		FilterCollection fc = null;
		DataFilterManager df = BrainConfigurationRepository.getRepository().getDataFilterManager();
		fc = df.getFilterCollection(dataFilterId);
		if (fc == null) {
			HashMap filters = builder.getRoutineFilters(routine);
			if (filters != null) {
				fc = (FilterCollection) filters.get(dataFilterId);
			}
		}
		return fc;
	}

	public static FilterCollection[] getDataFilters(String transactionParadigmId) {
		return BrainConfigurationRepository.getRepository().getDataFilterManager().getDataFiltersForTransaction(transactionParadigmId);
	}

	public static FilterCollection[] getDataFilters(String transactionParadigmId, boolean statFilter, boolean dispFilter) {
		return BrainConfigurationRepository.getRepository().getDataFilterManager().getDataFiltersForTransaction(transactionParadigmId,
				statFilter, dispFilter);
	}

	public static FilterCollection[] getDataFiltersForAtomic(String atomicParadigmId, boolean statFilter, boolean dispFilter) {
		return BrainConfigurationRepository.getRepository().getDataFilterManager().getDataFiltersForAtomic(atomicParadigmId, statFilter,
				dispFilter);
	}

	public static synchronized int addDataFilter(FilterCollection fc) {
		// Registers the collection in memory only, without persisting it; always returns 0.
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getDataFilterManager().addFilterCollection(fc);
		return 0;
	}

	public static synchronized String saveDataFilter(FilterCollection fc) {
		// Persists, then writes the returned id into the collection and, when its first filter is
		// a TransactionFilter, into that filter too, before registering it so that lookups by the
		// new id succeed. The collection must hold at least one filter.
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		String id = configRep.getDataFilterBuilder().saveTransactionFilter(fc);
		Filter filter = (Filter) fc.getFilters().get(0);
		if (filter instanceof TransactionFilter)
			((TransactionFilter) filter).setId(String.valueOf(id));

		fc.setId(id);
		configRep.getDataFilterManager().addFilterCollection(fc);
		return id;
	}

	public static synchronized void saveTransactionDataFilters(TransactionParadigm trans) {
		BrainConfigurationRepository.getRepository().getTranConfigBuilder().updateTransactionFilters(trans);
	}

	public static synchronized void removeFilterCollection(String filterCollectionId) {

		// Null ids are ignored; otherwise the stored filter is deleted before the in-memory entry.
		if (filterCollectionId == null)
			return;

		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getDataFilterBuilder().deleteTransactionFilter(filterCollectionId);
		configRep.getDataFilterManager().removeFilterCollection(filterCollectionId);
	}

	public static synchronized void updateDataFilter(FilterCollection fc) {

		// Persists the changes, then registers the collection again under its id in the filter
		// manager.
		BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
		configRep.getDataFilterBuilder().updateTransactionFilter(fc);
		configRep.getDataFilterManager().addFilterCollection(fc);
	}

	public static void saveXMLDescriptor(UITransactionParadigmBuilder builder, File file) throws Exception {

		// Builds a new document, makes the transaction descriptor its root and writes it to the
		// file; exceptions propagate.
		Document doc = XMLUtil.buildXml();
		Element tranElem = getXMLDescriptor(doc, builder);
		doc.appendChild(tranElem);
		XMLUtil.saveXml(doc, file);
	}

	public static Element getXMLDescriptor(Document doc, UITransactionParadigmBuilder builder) {
		// One new XML builder, initialized with null arguments, serves the whole export.
		XMLBrainConfigurationBuilder xmlConfigBuilder = new XMLBrainConfigurationBuilder();
		xmlConfigBuilder.initBuilders(null, null);

		TransactionParadigm tran = builder.getTransactionParadigm();
		LogicDirectedGraph transactionGraph = builder.getTransactionGraph();

		// Returns null for a missing transaction or one without an id, so only transactions that
		// have an id are exported.
		if (tran == null)
			return null;

		if (tran.getId() == null || tran.getId().trim().length() == 0) {
			return null;
		}

		builder.removeNewEdgeFromLast();
		// Elements collect in HashSets, so the children of each section appear in hash order
		// rather than graph order; the routines set makes each routine described once.
		HashSet routines = new HashSet();
		HashSet routineElements = new HashSet();
		HashSet atomicElements = new HashSet();
		HashSet edgeElements = new HashSet();
		HashSet filterElements = new HashSet();
		HashSet functionElements = new HashSet();
		HashSet functionEdgesElements = new HashSet();

		List edges = transactionGraph.outgoingEdgesOf(tran);

		// Mirrors save: placeholder edge ids are cleared, the routine subtree is described first,
		// then the start edge with its UI properties attached.
		for (int i = 0; i < edges.size(); i++) {
			TranToRoutineEdgeParadigm edge = (TranToRoutineEdgeParadigm) edges.get(i);
			if (edge.getId().startsWith("new"))
				edge.setId("");

			getXMLForGraph(doc, xmlConfigBuilder, builder, transactionGraph, (AtomicRoutineParadigm) edge.getTargetRoutineParadigm(), tran,
					routines, routineElements, atomicElements, edgeElements, filterElements, functionElements, functionEdgesElements);

			Element edgeElement = (Element) xmlConfigBuilder.getEdgesBuilder().getStartEdgeParadigmDescriptor(doc, edge);
			Element propElement = UIPreferences.getInstance().getPropertiesForEdgeXMLElement(doc, edge);
			if (edgeElement != null) {
				if (propElement != null)
					edgeElement.appendChild(propElement);
				edgeElements.add(edgeElement);
			}
		}

		// Sections are appended in a fixed order: properties, AtomicParadigms, RoutineParadigms,
		// Functions, FunctionEdges, Edges, Rules, Actions, Filters. When the transaction
		// descriptor is null, none is added and null is returned.
		Element tranElem = (Element) xmlConfigBuilder.getTransactionsBuilder().getTransactionParadigmDescriptor(doc, tran);
		if (tranElem != null) {
			Element tranPropElem = UIPreferences.getInstance().getPropertiesForTransactionXMLElement(doc, tran);
			if (tranPropElem != null)
				tranElem.appendChild(tranPropElem);

			Element atomicParadigmsElem = doc.createElement("AtomicParadigms");
			Iterator it = atomicElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null)
					atomicParadigmsElem.appendChild(e);
			}
			tranElem.appendChild(atomicParadigmsElem);

			Element routineParadigmsElem = doc.createElement("RoutineParadigms");
			it = routineElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null)
					routineParadigmsElem.appendChild(e);
			}
			tranElem.appendChild(routineParadigmsElem);

			// Save functions
			Element functionsElem = doc.createElement("Functions");			
			Element functionEdgesElem = doc.createElement("FunctionEdges");
			// Functions and function edges come from each visited routine's outgoing function
			// edges; that array must have the runtime type RoutineFunctionEdge[] or the cast
			// fails.
			Iterator iter = routines.iterator();
			while (iter.hasNext()) {
				AtomicRoutineParadigm routine = (AtomicRoutineParadigm) iter.next();
				RoutineFunctionEdge[] funcEdges = (RoutineFunctionEdge[]) routine.getOutgoingRoutineFunctionEdge();
				for (int i = 0; i < funcEdges.length; i++) {
					Element e; 
					
					Function func = funcEdges[i].getFunction();
					// The builder is chosen by function type: "tableTransform" and
					// "transactionTableTransform" each have their own, and anything else uses the
					// generic one.
					if (func.getType().equals("tableTransform")) {
						e = new XMLTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
					}
				    else if (func.getType().equals("transactionTableTransform")) {
							e = new XMLTransactionTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
					}
					else {
					    e = new XMLFunctionBuilder().getFunctionDescriptor(doc, func);					
					}
					if (e != null)
						functionsElem.appendChild(e);
					
					e = new XMLFunctionBuilder().getFunctionEdgeDescriptor(doc, funcEdges[i]);
					if (e != null)
						functionEdgesElem.appendChild(e);
				}
			}
			tranElem.appendChild(functionsElem);
			tranElem.appendChild(functionEdgesElem);
			
			Element routineEdgesElem = doc.createElement("Edges");
			it = edgeElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null)
					routineEdgesElem.appendChild(e);
			}
			tranElem.appendChild(routineEdgesElem);

			Element rulesElem = getRulesDescriptor(doc, tran);
			if (rulesElem != null)
				tranElem.appendChild(rulesElem);

			Element actionsElem = getActionsDescriptor(doc, tran);
			if (actionsElem != null)
				tranElem.appendChild(actionsElem);

			Element filtersElem = doc.createElement("Filters");
			// The routine filters gathered during the walk are joined by the transaction-level
			// filters before the section is filled.
			updateFiltersElement(doc, tran, filterElements, xmlConfigBuilder);
			it = filterElements.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (e != null)
					filtersElem.appendChild(e);

			}
			tranElem.appendChild(filtersElem);
		}

		return tranElem;
	}

	private static void updateFiltersElement(Document doc, TransactionParadigm tran, HashSet filterElements,
			XMLBrainConfigurationBuilder xmlConfigBuilder) {

		// Transaction-level filters are those stored under routine key "-1"; ids that are null or
		// unknown, collections that are empty and filters marked transient are skipped, and the
		// rest are described.
		if (filterElements == null)
			filterElements = new HashSet();

		HashSet filters = (HashSet) tran.getRoutineFilters("-1"); // transaction
																	// filters
		if (filters == null)
			return;

		Iterator it = filters.iterator();
		while (it.hasNext()) {
			String filterId = (String) it.next();

			if (filterId == null)
				continue;

			FilterCollection fc = DataFilterManager.getInstance().getFilterCollection(filterId);
			if (fc == null || fc.getFilters().size() == 0)
				continue;
			if (fc == null || fc.isTransientFilter())
				continue; // Don't add transient filters to XML
			
			System.out.println("adding filter " + fc.getName());
			Element filterElem = (Element) xmlConfigBuilder.getDataFiltersBuilder().getTransactionFilterDescriptor(doc, fc);
			if (filterElem != null)
				filterElements.add(filterElem);
		}
	}

	protected static Element getRulesDescriptor(Document doc, TransactionParadigm paradigm) {

		// Always returns a Rules element, empty when there are no rules; rules in "timeGroup" use
		// the lifecycle builder. The rule collection must be non-null.
		TransactionRule[] rules = paradigm.getRules().getRules();
		Element elem = null;
		elem = doc.createElement("Rules");
		for (int i = 0; i < rules.length; i++) {
			Element e;
			if (rules[i].getRuleGroup().equals("timeGroup")) {
				e = new XMLLifeCycleRuleBuilder().getRuleDescriptor(doc, (AbstractRule) rules[i]);
			} else {
				e = new XMLRuleBuilder().getRuleDescriptor(doc, (AbstractRule) rules[i]);
			}
			if (e != null)
				elem.appendChild(e);
		}
		return elem;
	}

	protected static Element getActionsDescriptor(Document doc, TransactionParadigm paradigm) {
		// Flattens the actions of every non-empty event key into one Actions element, skipping
		// null actions and null descriptors; the key itself is not passed to the action builder.
		XMLActionsBuilder builder = new XMLActionsBuilder();

		Element elem = null;
		elem = doc.createElement("Actions");
		Map map = paradigm.getActionsForEventsMap();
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
		return elem;
	}

	protected static void getXMLForGraph(Document doc, XMLBrainConfigurationBuilder xmlConfigBuilder, UITransactionParadigmBuilder builder,
			LogicDirectedGraph transactionGraph, AtomicRoutineParadigm routine, TransactionParadigm tran, Set routines, Set routineElements,
			Set atomicElements, Set edgeElements, Set filterElements, Set functionElements, HashSet functionEdgesElements) {
		// Same visited check as saveGraph, which keeps the export finite on cycles.
		if (routines.contains(routine))
			return;
		((RoutineParadigm) routine).setTransactionParadigmId(tran.getId());

		String routineId = ((RoutineParadigm) routine).getId();
		// The atomic paradigm and data source are fetched by the routine's id before a placeholder
		// id is cleared.
		ZalmeRioAtomicParadigm atomicParadigm = builder.getAtomicByRoutineId(routineId);
		XplgDataSource xplgDs = builder.getDataSourceByRoutineId(routineId);
		if (routineId.startsWith("new"))
			((RoutineParadigm) routine).setId("");

		// atomicId is written further down into each AtomicDataFilter of this routine.
		String atomicId = atomicParadigm.getId();
		Element atomicElem = UIDataSourceHelper.getAtomicElement(doc, atomicParadigm, xplgDs);
		atomicElements.add(atomicElem);

		Element routineElem = (Element) xmlConfigBuilder.getRoutinesBuilder().getRoutineParadigmDescriptor(doc, routine);
		
		// Incoming function edges must be a RoutineFunctionEdge[] at runtime. When the routine
		// descriptor exists, each edge is embedded in it and also described into the function and
		// function-edge sets.
		RoutineFunctionEdge[] incomingEdges = (RoutineFunctionEdge[]) routine.getIncomingRoutineFunctionEdge();
		if (routineElem != null) {
			for (int i = 0; i < incomingEdges.length; i++) {
				Element incomingFunctionEdgeElem = new XMLFunctionBuilder().getRoutineFunctionEdgeDescriptor(doc, incomingEdges[i]);				
				if (incomingFunctionEdgeElem != null) {			
					routineElem.appendChild(incomingFunctionEdgeElem);										
				}
					
				// Save functions and function edges
				Element functionElem;
				Function func = incomingEdges[i].getFunction();
				if (func.getType().equals("tableTransform")) {
					functionElem = new XMLTableModelTransformFunctionBuilder().getFunctionDescriptor(doc, func);
				}
			    else {
			    	functionElem = new XMLFunctionBuilder().getFunctionDescriptor(doc, func);					
			    }
				if (functionElem != null)
					functionElements.add(functionElem);
				
				Element functionEdgeElem = new XMLFunctionBuilder().getFunctionEdgeDescriptor(doc, incomingEdges[i]);
				if (functionEdgeElem != null)
					functionEdgesElements.add(functionEdgeElem);
			}
			routineElements.add(routineElem);
		}

		// Saves the routine's UI properties as a side effect of the export.
		UIPreferences.getInstance().saveProperties(routine);
		HashSet filters = null;
		HashMap map = null;

		// Each filter collection of the routine must hold at least one filter. Atomic data filters
		// are pointed at this routine and its atomic paradigm, and the transaction's filter map
		// gains a set for the routine when it has none.
		HashMap filtersMap = builder.getRoutineFilters(routine);

		if (filtersMap != null) {
			Iterator it = filtersMap.values().iterator();

			while (it.hasNext()) {
				FilterCollection fc = (FilterCollection) it.next();
				if (fc != null) {

					Filter filter = (Filter) fc.getFilters().get(0);

					if (filter instanceof AtomicDataFilter) {
						((AtomicDataFilter) filter).setAtomicParadigmId(atomicId);
						((AtomicDataFilter) filter).setRoutineParadigmId(routine.getId());
					}

					map = (HashMap) tran.getFiltersForRoutinesMap();
					filters = (HashSet) map.get(routine.getId());
					if (filters == null) {
						filters = new HashSet();
						map.put(routine.getId(), filters);
					}

					Element filterElem = (Element) xmlConfigBuilder.getDataFiltersBuilder().getTransactionFilterDescriptor(doc, fc);
					if (filterElem != null)
						filterElements.add(filterElem);
				}
			}
		}

		routines.add(routine);

		/* describe edges and go deeper */
		List edges = transactionGraph.outgoingEdgesOf(routine);
		// Same walk as saveGraph: placeholder ids are cleared, the transaction id is stamped, and
		// the target is described before the edge's own element.
		for (int i = 0; i < edges.size(); i++) {
			RoutineEdgeParadigm edge = (RoutineEdgeParadigm) edges.get(i);

			if (edge.getId().startsWith("new"))
				edge.setId("");

			edge.setTransactionParadigmId(tran.getId());
			getXMLForGraph(doc, xmlConfigBuilder, builder, transactionGraph, (AtomicRoutineParadigm) edge.getTargetParadigm(), tran, routines,
					routineElements, atomicElements, edgeElements, filterElements, functionElements, functionEdgesElements);

			Element edgeElement = (Element) xmlConfigBuilder.getEdgesBuilder().getInnerEdgeParadigmDescriptor(doc, edge);
			Element propElement = UIPreferences.getInstance().getPropertiesForEdgeXMLElement(doc, edge);
			if (edgeElement != null) {
				if (propElement != null)
					edgeElement.appendChild(propElement);
				edgeElements.add(edgeElement);
			}
		}

	}

	public static ZalmeRioAtomicParadigm[] checkTransationParadigmValidity(UITransactionParadigmBuilder builder) {

		// Returns the data sources that fail: no browsing manager, a filter id not found in its
		// filter manager, or any exception, including a failed cast. Passing ones are renamed to
		// the browsing manager's name. The rename writes to paradigms[i], so the builder's two
		// arrays must list routines and data sources in the same order.
		RoutineParadigm[] routineParadigms = builder.getRoutineParadimgs();
		ZalmeRioAtomicParadigm[] paradigms = builder.getDataSources();
		List list = new LinkedList();
		for (int i = 0; i < routineParadigms.length; i++) {
			RoutineParadigm routine = routineParadigms[i];
			ZalmeRioAtomicParadigm atomic = builder.getAtomicByRoutineId(routine.getId());
			XplgDataSource ds = builder.getDataSourceByRoutineId(routine.getId());
			String filterId = ds.getFilterId();
			try {
				LogBrowsingManager lbm = (LogBrowsingManager) atomic.getLbm();
				if (lbm == null) {
					list.add(atomic);
				} else {
					// A null filter id or "none" means the source has no filter, so only the
					// browsing manager is needed.
					if (filterId == null || filterId.equals("none")) {
						paradigms[i].setName(lbm.getName());
					} else {
						FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(filterId);
						if (fc == null) {
							list.add(atomic);
						} else {
							paradigms[i].setName(lbm.getName());
						}
					}
				}
			} catch (Exception e) {
				list.add(atomic);
			}
		}
		return (ZalmeRioAtomicParadigm[]) list.toArray(new ZalmeRioAtomicParadigm[list.size()]);
	}

	public static String saveWorkSpace(Workspace ws) {
		// Delegates to the control manager and returns the id it gives.
		return ConfigMgr.getInstance().getCtrlMgr().addWorkspace(ws);
	}

	public static String saveDataSession(DataSession ds, Workspace ws) {
		// ws must be non-null; the session is added under the workspace's id.
		return ConfigMgr.getInstance().getCtrlMgr().addDataSession(ds, ws.getId());
	}

	public static boolean addTransactionToSessionParadigm(String dsId, String tranId) {
		// Returns the control manager's result unchanged.
		return ConfigMgr.getInstance().getCtrlMgr().addTransactionToSessionParadigm(dsId, tranId);

	}
}
