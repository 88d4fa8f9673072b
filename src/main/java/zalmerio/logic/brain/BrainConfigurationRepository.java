/*
 * Holds the logic configuration in memory: id-keyed maps of functions, function edges, rules,
 * routine and transaction paradigms, inner and start edges, alert actions and status names, plus a
 * directed graph whose vertices are transaction and routine paradigms. One shared instance is
 * reached through getRepository, and builders and database accounts are stored on it for other
 * code to read. Graph queries drive the higher-level work: ordering a transaction's routines,
 * deep-cloning a transaction's subgraph into a new graph, propagating opener and closer flags, and
 * checking logic types. The id maps and the graph are filled by separate calls, so adding or
 * removing a paradigm in a map does not touch the graph, and the reverse also holds. reset swaps
 * every map and the graph for empty ones and resets the shared data filter manager.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionsParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.SimpleEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.util.LogicMediaManager;
import zalmerio.logic.util.LogicUserContext;

public class BrainConfigurationRepository
{

	/**
	 * Created eagerly and returned by getRepository; the public constructor still lets callers
	 * build independent instances with their own maps and graph.
	 */
	private static BrainConfigurationRepository repository = new BrainConfigurationRepository();

	protected BrainTransactionConfigBuilder tranConfigBuilder;
	protected BrainRoutineConfigBuilder routineConfigBuilder;
	protected BrainEdgeConfigBuilder edgeConfigBuilder;
	protected BrainDataFilterConfigBuilder dataFilterConfigBuilder;
	/**
	 * Read through getLogicMediaManager, but no method of this class assigns it.
	 */
	protected LogicMediaManager logicMediaManager;

	/**
	 * Taken from DataFilterManager.getInstance in the constructor and in reset; data filter
	 * lookups and removals delegate here rather than to filtersMap.
	 */
	protected DataFilterManager dataFilterManager;
	// collections of model
	protected HashMap routineParadigmsMap;
	protected HashMap transactionParadigmsMap;
	/**
	 * Maps an atomic paradigm id to a List of AtomicRoutineParadigm; addRoutineParadigm and
	 * removeRoutineParadigm keep it in step with routineParadigmsMap.
	 */
	protected HashMap atomicsIdsToRoutineMap;
	/**
	 * These two maps are created at declaration, the rest in the constructor; reset replaces all
	 * of them.
	 */
	protected HashMap functionsMap = new HashMap();
	protected HashMap functionsEdgesMap = new HashMap();
	protected HashMap rulesMap;
	protected HashMap edgesMap; // EdgeId|EdgePardigmObject
	/**
	 * Created in the constructor and in reset, but never read or written by any other method here.
	 */
	protected HashMap filtersMap;	
	/**
	 * Vertices are NodeModelParadigm instances (transactions and routines) and edges are
	 * NodesEdgeParadigm instances added by addEdge.
	 */
	protected LogicDirectedGraph configGraph;
	protected DBAccount dbDataAccount;
	protected DBAccount dbOnlineAccount;
	/**
	 * Dimension id to display name, read by getStatusName.
	 */
	protected HashMap statusDimensions;

	protected HashMap alertActions;

	public BrainConfigurationRepository()
	{
		this.routineParadigmsMap = new HashMap();
		this.atomicsIdsToRoutineMap = new HashMap();
		this.transactionParadigmsMap = new HashMap();
		this.edgesMap = new HashMap();
		this.filtersMap = new HashMap();
		this.statusDimensions = new HashMap();
		this.rulesMap = new HashMap();
		this.alertActions = new HashMap();
		// The factory yields a plain EdgeParadigm whenever the graph has to create an edge from a
		// vertex pair; cloneTransactionGraph reuses this same factory for the graphs it builds.
		this.configGraph = new LogicDirectedGraph(new EdgeFactory()
		{
			public Edge createEdge(Object sourceVertex, Object targetVertex)
			{
				return new EdgeParadigm();
			}
		});
		this.dataFilterManager = DataFilterManager.getInstance();

	}

	public boolean isFileRepository()
	{
		// False when no transaction builder has been set, since instanceof on null is false.
		return getTranConfigBuilder() instanceof XMLTransactionsParadigmBuilder;
	}

	public static BrainConfigurationRepository getRepository()
	{
		return repository;
	}
	
	public DBAccount getDbDataAccount()
	{
		return dbDataAccount;
	}

	public void setDbDataAccount(DBAccount dbDataAccount)
	{
		this.dbDataAccount = dbDataAccount;
	}

	public DBAccount getDbOnlioneDataAccount()
	{
		return dbOnlineAccount;
	}

	public void setDbOnlineAccount(DBAccount dbOnlineAccount)
	{
		this.dbOnlineAccount = dbOnlineAccount;
	}

	public void addFunction(Function func)
	{
		// An existing function with the same id is replaced.
		this.functionsMap.put(func.getId(), func);
	}

	public Function getFunction(String id)
	{
		// A null id short-circuits to null instead of being used as a HashMap key.
		if (id == null) { return null; }
		return (Function) this.functionsMap.get(id);
	}

	public void removeFunction(String id)
	{
		if (id == null) { return; }
		this.functionsMap.remove(id);
	}

	public void addRoutineFunctionEdge(FunctionEdge func)
	{
		// Stored as a FunctionEdge but read back by getFunctionEdge as a NodeFunctionEdge, so a
		// stored entry must also be a NodeFunctionEdge or that cast throws.
		this.functionsEdgesMap.put(func.getId(), func);
	}

	public NodeFunctionEdge getFunctionEdge(String id)
	{
		if (id == null) { return null; }
		return (NodeFunctionEdge) this.functionsEdgesMap.get(id);
	}

	public void removeFunctionEdge(String id)
	{
		if (id == null) { return; }
		this.functionsEdgesMap.remove(id);
	}

	/**
	 * Resolved by the shared DataFilterManager; filtersMap is not consulted.
	 */
	public FilterCollection getDataFilter(String id)
	{
		return this.dataFilterManager.getFilterCollection(id);
	}

	public void removeDataFilter(String id)
	{
		this.dataFilterManager.removeFilterCollection(id);
	}

	public void addAlertAction(AlertAction action)
	{
		this.alertActions.put(action.getId(), action);
	}

	public AlertAction getAlertAction(String id)
	{
		if (id == null) { return null; }
		return (AlertAction) this.alertActions.get(id);
	}

	public void removeAlertAction(String id)
	{
		if (id == null) { return; }
		this.alertActions.remove(id);
	}

	public boolean isContainAlertAction(String id)
	{
		// Unlike the getter, a null id goes straight to containsKey.
		return this.alertActions.containsKey(id);
	}

	public void addRule(Rule rule)
	{
		this.rulesMap.put(rule.getId(), rule);
	}

	public Rule getRule(String id)
	{
		if (id == null) { return null; }
		return (AbstractRule) this.rulesMap.get(id);
	}

	public void removeRule(String id)
	{
		if (id == null) { return; }
		this.rulesMap.remove(id);
	}

	public void addRoutineParadigm(RoutineParadigm routine)
	{
		// The id map replaces any previous routine with this id, while the atomic list below only
		// appends, so adding the same atomic routine twice leaves it twice in its list.
		this.routineParadigmsMap.put(routine.getId(), routine);
		if (routine instanceof AtomicRoutineParadigm)
		{
			AtomicRoutineParadigm atomicRoutine = (AtomicRoutineParadigm) routine;
			List list = (List) this.atomicsIdsToRoutineMap.get(atomicRoutine.getAtomicParadigmID());
			if (list == null)
			{
				list = new ArrayList();
				this.atomicsIdsToRoutineMap.put(atomicRoutine.getAtomicParadigmID(), list);
			}
			list.add(atomicRoutine);
		}
	}

	public RoutineParadigm getRoutineParadigmById(String routineParadigmId)
	{
		if (routineParadigmId == null) { return null; }
		return (RoutineParadigm) this.routineParadigmsMap.get(routineParadigmId);
	}

	public RoutineParadigm[] getRoutinesParadigm()
	{
		Collection collection = this.routineParadigmsMap.values();
		// Array snapshot in HashMap iteration order, so callers must not rely on any ordering.
		return (RoutineParadigm[]) collection.toArray(new RoutineParadigm[collection.size()]);
	}

	public RoutineParadigm[] getRoutineParadigmsByAtomicId(String atomicParadigmId)
	{
		// Callers always get an array, empty for a null id or an atomic id with no routines.
		if (atomicParadigmId == null) { return new RoutineParadigm[0]; }
		List list = (List) this.atomicsIdsToRoutineMap.get(atomicParadigmId);
		if (list == null) { return new RoutineParadigm[0]; }
		return (RoutineParadigm[]) list.toArray(new RoutineParadigm[list.size()]);
	}

	public RoutineParadigm[] getRoutineParadigmsByTransactionParadigmId(String transParadigmId)
	{
		if (transParadigmId == null) { return new RoutineParadigm[0]; }
		// Linear scan of every routine, keeping those whose transaction id equals the argument.
		List result = new LinkedList();
		Iterator it = this.routineParadigmsMap.values().iterator();
		while (it.hasNext())
		{
			RoutineParadigm rp = (RoutineParadigm) it.next();
			if (rp.getTransactionParadigmId().equals(transParadigmId))
				result.add(rp);
		}
		// Sorted by id with String.compareTo so the result order is stable; for example "r10"
		// sorts before "r2" because the comparison is character by character, not numeric.
		Collections.sort(result, new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{
				if (obj1 == null) { return -1; }
				if (obj2 == null) { return 1; }
				RoutineParadigm rp1 = (RoutineParadigm) obj1;
				RoutineParadigm rp2 = (RoutineParadigm) obj2;
				return rp1.getId().compareTo(rp2.getId());
			}
		});
		return (RoutineParadigm[]) result.toArray(new RoutineParadigm[result.size()]);
	}

	public RoutineParadigm[] getRoutineParadigmsByTransactionParadigmIds(String[] transParadigmIds)
	{
		if (transParadigmIds == null || transParadigmIds.length == 0) { return new RoutineParadigm[0]; }
		// A set gives constant-time membership tests, and duplicate ids in the argument collapse
		// into one.
		HashSet trans = new HashSet();
		for (int i = 0; i < transParadigmIds.length; i++)
		{
			trans.add(transParadigmIds[i]);
		}
		List result = new LinkedList();
		Iterator it = this.routineParadigmsMap.values().iterator();
		while (it.hasNext())
		{
			RoutineParadigm rp = (RoutineParadigm) it.next();
			if (trans.contains(rp.getTransactionParadigmId()))
				result.add(rp);
		}
		Collections.sort(result, new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{
				if (obj1 == null) { return -1; }
				if (obj2 == null) { return 1; }
				RoutineParadigm rp1 = (RoutineParadigm) obj1;
				RoutineParadigm rp2 = (RoutineParadigm) obj2;
				return rp1.getId().compareTo(rp2.getId());
			}
		});
		return (RoutineParadigm[]) result.toArray(new RoutineParadigm[result.size()]);
	}

	public RoutineParadigm[] getRoutineParadigmsByDataFilterId(String filterCollectionId)
	{
		// Returns null, not an empty array, for a null id, an unknown filter collection or one
		// with no filters.
		if (filterCollectionId == null) { return null; }
		FilterCollection fc = this.getDataFilterManager().getFilterCollection(filterCollectionId);
		if (fc == null || fc.getFilters().size() == 0) { return null; }
		HashSet set = new HashSet();
		// Only the first filter of the collection is examined, and only when it is an
		// AtomicDataFilter.
		Filter filter = (Filter) fc.getFilters().get(0);
		if (filter != null && filter instanceof AtomicDataFilter)
		{
			AtomicDataFilter adf = (AtomicDataFilter) filter;
			RoutineParadigm[] routines = getRoutineParadigmsByAtomicId(adf.getAtomicParadigmId());
			for (int i = 0; i < routines.length; i++)
			{
				TransactionParadigm tran = getTransactionParadigmById(routines[i].getTransactionParadigmId());
				// A routine qualifies when its transaction's per-routine filter set holds this
				// filter's id; the result comes from a HashSet, so its order is unspecified.
				if (((HashSet) tran.getFiltersForRoutinesMap().get(routines[i].getId())).contains(adf.getId()))
					set.add(routines[i]);
			}
		}
		return (RoutineParadigm[]) set.toArray(new RoutineParadigm[set.size()]);
	}
	
	
	public void removeNodeModelParadigm(NodeModelParadigm nodeModelParadigm)
	{
		// Dispatches on the node type string; any type other than these two exact strings is
		// ignored.
		if (nodeModelParadigm.getNodeType().equals("TransactionParadigm"))
			removeTransactionParadigm((TransactionParadigm) nodeModelParadigm);
		else if (nodeModelParadigm.getNodeType().equals("routineParadigm"))
			removeRoutineParadigm((RoutineParadigm) nodeModelParadigm);
	}

	public void removeRoutineParadigm(RoutineParadigm routine)
	{
		// Removes the routine from both id maps only; graph vertices and edges stay until
		// removeVertex or removeEdge is called. A list emptied by this remains in
		// atomicsIdsToRoutineMap.
		this.routineParadigmsMap.remove(routine.getId());
		if (routine instanceof AtomicRoutineParadigm)
		{
			AtomicRoutineParadigm atomicRoutine = (AtomicRoutineParadigm) routine;
			List list = (List) this.atomicsIdsToRoutineMap.get(atomicRoutine.getAtomicParadigmID());
			if (list != null)
			{
				list.remove(atomicRoutine);
			}
		}
	}

	public void addTransactionParadigm(TransactionParadigm transaction)
	{
		// Only the id map is updated; the graph vertex is added separately through addVertex.
		this.transactionParadigmsMap.put(transaction.getId(), transaction);
	}

	public void removeTransactionParadigm(TransactionParadigm transaction)
	{
		this.transactionParadigmsMap.remove(transaction.getId());
	}

	public TransactionParadigm getTransactionParadigmById(String transactionParadigmId)
	{
		if (transactionParadigmId == null) { return null; }
		return (TransactionParadigm) this.transactionParadigmsMap.get(transactionParadigmId);
	}

	public Collection getTransactionsParadigms()
	{
		return this.transactionParadigmsMap.values();
	}
	
	public Collection getTransactionsParadigms(UserContext userContext)
	{
		// With no user context the live values view of the map is returned; otherwise a new list
		// holds only the transactions LogicUserContext.isTransactionVisible accepts.
		Collection col = this.transactionParadigmsMap.values();
		if(col == null || userContext == null)
		{
			return col;
		}
		else
		{
			List list = new LinkedList();
			for(Iterator it = col.iterator(); it.hasNext();)
			{
				TransactionParadigm tran = (TransactionParadigm)it.next();
				if(LogicUserContext.isTransactionVisible(userContext, tran))
				{
					list.add(tran);
				}
			}
			return list;
		}
	}
	
	public void addEdgeToMap(InnerEdgeParadigm edge)
	{
		// Both addEdgeToMap overloads write into the same edgesMap, so inner and start edges share
		// one id space.
		this.edgesMap.put(edge.getId(), edge);
	}

	public void removeEdgeFromMap(NodesEdgeParadigm edge)
	{
		this.edgesMap.remove(edge.getId());
	}

	public InnerEdgeParadigm getEdgeParadigm(String id)
	{
		if (id == null) { return null; }
		// The stored edge is cast to InnerEdgeParadigm, so the id must belong to an inner edge;
		// getStartEdgeParadigm has the matching requirement for start edges.
		return (InnerEdgeParadigm) this.edgesMap.get(id);
	}

	public void addEdgeToMap(StartEdgeParadigm edge)
	{
		this.edgesMap.put(edge.getId(), edge);
	}

	public void removeEdgeFromMap(StartEdgeParadigm edge)
	{
		this.edgesMap.remove(edge.getId());
	}

	public StartEdgeParadigm getStartEdgeParadigm(String id)
	{
		if (id == null) { return null; }
		return (StartEdgeParadigm) this.edgesMap.get(id);
	}

	public LogicDirectedGraph getConfigurationGraph()
	{
		return this.configGraph;
	}

	public void setConfigurationGraph(LogicDirectedGraph configGraph)
	{
		// Replacing the graph leaves every id map unchanged.
		this.configGraph = configGraph;
	}
	
	public boolean containsVertex(TransactionParadigm transactionPardigm)
	{
		return this.configGraph.containsVertex(transactionPardigm);
	}
	
	public boolean containsVertex(RoutineParadigm routineParadigm)
	{
		return this.configGraph.containsVertex(routineParadigm);
	}
	
	public void addVertex(NodeModelParadigm nodeModelParadigm)
	{
		this.configGraph.addVertex(nodeModelParadigm);
	}
	
	public void removeVertex(NodeModelParadigm nodeModelParadigm)
	{
		this.configGraph.removeVertex(nodeModelParadigm);	
	}

	public void addEdge(NodesEdgeParadigm edge)
	{
		this.configGraph.addEdge(edge);
	}
	
	public void removeEdge(NodesEdgeParadigm edge)
	{
		this.configGraph.removeEdge(edge);
	}

	public boolean containsEdge(TransactionParadigm transactionPardigm, RoutineParadigm routineParadigm)
	{
		return this.configGraph.containsEdge(transactionPardigm, routineParadigm);
	}

	public boolean containsEdge(RoutineParadigm routineParadigmSource, RoutineParadigm routineParadigmTarget)
	{
		return this.configGraph.containsEdge(routineParadigmSource, routineParadigmTarget);
	}

	public RoutineEdgeParadigm getRoutineEdge(RoutineParadigm routineParadigmSource, RoutineParadigm routineParadigmTarget)
	{
		// The edge found between the two vertices is cast, so callers must ask only for a pair
		// joined by a RoutineEdgeParadigm.
		return (RoutineEdgeParadigm) this.configGraph.getEdge(routineParadigmSource, routineParadigmTarget);
	}

	public StartEdgeParadigm getTranToRoutineEdge(TransactionParadigm transactionPardigm, RoutineParadigm routineParadigmTarget)
	{
		return (StartEdgeParadigm) this.configGraph.getEdge(transactionPardigm, routineParadigmTarget);
	}

	public List outgoingEdgesOf(NodeModelParadigm routineParadigm)
	{
		return this.configGraph.outgoingEdgesOf(routineParadigm);
	}

	public List incomingEdgesOf(NodeModelParadigm routineParadigm)
	{
		return this.configGraph.incomingEdgesOf(routineParadigm);
	}
	
	
	public AlertAction[] getActionsForAlert(LogicAlert alert)
	{
		// Resolves the alert's entity type, paradigm id and event type to the actions configured
		// on that paradigm.
		return getActions(alert.getEntityType(), alert.getEntityParadigmId(), alert.getEventType());
	}
	
	protected AlertAction[] getActions(String entityType, String paradigmId, String eventType)
	{
		// Only "Transaction" and "Edge" are resolved. Any other type, such as "Routine", an
		// unknown paradigm id, or a paradigm that returns null all lead to an empty array, so
		// callers never receive null.
		if (entityType == null) { return new AlertAction[0]; }

		AlertAction[] actions = null;
		if (entityType.equals("Transaction"))
		{
			TransactionParadigm paradigm = getTransactionParadigmById(paradigmId);
			if (paradigm != null)
				actions = paradigm.getActions(eventType);
		}
		else if (entityType.equals("Edge"))
		{
			InnerEdgeParadigm paradigm = getEdgeParadigm(paradigmId);
			if (paradigm != null)
				actions = paradigm.getActions(eventType);
		}

		if (actions == null)
			actions = new AlertAction[0];

		return actions;
	}
	

	public HashMap getStatusDimensions()
	{
		return statusDimensions;
	}

	public void setStatusDimensions(HashMap statusDimensions)
	{
		this.statusDimensions = statusDimensions;
	}

	public String getStatusName(String dimId)
	{
		// Falls back to the id itself, so an id with no configured name, say "D7", is shown as
		// "D7".
		String result = (String) statusDimensions.get(dimId);
		if (result == null)
			result = dimId;
		return result;
	}
	
	public List getOrderRoutinePdgmForTranPdgm(TransactionParadigm tran)
	{
		// Builds a breadth-first order of the routines reachable from a transaction; a nested
		// transaction target is replaced by its own ordered list, found recursively.
		LinkedList list = new LinkedList();
		if(tran == null)
			return list;
		
		List edges = outgoingEdgesOf(tran);
		for(int i = 0; i < edges.size(); i++)
		{
			NodesEdgeParadigm edge = (NodesEdgeParadigm)(Edge)edges.get(i);
			NodeModelParadigm target = edge.getTargetParadigm();
			if(target instanceof TransactionParadigm)
			{
				List tmp = getOrderRoutinePdgmForTranPdgm((TransactionParadigm)target);
				if(tmp != null){
					list.addAll(tmp);
				}
			}
			else if(!list.contains(target))
			{
				list.addLast(target);
			}
		}
		
		// list.size() is re-read on every pass, so routines appended during the loop are expanded
		// in turn. For T->A, A->B, A->C, B->C the list grows [A], then [A,B,C], and B's edge to C
		// adds nothing.
		for(int i = 0; i < list.size(); i++)
		{
			edges = outgoingEdgesOf((NodeModelParadigm) list.get(i));
			for(int t = 0; t < edges.size(); t++)
			{
				NodesEdgeParadigm edge = (NodesEdgeParadigm)(Edge)edges.get(t);
				NodeModelParadigm target = edge.getTargetParadigm();
				
				if(target instanceof TransactionParadigm)
				{
					List tmp = getOrderRoutinePdgmForTranPdgm((TransactionParadigm)target);
					if(tmp != null){
						list.addAll(tmp);
					}
				}
				else if(!list.contains(target)){
					list.addLast(target);
				}
			}
		}
		
		return list;
	}

	public LogicDirectedGraph cloneTransactionGraph(TransactionParadigm tran, Object root) throws CloneNotSupportedException
	{
		// A fresh graph sharing the configuration graph's edge factory; the cloned transaction
		// hangs under the given root vertex.
		LogicDirectedGraph graph = new LogicDirectedGraph(this.configGraph.getEdgeFactory());
		
		return cloneTransactionGraph(tran, root, graph);
	}
	
	public LogicDirectedGraph cloneTransactionGraph(TransactionParadigm tran, Object root, LogicDirectedGraph graph) throws CloneNotSupportedException
	{
		// The root is added only when absent, so several transactions can be cloned under one root
		// in a shared graph.
		if (!graph.containsVertex(root))
			graph.addVertex(root);
		// Edges are read from the original transaction before it is replaced by its clone, because
		// only the original is a vertex of the configuration graph.
		List edges = outgoingEdgesOf(tran);
		tran = (TransactionParadigm)tran.clone();
		graph.addVertex(tran);
		// The root is linked to the cloned transaction, not to the original.
		graph.addEdge(new SimpleEdgeParadigm(root, tran));
		for(int i = 0; i < edges.size(); i++)
		{
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm)(Edge)edges.get(i);
			logicEdge = (NodesEdgeParadigm)logicEdge.clone();
			
			// Only start edges are followed from the transaction; other outgoing edge kinds are
			// not copied.
			if(logicEdge instanceof StartEdgeParadigm)
			{
				StartEdgeParadigm edge = (StartEdgeParadigm)logicEdge;
				// The target's transaction id is set before cloneSubGraph runs, because
				// cloneSubGraph copies each node's transaction id onto its inner-edge targets, so
				// the id flows down the whole subgraph.
				edge.getTargetParadigm().setTransactionParadigmId(tran.getId());
				// Each start edge gets new memo maps, so a routine reachable from two start edges
				// is cloned once per edge.
				NodeModelParadigm nodeParadigm = cloneSubGraph(edge.getTargetParadigm(), graph, new HashMap(), new HashMap());
				edge.setSourcetransactionParadigm(tran);
				edge.setTargetParadigm(nodeParadigm);
				graph.addEdge(edge);
			}
		}
		return graph;
	}
	
	/**
	 * Works like cloneTransactionGraph but shares the caller's memo maps and adds no root link;
	 * the cloned transaction is returned so cloneSubGraph can use it as the node for a nested
	 * transaction.
	 */
	public NodeModelParadigm cloneSubTransactionGraph(LogicDirectedGraph graph, TransactionParadigm tran, HashMap nodes, HashMap funcEdges) throws CloneNotSupportedException
	{
		List edges = outgoingEdgesOf(tran);
		tran = (TransactionParadigm)tran.clone();
		graph.addVertex(tran);
		// The memo key joins node type and id, for example "routineParadigm$R1", so a transaction
		// and a routine with equal ids do not collide.
		nodes.put(tran.getNodeType()+"$"+tran.getId(), tran);
		for(int i = 0; i < edges.size(); i++)
		{
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm)(Edge)edges.get(i);
			logicEdge = (NodesEdgeParadigm)logicEdge.clone();
			
			if(logicEdge instanceof StartEdgeParadigm)
			{
				StartEdgeParadigm edge = (StartEdgeParadigm)logicEdge;
				edge.getTargetParadigm().setTransactionParadigmId(tran.getId());
				NodeModelParadigm nodeParadigm = cloneSubGraph(edge.getTargetParadigm(), graph, nodes, funcEdges);
				edge.setSourcetransactionParadigm(tran);
				edge.setTargetParadigm(nodeParadigm);
				graph.addEdge(edge);
			}
		}
		return tran;
	}
	
	protected NodeModelParadigm cloneSubGraph(NodeModelParadigm nodeParadigm, LogicDirectedGraph graph, HashMap nodes, HashMap funcEdges) throws CloneNotSupportedException
	{
		// A node already cloned during this walk is returned at once; this is what stops cycles
		// and shared targets from being cloned twice.
		NodeModelParadigm newParadigm = (NodeModelParadigm)nodes.get(nodeParadigm.getNodeType()+"$"+nodeParadigm.getId());
		if(newParadigm != null) return newParadigm;
		
		// Edges come from the original node, because clones are not vertices of the configuration
		// graph.
		List edges = outgoingEdgesOf(nodeParadigm);
		
		if(nodeParadigm.getNodeType().equals("TransactionParadigm"))
			newParadigm = nodeParadigm;
		else if(nodeParadigm.getNodeType().equals("routineParadigm"))
			newParadigm = (NodeModelParadigm)nodeParadigm.clone();
		
		// The node is registered before its edges are followed, so a cycle leading back here finds
		// this entry instead of recursing forever.
		nodes.put(nodeParadigm.getNodeType()+"$"+nodeParadigm.getId(), newParadigm);
		
		if(nodeParadigm.getNodeType().equals("TransactionParadigm"))
			newParadigm = cloneSubTransactionGraph(graph, (TransactionParadigm)nodeParadigm, nodes, funcEdges);
		else if(nodeParadigm.getNodeType().equals("routineParadigm"))
			graph.addVertex(newParadigm);
		
		for(int i = 0; i < edges.size(); i++)
		{
			NodesEdgeParadigm edge = (NodesEdgeParadigm)(Edge)edges.get(i);
			edge = (NodesEdgeParadigm)edge.clone();
			
			// Only inner edges are followed here; each target inherits this node's transaction id
			// before it is cloned.
			if(edge instanceof InnerEdgeParadigm)
			{
				edge.getTargetParadigm().setTransactionParadigmId(nodeParadigm.getTransactionParadigmId());
				NodeModelParadigm target = cloneSubGraph(edge.getTargetParadigm(), graph, nodes, funcEdges);
				edge.setSourceParadigm(newParadigm);
				edge.setTargetParadigm(target);
				graph.addEdge(edge);
			}
		}
		
		// Function edges are handled after structural edges so that most endpoints are already in
		// the memo map; incoming and outgoing arrays share funcEdges, so one edge seen from both
		// ends becomes a single clone.
		NodeFunctionEdge[] funcEdge = newParadigm.getOutgoingRoutineFunctionEdge();
		newParadigm.setOutgoingRoutineFunctionEdge(cloneFunctionEdges(funcEdge, nodes, funcEdges, graph));
		
		funcEdge = newParadigm.getIncomingRoutineFunctionEdge();
		newParadigm.setIncomingRoutineFunctionEdge(cloneFunctionEdges(funcEdge, nodes, funcEdges, graph));
		
		return newParadigm;
	}
	

	private NodeFunctionEdge[] cloneFunctionEdges(NodeFunctionEdge[] funcEdges, HashMap nodes, HashMap funcEdgesMap, LogicDirectedGraph graph) throws CloneNotSupportedException
	{
		// The result has the same length as the input, so an empty array yields an empty array.
		NodeFunctionEdge[] clonedFuncEdge = new NodeFunctionEdge[funcEdges.length];
		for(int i = 0 ; i < clonedFuncEdge.length; i++)
		{
			NodeFunctionEdge rfe = (NodeFunctionEdge)funcEdgesMap.get(funcEdges[i].getId());
			if(rfe == null)
			{
				clonedFuncEdge[i] = (NodeFunctionEdge)funcEdges[i].clone();
				// The clone is registered before its endpoints are resolved, so a recursive
				// cloneSubGraph that meets this edge id again reuses it. If routine A lists
				// function edge F to B, then B's incoming F maps to the same clone.
				funcEdgesMap.put(funcEdges[i].getId(), clonedFuncEdge[i]);
				NodeModelParadigm ta = clonedFuncEdge[i].getTargetParadigm();
				NodeModelParadigm sa = clonedFuncEdge[i].getSourceParadigm();
				
				// Endpoints are swapped for their clones, and a subgraph not reached yet is cloned
				// on demand.
				NodeModelParadigm tar = (NodeModelParadigm)nodes.get(ta.getNodeType()+"$"+ta.getId());
				if(tar == null)
				{
					tar = cloneSubGraph(ta, graph, nodes, funcEdgesMap);
				}
				clonedFuncEdge[i].setTargetParadigm(tar);
				
				NodeModelParadigm sar = (NodeModelParadigm)nodes.get(sa.getNodeType()+"$"+sa.getId());
				if(sar == null)
				{
					sar = cloneSubGraph(sa, graph, nodes, funcEdgesMap);
				}
				clonedFuncEdge[i].setSourceParadigm(sar);
			}
			else
			{
				clonedFuncEdge[i] = rfe;
			}
		}
		return clonedFuncEdge;
	}

	public BrainEdgeConfigBuilder getEdgeConfigBuilder()
	{
		return edgeConfigBuilder;
	}

	public void setEdgeConfigBuilder(BrainEdgeConfigBuilder edgeConfigBuilder)
	{
		this.edgeConfigBuilder = edgeConfigBuilder;
	}

	public BrainRoutineConfigBuilder getRoutineConfigBuilder()
	{
		return routineConfigBuilder;
	}

	public void setRoutineConfigBuilder(BrainRoutineConfigBuilder routineConfigBuilder)
	{
		this.routineConfigBuilder = routineConfigBuilder;
	}

	public BrainTransactionConfigBuilder getTranConfigBuilder()
	{
		return tranConfigBuilder;
	}

	public void setTranConfigBuilder(BrainTransactionConfigBuilder tranConfigBuilder)
	{
		this.tranConfigBuilder = tranConfigBuilder;
	}

	public BrainDataFilterConfigBuilder getDataFilterBuilder()
	{
		return this.dataFilterConfigBuilder;
	}

	public void setDataFilterConfigBuilder(BrainDataFilterConfigBuilder dataFilterConfigBuilder)
	{
		this.dataFilterConfigBuilder = dataFilterConfigBuilder;
	}

	public LogicMediaManager getLogicMediaManager()
	{
		return logicMediaManager;
	}

	public DataFilterManager getDataFilterManager()
	{
		return dataFilterManager;
	}
	
	/**
	 * Seeds the flag walk from each start edge's target with canOpenTransaction set to true; other
	 * edge kinds from the transaction are skipped.
	 */
	public void optimizeTransactionParadigm(TransactionParadigm tran)
	{
		if(tran == null) return;
		
		List outgoingEdges = outgoingEdgesOf(tran);
		for(int i = 0; i < outgoingEdges.size(); i++)
		{
			NodesEdgeParadigm edge = (NodesEdgeParadigm)outgoingEdges.get(i);
			if(edge instanceof StartEdgeParadigm)
			{
				optimizeTransactionParadigm(((StartEdgeParadigm)edge).getTargetParadigm(), tran, true);
			}
		}
	}
	
	/**
	 * Propagates flags from a start node along inner edges. A node opens the transaction if it is
	 * still within the initial run of type-1 nodes or has type bit 4. It closes the transaction if
	 * it is a leaf of a top-level transaction or has type bit 2. Nodes reached by several paths
	 * are visited once per path, and a node already on the current path is not entered again.
	 */
	protected void optimizeTransactionParadigm(NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm transactionParadigm, boolean canOpenTransaction)
	{
		// A new path set for each call keeps separate start edges from blocking each other.
		optimizeTransactionParadigm(nodeModelParadigm, transactionParadigm, canOpenTransaction, new HashSet());
	}

	private void optimizeTransactionParadigm(NodeModelParadigm nodeModelParadigm, 
			TransactionParadigm transactionParadigm, boolean canOpenTransaction, HashSet path)
	{
		path.add(nodeModelParadigm);
		// Opener is set when the inherited flag is still true or the node has START_LOGIC_TYPE.
		nodeModelParadigm.setTransactionOpener(canOpenTransaction || nodeModelParadigm.isLogicFromType(NodeModelParadigm.START_LOGIC_TYPE));
		// Children inherit the flag only while every node so far has type 1. For a chain
		// A(1)->B(1)->C(other)->D(1), A, B and C are openers, but D is one only if it has
		// START_LOGIC_TYPE.
		canOpenTransaction = canOpenTransaction && nodeModelParadigm.isLogicFromType(1L);
		
		List outgoingEdges = outgoingEdgesOf(nodeModelParadigm);
		// A node with no outgoing edges closes a top-level transaction, but not a sub-transaction,
		// unless it has type 2.
		nodeModelParadigm.setTransactionCloser(
				(!transactionParadigm.isSubTransaction() && outgoingEdges.size() == 0) || 
				nodeModelParadigm.isLogicFromType(2L));
		
		if (nodeModelParadigm instanceof TransactionParadigm)
		{
			((TransactionParadigm) nodeModelParadigm).addParentTransactionParadigmId(transactionParadigm.getId());
		}
		
		for(int i = 0; i < outgoingEdges.size(); i++)
		{
			NodesEdgeParadigm edge = (NodesEdgeParadigm)outgoingEdges.get(i);
			if(edge instanceof InnerEdgeParadigm && !path.contains(edge.getTargetParadigm()))
			{
				optimizeTransactionParadigm(edge.getTargetParadigm(), transactionParadigm, canOpenTransaction, path);
			}
		}
		// Removing the node on the way out limits the set to the current path, so the node can be
		// entered again through a different path.
		path.remove(nodeModelParadigm);
	}

	public TransactionParadigm getTransactionParadigmByName(String tranName)
	{
		// Linear scan that returns the first name match in HashMap order, so with duplicate names
		// which transaction comes back is unspecified; no match gives null.
		for(Iterator it = getTransactionsParadigms().iterator(); it.hasNext();)
		{
			TransactionParadigm paradigm = (TransactionParadigm)it.next();
			if(paradigm.getName().equals(tranName))
				return paradigm;
		}
		return null;
	}

	public void reset()
	{
		// Fresh maps and graph replace the old ones, so collections and the graph handed out
		// earlier keep their old contents. Builders, database accounts and the media manager are
		// kept.
		this.functionsMap = new HashMap();
		this.functionsEdgesMap = new HashMap();
		this.routineParadigmsMap = new HashMap();
		this.atomicsIdsToRoutineMap = new HashMap();
		this.transactionParadigmsMap = new HashMap();
		this.edgesMap = new HashMap();
		this.filtersMap = new HashMap();
		this.statusDimensions = new HashMap();
		this.rulesMap = new HashMap();
		this.alertActions = new HashMap();
		this.configGraph = new LogicDirectedGraph(new EdgeFactory()
		{
			public Edge createEdge(Object sourceVertex, Object targetVertex)
			{
				return new EdgeParadigm();
			}
		});
		this.dataFilterManager = DataFilterManager.getInstance();
		// The shared data filter manager is reset as well, because data filters live there and not
		// in this class.
		this.dataFilterManager.reset();
	}


	public void resetAccounts()
	{
		// Each account is re-fetched from AddressBook by id; the current object is kept when the
		// id is null or the lookup returns nothing.
		DBAccount acc = null;

		if(dbDataAccount != null && dbDataAccount.getId() != null)
		{
			acc = (DBAccount)AddressBook.getInstance().getAccountById(dbDataAccount.getId());
			if(acc != null)
			{
				setDbDataAccount(acc);
			}
		}

		if(dbOnlineAccount != null && dbOnlineAccount.getId() != null)
		{
			acc = (DBAccount)AddressBook.getInstance().getAccountById(dbOnlineAccount.getId());
			if(acc != null)
			{
				setDbOnlineAccount(acc);
			}
		}
	}
	
	public NodeModelParadigm getSourceParadigmByTypeAndId(String edgeType, String id)
	{
		if(edgeType == null)
			return null;
		
		// Edge types beginning with "routineTo" have a routine source; "subTranTo" and "tranTo"
		// types have a transaction source. Unknown types give null.
		if(edgeType.equals("routineToRoutine") || 
			edgeType.equals("routineToSubTran"))
		{
			return getRoutineParadigmById(id);
		}
		
	
		if(edgeType.equals("subTranToRoutine") || 
			edgeType.equals("subTranToSubTran") || 
			edgeType.equals("tranToRoutine") ||
			edgeType.equals("tranToSubTran"))
		{
			return getTransactionParadigmById(id);
		}
		
		return null;
	}
	
	public NodeModelParadigm getTargetParadigmByTypeAndId(String edgeType, String id)
	{
		if(edgeType == null)
			return null;
	
		// Types ending in "ToRoutine" resolve to a routine target and those ending in "ToSubTran"
		// to a transaction target; any other type gives null.
		if(edgeType.equals("tranToRoutine") || 
			edgeType.equals("routineToRoutine") || 
			edgeType.equals("subTranToRoutine"))
		{
			return getRoutineParadigmById(id);
		}
		
	
		if(edgeType.equals("tranToSubTran") || 
			edgeType.equals("routineToSubTran") || 
			edgeType.equals("subTranToSubTran"))
		{
			return getTransactionParadigmById(id);
		}
		
		return null;
	}
	
	public NodeModelParadigm getNodeModelParadigmByTypeAndId(String type, String id)
	{
		if(type == null)
			return null;
		
		if(type.equals("TransactionParadigm"))
		{
			return getTransactionParadigmById(id);
		}
		else if(type.equals("routineParadigm"))
		{
			return getRoutineParadigmById(id);
		}
		
		return null;
	}
	
	/**
	 * Start edges are checked in order and the loop ends at the first false. With all false, the
	 * first start target decides alone: true if it has the type, false if not. With all true,
	 * every start target and its whole inner-edge subgraph must have the type. No start edges
	 * gives true.
	 */
	public boolean isLogicFromType(String transactionParadigmId, long type, boolean all)
	{
		TransactionParadigm tran = getTransactionParadigmById(transactionParadigmId);
		List list = outgoingEdgesOf(tran);
		NodesEdgeParadigm nodeEdge = null;
		boolean result = true;
		for(int i = 0; result && i < list.size(); i++)
		{
			nodeEdge = (NodesEdgeParadigm)list.get(i);
			if(nodeEdge instanceof StartEdgeParadigm)
			{
				StartEdgeParadigm edge = (StartEdgeParadigm)nodeEdge;
				NodeModelParadigm target = edge.getTargetParadigm();
				result = target.isLogicFromType(type);
				if(result)
				{
					if(!all)
						return result;
					
					 result = isLogicFromType0(target, type, all);
				}
			}
		}
		return result;
	}
	
	public boolean isLogicFromType0(NodeModelParadigm node, long type, boolean all)
	{
		return isLogicFromType0(node, type, all, new HashSet());
	}

	private boolean isLogicFromType0(NodeModelParadigm node, long type, boolean all, HashSet visited)
	{
		// A node already visited counts as true, which stops cycles and keeps a shared node from
		// being checked twice.
		if(!visited.add(node))
			return true;
		List list = outgoingEdgesOf(node);
		NodesEdgeParadigm nodeEdge = null;
		boolean result = true;
		for(int i = 0; result && i < list.size(); i++)
		{
			nodeEdge = (NodesEdgeParadigm)list.get(i);
			// Only inner edges are followed; other outgoing edge kinds do not affect the result.
			if(nodeEdge instanceof InnerEdgeParadigm)
			{
				InnerEdgeParadigm edge = (InnerEdgeParadigm)nodeEdge;
				NodeModelParadigm target = edge.getTargetParadigm();
				result = target.isLogicFromType(type);
				if(result)
				{
					if(!all)
						return result;
				
					result = isLogicFromType0(target, type, all, visited);
				}
			}
		}
		return result;
	}


}
