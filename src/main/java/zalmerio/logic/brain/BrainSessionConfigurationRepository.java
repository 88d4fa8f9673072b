/*
 * Builds a per-session copy of the transaction graph held by BrainConfigurationRepository, and
 * keeps the session's transaction and routine paradigms, functions and function edges in maps
 * keyed by id. Callers run init, initTransactionParadigm or initTransactionParadigms first; the
 * last two clone the graph under a fresh root object and register every node reached over graph
 * edges. They then rewire function edges and set transaction opener and closer flags. Levels,
 * parents and common parents are all counted from the field tran, so each rewiring and flagging
 * pass works relative to the transaction held there. The maps exist only after init has run, and
 * both init methods call it first.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class BrainSessionConfigurationRepository{

	protected static Logger log=Logger.getLogger(BrainSessionConfigurationRepository.class);

	protected DataSessionRuntime dataSessionRuntime;
	
	/**
	 * Session copy of the graph, built by the init methods and read by the graph queries near the
	 * end of the class; it is null until one of them has run.
	 */
	protected LogicDirectedGraph transactionGraph;
	/**
	 * Transaction that every level, parent and common-parent computation counts from (level 0);
	 * after cloning it is replaced by its cloned vertex, and initTransactionParadigms moves it to
	 * each root transaction in turn.
	 */
	protected TransactionParadigm tran;
	
	/**
	 * Id-keyed session nodes; addNodeModelParadigm picks the map by node type, and a second node
	 * with the same id replaces the first.
	 */
	protected HashMap sessionTransactionParadigmsMap;
	protected HashMap sessionRoutineParadigmsMap;
	/**
	 * Functions and function edges keyed by their ids, filled as updateFunctionEdge rebuilds
	 * edges.
	 */
	protected HashMap sessionFunctionsMap;
	protected HashMap sessionFunctionsEdgesMap;

	protected BrainConfigurationRepository configRep;
	
	/**
	 * Only fetches the shared configuration repository; the maps stay null until init runs.
	 */
	public BrainSessionConfigurationRepository(){
		configRep=BrainConfigurationRepository.getRepository();
	}
	
	/**
	 * Starts an empty session state; calling it again drops everything registered before.
	 */
	public void init(){
		
 		sessionTransactionParadigmsMap=new HashMap();
		sessionRoutineParadigmsMap=new HashMap();
		sessionFunctionsMap=new HashMap();
		sessionFunctionsEdgesMap=new HashMap();
		
	}
	
	/**
	 * An unknown id leaves the maps empty and the graph unbuilt; a failed clone is logged and
	 * leaves the session partly built.
	 */
	public void initTransactionParadigm(String transactionParadigmId){
		
		init();
		 
		// Fresh object used only as the vertex the cloned transaction hangs from, so the clone can
		// be found again through its outgoing edges.
		Object root=new Object(); 
		tran=configRep.getTransactionParadigmById(transactionParadigmId);				
		if (tran==null){
			return;
		}
		
		try {
			//clone the grahps
			transactionGraph = configRep.cloneTransactionGraph(tran, root);
			
			//init the updated paradigm (according to the transactin paradigm id).
			List edges=transactionGraph.outgoingEdgesOf(root);
			
			// The edge from root points at the cloned transaction; switching tran to it makes
			// later level checks compare against the clone rather than the configuration object.
			if (edges.size()>0){
				Edge edge=(Edge)edges.get(0);
				tran=(TransactionParadigm)edge.getTarget();
				addNodeModelParadigm(tran);
			}
			
			//init the list of the transaction paradigms of the configuration (include sub transactions
			edges=transactionGraph.outgoingEdgesOf(tran);
			// Every child and its whole subtree are registered before rewiring, because the
			// rewiring resolves edge endpoints through the maps and skips any it cannot find.
			for (int j=0;j<edges.size();j++){
				NodesEdgeParadigm edge=(NodesEdgeParadigm)edges.get(j);
				NodeModelParadigm target=edge.getTargetParadigm();
				addNodeModelParadigm(target);
				initTransactionSubTree(target);
			}
			
			updateFunctionEdges();
			
			optimizeTransactionParadigm(tran);
			
		} catch (CloneNotSupportedException e) {
			log.error("Failed to init transactin paradigm "+transactionParadigmId,e);
		}
	}
	
	/**
	 * Ids the configuration does not know are dropped; if none are left the graph holds only the
	 * root and the maps stay empty.
	 */
	public void initTransactionParadigms(String[] transactionParadigmIds){
		
		init();
		 
		Object root=new Object();
		List tranList=new LinkedList();	
		for (int i=0;i<transactionParadigmIds.length;i++){
			tran=configRep.getTransactionParadigmById(transactionParadigmIds[i]);
			if (tran!=null){
				tranList.add(tran);
			}
		}
		TransactionParadigm[] transactions=(TransactionParadigm[])tranList.toArray(new TransactionParadigm[tranList.size()]);
		
		try {
			//clone the grahps
			transactionGraph = cloneTransactionGraph(transactions, root);
						
			//init the updated paradigm (according to the outgoing edges of the root object).
			List edges=transactionGraph.outgoingEdgesOf(root);
			// tran is reassigned for each root transaction, so each one's rewiring and flagging
			// count levels from it; after the loop tran holds the last one.
			for (int i=0;i<edges.size();i++){
				Edge edge=(Edge)edges.get(i);
				tran=(TransactionParadigm)edge.getTarget();
				addNodeModelParadigm(tran);
				
				List tranEdges=transactionGraph.outgoingEdgesOf(tran);
				for (int j=0;j<tranEdges.size();j++){
					NodesEdgeParadigm nodesEdge=(NodesEdgeParadigm)tranEdges.get(j);
					NodeModelParadigm target=nodesEdge.getTargetParadigm();
					addNodeModelParadigm(target);
					initTransactionSubTree(target);
				}
				// Runs once per root transaction with a new visited set, so edges already rebuilt
				// for an earlier transaction are walked again.
				updateFunctionEdges();	
				optimizeTransactionParadigm(tran);
			}
		} catch (CloneNotSupportedException e) {
		}
	}
	
	/**
	 * Depth-first walk over outgoing graph edges that registers each target, so afterwards every
	 * reachable transaction and routine can be found by type and id.
	 */
	protected void initTransactionSubTree(NodeModelParadigm node){
		List edges=transactionGraph.outgoingEdgesOf(node);
		for (int i=0;i<edges.size();i++){
			NodesEdgeParadigm edge=(NodesEdgeParadigm)edges.get(i);
			NodeModelParadigm target=edge.getTargetParadigm();
			// A node already registered has been walked, so a cycle of inner edges ends here.
			if (getNodeModelParadigmByTypeAndId(target.getNodeType(),target.getId())==target){
				continue;
			}
			addNodeModelParadigm(target);
			initTransactionSubTree(target);
		}
	}
	
	
	/**
	 * Session paradigm "0" gets its transaction ids from CtrlMgr; with none, init still creates
	 * the maps so lookups return null instead of failing.
	 */
	public static BrainSessionConfigurationRepository getOnlineSessionConfigurationRepository(){
		DataSessionRuntime dsr=new DataSessionRuntime();
		dsr.setId("0");
		CtrlMgr ctr=CtrlMgr.getInstance();
		String[] tparadigms=ctr.getTransactionParadigmForSessionPradigm("0");
		BrainSessionConfigurationRepository sessionConfigRep=new BrainSessionConfigurationRepository();
		if (tparadigms!=null){
			sessionConfigRep.initTransactionParadigms(tparadigms);
		}else{
			sessionConfigRep.init();
		}
		return sessionConfigRep;
	}
	
	/**
	 * Nodes of any other type are not registered, so the lookups and the rewiring never see them.
	 */
	protected void addNodeModelParadigm(NodeModelParadigm node){
		
		String nodeType=node.getNodeType();
		if (nodeType.equals("TransactionParadigm")){
			sessionTransactionParadigmsMap.put(node.getId(),node);
		}else if (nodeType.equals("routineParadigm")){
			sessionRoutineParadigmsMap.put(node.getId(),node);
		}
	}
	
	/**
	 * Returns null for an unknown type or id.
	 */
	public NodeModelParadigm getNodeModelParadigmByTypeAndId(String type,String id){
		if (type.equals("TransactionParadigm")){
			return (NodeModelParadigm)sessionTransactionParadigmsMap.get(id);
		}else if (type.equals("routineParadigm")){
			return (NodeModelParadigm)sessionRoutineParadigmsMap.get(id);
		}
		return null;
	}
	
	public TransactionParadigm getTransactionParadigmById(String id){
		return (TransactionParadigm)sessionTransactionParadigmsMap.get(id);
	}
	
	public RoutineParadigm getRoutineParadigmById(String id){
		return (RoutineParadigm)sessionRoutineParadigmsMap.get(id);
	}
	
	/**
	 * Starts from tran with an empty set that collects both visited nodes and handled edge ids.
	 */
	protected void updateFunctionEdges(){
		 updateFunctionEdges(tran,new HashSet());
	}
	
	protected void updateFunctionEdges(NodeModelParadigm root, HashSet funcEdges){
		
		// The walked nodes join the edge ids in the set, so each node is walked once, also on a
		// cycle.
		if (!funcEdges.add(root)){
			return;
		}
		updateNodeFunctionEdges(root,funcEdges);
		
		List edges=transactionGraph.outgoingEdgesOf(root);
				
		for (int i=0;i<edges.size();i++){
			NodesEdgeParadigm edge=(NodesEdgeParadigm)edges.get(i);
			NodeModelParadigm target=edge.getTargetParadigm();
			
			updateFunctionEdges(target,funcEdges);
		}
	}
	
	/**
	 * For each routine function edge at node, the other endpoint is resolved to its session node,
	 * their common parent P is found, and the endpoints are lifted to their ancestors one level
	 * below P. Example with tran at level 0, sub transaction S at level 1 and routines R1 in S
	 * (level 2) and R2 in tran (level 1): an edge R1 to R2 has P = tran and is moved to run from S
	 * to R2.
	 */
	protected void updateNodeFunctionEdges(NodeModelParadigm node, HashSet funcEdges){
		
		if (node==null){
			return;
		}
		
		int nodeLevel=getNodeLevel(node);
		
		NodeFunctionEdge[] incomingEdges=node.getIncomingRoutineFunctionEdge();		
		// Edge ids go into the shared set, so an edge met first from its other end is not handled
		// twice.
		for (int i=0;i<incomingEdges.length;i++){
			NodeFunctionEdge edge=incomingEdges[i];

			if (funcEdges.contains(edge.getId())){
				continue;
			}
			funcEdges.add(edge.getId());
			
			NodeModelParadigm source=edge.getSourceParadigm();	
			if (source!=null){
				// The endpoint becomes the session node with that type and id; an endpoint not
				// registered here leaves the edge as it is.
				source=getNodeModelParadigmByTypeAndId(source.getNodeType(),source.getId());
			}
			if (source==null){
				continue;
			}
			int sourceLevel=getNodeLevel(source);
			
			Object commonParentObj=getCommonParent(source,node);	

			// Without a common node parent the endpoints cannot be lifted, so the edge is left
			// alone.
			if (commonParentObj==null || !(commonParentObj instanceof NodeModelParadigm)){
				continue;
			}
			
			NodeModelParadigm parent=(NodeModelParadigm)commonParentObj;
			int parentLevel=getNodeLevel(parent);
			// Both endpoints as direct children of the common parent means the edge already joins
			// siblings and stays; otherwise, with R1 at level 2 and R2 at level 1, source is
			// lifted to S and target stays R2.
			if (parentLevel!=nodeLevel-1 || nodeLevel!=sourceLevel){
				
				NodeModelParadigm nodeParent=getParentAtLevel(node,parentLevel+1);
				NodeModelParadigm sourceParent=getParentAtLevel(source,parentLevel+1);
			
				updateFunctionEdge(edge,source,node,sourceParent,nodeParent);		
			}
		}
		
		// Outgoing edges are rebuilt in both branches; between siblings the endpoints stay the
		// same and only the edge type and function are renewed.
		NodeFunctionEdge[] outogingEdges=node.getOutgoingRoutineFunctionEdge();
		for (int i=0;i<outogingEdges.length;i++){
			NodeFunctionEdge edge=outogingEdges[i];

			if (funcEdges.contains(edge.getId())){
				continue;
			}
			funcEdges.add(edge.getId());		
	
			NodeModelParadigm target=edge.getTargetParadigm();	
			if (target!=null){
				target=getNodeModelParadigmByTypeAndId(target.getNodeType(),target.getId());
			}
			if (target==null){
				continue;
			}
			int targetLevel=getNodeLevel(target);
			
			Object commonParentObj=getCommonParent(node,target);		
			if (commonParentObj==null || !(commonParentObj instanceof NodeModelParadigm)){
				continue;
			}
			
			NodeModelParadigm parent=(NodeModelParadigm)commonParentObj;
			int parentLevel=getNodeLevel(parent);
			
			if (parentLevel==nodeLevel-1 && nodeLevel==targetLevel){
				
				updateFunctionEdge(edge,node,target,node,target);		
			}else{
				NodeModelParadigm nodeParent=getParentAtLevel(node,parentLevel+1);
				NodeModelParadigm targetParent=getParentAtLevel(target,parentLevel+1);
								
				updateFunctionEdge(edge,node,target,nodeParent,targetParent);		
			}
		}
		

	}
	
	/**
	 * Replaces edge by one between newSource and newTarget that keeps its id, name, description,
	 * transaction id and system state. The type follows the new endpoint types, e.g. transaction
	 * to routine gives subTranToRoutine; only routine to routine gets a plain
	 * TableModelTransformFunction, the three other pairs get a
	 * TransactionTableModelTransformFunction.
	 */
	protected void updateFunctionEdge(NodeFunctionEdge edge, NodeModelParadigm source,NodeModelParadigm target, NodeModelParadigm newSource,NodeModelParadigm newTarget){
		
		TableModelTransformFunction func=(TableModelTransformFunction)edge.getFunction();
		String edgeId=edge.getId();

		String newEdgeType=null;
		boolean createTableModelTransformFunction=false;
		boolean createTransactionTableModelTransformFunction=false;
		if (newSource.getNodeType().equals("TransactionParadigm")){
			if (newTarget.getNodeType().equals("TransactionParadigm")){
				newEdgeType="subTranToSubTran";
				createTransactionTableModelTransformFunction=true;
			}else if (newTarget.getNodeType().equals("routineParadigm")){
				newEdgeType="subTranToRoutine";			
				createTransactionTableModelTransformFunction=true;
			}
		}else if (newSource.getNodeType().equals("routineParadigm")){
			if (newTarget.getNodeType().equals("TransactionParadigm")){
				newEdgeType="routineToSubTran";
				createTransactionTableModelTransformFunction=true;
			}else if (newTarget.getNodeType().equals("routineParadigm")){
				newEdgeType="routineToRoutine";						
				createTableModelTransformFunction=true;
			}
		}else{
			newEdgeType="N/A";
		}
					
		NodeFunctionEdge functionEdge=NodeFunctionEdge.getFunctionEdgeByType(newEdgeType);
		functionEdge.setId(edge.getId());
		functionEdge.setName(edge.getName());
		functionEdge.setDescription(edge.getDescription());
		functionEdge.setTransactionParadigmId(edge.getTransactionParadigmId());
		functionEdge.setSourceParadigm(newSource);
		functionEdge.setTargetParadigm(newTarget);
		functionEdge.setSystemState(edge.getSystemState());
		
		
				
		TableModelTransformFunction newFunction=null;
		if (createTransactionTableModelTransformFunction){
			newFunction=new TransactionTableModelTransformFunction();
		}else if (createTableModelTransformFunction){
			newFunction=new TableModelTransformFunction();
		}
		// The new function takes its settings from the old one.
		newFunction.set(func);
		
		// When an endpoint was lifted from a routine to a transaction, the routine id is kept on
		// the function; in the R1 example it records R1 as source routine.
		if (createTransactionTableModelTransformFunction){
			TransactionTableModelTransformFunction f=(TransactionTableModelTransformFunction)newFunction;
			if (source.getNodeType().equals("routineParadigm") && newSource.getNodeType().equals("TransactionParadigm") ){
				f.setSourceRoutineParadigmId(source.getId());
			}
			if (target.getNodeType().equals("routineParadigm") && newTarget.getNodeType().equals("TransactionParadigm") ){
				f.setTargetRoutineParadigmId(target.getId());
			}
		}
		
		addFunction(newFunction);
		functionEdge.setFunction(newFunction);
		
		// Detaching by id from the old endpoints comes before attaching; since the new edge
		// carries the same id, an unchanged endpoint ends up holding the new edge.
		source.removeOutgoingRoutineFunctionEdge(edgeId);
		newSource.addOutgoingRoutineFunctionEdge(functionEdge);

		target.removeIncomingRoutineFunctionEdge(edgeId);
		newTarget.addIncomingRoutineFunctionEdge(functionEdge);
		
		// Stored under the old edge's id, so that id now gives the rebuilt edge.
		addRoutineFunctionEdge(functionEdge);
	}
		
	
	public void addFunction(Function func){
		sessionFunctionsMap.put(func.getId(),func);
	}
	
	/**
	 * A null id returns null without a map lookup.
	 */
	public Function getFunction(String id){
		if (id==null){
			return null;
		}
		return (Function)sessionFunctionsMap.get(id);
	}

	public void addRoutineFunctionEdge(FunctionEdge func){
		sessionFunctionsEdgesMap.put(func.getId(),func);
	}
	
	public NodeFunctionEdge getFunctionEdge(String id){
		if (id==null){
			return null;
		}
		return (NodeFunctionEdge)sessionFunctionsEdgesMap.get(id);
	}
	


	
	/**
	 * Loads transaction paradigm "2" into a new repository and ends the process with System.exit.
	 */
	public static void main(String[] args) {
		 System.out.println("start");
		 BrainSessionConfigurationRepository rep=new BrainSessionConfigurationRepository();
		 ConfigMgr.getInstance();
		 rep.initTransactionParadigm("2");
		 System.out.println("finish");
		 System.exit(0);
	}
	
	/**
	 * Depth below tran: tran is 0, its routines and sub transactions whose first parent is tran
	 * are 1, routines of such a sub transaction are 2. Gives -1 when the parent chain leaves the
	 * session maps or never reaches tran.
	 */
	public int getNodeLevel(NodeModelParadigm node){
		return getNodeLevel(node,0);
	}
		
	/**
	 * A routine counts one level under the transaction named by its transaction id.
	 */
	protected int getNodeLevel(NodeModelParadigm node, int level){
		if (node.getNodeType().equals("TransactionParadigm")){
			return getTransactionLevel((TransactionParadigm)node,level);
		}else{
			String parentTransactionId=((RoutineParadigm)node).getTransactionParadigmId();
			TransactionParadigm parent=getTransactionParadigmById(parentTransactionId);
			if (parent==null){
				return -1;
			}else if (parent.equals(tran)){
				return level+1;
			}else{
				level++;
				return getTransactionLevel(parent,level);
			}
		}
	}

	/**
	 * Climbs through the first id in each parent set's iteration order, adding one per step until
	 * tran; for S with parent tran, getTransactionLevel(S,0) steps to tran with level 1 and
	 * returns 1.
	 */
	protected int getTransactionLevel(TransactionParadigm transaction, int level){
		if (transaction!=null && transaction.equals(tran)){
			return level;
		}  
		
		HashSet parentsIds=transaction.getParentTransactions();
		if (parentsIds==null || parentsIds.size()<=0){
			return -1;
		}
		String[] parentsIdsArr=(String[])parentsIds.toArray(new String[parentsIds.size()]);
		TransactionParadigm parent=getTransactionParadigmById(parentsIdsArr[0]);
		if (parent==null){
			return -1;
		}else if (parent.equals(transaction)){
			return level+1;
		}else{
			level++;
			return getTransactionLevel(parent,level);
		}
	}
	
	/**
	 * Climbs with getParentTransaction until the depth equals level; asking R1 (level 2) for level
	 * 1 gives S, for level 3 gives null.
	 */
	public NodeModelParadigm getParentAtLevel(NodeModelParadigm node,int level){
		if (node==null){
			return null;
		}
		int l=getNodeLevel(node);
		if (l<level){
			return null;
		}else if (l==level){
			return node;
		}else{
			TransactionParadigm parent=getParentTransaction(node);
			return getParentAtLevel(parent,level);
		}
	}
	
	/**
	 * A transaction's first listed parent or a routine's transaction; null for other types,
	 * missing parents or ids not in the session.
	 */
	protected TransactionParadigm getParentTransaction(NodeModelParadigm node){
		if (node.getNodeType().equals("TransactionParadigm")){
			TransactionParadigm t=(TransactionParadigm)node;
			HashSet parentsIds=t.getParentTransactions();
			if (parentsIds==null || parentsIds.size()<=0){
				return null;
			}
			String[] parentsIdsArr=(String[])parentsIds.toArray(new String[parentsIds.size()]);
			return getTransactionParadigmById(parentsIdsArr[0]);
		}else if (node.getNodeType().equals("routineParadigm")){
			String parentId=((RoutineParadigm)node).getTransactionParadigmId();
			return getTransactionParadigmById(parentId);
		}
		return null;
	}
	
	/**
	 * Lifts the deeper node to the other's depth; if that ancestor is the other node it is the
	 * answer, otherwise both climb one level and the search repeats. With R1 (2) and R2 (1): R1
	 * lifts to S, S differs from R2, so their level-0 parents, both tran, are compared and tran is
	 * returned. A null on either side gives null.
	 */
	public NodeModelParadigm getCommonParent(NodeModelParadigm node1, NodeModelParadigm node2){
		if (node1==null || node2==null){
			return null;
		}
		
		if (node1.equals(node2)){
			return node1;
		}
		
		int l1=getNodeLevel(node1);
		int l2=getNodeLevel(node2);
		
		if (l1<l2){
			NodeModelParadigm p2=getParentAtLevel(node2,l1);
			if (p2==null){
				return null;
			}else if (p2.equals(node1)){
				return p2;
			}else{
				NodeModelParadigm p1=getParentAtLevel(node1,l1-1);
				p2=getParentAtLevel(node2,l1-1);
				return getCommonParent(p1,p2);
			}
		}else if (l1>l2){
			NodeModelParadigm p1=getParentAtLevel(node1,l2);
			if (p1==null){
				return null;
			}else if (p1.equals(node2)){
				return p1;
			}else{
				p1=getParentAtLevel(node1,l2-1);
				NodeModelParadigm p2=getParentAtLevel(node2,l2-1);	
				return getCommonParent(p1,p2);
			}
		}else {
			NodeModelParadigm p1=getParentAtLevel(node1,l1-1);
			NodeModelParadigm p2=getParentAtLevel(node2,l2-1);
			if (p1!=null && p2!=null && p1.equals(p2)){
				return p1;
			}else{
				return getCommonParent(p1,p2);
			}
		}
	}

	
	/**
	 * These queries read the session copy, not the configuration graph.
	 */
	public boolean containsEdge(TransactionParadigm transactionPardigm, RoutineParadigm routineParadigm){
		return transactionGraph.containsEdge(transactionPardigm,routineParadigm);
	}
	
	public boolean containsVertex(RoutineParadigm routineParadigm){
		return transactionGraph.containsVertex(routineParadigm);
	}
	
	public boolean containsVertex(TransactionParadigm transactionPardigm){
		return transactionGraph.containsVertex(transactionPardigm);
	}
	
	public List incomingEdgesOf(NodeModelParadigm routineParadigm){
		return transactionGraph.incomingEdgesOf(routineParadigm);
	}
	
	public List outgoingEdgesOf(NodeModelParadigm routineParadigm){
		return transactionGraph.outgoingEdgesOf(routineParadigm);
	}
	
	/**
	 * A view of the current map; a later init replaces the map, and a view taken before keeps
	 * showing the old one.
	 */
	public Collection getTransactionsParadigms(){
		return sessionTransactionParadigmsMap.values();
	}
	
	/**
	 * An empty graph with the configuration graph's edge factory receives a clone of each
	 * transaction under root.
	 */
	public LogicDirectedGraph cloneTransactionGraph(TransactionParadigm[] transactions,Object root) throws CloneNotSupportedException {
		
		BrainConfigurationRepository configRep=BrainConfigurationRepository.getRepository();
		
		LogicDirectedGraph configGraph = configRep.getConfigurationGraph();
		
		LogicDirectedGraph graph = new LogicDirectedGraph(configGraph.getEdgeFactory());
		// the root stands in the graph also when the session has no transactions
		graph.addVertex(root);
		
		for (int i=0;i<transactions.length;i++){
			configRep.cloneTransactionGraph(transactions[i],root,graph);
		}
	
		return graph;
	}
	
	
	public void optimizeTransactionParadigm(TransactionParadigm tran){		
		optimizeTransactionParadigm(tran, true, true);
	}
	
	
	/**
	 * Each start edge target begins a walk with canOpenTransaction true, so every start node
	 * becomes an opener when openers are updated.
	 */
	public void optimizeTransactionParadigm(TransactionParadigm tran, boolean updateTransactionOpener, boolean updateTransactionCloser){
		if (tran==null){
			return;
		}
		
		List outgoingEdges=outgoingEdgesOf(tran);
		for (int i=0;i<outgoingEdges.size();i++){
			NodesEdgeParadigm edge=(NodesEdgeParadigm)outgoingEdges.get(i);
			if (edge instanceof StartEdgeParadigm){
				optimizeTransactionParadigm(edge.getTargetParadigm(),tran, true, updateTransactionOpener, updateTransactionCloser);
			}
		}
	}
	
	protected void optimizeTransactionParadigm(NodeModelParadigm nodeModelParadigm,TransactionParadigm transactionParadigm, boolean canOpenTransaction, boolean updateTransactionOpener, boolean updateTransactionCloser){
		optimizeTransactionParadigm(nodeModelParadigm, transactionParadigm, canOpenTransaction, updateTransactionOpener, updateTransactionCloser, new HashSet());
	}

	// A node already on the current path is not entered again, so a cycle of inner edges ends.
	private void optimizeTransactionParadigm(NodeModelParadigm nodeModelParadigm,TransactionParadigm transactionParadigm, boolean canOpenTransaction, boolean updateTransactionOpener, boolean updateTransactionCloser, HashSet path){
		path.add(nodeModelParadigm);
		
		//a node opens the transaction if all nodes before it may open it, or if its own logic type (4) says so.
		if (updateTransactionOpener){
			// Example: for start node A with inner edges A to B to C, A is an opener, B is one too
			// if A passes isLogicFromType(1L), and C, with no inner successors, is a closer.
			nodeModelParadigm.setTransactionOpener(canOpenTransaction||nodeModelParadigm.isLogicFromType(NodeModelParadigm.START_LOGIC_TYPE));
		}
		// Successors keep the opening right only while every node so far passes
		// isLogicFromType(1L).
		canOpenTransaction=canOpenTransaction&&nodeModelParadigm.isLogicFromType(1L);
		
		List outgoingEdges=outgoingEdgesOf(nodeModelParadigm);
		//Only inner edges should be checked here.
		List list=new ArrayList();
		for (int i=0;i<outgoingEdges.size();i++){
			NodesEdgeParadigm edge=(NodesEdgeParadigm)outgoingEdges.get(i);
			if (edge instanceof InnerEdgeParadigm){
				list.add(edge);
			}
		}
		outgoingEdges=list;
		if (updateTransactionCloser){
			// A node with no inner successors ends the path and is a closer; otherwise
			// isLogicFromType(2L) decides.
			nodeModelParadigm.setTransactionCloser(outgoingEdges.size()==0 || (nodeModelParadigm.isLogicFromType(2L)));
		}
		
		// A sub transaction that opens or closes has its own start nodes flagged, with its flags
		// as the update switches; one that does not open leaves its inner openers untouched.
		if (nodeModelParadigm.getNodeType().equals("TransactionParadigm") && (nodeModelParadigm.isTransactionOpener()||nodeModelParadigm.isTransactionCloser())){
			optimizeTransactionParadigm((TransactionParadigm)nodeModelParadigm, nodeModelParadigm.isTransactionOpener(), nodeModelParadigm.isTransactionCloser());
		}
		for (int i=0;i<outgoingEdges.size();i++){
			NodesEdgeParadigm edge=(NodesEdgeParadigm)outgoingEdges.get(i);
			if (edge instanceof InnerEdgeParadigm && !path.contains(edge.getTargetParadigm())){
				optimizeTransactionParadigm(edge.getTargetParadigm(),transactionParadigm, canOpenTransaction,updateTransactionOpener, updateTransactionCloser, path);
			}
		}
		// Removing the node on the way back keeps only the current path in the set, so a node
		// reached by two routes is visited on each and the last visit sets its flags.
		path.remove(nodeModelParadigm);
	}
}
