/*
 * Describes an edge template between two node paradigms and builds runtime InnerLogicEdge
 * instances from it. It holds the endpoint paradigms, the edge rules, status type names, status
 * adapter types and a map from event type to AlertAction arrays. createEdge asks Edgehandler for
 * the edge type of two runtime nodes, tags the new edge with this paradigm's id and registers it
 * with the session's edge handler. Updates go through set, which snapshots the old state with
 * clone, copies fields with setInfo and then notifies the listeners.
 */
package zalmerio.logic.edge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.Function;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Paradigm for logic edges which connects subTransaction to subTransaction or
 * subTransaction to Routine and vise versa
 * 
 */
public class InnerEdgeParadigm extends NodesEdgeParadigm

{

	protected String transactionParadigmId;

	protected NodeModelParadigm sourceParadigm;

	protected NodeModelParadigm targetParadigm;

	protected EdgeRuleCollections rules;

	protected Set statusTypes;

	protected Map actionsForEventsMap;

	protected String[] statusAdaptersTypes;

	/**
	 * Creating empty collections here lets getAllActions and the lookups work before any setter
	 * runs; the adapter types start as a zero-length array rather than null.
	 */
	public InnerEdgeParadigm() {
		statusTypes = new HashSet();
		actionsForEventsMap = new HashMap();
		statusAdaptersTypes = new String[0];
	}

	public InnerEdgeParadigm(String type) {
		this();
		setType(type);
	}

	/**
	 * @return Returns the transactionParadigmId.
	 */
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	/**
	 * @param transactionParadigmId
	 *            The transactionParadigmId to set.
	 */
	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}

	public Function getFunction() {
		return null;
	}

	/*
	 * @see zalmerio.logic.edge.NodesEdgeParadigm#getSourceParadigm()
	 */
	public NodeModelParadigm getSourceParadigm() {
		return sourceParadigm;
	}

	/*
	 * @see zalmerio.logic.edge.NodesEdgeParadigm#setSourceParadigm(zalmerio.logic.common.NodeModelParadigm)
	 */
	public void setSourceParadigm(NodeModelParadigm sourceParadigm) {
		this.sourceParadigm = sourceParadigm;
	}

	/*
	 * @see zalmerio.logic.edge.NodesEdgeParadigm#getTargetParadigm()
	 */
	public NodeModelParadigm getTargetParadigm() {
		return targetParadigm;
	}

	/*
	 * @see zalmerio.logic.edge.NodesEdgeParadigm#setTargetParadigm(zalmerio.logic.common.NodeModelParadigm)
	 */
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		this.targetParadigm = targetParadigm;
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getSource()
	 */
	public Object getSource() {
		// The jgrapht endpoints are the node paradigms, so containsVertex and oppositeVertex
		// inherited from EdgeParadigm compare against them and need both to be set.
		return getSourceParadigm();
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getTarget()
	 */
	public Object getTarget() {
		return getTargetParadigm();
	}

	/**
	 * @return Returns the rules.
	 */
	public EdgeRuleCollections getRules() {
		return rules;
	}

	/**
	 * @param rules
	 *            The rules to set.
	 */
	public void setRules(EdgeRuleCollections rules) {
		this.rules = rules;

	}

	public int getStatusCount() {
		// Reports zero when the set was replaced with null, while isContainStatusType below needs
		// a non-null set.
		return statusTypes == null ? 0 : statusTypes.size();
	}

	public Set getStatusTypes() {
		return statusTypes;
	}

	public void setStatusTypes(Set statusTypes) {
		this.statusTypes = statusTypes;
	}

	public boolean isContainStatusType(String type) {
		return statusTypes.contains(type);
	}

	public String[] getStatusAdaptersTypes() {
		return statusAdaptersTypes;
	}

	public void setStatusAdaptersTypes(String[] statusAdaptersTypes) {
		this.statusAdaptersTypes = statusAdaptersTypes;
	}

	public void setActionsForEventsMap(Map actionsForEventsMap) {
		this.actionsForEventsMap = actionsForEventsMap;
	}

	/**
	 * @return Returns the actionsForEventsMap.
	 */
	public Map getActionsForEventsMap() {
		return actionsForEventsMap;
	}

	public AlertAction[] getActions(String eventType) {
		// Gives null for an event type with no entry; isContainActions tells that case apart.
		return (AlertAction[]) actionsForEventsMap.get(eventType);
	}

	public AlertAction[] getAllActions() {
		// Flattens every action array in the map into one array, in the map's iteration order, and
		// each value must be a non-null AlertAction array. For example, arrays of two and one
		// actions under two event types give an array of three, and an empty map gives a
		// zero-length array.
		AlertAction[] arr = null;
		ArrayList list = new ArrayList();
		Collection collection = actionsForEventsMap.values();
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			arr = (AlertAction[]) iter.next();
			for (int i = 0 ; i < arr.length ; i++) {
				list.add(arr[i]);
			}
		}
		AlertAction[] alerts = new AlertAction[list.size()];
		for (int j = 0 ; j < list.size() ; j++) {
			alerts[j] = (AlertAction) list.get(j);
		}

		return alerts;
	}

	public boolean isContainActions(String eventType) {
		return actionsForEventsMap.containsKey(eventType);
	}

	/**
	 * @param paradigm
	 */
	public void set(InnerEdgeParadigm paradigm) {
		// The snapshot is taken before setInfo overwrites the fields, because listeners receive it
		// as the previous state.
		InnerEdgeParadigm oldParadigm = (InnerEdgeParadigm) this.clone();
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}

	public void setInfo(InnerEdgeParadigm paradigm) {
		// Resolves to EdgeParadigm.setInfo, which copies edgeRepeat plus whatever
		// ModelParadigm.setInfo copies. The rules and action map are then shared with the
		// argument, not copied, and the status sets, adapter types, transaction paradigm id and
		// endpoints keep their current values.
		super.setInfo(paradigm);
		this.rules = paradigm.getRules();
		this.actionsForEventsMap = paradigm.getActionsForEventsMap();
	}

	public Object clone() {
		// Only rules gets its own copy here; if the rule collection refuses cloning, the copy gets
		// an empty rule set rather than sharing this one.
		InnerEdgeParadigm result = (InnerEdgeParadigm) super.clone();
		if (rules != null) {
			try {
				result.rules = (EdgeRuleCollections) rules.clone();
			} catch (CloneNotSupportedException e) {
				result.rules = new EdgeRuleCollections();
				result.rules.setRules(new EdgeRule[0]);
				e.printStackTrace();
			}
		}
		return result;
	}

	public InnerLogicEdge createEdge(NodeRuntimeInstance source,
			NodeRuntimeInstance target, BrainSessionDataRepository dataRep) {
		return createEdge(source, target, null, dataRep);
	}

	public InnerLogicEdge createEdge(NodeRuntimeInstance source,
			NodeRuntimeInstance target, Transaction transaction,
			BrainSessionDataRepository dataRep) {
		// The edge type comes from the two runtime nodes, not from this paradigm's type field. A
		// null type means the pair has no inner edge type, and then nothing is created or
		// registered.
		String type = Edgehandler.getInnerEdgeType(source, target);
		if (type == null) {
			return null;
		}
		InnerLogicEdge result = new InnerLogicEdge(type, source, target, this
				.getId());
		result.setTransaction(transaction);
		dataRep.getEdgeHandler().createNewEdge(result);
		return result;
	}

}
