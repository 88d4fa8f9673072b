/*
 * Keeps one session's runtime data as a directed graph that hangs from a single root vertex:
 * transaction paradigms sit under the root, transactions under their paradigm, and node instances
 * typed Routine or Transaction are reached from a transaction through start, inner and routine
 * edges. A static factory picks a file-backed or a database-backed subclass from the global
 * configuration. The constructor builds the graph, lets the subclass create its handlers, adds the
 * root and seeds it with the session configuration's transaction paradigms, in that order. The
 * search methods walk this layout depth-first and return the first match, so they depend on which
 * edge type sits at each level. Alongside the graph the class caches per-session clones of
 * paradigm rules and shared status logic objects; clear() drops the graph and these caches
 * together, and reset() rebuilds the root.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.brain.repository.db.DBBrainSessionDataRepository;
import zalmerio.logic.brain.repository.files.FileBrainSessionDataRepository;
import zalmerio.logic.common.LogicParadigmChangedEvent;
import zalmerio.logic.common.LogicParadigmChangedListener;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.SimpleLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.edge.status.EdgeStatusLogic;
import zalmerio.logic.edge.status.EdgeStatusLogicFactory;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.status.RoutineStatusLogic;
import zalmerio.logic.routine.status.RoutineStatusLogicFactory;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.RuleCollections;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.status.TransactionStatusLogic;
import zalmerio.logic.transaction.status.TransactionStatusLogicFactory;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class BrainSessionDataRepository {
	
	/**
	 * Named after the runtime class, so messages from a subclass go under the subclass's logger
	 * name.
	 */
	protected  Logger                           log                   = Logger.getLogger(this.getClass());
	
	protected DataSessionRuntime                                  				dataSessionRuntime;
	/**
	 * Replaced by clear(), so a caller holding an earlier result of getDataGraph keeps the old
	 * graph afterwards.
	 */
	protected LogicDirectedGraph                                                dataGraph;


	
	/**
	 * Sentinel vertex; initGraph sets it to the string "root", and every transaction paradigm is
	 * linked from it through a SimpleLogicEdge.
	 */
	protected Object                                                            root;  
    protected TransactionHandler                                                transactionHandler;   
    protected Routinehandler                                                    routineHandler;
    protected Edgehandler                                                       edgeHandler;
    protected AlertsHandler                                                     alertHandler;
    protected LogicParadigmChangedListener                                      tranParadigmListener;
    /**
     * May be null, in which case updateTransactionsParadigms adds nothing; getEdgesForEdgeParadigm
     * reads it without a check, so that method needs it set.
     */
    protected BrainSessionConfigurationRepository								sessionConfigRep = null;
    
    
    protected HashMap                                                           trnsactionParadigmRules 
                                                                                	= new HashMap(); // transaction paradigm id = rules   
    /**
     * Same id-keyed caches for routine and edge paradigm rules, filled lazily by the
     * get...ParadigmRules methods and emptied by clear().
     */
    protected HashMap                                                           routinesParadigmRules
    																				= new HashMap();
    protected HashMap                                                           edgesParadigmRules
    																				= new HashMap();
    /**
     * Caches status logic objects keyed by a kind prefix plus the status type; see
     * getTransactionStatusLogic for how the key is built.
     */
    protected HashMap                                                           listeners               
                                                                                    = new HashMap(); 
    /**
     * Turns on System.out tracing in addVertex, removeVertex, addEdge and removeEdge; nothing in
     * this class sets it to true.
     */
    protected boolean                                                           writeToConsole          
                                                                                    = false;
    
    
    /**
     * Order matters: the graph must exist before initHandlers and initGraph run, and initGraph
     * needs sessionConfigRep already assigned to seed the transaction paradigms.
     */
    public BrainSessionDataRepository(DataSessionRuntime _dataSessionRuntime,
    		BrainSessionConfigurationRepository sessionConfigRep) {
    	this.dataSessionRuntime    = _dataSessionRuntime;
    	this.sessionConfigRep	   = sessionConfigRep;
        this.dataGraph             = createDataGraph();
        // Runs inside the superclass constructor, so a subclass's own field initializers have not
        // run yet when its initHandlers executes.
        initHandlers();
        initGraph();
        // Adds a transaction paradigm under the root only when the change event marks it as new;
        // other change events are ignored.
        this.tranParadigmListener  = new LogicParadigmChangedListener() {
			
			public void paradigmChanged(LogicParadigmChangedEvent event) {
				TransactionParadigm tran = (TransactionParadigm)event.getModelParadigm();
				if (event.isNew())
					addTransactionParadigm(tran);
			}
		};
    }
    
    /**
     * Must set transactionHandler, routineHandler and edgeHandler, which clear() calls without
     * null checks; it runs before the root vertex exists.
     */
    protected abstract void initHandlers();
    
    /**
     * The factory's plain LogicEdge is used only by graph calls that pass two vertices; every add
     * in this class passes a ready-made edge instead.
     */
    protected LogicDirectedGraph createDataGraph() {
    	return new LogicDirectedGraph( new EdgeFactory() {
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new LogicEdge();
			}
    	});  
    }
    
    /**
     * File-based when the global configuration's isFileRepository() is true, database-based
     * otherwise; both subclasses receive the same runtime and session configuration.
     */
    public static BrainSessionDataRepository createBrainSessionDtaRepository(DataSessionRuntime sessionRuntime,
    		BrainSessionConfigurationRepository sessionConfigRep) {
    	if (BrainConfigurationRepository.getRepository().isFileRepository())
    		return new FileBrainSessionDataRepository(sessionRuntime, sessionConfigRep);
    	else
    		return new DBBrainSessionDataRepository(sessionRuntime,sessionConfigRep);
    }
    
    
    
    
    /**
     * Also called by reset() after clear() has replaced the graph, because the new graph has no
     * root; the root must exist before any paradigm is linked to it.
     */
    public void initGraph() {
        root                = "root";
        dataGraph.addVertex(root);
        
        updateTransactionsParadigms();
    }
    
    /**
     * Empty hook that reset() calls last, after the root and the paradigms are back in place.
     */
    public void initData() {
    	
    }
    
    /**
     * A null paradigm, or one already present, is skipped, so repeated change events or a second
     * updateTransactionsParadigms call add no duplicate vertex or edge.
     */
    public void addTransactionParadigm(TransactionParadigm tran) {
    	if (tran != null && !dataGraph.containsVertex(tran)) {
        	dataGraph.addVertex(tran);
        	dataGraph.addEdge(new SimpleLogicEdge(this.root,tran));
        }
    }
    
    /**
     * Pulls every paradigm from the session configuration; with no configuration the graph keeps
     * only what it already holds.
     */
    public void updateTransactionsParadigms() {
    	if (sessionConfigRep != null) {
	    	Collection   col  = sessionConfigRep.getTransactionsParadigms();
	    	Iterator     iter = col.iterator();
	    	while (iter.hasNext()) {
	    		TransactionParadigm tran = (TransactionParadigm)iter.next();
	    		addTransactionParadigm(tran);
	    	}
        }
    }
    
    
    /**
     * Replaces the graph instead of emptying it, so the root vertex is gone until initGraph runs
     * again, which reset() does. Rule and status caches are emptied too, so later lookups clone
     * and fetch afresh.
     */
    public void clear() {
    	this.dataGraph             = createDataGraph();
        transactionHandler.clear();   
        routineHandler.clear();
        edgeHandler.clear();
        this.trnsactionParadigmRules.clear();
        this.routinesParadigmRules.clear();
        this.edgesParadigmRules.clear();
        this.listeners.clear();
    }
    
    public void reset() {
    	clear();
    	initGraph();
    	initData();
    }
    
    
    public Object getRoot() {
		return     root;
	}
    
    public TransactionHandler getTransactionHandler() {
		return transactionHandler;
	}

    public Edgehandler getEdgeHandler() {
		return edgeHandler;
	}

    public Routinehandler getRoutineHandler() {
		return routineHandler;
	}
    
    public AlertsHandler getAlertsHandler() {
		return alertHandler;
	}
    
    public void setTransactionHandler(TransactionHandler transactionHandler) {
		this.transactionHandler = transactionHandler;
	}
    
    
    //////////////////////////////////////////////////
    //     Graph synchronisation                    //
    //////////////////////////////////////////////////
    
    
    public boolean containsVertex(TransactionParadigm transactionPardigm) {
		return	dataGraph.containsVertex(transactionPardigm);
	}
    
    public boolean containsVertex(NodeRuntimeInstance node) {
		return	dataGraph.containsVertex(node);
	}
    
    public void addVertex(TransactionParadigm transactionPardigm) {
    	dataGraph.addVertex(transactionPardigm);
	}
    
    /**
     * With tracing on, the node's paradigm must be non-null because its name is printed;
     * removeVertex prints NA instead.
     */
    public void addVertex(NodeRuntimeInstance node) {
    	if(writeToConsole) {
    		System.out.println("adding node " + node.toString() + ": key = " + node.getKey() + ", paradigm = " + node.getParadigm().getName());
    	}
    	dataGraph.addVertex(node);
	}
    
    public void removeVertex(TransactionParadigm transactionPardigm) {
		dataGraph.removeVertex(transactionPardigm);
	}
    
    public void removeVertex(NodeRuntimeInstance node) {
    	// A node without a paradigm is still removed; NA only fills the trace line.
    	String name = node.getParadigm() != null ? node.getParadigm().getName() : "NA";
    	if(writeToConsole) {
    		System.out.println("removing node " + node.toString() + ": key = " + node.getKey() + ", paradigm = " + name);
    	}
		dataGraph.removeVertex(node);
	}
    
    public boolean containsEdge(TransactionParadigm transactionPardigm, Transaction transaction) {
		return	dataGraph.containsEdge(transactionPardigm, transaction);
	}
    
    public boolean containsEdge(NodeRuntimeInstance sourceNode, NodeRuntimeInstance targetNode) {
		return	dataGraph.containsEdge(sourceNode, targetNode);
	}
    
    public void addEdge(LogicEdge edge) {
    	if(writeToConsole) {
    		System.out.println("adding edge (" + edge.getSource() + ")->(" + edge.getTarget() + ")");
    	}
    	dataGraph.addEdge(edge);
	}
    
    public void removeEdge(LogicEdge edge) {
    	if(writeToConsole) {
    		System.out.println("removing edge (" + edge.getSource() + ")->(" + edge.getTarget() + ")");
    	}
		dataGraph.removeEdge(edge);
	}
    
    /**
     * A null from the graph passes through the cast, but an existing edge of another type between
     * the two vertices raises ClassCastException; the same holds for the two getters below.
     */
    public RoutineLogicEdge getRoutineEdge(Routine routineSource, Routine routineTarget) {
    	return (RoutineLogicEdge)dataGraph.getEdge(routineSource, routineTarget);
    }
    
    public TranToRoutineLogicEdge getTranToRoutineEdge(Transaction transactionSource, Routine routineTarget) {
    	return (TranToRoutineLogicEdge)dataGraph.getEdge(transactionSource, routineTarget);
    }
    
    public SimpleLogicEdge getTSimpleLogicEdge(TransactionParadigm transactionParadigmSource, Transaction transaction) {
    	return (SimpleLogicEdge)dataGraph.getEdge(transactionParadigmSource, transaction);
    }
    
    public List outgoingEdgesOf(TransactionParadigm transactionPardigm) {
    	return dataGraph.outgoingEdgesOf(transactionPardigm);
    }
    
    public List outgoingEdgesOf(NodeRuntimeInstance node) {
    	return dataGraph.outgoingEdgesOf(node);
    }
    
    /**
     * Every outgoing edge of a transaction paradigm is cast to SimpleLogicEdge, so only
     * transactions may hang from it directly; a paradigm with no edges gives an empty array.
     */
    public Transaction[] getTransactionsForParadigm(TransactionParadigm transactionPardigm) {
    	ArrayList    trans   = new ArrayList();
    	List list = outgoingEdgesOf(transactionPardigm);
		for (int i = 0; i < list.size(); i++) {
			SimpleLogicEdge edge = (SimpleLogicEdge)list.get(i);
			trans.add(edge.getTarget());
		}
		return (Transaction[])trans.toArray(new Transaction[trans.size()]);
    }
    
    public RoutineLogicEdge[] getEdgesForEdgeParadigm(RoutineEdgeParadigm edgeParadigm) {
    	// Finds the transaction paradigm the edge paradigm belongs to, then collects at most one
    	// matching routine edge per transaction of that paradigm; an id unknown to the session
    	// configuration gives an empty array.
    	TransactionParadigm     transactionPardigm = sessionConfigRep.getTransactionParadigmById(edgeParadigm.getTransactionParadigmId());
    	if (transactionPardigm == null)
    		return new RoutineLogicEdge[0];
    	
    	Transaction[]           trans              = getTransactionsForParadigm(transactionPardigm);
    	ArrayList               edges              = new ArrayList();
    	
    	for (int i=0;i<trans.length;i++) {
    		RoutineLogicEdge    edge = getRoutineEdgeById(trans[i],edgeParadigm.getId());
    		if (edge != null)
    			edges.add(edge);
    	}
    	
    	return (RoutineLogicEdge[])edges.toArray(new RoutineLogicEdge[edges.size()]);
    }
    
    // depth-first search below the vertex for a routine edge of the given paradigm
    public RoutineLogicEdge getRoutineEdgeById(Object vertex, String pardigmId) {
    	// Checks each outgoing edge in list order. A routine edge with the wanted paradigm id is
    	// returned at once; otherwise the search descends into that edge's target, including the
    	// targets of non-matching routine edges. With no visited set it ends only if no cycle is
    	// reachable from vertex. Example: vertex -E1-> A -E2(routine, id p)-> B and vertex
    	// -E3(routine, id p)-> C, with E1 listed first, returns E2.
    	List list = dataGraph.outgoingEdgesOf(vertex);
    	RoutineLogicEdge   routineEdge = null;
    	for (int i = 0; i < list.size(); i++) {
    		LogicEdge edge = (LogicEdge)list.get(i);
    		if (edge instanceof RoutineLogicEdge) {
    			routineEdge = (RoutineLogicEdge)edge;
	    		if (routineEdge.getParadigmId().equals(pardigmId))
	    			return routineEdge;
    		}    		
    		routineEdge = getRoutineEdgeById(edge.getTarget(),pardigmId);
    		if (routineEdge != null)
    			return routineEdge;
    	}
    	return null;
    }

		public NodeRuntimeInstance getNodeForTransaction(Transaction tran, String nodeType, String nodeModelParadigmId) {
			// Looks only below the StartLogicEdges of a transaction known to the graph; every
			// outgoing edge of the transaction must be a NodeLogicEdge or the cast fails. The
			// result is the first node, in edge order, whose paradigm id and node type both match.
			if(tran == null || !dataGraph.containsVertex(tran)) {
				return null;
			}
			NodeRuntimeInstance result = null;
			List list = dataGraph.outgoingEdgesOf(tran);
			NodeLogicEdge nodeEdge = null;
			for (int i = 0; i < list.size(); i++) {
				nodeEdge = (NodeLogicEdge)list.get(i);
				if(nodeEdge instanceof StartLogicEdge) {
					StartLogicEdge edge = (StartLogicEdge)nodeEdge;
					result = getNodeById(edge.getTargetNode(), nodeType, nodeModelParadigmId);
					if(result != null) {
						return result;
					}
				}
				
			}
			return null;
		}
	    
		public NodeRuntimeInstance getNodeById(NodeRuntimeInstance node, String nodeType, String paradigmId) {
			// A node matches only when both its paradigm id and its node type are equal to the
			// arguments. Otherwise the search goes on through InnerLogicEdges only, so routine
			// edges are not followed; each node reached needs a non-null paradigm.
			if(node != null && node.getParadigm().getId().equals(paradigmId) && node.getParadigm().getNodeType().equals(nodeType)) {
				return node;
			}
			NodeRuntimeInstance result = null;
			List list = dataGraph.outgoingEdgesOf(node);
			NodeLogicEdge nodeEdge = null;
			for (int i = 0; i < list.size(); i++) {
				nodeEdge = (NodeLogicEdge)list.get(i);
				if(nodeEdge instanceof InnerLogicEdge) {
					InnerLogicEdge edge = (InnerLogicEdge)list.get(i);
					result = getNodeById(edge.getTargetNode(), nodeType, paradigmId);
					if(result != null) {
						return result;
					}
				}
			}
			return null;
		}
		
		
		public Routine[] getRoutinesForTransaction(Transaction tran) {
			// A null transaction gives null rather than an empty array. Start nodes typed Routine
			// are taken, then each start node's routine chain from getRoutinesFromNode. Example: a
			// start edge to R1 (Routine), with R1 -> R2 and R2 -> R3 by routine edges, gives [R1,
			// R2, R3]; a routine reached by two paths appears twice. Start nodes typed Routine
			// must also be Routine objects for the array copy to succeed.
			if (tran == null)
				return null;
			
			List routines = new LinkedList();
			List list = dataGraph.outgoingEdgesOf(tran);
			NodeLogicEdge nodeEdge = null;
			for (int i = 0; i < list.size(); i++) {
				nodeEdge = (NodeLogicEdge)list.get(i);
				if(nodeEdge instanceof StartLogicEdge) {
					StartLogicEdge edge = (StartLogicEdge)nodeEdge;
					NodeRuntimeInstance node = edge.getTargetNode();
					String nodeType = node.getNodeType();
					if(nodeType.equals("Routine"))
						routines.add(node);
					
					routines.addAll(getRoutinesFromNode(node));
				}
			}
			return (Routine[])routines.toArray(new Routine[routines.size()]);
		}
		
		/**
		 * Follows routine edges only and recurses from each target routine, so the list is in
		 * depth-first preorder; a start node that is not a routine still contributes the routines
		 * its routine edges lead to.
		 */
		protected LinkedList getRoutinesFromNode(NodeRuntimeInstance node) {
			LinkedList routines = new LinkedList();
			
			List list = dataGraph.outgoingEdgesOf(node);
			for (int i = 0; i < list.size(); i++) {
				NodeLogicEdge edge = (NodeLogicEdge)list.get(i);
				if (edge instanceof RoutineLogicEdge) {
					Routine r = ((RoutineLogicEdge)edge).getTargetRoutine();
					routines.add(r);
					routines.addAll(getRoutinesFromNode(r));
				}
			}
			
			return routines;
		}
		
		public Transaction[] getTransactionsForParentTransaction(Transaction tran) {
			// Mirrors getRoutinesForTransaction, but collects nodes typed Transaction and descends
			// through InnerLogicEdges; a null transaction gives null.
			if (tran == null)
				return null;
			
			List transactions = new LinkedList();
			List list = dataGraph.outgoingEdgesOf(tran);
			NodeLogicEdge nodeEdge = null;
			for (int i = 0; i < list.size(); i++) {
				nodeEdge = (NodeLogicEdge)list.get(i);
				if(nodeEdge instanceof StartLogicEdge) {
					StartLogicEdge edge = (StartLogicEdge)nodeEdge;
					NodeRuntimeInstance node = edge.getTargetNode();
					String nodeType = node.getNodeType();
					if(nodeType.equals("Transaction"))
						transactions.add(node);
					
					transactions.addAll(getTransactionsFromNode(node));
				}
			}
			return (Transaction[])transactions.toArray(new Transaction[transactions.size()]);
		}
		
		/**
		 * Depth-first preorder over InnerLogicEdges. Every outgoing edge must be a NodeLogicEdge,
		 * and any node typed Transaction must be a Transaction object, since the caller copies the
		 * list into a Transaction array.
		 */
		public LinkedList getTransactionsFromNode(NodeRuntimeInstance node) {
			LinkedList transactions = new LinkedList();
			
			List list = dataGraph.outgoingEdgesOf(node);
			for (int i = 0; i < list.size(); i++) {
				NodeLogicEdge nodeEdge = (NodeLogicEdge)list.get(i);
				if (nodeEdge instanceof InnerLogicEdge) {
					InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
					NodeRuntimeInstance n = edge.getTargetNode();
					String nodeType = n.getNodeType();
					if(nodeType.equals("Transaction"))
						transactions.add(n);
					
					transactions.addAll(getTransactionsFromNode(n));
				}
			}
			
			return transactions;
		}
        
        
        
        public List incomingEdgesOf(TransactionParadigm transactionPardigm){
        	return dataGraph.incomingEdgesOf(transactionPardigm);
        }
        
        public List incomingEdgesOf(NodeRuntimeInstance node) {
        	return dataGraph.incomingEdgesOf(node);
        }
        
        public LogicDirectedGraph getDataGraph() {
			return dataGraph;
		}
        
        
        /**
         * Only the routine handler prints its information here.
         */
        public void printInfo() {
        	getRoutineHandler().printInfo();
        }
        
        public DataSessionRuntime getDataSessionRuntime() {
			return dataSessionRuntime;
		}
        
        public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
			this.dataSessionRuntime = dataSessionRuntime;
		}
        
        
        public DBAccount getDBAccount() { 
            // Uses the online data account when there is no session runtime or its id is "0", and
            // the regular data account otherwise; both come from the global configuration.
            DBAccount  result  = BrainConfigurationRepository.getRepository().getDbDataAccount();
            if (getDataSessionRuntime() == null || getDataSessionRuntime().getId().equals("0"))
                result = BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();            
            return result;
        }

////////////////////////////////////////////
//  Rules
////////////////////////////////////////////
		
		public RuleCollections getNodeModelParadigmRules(NodeModelParadigm node) {
			// Dispatches on the paradigm's runtime class; null, and paradigms that are neither
			// transaction nor routine paradigms, give null.
			if (node == null)
				return null;
			else if (node instanceof TransactionParadigm)
				return getTransactionParadigmRules((TransactionParadigm)node);
			else if (node instanceof RoutineParadigm)
				return getRoutineParadigmRules((RoutineParadigm)node);
			
			return null;
		}
		
		public TransactionRuleCollection getTransactionParadigmRules(TransactionParadigm tran) {
			// On the first call for an id, the paradigm's rules are cloned and cached, so later
			// calls return that same session copy and ignore later changes to the paradigm's own
			// rules. A paradigm with no rules, or a failed clone, caches nothing and is tried
			// again on the next call.
			if (tran == null || tran.getId() == null)
				return null;
			
			TransactionRuleCollection       result  = (TransactionRuleCollection)trnsactionParadigmRules.get(
							tran.getId());
			if (result == null) {
				try {
					result = (tran.getRules() == null?null:(TransactionRuleCollection)tran.getRules().clone());
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone tran rules ",e);
				}
				if (result != null)
					trnsactionParadigmRules.put(tran.getId(), result);
			}
			
			return result;
		}
		
		public RoutineRuleCollections getRoutineParadigmRules(RoutineParadigm routine) {
			// Same clone-and-cache scheme as getTransactionParadigmRules, keyed by routine
			// paradigm id in routinesParadigmRules.
			if (routine == null || routine.getId() == null)
				return null;
			
			RoutineRuleCollections     result  = (RoutineRuleCollections)this.routinesParadigmRules.get(routine.getId());
			if (result == null) {
				try {
					result = (routine.getRules() == null?null:(RoutineRuleCollections)routine.getRules().clone());
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone routine rules ",e);
				}
				if (result != null)
					routinesParadigmRules.put(routine.getId(), result);
			}
			
			return result;
		}
		
		public EdgeRuleCollections getEdgeParadigmRules(InnerEdgeParadigm edge) {
			// Same clone-and-cache scheme for inner edge paradigms, keyed by edge paradigm id in
			// edgesParadigmRules.
			if (edge == null || edge.getId() == null)
				return null;
			
			EdgeRuleCollections     result  = (EdgeRuleCollections)this.edgesParadigmRules.get(edge.getId());
			if (result == null) {
				try {
					result = (edge.getRules() == null?null:(EdgeRuleCollections)edge.getRules().clone());
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone routine rules ",e);
				}
				if (result != null)
					edgesParadigmRules.put(edge.getId(), result);
			}
			
			return result;
		}
		
		
////////////////////////////////////////////
//  Statuses
////////////////////////////////////////////
	
		public TransactionStatusLogic getTransactionStatusLogic(String transactionParadigmId,String statusType) {
			// The key holds only the status type, so the logic first fetched for a type serves
			// every paradigm id afterwards: a call with paradigm A and type X, then one with B and
			// X, returns A's logic. A null from the factory is not cached, so the factory is asked
			// again next time.
			String    key = "TransactionLogic__" + statusType;
			TransactionStatusLogic result = (TransactionStatusLogic)listeners.get(key);
			if (result == null) {
				result = TransactionStatusLogicFactory.getInstance().getTransactionStatusLogic(
						transactionParadigmId,
						statusType);
				if (result != null)
					listeners.put(key, result);
			}
			
			return result;
		}
		
		public EdgeStatusLogic getEdgeStatusLogic(String  statusType) {
			return getEdgeStatusLogic(null, statusType);
		}
		
		public EdgeStatusLogic getEdgeStatusLogic(String  edgeParadigmId, String  statusType) {
			// Same type-only key under its own prefix; the one-argument overload passes a null
			// paradigm id, and whichever call comes first decides the cached logic.
			String    key = "EdgeLogic__" + statusType;
			EdgeStatusLogic result = (EdgeStatusLogic)listeners.get(key);
			if (result == null) {
				result = EdgeStatusLogicFactory.getInstance().getEdgeStatusLogic(
						edgeParadigmId, 
						statusType);
				if (result != null)
					listeners.put(key, result);
			}
			
			return result;
		}
		
		public RoutineStatusLogic getRoutineStatusLogic(String routineParadigmId, String statusType) {
			// The prefix keeps routine logic apart from transaction and edge logic in the shared
			// listeners map.
			String    key = "routineLogic__" + statusType;
			RoutineStatusLogic result = (RoutineStatusLogic)listeners.get(key);
			if (result == null) {
				result = RoutineStatusLogicFactory.getInstance().getRoutineStatusLogic(
						routineParadigmId, 
						statusType);
				if (result != null)
					listeners.put(key, result);
			}
			
			return result;
		}
		
		public RoutineStatusLogic getRoutineStatusLogic(String  statusType) {
			return getRoutineStatusLogic(null,statusType);
		}

		public BrainSessionConfigurationRepository getSessionConfigRep() {
			return sessionConfigRep;
		}

		/**
		 * Only the reference changes; updateTransactionsParadigms is not rerun, so paradigms of
		 * the new configuration reach the graph only through a later call to it or through
		 * reset().
		 */
		public void setSessionConfigRep(
				BrainSessionConfigurationRepository sessionConfigRep) {
			this.sessionConfigRep = sessionConfigRep;
		}
		
		public NodeRuntimeInstance getNodeRuntimeInstanceByTranAndParadigmId(Transaction tran, String paradigmId) {
			// Looks for a node typed Routine with the given paradigm id, starting from the
			// transaction's StartLogicEdges and descending through InnerLogicEdges; null input, or
			// a transaction absent from the graph, gives null.
			if(tran == null || paradigmId == null || !containsVertex(tran)) {
				return null;
			}
			
			List            logicEdges  = outgoingEdgesOf(tran);
			NodeLogicEdge   logicEdge   = null;
			StartLogicEdge  edge        = null;
			NodeRuntimeInstance result = null;
			
			for (int i = 0; i < logicEdges.size(); i++) {
				logicEdge = (NodeLogicEdge)logicEdges.get(i);
				if(logicEdge instanceof StartLogicEdge) {
					edge = (StartLogicEdge)logicEdge;
					result = getNodeRuntimeInstanceByIdAndStartEdge(edge, paradigmId);
					if(result != null) {
						return result;
					}
				}
			}
			return null;
		}
		
		protected NodeRuntimeInstance getNodeRuntimeInstanceByIdAndStartEdge(StartLogicEdge startEdge, String paradigmId) {
			// Checks the start edge's target first, then hands each InnerLogicEdge to
			// getNodeRuntimeInstanceByIdAndInnerEdge; other edge kinds are skipped.
			NodeRuntimeInstance node   = startEdge.getTargetNode();
			NodeRuntimeInstance result = null;
			if(node != null && node.getNodeType().equals("Routine") && node.getParadigm().getId().equals(paradigmId))
				return node;
			
			List            logicEdges  = outgoingEdgesOf(node);
			NodeLogicEdge   logicEdge   = null;
			InnerLogicEdge  edge        = null;
			
			for (int i = 0; i < logicEdges.size(); i++) {
				logicEdge = (NodeLogicEdge)logicEdges.get(i);
				if(logicEdge instanceof InnerLogicEdge) {
					edge = (InnerLogicEdge)logicEdge;
					result = getNodeRuntimeInstanceByIdAndInnerEdge(edge, paradigmId);
					if(result != null) {
						return result;
					}
				}
			}
			return result;
		}
		
		protected NodeRuntimeInstance getNodeRuntimeInstanceByIdAndInnerEdge(InnerLogicEdge innerEdge, String paradigmId) {
			// Applies the same test as the start-edge variant and recurses over InnerLogicEdges
			// depth-first, returning the first match; it ends only if the inner edges reachable
			// from here form no cycle.
			NodeRuntimeInstance node   = innerEdge.getTargetNode();
			NodeRuntimeInstance result = null;
			if(node != null && node.getNodeType().equals("Routine") && node.getParadigm().getId().equals(paradigmId))
				return node;
			
			List            logicEdges  = outgoingEdgesOf(node);
			NodeLogicEdge   logicEdge   = null;
			InnerLogicEdge  edge        = null;
			
			for (int i = 0; i < logicEdges.size(); i++) {
				logicEdge = (NodeLogicEdge)logicEdges.get(i);
				if(logicEdge instanceof InnerLogicEdge) {
					edge = (InnerLogicEdge)logicEdge;
					result = getNodeRuntimeInstanceByIdAndInnerEdge(edge, paradigmId);
					if(result != null) {
						return result;
					}
				}
			}
			return result;
		}

}
