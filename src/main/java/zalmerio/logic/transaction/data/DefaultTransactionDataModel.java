package zalmerio.logic.transaction.data;

import java.util.HashMap;
import java.util.List;

import zalmerio.logic.atomic.data.DefaultAtomicTableData;
import zalmerio.logic.atomic.data.ZalmeRioAtomicTableData;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.transaction.model.TransactionDataModel;

/**
 * this is the default implementation of the transaction data model.
 */
public class DefaultTransactionDataModel implements TransactionDataModel{

	private static final long serialVersionUID = -5050906002840712157L;
	
	protected Transaction transaction;
	
	//transaction nodes in the model - map of transaction paradigm id and transaction instance.
	protected HashMap transactionNodes = new HashMap();
	
	//routine nodes in the model - map of routine paradigm id and routine data model.
	protected HashMap routineNodes = new HashMap();
	
	protected BrainSessionDataRepository dataRep;
	protected BrainSessionConfigurationRepository sessionConfigRep;
	protected RoutineHelperComputationUnit routineUnit;
	protected KeysComputationUnit keysUnit;
	
	/**
	 * C'tor.
	 */
	public DefaultTransactionDataModel(BrainSessionConfigurationRepository sessionConfigRep){
		this.sessionConfigRep = sessionConfigRep;
	}
	
	/**
	 * C'tor.
	 */
	public DefaultTransactionDataModel(BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep,
			RoutineHelperComputationUnit routineUnit,
			KeysComputationUnit keysUnit){
		this.dataRep = dataRep;
		this.sessionConfigRep = sessionConfigRep;
		this.routineUnit = routineUnit;
		this.keysUnit = keysUnit;
	}
	
	public String createKey(){
		// No key is produced by this model.
		return null;
	}
	
	public void update(){
		update(transaction);
	}

	
	/**
	 * this method updates the data model with the underlying routine nodes.
	 * @return the transaction paradigm id - null if no transaction is given.
	 */
	protected String update(Transaction transaction) {
		if(transaction == null){
			return null;
		}
		
		// Only start edges are followed; function edges lead to an enclosing transaction and are
		// skipped here.
		List list = dataRep.outgoingEdgesOf(transaction);
		StringBuffer keyBuffer = new StringBuffer(transaction.getTransactionParadigmID());
		for (int i = 0; i < list.size(); i++) {
			NodeLogicEdge edge = (NodeLogicEdge) list.get(i);
			//start edge means inner routine\transaction - execution.
			//function edge/ASPject edge - means external(above) transaction
			if(edge instanceof StartLogicEdge){
				NodeRuntimeInstance node = (NodeRuntimeInstance)edge.getTarget();
				String nodeType = node.getNodeType();
				if(nodeType.equals(Transaction.TRANSACTION_ENTITY_TYPE)){
					addTransactionNode(node);
				}else if(nodeType.equals("Routine")){
					addRoutineNode(node);
				}
				//if its a start edge go down the tree to update.
				update0(node);
			}
		}

		// The key is only the transaction paradigm id; nothing else is appended.
		return keyBuffer.toString();
	}
	
	/**
	 * this method updates the underlying routine\transactions models recursively.
	 */
	protected void update0(NodeRuntimeInstance node) {
		if(node == null){
			return;
		}
		
		String nodeType = node.getNodeType();
		//check if already in model
		if(nodeType.equals(Transaction.TRANSACTION_ENTITY_TYPE) &&
			transactionNodes.containsKey(node.getId())){
			return;
				}
		if(nodeType.equals("Routine") && 
			routineNodes.containsKey(node.getId())){
			return;
		}
		
		List list = dataRep.outgoingEdgesOf(node);
		for (int i = 0; i < list.size(); i++) {
			NodeLogicEdge edge = (NodeLogicEdge) list.get(i);
			NodeRuntimeInstance target = (NodeRuntimeInstance)edge.getTarget();
			//assume all edges here are start edges.
			String targetType = target.getNodeType();
			if(targetType.equals(Transaction.TRANSACTION_ENTITY_TYPE)){
				addTransactionNode(target);
			}else if(targetType.equals("Routine")){
				addRoutineNode(target);
			}
			update0(target);
		}
		node.getParadigm();
		node.getDataModel();
	}
	
	/**
	 * utility method for 'bidirectional' function edges support, recursive.
	 * @param nodeModelParadigm current node paradigm.
	 * @param data current node data model.
	 */
	protected void updateByFunctionEdges(NodeModelParadigm nodeModelParadigm, DataModel data){
		// A routine already in the model ends the spread, so mutual function edges do not recurse
		// forever.
		if(routineNodes.containsKey(nodeModelParadigm.getId())){
			return;
		}
		//retrieve paradigm by id.
		nodeModelParadigm = sessionConfigRep.getNodeModelParadigmByTypeAndId(nodeModelParadigm.getNodeType(), nodeModelParadigm.getId());
		updateTransactionForward(nodeModelParadigm, data);
		updateTransactionBackward(nodeModelParadigm, data);
	}
	
	/**
	 * updates FORWARD the routines along function edges from the specified paradigm node.
	 * @param nodeModelParadigm
	 * @param data
	 */
	public void updateTransactionForward(
			NodeModelParadigm nodeModelParadigm, DataModel data){
		if(nodeModelParadigm == null || data == null){
			return;
		}
		NodeFunctionEdge[] edges = nodeModelParadigm.getOutgoingRoutineFunctionEdge();
		DataModel mod = null;
		NodeModelParadigm targetParadigm;
		String id;
		for (int i = 0; i < edges.length; i++) {
			targetParadigm = edges[i].getTargetParadigm();
			//compute DataModel for routine paradigm.
			mod = routineUnit.getDataForTarget(edges[i], data);
			String nodeType = targetParadigm.getNodeType();
			id = targetParadigm.getId();
			if(nodeType.equals("TransactionParadigm")){
				if(transactionNodes.containsKey(id)){
				}
			}else if(nodeType.equals("routineParadigm")){//routine
				//if already in model nothing to do about it, else compute new DataModel and add.
				if(!routineNodes.containsKey(id)){
					if(mod != null){
						addRoutineNode(id, mod);
						//keep spreading in the model !
						//NOTE - only when adding a new Routine node (Not Transaction Node).
						NodeModelParadigm spread = sessionConfigRep.getNodeModelParadigmByTypeAndId(targetParadigm.getNodeType(), id);
						updateTransactionForward(spread, mod);
						updateTransactionBackward(spread, mod);
					}
				}
			}
		}
	}
	
	/**
	 * updates BACKWARD the routines along function edges from the specified paradigm node.
	 * @param nodeModelParadigm
	 * @param data
	 */
	public void updateTransactionBackward(
			NodeModelParadigm nodeModelParadigm, DataModel data){
		if(nodeModelParadigm == null || data == null){
			return;
		}
		NodeFunctionEdge[] edges = nodeModelParadigm.getIncomingRoutineFunctionEdge();
		DataModel mod = null;
		NodeModelParadigm sourceParadigm;
		String id;
		for (int i = 0; i < edges.length; i++) {
			sourceParadigm = edges[i].getSourceParadigm();
			//compute DataModel for routine paradigm.
			mod = routineUnit.getDataForSource(edges[i], data);
			String nodeType = sourceParadigm.getNodeType();
			id = sourceParadigm.getId();
			if(nodeType.equals("TransactionParadigm")){
				if(transactionNodes.containsKey(id)){
				}
			}else if(nodeType.equals("routineParadigm")){//routine
				//if already in model nothing to do about it.
				if(!routineNodes.containsKey(id)){
					if(mod != null){
						addRoutineNode(id, mod);
						//keep spreading in the model !
						//NOTE - only when adding a new Routine node (Not Transaction Node).
						NodeModelParadigm spread = sessionConfigRep.getNodeModelParadigmByTypeAndId(sourceParadigm.getNodeType(), id);
						updateTransactionForward(spread, mod);
						updateTransactionBackward(spread, mod);
					}
				}
			}
		}
	}
	
	/**
	 * this method extract the data model for specific routine node.<br>
	 * returns null if no routine found.
	 * @param routineParadigmId the id of the paradigm
	 * @return DataModel for routine node
	 */
	public DataModel getDataModel(String routineParadigmId){
		//not implemented in this implementation
		return null;
	}

	public void addToModel(NodeModelParadigm paradigm, DataModel dataModel) {
		
	}

	//################### getters/setters ##############################
	/**
	 * @return the transaction
	 */
	public Transaction getTransaction() {
		return transaction;
	}
	/**
	 * @param transaction the transaction to set
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
	/**
	 * @return the dataRep
	 */
	public BrainSessionDataRepository getDataRep() {
		return dataRep;
	}
	/**
	 * @param dataRep the dataRep to set
	 */
	public void setDataRep(BrainSessionDataRepository dataRep) {
		this.dataRep = dataRep;
	}
	/**
	 * @return the routineNodes
	 */
	public HashMap getRoutineNodes() {
		return routineNodes;
	}
	/**
	 * @param routineNodes the routineNodes to set
	 */
	public void setRoutineNodes(HashMap routineNodes) {
		this.routineNodes = routineNodes;
	}
	/**
	 * @return the transactionNodes
	 */
	public HashMap getTransactionNodes() {
		return transactionNodes;
	}
	/**
	 * @param transactionNodes the transactionNodes to set
	 */
	public void setTransactionNodes(HashMap transactionNodes) {
		this.transactionNodes = transactionNodes;
	}

	public String getData() {
		return null;
	}

	public Object getDataObject() {
		return null;
	}

	public DataModel getAtomicDataModel(String routineParadigmId) {
		if(routineParadigmId == null){
			return null;
		}
		return (DataModel) routineNodes.get(routineParadigmId);
	}
	
	/**not supported */
	public void merge(DataModel model) {
		
	}

	public void clear() {
		// Empties the maps and drops every collaborator, so the instance must be rebuilt before
		// reuse.
		transaction = null;
		if(transactionNodes!=null)
			transactionNodes.clear();
		if(routineNodes!=null)
			routineNodes.clear();
		dataRep = null;
		sessionConfigRep = null;
		routineUnit = null;
		keysUnit = null;
	}

	public void addTransactionNode(NodeRuntimeInstance transaction) {
		// Assumes the node is a Transaction with a paradigm; otherwise this throws.
		addTransactionNode(transaction.getParadigm().getId(), (Transaction) transaction);
	}

	public void addTransactionNode(String tranParadigmId, Transaction tran) {
		transactionNodes.put(tranParadigmId, tran);
	}

	public void addRoutineNode(NodeRuntimeInstance routine) {
		if (routine == null) return;
		if (routine.getParadigm() == null) return;
		addRoutineNode(routine.getParadigm().getId(), routine.getDataModel());
	}

	public void addRoutineNode(String routineParadigmId, DataModel dataModel) {
		// Atomic table data replaces any existing entry; default table data is merged into an
		// existing default entry or stored if none exists.
		if(dataModel instanceof ZalmeRioAtomicTableData){
			routineNodes.put(routineParadigmId, dataModel);
		}else if(dataModel instanceof DefaultAtomicTableData){
			//get target data
			DataModel currModel = getAtomicDataModel(routineParadigmId);
			if(currModel == null){
				routineNodes.put(routineParadigmId, dataModel);
			}else if(currModel instanceof DefaultAtomicTableData){
				currModel.merge(dataModel);
			}
		}
	}
	
}
