/*
 * Builds the data behind a transaction view: it finds the transaction paradigms a data session may
 * show, loads a runtime transaction into a directed graph with its routines, sub-transactions and
 * edges, draws that graph to a PNG with an HTML image map, and counts status faults per paradigm.
 * Subclasses do all repository access through the abstract query methods. The concrete methods
 * here combine those results, load statuses and sort by the subclass's id comparator. Graph calls
 * share state: loadGraphModelForTransaction resets the maps and roots, sets tran and root, then
 * fills transactionGraph. getGraphForRoot and createDescMap read that state, so they must run
 * after a load.
 */
package zalmerio.logic.ui;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.sources.DataSource;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.status.DataStatusLogic;
import zalmerio.logic.transaction.status.TopologyStatusLogic;
import zalmerio.logic.transaction.status.TransactionTimeStatusLogic;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;
import zalmerio.logic.ui.util.TempHelper;
import zalmerio.logic.util.LogicUserContext;

public abstract class TransactionTypeViewModel {
	/**
	 * Built from getClass(), so the logger is named after the concrete subclass, not this abstract
	 * class.
	 */
	public Logger log = Logger.getLogger(getClass());
	
	/**
	 * Values written to StatusResult.status. A fault ratio up to the green threshold gives
	 * GREEN_STATE, up to yellow gives YELLOW_STATE, anything above gives RED_STATE.
	 */
	public final static Integer GREEN_STATE  = new Integer(1); 
	public final static Integer YELLOW_STATE = new Integer(2);
	public final static Integer RED_STATE = new Integer(3);

	/**
	 * Key suffixes used by getStautesForTransactionParadigm, joined to a paradigm id with "_", as
	 * in "p1_All" or "p1_FlowError".
	 */
	public final static String ALL 			= "All";

	public final static String ALL_ERROR	= "AllError";

	public final static String FLOW_ERROR	= "FlowError";

	public final static String TIME_ERROR	= "TimeError";

	public final static String DATA_ERROR	= "DataError";

	/**
	 * The comparator keeps no state, so this one shared instance serves every paradigm sort in the
	 * class.
	 */
	public final static TransactionParadigmNameComparator nc = new TransactionParadigmNameComparator();
	
	static
	{
		// initialize logic configurations
		XpoLogicInitiator.getInstance();
	}
	
	/**
	 * Created on the first graph load and not replaced by init, so vertices and edges from earlier
	 * loads stay in it.
	 */
	protected LogicDirectedGraph transactionGraph;
	protected Transaction tran;
	/**
	 * root is the transaction the graph is drawn from. roots is the navigation trail kept by
	 * setRoot(Transaction, boolean).
	 */
	protected Transaction root;
	protected ArrayList roots;
	/**
	 * Keyed by transaction id and filled during graph loading. getTransactionById looks here
	 * before asking the repository.
	 */
	protected HashMap transactionsMap = new HashMap();
	protected HashMap routinesMap = new HashMap();
	/**
	 * Keyed by edge id, so an edge returned again for another transaction in the same load is
	 * added to the graph only once.
	 */
	protected HashMap edgesMap = new HashMap();
	/**
	 * zoomInWithFilter, dataFilterId, paradigmId and baseDirectory feed the links that
	 * createDescMap builds.
	 */
	protected boolean zoomInWithFilter;
	protected String dataFilterId;
	protected String paradigmId;
	protected String baseDirectory;
	protected int height;
	protected int width;
	

	DataSessionRuntime dataSession = null;
	
	/**
	 * Never assigned in this class, yet getTransactionById, getTransactionListByStatus and
	 * getTransactionListByParadigmId dereference it, so it must be set before those calls.
	 */
	protected  TransactionHandler handler = null;
	
	protected  Routinehandler rhandler = null;
	
	protected  Edgehandler ehandler = null;
	
	protected AlertsHandler alertHandler;
	
	/**
	 * Read by getDataSourceForRoutine, which dereferences it without a null check.
	 */
	protected  AtomicDataRepository atomicRep = null;

	public TransactionTypeViewModel(DataSessionRuntime dataSession)
	{
		this.dataSession = dataSession;
	}
	
	/**
	 * Callers below cast each value to Integer and expect an entry for every paradigm id they
	 * pass.
	 */
	public abstract Map getOnlineCountForTransaction(String[] paradigmIds);
	
	public abstract Map getOnlineCountForTransaction(String[] paradigmIds,long start,long end);
	
	
	/**
	 * With no user context, no visibility filter is applied.
	 */
	public TransactionParadigm[] getTransactionParadigmList()
	{
		return getTransactionParadigmList(null);
	}
	
	
	/**
	 * Asks CtrlMgr for the paradigm ids bound to this session's paradigm and resolves each through
	 * the configuration repository. Unknown ids and paradigms the user cannot see are dropped, and
	 * the rest is sorted by name ignoring case. A null id list gives an empty array.
	 */
	public TransactionParadigm[] getTransactionParadigmList(UserContext userContext)
	{
		List list = new ArrayList();

		// returned from ctrl bar
		String[] paradigms = CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm(dataSession.getDataSesParadigmId());

		// The null test sits in the loop condition, so a null result from CtrlMgr ends the loop at
		// once.
		for(int i = 0; (paradigms != null) && (i < paradigms.length); ++i)
		{
			TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(paradigms[i]);

			if(tran != null)
			{
				if(userContext==null || LogicUserContext.isTransactionVisible(userContext, tran))
					list.add(tran);
			}
		}

		TransactionParadigm[] tarr = (TransactionParadigm[])list.toArray(new TransactionParadigm[list.size()]);

		// sort by name, ignoring case
		Arrays.sort(tarr,nc);

		return tarr;
	}
	
	
	/**
	 * Get transaction paradigm list for the session runtime.
	 * 
	 * @param userContext
	 * @param sessionRuntimeId
	 * @return array of transactions paradigm.
	 */
	public TransactionParadigm[] getTransactionParadigmListFromSessionRuntime(UserContext userContext, String sessionRuntimeId)
	{
		return getTransactionParadigmListFromSessionRuntime(userContext, sessionRuntimeId, null);
	}
	
	/**
	 * Get transaction paradigms list for the session runtime.
	 * 
	 * @param userContext
	 * @param sessionRuntimeId
	 * @param dataSessionId
	 * @return array of transactions paradigm, sorted by name.
	 */
	public TransactionParadigm[] getTransactionParadigmListFromSessionRuntime(UserContext userContext, String sessionRuntimeId, String dataSessionId)
	{
		// A null or empty runtime id skips the lookup, and the method returns an empty array.
		List list = new ArrayList();

		// returned from ctrl bar
		if(sessionRuntimeId!=null && sessionRuntimeId.length()>0)
		{
			String[] paradigms = CtrlMgr.getInstance().getTransactionParadigmForSessionRuntime(sessionRuntimeId);
	
			for(int i = 0; (paradigms != null) && (i < paradigms.length); ++i)
			{
				TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(paradigms[i]);
	
				// Unlike the session-paradigm variant, the visibility check here also takes
				// dataSessionId into account.
				if(tran != null && (userContext==null || LogicUserContext.isTransactionVisible(userContext, tran, dataSessionId) ))
					list.add(tran);
			}
		}
		
		TransactionParadigm[] tarr = (TransactionParadigm[])list.toArray(new TransactionParadigm[list.size()]);
	
		// sort by name, ignoring case
		Arrays.sort(tarr,nc);
	
		return tarr;
	}
	
	public boolean sessionRuntimeExists(UserSecurity user, String sessionRuntimeId)
	{
		// A null or empty id gives false without consulting CtrlMgr.
		if(sessionRuntimeId!=null && sessionRuntimeId.length()>0)
		{
			return CtrlMgr.getInstance().sessionRuntimeExists(sessionRuntimeId);
		}
		return false;
	}
	
	/**
	 * Null or all-whitespace ids give null. Otherwise transactions already loaded into the graph
	 * are served from transactionsMap before the handler is queried.
	 */
	public Transaction getTransactionById(String tranId)
	{
		if (tranId == null || tranId.trim().length() == 0)
			return null;

		Transaction t = (Transaction)transactionsMap.get(tranId);

		if (t != null)
			return t;

		return handler.getTransactionFromRepositoryById(tranId);
	}
	
	
	/**
	 * A null array is replaced by every paradigm for the session, with no user filter. The ids are
	 * taken in array order and passed to the subclass count.
	 */
	public Map getOnlineCountMapForTransactions(TransactionParadigm[] trp)
	{
		if(trp==null)
			trp = getTransactionParadigmList();
		
		String[] paradiIdArr = new String[trp.length];

		for (int i = 0; i < trp.length; i++) 
		{
			paradiIdArr[i] = trp[i].getId();

		}

		return getOnlineCountForTransaction(paradiIdArr);
	}
	
	
	public Map getOnlineCountMapForTransactions(TransactionParadigm[] trp,long start,long end)
	{
		if(trp==null)
			trp = getTransactionParadigmList();
		
		String[] paradiIdArr = new String[trp.length];

		for (int i = 0; i < trp.length; i++) 
		{
			paradiIdArr[i] = trp[i].getId();

		}

		return getOnlineCountForTransaction(paradiIdArr,start,end);
	}
	

	/**
	 * Keeps only routines that carry an atomic model. A fresh map is passed, so routinesMap is not
	 * touched.
	 */
	public List getMessagesFromGraph(Transaction tran)
	{
		ArrayList list = new ArrayList();
		HashMap map = new HashMap();
		Routine[] r = getRoutines(tran, map);

		for(int i = 0; i < r.length; ++i)
		{
			if (r[i].getAtomic() != null)
				list.add(r[i]);
		}

		return list;
	}


	public List getAllMessagesFromGraph(Transaction tran)
	{
		// Walks the whole sub-transaction tree first. As a side effect, every sub-transaction
		// found is put into transactionsMap.
		Transaction[] allTrans = getAllTransactions(tran,transactionsMap);

		ArrayList list = new ArrayList();

		HashMap map = new HashMap();

		Routine[] r = getAllRoutines(allTrans,map);

		for(int i = 0; i < r.length; ++i)
		{
			if (r[i].getAtomic() != null)
				list.add(r[i]);
		}

		return list;
	}



	public List getDataMessageForRoutines(List messages)
	{
		return getDataMessageForRoutines((Routine[])messages.toArray(new Routine[messages.size()]));
	}

	public abstract List getDataMessageForRoutines(Routine[] rutinearr);

	/**
	 * Selects the routines of tran whose routine paradigm id equals routineParadigmId. No match
	 * gives an empty array.
	 */
	public Routine[] getRoutineByParadigmId(Transaction tran , String routineParadigmId)
	{
			Routine[] routines = getParadigmRoutines(tran);
			List list = new LinkedList();
			for (int i = 0; i < routines.length; i++) {

				if(routines[i].getRoutineParadigm().getId().equals(routineParadigmId))
				{
					list.add(routines[i]);
				}
			}
			return (Routine[])list.toArray(new Routine[list.size()]);
	}

	public Routine[] getParadigmRoutines(Transaction tran)
	{
		// A throwaway map keeps this lookup from writing into the graph's routinesMap.
		HashMap map = new HashMap();
		return getRoutines(tran, map);
	}

	public JGraphImageDescriptor getImageForGraph(Transaction tran, int width, int height)
	{
		// Reloads the graph for tran, which resets root, before drawing it.
		loadGraphModelForTransaction(tran);
		return getGraphForRoot(width,height);
	}

	/**
	 * Draws the graph below root to a PNG in the site's temp folder. It returns a descriptor whose
	 * URL points at the same file name under the site's HTTP path.
	 */
	public JGraphImageDescriptor getGraphForRoot(int width, int height)
	{
		// Works on a clone so the pruning below leaves transactionGraph whole for later calls.
		LogicDirectedGraph graph = transactionGraph.cloneSubGraph(root);

		List list = graph.outgoingEdgesOf(root);
		Object rootTarget = getRoot();

		// When root has a StartLogicEdge, that edge's target becomes the drawing root, and the
		// root vertex is removed from the clone.
		if (list.size() > 0)
		{
			for(int i = 0; i < list.size(); ++i)
			{
				if (list.get(i) instanceof StartLogicEdge)
				{
					StartLogicEdge startEdge = (StartLogicEdge)(list.get(i));
					rootTarget = startEdge.getTarget();
					graph.removeEdge(startEdge);
					graph.removeVertex(root);
					// Only the first start edge found is used.
					break;
				}
			}
		}
		
		// Cuts sub-transaction branches reached through further start edges, so only the current
		// level is drawn.
		removeSubTransactions(graph, rootTarget);

		List roots = new ArrayList();
		roots.add(rootTarget);

		JGraphImage graphImg = new JGraphImage(roots, graph, width, height);

		// initGraph is called before the image is written.
		graphImg.initGraph();
		
		// The file path and the returned URL share this generated name, so the page can load the
		// file just written.
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name; 
		
		JGraphImageDescriptor result = graphImg.generateImageToLocation(path, width, height);	
		result.setImageGraphURL(Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name);
		return result;
	}

	/**
	 * Orders paradigms by name ignoring case. A null entry sorts before any non-null one.
	 */
	public static class TransactionParadigmNameComparator implements Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			TransactionParadigm t1 = (TransactionParadigm)obj1;
			TransactionParadigm t2 = (TransactionParadigm)obj2;

			// When both entries are null, this returns 1.
			if (t2 == null) return 1;
			if (t1 == null) return -1;

			// Example: "beta" and "Alpha" become "beta" and "alpha"; the result is positive, so
			// Alpha sorts first.
			return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
		}
	}



	public abstract Routine[] getRealRoutines(Transaction t, String paradigm_id);


	public abstract Routine[] getAllRealRoutines(Transaction t, String paradigm_id);


	protected abstract Transaction[] getNextPrevTransactionFromRepository(TransactionQuery q, int id_offset, int num_rows, boolean oldest);

	public abstract Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery q, HashSet status, long id_created);

	/**
	 * loadGraphModelForTransaction0 passes routinesMap here and then registers each returned
	 * routine in it.
	 */
	public abstract Routine[] getRoutines(Transaction t, HashMap map);

	public abstract Routine[] getAllRoutines(Transaction transaction, HashMap map);

	public abstract Routine[] getAllRoutines(Transaction[] trs, HashMap map);

	public abstract NodeLogicEdge[] getEdges(Transaction t, HashMap routinesMap, HashMap transactionsMap);

	public abstract Transaction[] getTransactions(Transaction t, HashMap map);

	public abstract Transaction[] loadStatusForTransactions(Transaction[] trArr);
	
	public abstract Transaction[] getOfflineTransactionFromRepositoryByParadigmId(String tranParadigmId);

	public abstract void getStautForTransactions(String transactionParadigm , long time, Map totalMap, Map flowStaut, Map timeStaut, Map dataStaut);


	protected abstract Map countTransactionStatusForParadigms(String[] paradigmIds, String status, int statValue);

	protected abstract Map countTransactionStatusForParadigms(String[] paradigmIds,String[] status,int[] statValues,long start,long end);

	public abstract String getLastTransactionId(TransactionQuery q);

	public abstract int getTransactionsCountByParadigmId(String tranParadID, String status, boolean allowFreeText);
	
	public abstract int getTransactionsCount(TransactionQuery q, boolean usedFreeText);

	public abstract HashSet getStatusValuesForDimension(int dim);

	public abstract Comparator getTransactionIdComparator();


	/**
	 * Resets maps and roots before setting tran and root. The fresh roots list therefore holds
	 * only tran when loading starts.
	 */
	public LogicDirectedGraph loadGraphModelForTransaction(Transaction tran)
	{
		init();

		setTransaction(tran);
		setRoot(tran);

		return loadGraphModelForTransaction0(tran);
	}


	/**
	 * The maps are replaced rather than cleared, so maps or lists handed out earlier keep their
	 * old contents.
	 */
	public void init()
	{
		roots = new ArrayList();
		transactionsMap = new HashMap();
		routinesMap = new HashMap();
		edgesMap = new HashMap();
	}
	

	public LogicDirectedGraph loadGraphModelForTransaction0(Transaction tran)
	{
		return loadGraphModelForTransaction0(tran, 0);
	}

	/**
	 * Adds tran and its routines as vertices, recurses into each sub-transaction, then adds tran's
	 * edges. Missing endpoint vertices are added first. Transaction endpoints without an id get a
	 * negative-going dummy id, shared by all such nodes of one paradigm within this call.
	 * Recursive calls go through the one-argument overload, so each one starts its own dummy
	 * counter at 0.
	 */
	public LogicDirectedGraph loadGraphModelForTransaction0(Transaction tran, int currDummyTranId)
	{
		if (transactionGraph == null)
			transactionGraph = new LogicDirectedGraph(new EdgeFactory()
			{
	    		public Edge createEdge(Object sourceVertex, Object targetVertex)
	    		{
	    			return new LogicEdge();
	    		}
	    	});

		// The transaction vertex and its routines are added before any edge, so edges between them
		// find both endpoints.
		transactionGraph.addVertex(tran);
		
		transactionsMap.put(tran.getId(), tran);

		Routine[] r = getRoutines(tran, routinesMap);

		if (r!= null)
		{
			for(int i = 0; i < r.length; ++i)
			{
				transactionGraph.addVertex(r[i]);
				routinesMap.put(r[i].getId(), r[i]);
			}
		}

		// Passing transactionsMap lets the subclass see the transactions already loaded.
		Transaction[] trans = getTransactions(tran, transactionsMap);

		if (trans != null)
		{
			for(int i = 0; i < trans.length; ++i)
			{
				loadGraphModelForTransaction0(trans[i]);
			}
		}
		
		// Scoped to this call, so two empty-id nodes of the same paradigm on these edges collapse
		// to one dummy vertex id.
		HashMap dummyTranIds = new HashMap();
		
		NodeLogicEdge[] edge = getEdges(tran, routinesMap, transactionsMap);

		if (edge != null)
		{
			for(int i = 0; i < edge.length; ++i)
			{
					// A failing edge is logged and skipped, and the loop moves on. Its id is
					// already in edgesMap by then, so it is not tried again in this load.
					try
					{
						if(!edgesMap.containsKey(edge[i].getId()))
						{
							edgesMap.put(edge[i].getId(), edge[i]);
							
							NodeRuntimeInstance node = null;
	
							if(!transactionGraph.containsVertex(edge[i].getSource()))
							{
								node = edge[i].getSourceNode();
								
								if(node.getNodeType().equals("Transaction") && (node.getId()==null || node.getId().length()==0))
								{
									// this is the indicative of new dummy transaction need to get dummy ID
									String id = (String)dummyTranIds.get(node.getParadigm().getId());
									if(id==null)
									{
										// Post-decrement: starting from 0, the first new paradigm
										// gets "0" and the next gets "-1".
										id =String.valueOf((currDummyTranId--));
										dummyTranIds.put(node.getParadigm().getId(), id);
									}
									node.setId(id);
								}
								
								transactionGraph.addVertex(node);
							}
							
							if(!transactionGraph.containsVertex(edge[i].getTarget()))
							{
								node = edge[i].getTargetNode();
								
								if(node.getNodeType().equals("Transaction") && (node.getId()==null || node.getId().length()==0))
								{
									// this is the indicative of new dummy transaction need to get dummy ID
									String id = (String)dummyTranIds.get(node.getParadigm().getId());
									if(id==null)
									{
										id =String.valueOf((currDummyTranId--));
										dummyTranIds.put(node.getParadigm().getId(), id);
									}
									node.setId(id);
								}
								
								transactionGraph.addVertex(node);
							}
							
							// Added only after both endpoints are known to be vertices.
							transactionGraph.addEdge(edge[i]);
						}
					}
					catch(Exception e)
					{
						log.error("Failed to add edges to graph", e);
					}
				
			}
		}
		return transactionGraph;
	}

	/**
	 * Returns a list of transaction run times for this transaction.
	 * Transactions are ordered by run time id;
	 *
	 */
	public Transaction[] getTransactionListByStatus(TransactionQuery tranQuery, String status, HashSet values, HashSet sysValues, boolean showEmptyTran)
	{
		String paradigmid = tranQuery.getParadigmId();
		if (paradigmid == null)
			return null;
		
		long timeCreated = -1;

		Transaction[] tranarr = null;
		
		HashSet allDimStatuses = getStatusValuesForDimension(Integer.parseInt(status));
				
		// The two containsAll calls test set equality. If the dimension's statuses are {1,2,3} and
		// values is {1,2,3}, the status filter changes nothing, so the subclass query runs with
		// sysValues only. With values {1,2} the handler query filters by status.
		if (values.containsAll(allDimStatuses) && allDimStatuses.containsAll(values))
			tranarr = getTransactionFromRepositoryByStatus(tranQuery, sysValues, timeCreated);
		else
			tranarr = handler.getTransactionFromRepositoryByStatus(tranQuery, status, values, sysValues, showEmptyTran, timeCreated);

		// An empty result becomes an empty array, which keeps sorting and callers free of null
		// checks.
		if (tranarr == null)
			return new Transaction[0];

		tranarr = loadStatusForTransactions(tranarr);

		Arrays.sort(tranarr,getTransactionIdComparator());

		return tranarr;
	}

	/**
	 * Returns a list of transaction run times for this transaction.
	 * Transactions are ordered by run time id;
	 *
	 * */
	
	public Transaction[] getTransactionListByStatus(TransactionQuery tranQuery, int id_offset, int num_rows, boolean oldest)
	{
		String paradigmid = tranQuery.getParadigmId();
		if (paradigmid == null)
			return null;
		
		Transaction[] tranarr = null;

		// One page of results, chosen by id_offset, num_rows and the oldest flag, taken straight
		// from the subclass with no status filtering.
		tranarr = getNextPrevTransactionFromRepository(tranQuery, id_offset, num_rows, oldest);

		if (tranarr == null)
			return new Transaction[0];

		tranarr = loadStatusForTransactions(tranarr);

		Arrays.sort(tranarr,getTransactionIdComparator());

		return tranarr;
	}
	
	
	/**
	 * Get transaction list for a specific paradigm.
	 * @param paradigmid
	 * @return List of transaction.
	 */
	public Transaction[] getTransactionListByParadigmId(String paradigmid)
	{
		if (paradigmid == null)
			return null;

		// Goes through the handler, so handler must be set.
		Transaction[] tranarr = handler.getTransactionFromRepositoryByParadigmId(paradigmid);

		if (tranarr == null)
			return new Transaction[0];

		tranarr = loadStatusForTransactions(tranarr);

		Arrays.sort(tranarr,getTransactionIdComparator());

		return tranarr;
	}


	/**
	 * Get the offline transaction from the repository.
	 * @param paradigmid
	 * @return List of transaction.
	 */
	public Transaction[] getTransactionOfflineListByParadigmId(String paradigmid)
	{
		if (paradigmid == null)
			return null;

		Transaction[] tranarr = getOfflineTransactionFromRepositoryByParadigmId(paradigmid);

		if (tranarr == null)
			return new Transaction[0];

		tranarr = loadStatusForTransactions(tranarr);

		Arrays.sort(tranarr,getTransactionIdComparator());

		return tranarr;
	}

	/**
	 * Returns t followed by all nested sub-transactions, depth first. The map receives the
	 * sub-transactions but not t itself.
	 */
	public Transaction[] getAllTransactions(Transaction t, HashMap map)
	{
		List trans = new ArrayList();

		if (map == null)
			map = new HashMap();
				
		trans.add(t);
		getAllTransactions(t,map,trans);
		return (Transaction[])(trans.toArray(new Transaction[trans.size()]));
	}


	/**
	 * Pre-order: for t with children A and B, where A has child C, the list grows t, A, C, B.
	 */
	public void getAllTransactions(Transaction t, HashMap map, List trans)
	{
		Transaction[] result = getTransactions(t, null);
				
		if(result != null)
		{
			for(int i = 0; i < result.length; ++i)
			{
				trans.add(result[i]);
				map.put(result[i].getId(),result[i]);
				getAllTransactions(result[i], map, trans);
			}
		}
	}

	/**
	 * Flattens the filter ids of every routine into one array, in map iteration order. Ids shared
	 * by two routines appear twice. Map values are cast to HashSet.
	 */
	public static String[] getRoutineFilters(TransactionParadigm trans)
	{
		if (trans == null)
			return null;

		List list = new LinkedList();

		Map map = trans.getFiltersForRoutinesMap();

		for(Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String r = (String)(it.next());
			Set set = (HashSet)(map.get(r));
			for(Iterator iter = set.iterator(); iter.hasNext();)
			{
				String f = (String)(iter.next());
				list.add(f);
			}
		}

		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * get the tranPgm(transaction paradigm) and return map of time status results.
	 * @param tranPgm
	 * @param green
	 * @param yellow
	 * @param red
	 * @return Map -> key is the tranPgm(transaction paradigm).
	 *                   and value is the StatusResult.
	 * */
	public Map getTimeStautForTransactionParadigm(String[] tranPgm,double green,double yellow, double red,TransactionParadigm[]  trp)
	{
		String timeDim = "2";
		

		Map totalMap = getOnlineCountMapForTransactions(trp);

		Map erromap = countTransactionStatusForParadigms(tranPgm,timeDim,TransactionTimeStatusLogic.FAILED_STATUS.getStatus());
		Map warnmap = countTransactionStatusForParadigms(tranPgm,timeDim,TransactionTimeStatusLogic.WARN_STATUS.getStatus());
		HashMap result = new HashMap();
		int i = 0;
		while (i < tranPgm.length)
		{
			double tot = ((Integer)totalMap.get(tranPgm[i])).intValue();
			double error = ((Integer)erromap.get(tranPgm[i])).intValue();
			double warn = ((Integer)warnmap.get(tranPgm[i])).intValue();
			// A zero total uses the green threshold itself, which always banks GREEN. Example:
			// total 20, error 1, warn 2 gives 0.15; with green 0.1 and yellow 0.2 the result is
			// YELLOW_STATE.
			double precent = tot == 0 ?  green : (warn+error)/tot;
			StatusResult statusResult = new StatusResult();
			statusResult.count = (long)(warn+error);
			if(precent <= green)
			{
				statusResult.status = GREEN_STATE;
			}
			else if(precent <= yellow)
			{
				statusResult.status = YELLOW_STATE;
			}
			else
			{
				statusResult.status = RED_STATE;
			}
			result.put(tranPgm[i], statusResult);
			i++;
		}
		return  result;
	}

	/**
	 * get the tranPgm(transaction paradigm) and return map of flow status results.
	 * @param tranPgm
	 * @param green
	 * @param yellow
	 * @param red
	 * @return Map -> key is the tranPgm(transaction paradigm).
	 *                   and value is the StatusResult.
	 *
	 * */
	public Map getFlowStautForTransactionParadigm(String[] tranPgm,double green,double yellow, double red,TransactionParadigm[] trp)
	{
		String topologyDim = "1";
		Map totalMap = getOnlineCountMapForTransactions(trp);

		Map partmap = countTransactionStatusForParadigms(tranPgm,topologyDim,TopologyStatusLogic.PARTIAL_STATUS.getStatus());
		Map partClsmap = countTransactionStatusForParadigms(tranPgm,topologyDim,TopologyStatusLogic.PARTIAL_CLOSE_STATUS.getStatus());
		HashMap result = new HashMap();
		int i = 0;
		while (i < tranPgm.length)
		{
			double tot = ((Integer)totalMap.get(tranPgm[i])).intValue();
			double error = ((Integer)partmap.get(tranPgm[i])).intValue();
			double warn = ((Integer)partClsmap.get(tranPgm[i])).intValue();
			double precent = tot == 0 ?  green : (warn+error)/tot;
			StatusResult statusResult = new StatusResult();
			statusResult.count = (long)(warn+error);
			if(precent <= green)
			{
				statusResult.status = GREEN_STATE;
			}
			else if(precent <= yellow)
			{
				statusResult.status = YELLOW_STATE;
			}
			else
			{
				statusResult.status = RED_STATE;
			}
			result.put(tranPgm[i], statusResult);
			i++;
		}
		return  result;
	}

	/**
	 * Holds a state constant and the fault count that drove it, meaning the sum of the two status
	 * counts.
	 */
	public static class StatusResult
	{
		public Integer status;
		public long count;
		public StatusResult()
		{
			;
		}

		public StatusResult(Integer status,long count)
		{
			this.status = status;
			this.count = count;
		}
	}

	/**
	 * Retrieve the dimension count for all transaction that run in a specific period.
	 * @param trp the transaction list.
	 * @param start the start of the period.
	 * @param end   the end of the period.
	 *
	 * @return Map that contains the following:
	 * 		paradigmId_ALL         =   Count of running transaction in the period.
	 * 		paradigmId_ALL_ERROR   =   Count of all faulty transaction in the period.
	 * 		paradigmId_FLOW_ERROR  =   Count of flow faults in the period.
	 * 		paradigmId_TIME_ERROR  =   Count of time faults in the period.
	 * 		paradigmId_DATA_ERROR  =   Count of data faults in the period.
	 */
	public Map getStautesForTransactionParadigm(TransactionParadigm[]  trp,long start,long end)
	{
		if (trp == null)
			return new HashMap();

		Map totalMap = getOnlineCountMapForTransactions(trp,start,end);
		String[] tranPgm = new String[trp.length];

		for (int i = 0; i < tranPgm.length; ++i)
			tranPgm[i] = trp[i].getId();

		// Parallel arrays: entry i pairs a dimension with its status value. Indexes 0 and 1 make
		// up flow faults, 2 and 3 time faults, and 4 the data error value.
		String[] dimsIds = new String[]
		{"1","1","2","2","5"};
		int[] valueIds = new int[]
		                         {TopologyStatusLogic.PARTIAL_STATUS.getStatus(),TopologyStatusLogic.PARTIAL_CLOSE_STATUS.getStatus(),TransactionTimeStatusLogic.FAILED_STATUS.getStatus(),TransactionTimeStatusLogic.WARN_STATUS.getStatus()
		,DataStatusLogic.ERROR_DATA_STATUS.getStatus()};

		Map[] maps = new Map[dimsIds.length];

		for (int i = 0; i < maps.length; ++i)
			maps[i] = countTransactionStatusForParadigms(tranPgm,new String[]{dimsIds[i]},new int[]{valueIds[i]},start,end);

		// ALL_ERROR comes from one query over all five pairs, not from adding up the other four
		// results.
		Map errorMap = countTransactionStatusForParadigms(tranPgm,dimsIds,valueIds,start,end);

		HashMap result = new HashMap();
		int i = 0;

		while (i < tranPgm.length)
		{
			long tot = ((Integer)totalMap.get(tranPgm[i])).intValue();
			long flowError = ((Integer)maps[0].get(tranPgm[i])).intValue();
			flowError  += (long)((Integer)maps[1].get(tranPgm[i])).intValue();
			long timeError = ((Integer)maps[2].get(tranPgm[i])).intValue();
			timeError  += (long)((Integer)maps[3].get(tranPgm[i])).intValue();
			long dataError = ((Integer)maps[4].get(tranPgm[i])).intValue();
			long totalError= ((Integer)errorMap.get(tranPgm[i])).intValue();

			result.put(tranPgm[i]+"_"+ALL,   		      new Long(tot));
			result.put(tranPgm[i]+"_"+FLOW_ERROR,   	  new Long(flowError));
			result.put(tranPgm[i]+"_"+TIME_ERROR,   	  new Long(timeError));
			result.put(tranPgm[i]+"_"+DATA_ERROR,   	  new Long(dataError));
			result.put(tranPgm[i]+"_"+ALL_ERROR,     	  new Long(totalError));

			i++;
		}

		return  result;
	}

	/**
	 * With status filters, each status dimension is queried on its own. Dimension "1" and "4"
	 * results are unioned, and the other dimensions are intersected with each other and then with
	 * that union. Rows collect across rounds until num_rows is reached or no dimension returns
	 * rows. The query's tran id then moves to the last row fetched. Results are loaded with
	 * status, sorted and cut to num_rows.
	 */
	public Transaction[] getNextPrevTransactions(TransactionQuery tranQuery, int id_offset, int num_rows, boolean oldest)
	{
		Transaction[] tranarr = null;
		if(tranQuery.isUsingStatuses())
		{
			
			try 
			{
				// clones the query for not changing the original query passed to the method.  
				tranQuery = (TransactionQuery)tranQuery.clone();
			}
			catch (Exception e) 
			{
				// keep using the original query
			}
			
			
			HashSet resultSet = new HashSet();

			// this while loop is for getting enough transactions after the filtering of the transaction that is done here.
			while(resultSet.size() < num_rows)
			{
				Transaction lastFetchedTransaction=null;
				HashMap statValues = tranQuery.getStatuses();
				Iterator it = statValues.keySet().iterator();
				HashSet set = new HashSet();
				HashSet flowAndToplogySet = new HashSet();
				boolean begin = true;

				boolean transactionsFound = false;
				
				while (it.hasNext())
				{
					String statDim = (String)it.next();
					
					// when calling getNextPrevTransactionFromRepository run on one parameter -status too
					tranQuery.setCurrentStatusDimension(statDim);
					
					Transaction[] trArrStat = getNextPrevTransactionFromRepository(tranQuery, id_offset, num_rows, oldest);

					if(trArrStat!=null && trArrStat.length>0)
					{
						// if one of of the queries returns a number of rows, we will continue to fetch rows of status
						transactionsFound = true;
						
						// save the last transaction ID from the last batch of transactions
						if(getTransactionIdComparator().compare(trArrStat[trArrStat.length -1], lastFetchedTransaction)>0)
						{
							lastFetchedTransaction = trArrStat[trArrStat.length -1];
						}
					}
					
					List list = Arrays.asList(trArrStat);
					if(statDim.equals("4") || statDim.equals("1"))
					{
						flowAndToplogySet.addAll(list);
					}
					else
					{
						if (begin)
						{
							set.addAll(list);
							begin = false;
						}
						else
							set.retainAll(list);
					}

				}

				// begin still true means only dimensions "1" and "4" were present, so their union
				// is the whole result. Example: "1" returns {a,b} and "2" returns {b,c}; {b,c}
				// kept within {a,b} leaves {b}.
				if (begin)
					set.addAll(flowAndToplogySet);
				else
					set.retainAll(flowAndToplogySet);


				// resetting current status dimension to avoid side effect 
				tranQuery.resetCurrentStatusDimension();
				
				resultSet.addAll(set);

				// stop when no query returned rows
				if(!transactionsFound)
					break;
				
				// update the last transaction ID fetched
				tranQuery.setTranId(lastFetchedTransaction.getId());
			}
			
			tranarr = (Transaction[])resultSet.toArray(new Transaction[resultSet.size()]);
		}
		else
		{
			tranarr = getNextPrevTransactionFromRepository(tranQuery, id_offset, num_rows, oldest);
		}

	
		if (tranarr == null)
			return new Transaction[0];

		tranarr = loadStatusForTransactions(tranarr);

		Arrays.sort(tranarr,getTransactionIdComparator());

		// resize array
		if (tranarr != null && tranarr.length>num_rows)
		{
			Transaction[] transactions = new Transaction[num_rows];
			System.arraycopy(tranarr, 0, transactions, 0, num_rows);
			tranarr=transactions;
		}
		
		return tranarr;
	}
	
	
	/**
	 * Simple interface for getting all routine paradigms for the given transaction paradigm.
	 * 
	 * @param transParadigmId
	 * @return routine paradigms of the transaction paradigm.
	 */
	public RoutineParadigm[] getRoutineParadigmsByTransactionParadigmId(String transParadigmId)
	{
		BrainConfigurationRepository brp = BrainConfigurationRepository.getRepository();
		
		return brp.getRoutineParadigmsByTransactionParadigmId(transParadigmId);
	}
	
	/**
	 * Resolves the routine's atomic paradigm and then that paradigm's data source. An unknown
	 * paradigm gives null. The routine must carry an atomic model, and atomicRep must be set.
	 */
	public DataSource getDataSourceForRoutine(Routine r)
	{
		AtomicModel atomic = r.getAtomic();		
		ZalmeRioAtomicParadigm paradigm = (ZalmeRioAtomicParadigm)atomicRep.getConfManager().getParadigmById(atomic.getAtomicParadigmId());
		if(paradigm==null)
		{
			return null;
		}
		return atomicRep.getConfManager().getDataSourceById(paradigm.getDataSourceId());
	}
	
	public DataSessionRuntime getDataSession() {
		return dataSession;
	}
	
	/**
	 * Method will check all the routine paradigms associated with each of the transaction paradigm in the given list and
	 * will return any charset it finds, that is not null or empty 
	 *  
	 * @param paradigmIdList List of transaction paradigm IDs
	 * @return The first charset found that is not null or empty, NULL if none found
	 */
	public static String getCharSetForTransactionParadigmList(String[] paradigmIdList)
	{
		for(int i=0;i<paradigmIdList.length;i++)
		{
			String cs=null;
			if ((cs=getCharSetForTransactionParadigm(paradigmIdList[i]))!=null)
			{
				return cs;
			}
		}
		
		return null;
	}
	
	/**
	 * Method will check all the routine paradigms associated with the given transaction paradigm, and will return
	 * any charset it finds that is not null or empty 
	 *  
	 * @param paradigmId Transaction paradigm ID
	 * @return The first charset found that is not null or empty, NULL if none found
	 */
	public static String getCharSetForTransactionParadigm(String paradigmId)
	{
		if(paradigmId==null)
			return null;
		
		RoutineParadigm[] routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(paradigmId);
		
		RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
		
		// convert routine paradigms to lbms, which contain the datasource config
    	conv.createLbmsFromRoutineParadigms(routineParadigms);
    	
    	LogBrowsingManager[] lbms = conv.getLbms();
    	
    	for(int i=0;i < lbms.length;i++)
    	{
    		String cs = lbms[i].getCharset();
    		
    		if (cs!=null && cs.length()>0)
    			return cs;
    	}
    	
    	return null;
	}
	
	
	/**
	 * Get the charset for the routine paradigm 
	 * @param routineId Routine paradigm ID
	 * @return charset
	 */
	public static String getCharSetForRoutineParadigm(String routineId)
	{
		if( routineId == null)
			return null;
		
		RoutineParadigm routineParadigm = BrainConfigurationRepository.getRepository().getRoutineParadigmById(routineId);
		
		if(routineParadigm==null)
			return null;
		
		RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
		
		RoutineParadigm[] rParadigms = new RoutineParadigm[1];
		rParadigms[0]=routineParadigm;
		
		// convert routine paradigm to lbm, which contain the datasource config
    	conv.createLbmsFromRoutineParadigms(rParadigms);
    	
    	LogBrowsingManager[] lbms = conv.getLbms();
    	
    	if(lbms!=null && lbms.length>0)
    	{	
    		// only the first lbm is used for a single routine paradigm
    		return lbms[0].getCharset();
    	}
    	
    	return null;
		
	}

	public Transaction getTransaction() {
		return tran;
	}

	/**
	 * Also copies the transaction's paradigm id into paradigmId, which createDescMap uses in
	 * zoom-out links. A null transaction leaves paradigmId unchanged.
	 */
	public void setTransaction(Transaction tran) {
		
		if (tran!=null)
			setParadigmId(tran.getTransactionParadigmID());
		
		this.tran = tran;
	}

	public Transaction getRoot() {
		return root;
	}
	
	public void setRoot(Transaction root) {
		
		setRoot(root, true);
	}
	
	/**
	 * Keeps roots as a breadcrumb trail. Returning to a root already on the trail trims everything
	 * after it, and a new root is appended. Example: [A,B,C,D] with setRoot(B) becomes [A,B], then
	 * setRoot(E) gives [A,B,E]. Matching uses equals, and roots must already exist, which init
	 * ensures.
	 */
	public void setRoot(Transaction root, boolean addToRootsList) 
	{
		if(addToRootsList)
		{
			if(roots.contains(root))
			{
				int index = roots.indexOf(root);
				for(int i = roots.size()-1; i > index; --i)
				{
					roots.remove(i);
				}
			}
			else
				roots.add(root);
		}
		
		this.root = root;
	}

	public ArrayList getRootsList() {
		return roots;
	}
	
	
	

	public boolean isZoomInWithFilter() {
		return zoomInWithFilter;
	}

	public void setZoomInWithFilter(boolean zoomInWithFilter) {
		this.zoomInWithFilter = zoomInWithFilter;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getDataFilterId() {
		return dataFilterId;
	}

	public void setDataFilterId(String dataFilterId) {
		this.dataFilterId = dataFilterId;
	}

	public String getParadigmId() {
		return paradigmId;
	}

	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Walks outgoing edges from the last index down. A StartLogicEdge has its sub-transaction
	 * removed, and any other edge is followed to prune further down.
	 */
	public void removeSubTransactions(LogicDirectedGraph graph, Object root)
	{
		List list = graph.outgoingEdgesOf(root);
		int i = list.size();
		while (--i >= 0)
		{
			NodeLogicEdge edge = (NodeLogicEdge)(list.get(i));
			NodeRuntimeInstance target = edge.getTargetNode();
			if (edge instanceof StartLogicEdge)
				removeEdgeSubGraph0(graph, edge);
			else
			{
				removeSubTransactions(graph, target);
			}
		}
	}
	
	/**
	 * Decides on incoming edges in the full transactionGraph, not in the clone. A target reached
	 * by more than one edge is kept, and only this edge is cut. Otherwise the target's own
	 * outgoing edges are removed recursively before the vertex itself. The edge is removed from
	 * graph in both cases.
	 */
	public void removeEdgeSubGraph0(LogicDirectedGraph graph, NodeLogicEdge edge) 
	{
		
		// the target sub graph is removed only when no other edge leads to it
		List edges = transactionGraph.incomingEdgesOf(edge.getTargetNode());
		
		if(edges.size()<=1){
		
		edges = transactionGraph.outgoingEdgesOf(edge.getTargetNode());
		int i = edges.size();

		while (--i >= 0)
			removeEdgeSubGraph0(graph, (NodeLogicEdge)edges.get(i));

		NodeRuntimeInstance node = edge.getTargetNode();
		graph.removeVertex(node);
		
		}
		graph.removeEdge(edge);
	}

	
	/**
	 * Emits one HTML AREA per graph node that has a URL in the description map; nodes without one
	 * are skipped. JavaScript hrefs become onclick handlers. Links with no target or "_parent" are
	 * sent through openUrl, and other targets get a plain href with a target attribute. Values go
	 * through escapeJs where they sit inside script strings, then escapeHtml for the attribute.
	 */
	public String createMappingString(JGraphImage graphImg, HttpServletRequest request, boolean enableMouseActions)
	{
		StringBuffer buffer = new StringBuffer();
		Collection vertexes = graphImg.getAllVertexes();
		
		HashMap map = createDescMap(graphImg,request);

		Iterator iter = vertexes.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj instanceof NodeRuntimeInstance)
			{
				NodeRuntimeInstance node = (NodeRuntimeInstance)obj;
				String href = (String)map.get(node.getNodeType() + "_" + node.getId() + "_url");
				String targetWindow = (String)map.get(node.getNodeType() + "_" + node.getId() + "_target");

				if (href == null)
					continue;

				Rectangle rec = graphImg.getRectangleForVertex(node);
				buffer.append("<AREA SHAPE=\"RECT\"  COORDS=\"");
				buffer.append((int)rec.getMinX());
				buffer.append(",");
				buffer.append((int)rec.getMinY());
				buffer.append(",");
				buffer.append((int)rec.getMaxX());
				buffer.append(",");
				// The clickable box reaches 15 pixels below the vertex rectangle.
				buffer.append((int)rec.getMaxY()+15);
				buffer.append("\" ");
				
				String onMouseOver = "document.body.style.cursor='pointer';";
				String onMouseOut="document.body.style.cursor='default';";
				if (href.startsWith("javascript"))
				{
					// Transaction hrefs already begin with "javascript:", so they are used as is.
					// Other node types get the prefix added.
					if(node.getNodeType().equals("Transaction"))
					{
						if(enableMouseActions)
						{
							onMouseOver += "onMouseOverNode('" + escapeJs(node.getId()) + "', 'subTransaction');";
							onMouseOut  += "onMouseOutNode();";
						}
						
						buffer.append("onMouseOver=\"javascript:" + escapeHtml(onMouseOver) + "\" ");
						buffer.append("onMouseOut=\"javascript:" + escapeHtml(onMouseOut) + "\" ");
						buffer.append("onclick=\"" + escapeHtml(href) + "\" ");
					}
					else
					{
						buffer.append("onMouseOver=\"javascript:" + escapeHtml(onMouseOver) + "\" ");
						buffer.append("onMouseOut=\"javascript:" + escapeHtml(onMouseOut) + "\" ");
						buffer.append("onclick=\"javascript:" +  escapeHtml(href) + "\" ");
					}
				}
				//to avoid open in parent
				else if(targetWindow==null || targetWindow.length()==0 || targetWindow.equalsIgnoreCase("_parent"))
				{
					buffer.append("href=\"" + escapeHtml("javascript:openUrl('" + escapeJs(href) + "')") + "\" ");
					
					buffer.append("onMouseOver=\"javascript:" + escapeHtml(onMouseOver) + "\" ");
					buffer.append("onMouseOut=\"javascript:" + escapeHtml(onMouseOut) + "\" ");
				}
				else
				{
					buffer.append("href=\"" + escapeHtml(href) + "\" ");
					buffer.append("target=\"" + escapeHtml(targetWindow) + "\" ");
				}
				buffer.append("alt=\"" + escapeHtml(node.getParadigm().getName()) + "\" ");
				buffer.append(">");
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	/**
	 * String.valueOf turns null into the text "null". Example: a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s)
	{
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s)
	{
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Builds keys of the form "<nodeType>_<id>_url" and "<nodeType>_<id>_target". Sub-transactions
	 * of root get a showTransaction call and no target entry. Each routine with a data source gets
	 * a log view zoom-in link. It reads root, tran and paradigmId, so a graph load must come
	 * first.
	 */
	protected HashMap createDescMap(JGraphImage graphImg, HttpServletRequest request) 
	{
		HashMap result = new HashMap();
		
		List messages = getMessagesFromGraph(root);
		Transaction[] groups = getTransactions(root, null);

		String href = null;
		String targetWindow = "_parent";

		if (groups != null)
		{
			for(int i = 0; i < groups.length; ++i)
			{
				href = "javascript:showTransaction('" + escapeJs(groups[i].getId()) + "',this,event)";
				result.put(groups[i].getNodeType() + "_" + groups[i].getId() + "_url", href);
			}
		}
		
		for(int i = 0; i < messages.size(); ++i)
		{
			Routine rout = (Routine)(messages.get(i));
			// The data source is cast to XplgDataSource, so any other DataSource type throws
			// ClassCastException here.
			XplgDataSource source = (XplgDataSource)getDataSourceForRoutine(rout);
			if (source == null)
				continue;

			String targetUrl = baseDirectory;
			String myUrl = "";
			// A non-empty node id means the log lives on another node. Links then target that
			// node's URL, and myUrl records this node's address for the way back.
			if (source.getNodeId() != null && source.getNodeId().length() > 0)
			{
				targetUrl = CloudUtil.createUrl(source.getNodeId()).toString();

				myUrl = CloudUtil.createUrl("http",CloudUtil.getCurrentNodeAddress(),request.getServerPort(),request.getContextPath()).toExternalForm();
			}

			String filterId = source.getFilterId();
			
			// An empty filter id counts as no filter.
			if (filterId != null && filterId.length() == 0)
				filterId = null;
			
			String zoomInKey=rout.getAtomic().getDataRef();
			// %26 is a URL-encoded '&', so the data filter stays inside the zoom-out URL rather
			// than becoming a parameter of the outer link.
			String dataFilterInZoomOut = dataFilterId != null ? "%26data_filter_id=" + dataFilterId : "";
			
			href = null;

			// A link is built only when the routine has a zoom-in key. The filtered variant
			// applies only when a filter exists and zoomInWithFilter is on.
			if(source!=null && zoomInKey!=null && zoomInKey.length()!=0)
			{
				if(filterId!=null && zoomInWithFilter)
					href = targetUrl + "loggers/logview.jsp?logid=" + source.getLbmId() + "&gotoMain=true&calls=-1&zoomOutFromMainViewPage=true&opdirect=ZOOM_IN_WITH_FILTER&zoomInKey="+zoomInKey+"&validateTime=" + rout.getCreatedTimeStamp()+
					"&filters="+filterId;
				else
					href = targetUrl + "loggers/logview.jsp?logid=" + source.getLbmId() + "&gotoMain=true&calls=-1&zoomOutFromMainViewPage=true&opdirect=ZOOM_IN&zoomInKey="+zoomInKey+"&validateTime=" + rout.getCreatedTimeStamp();
			}
			
			targetWindow = "_parent";
			
			// Any non-null node id, even an empty one, takes this branch and opens in a separate
			// window with zoom-out disabled.
			if (source.getNodeId() != null)
			{
				href += "&disableZoomOut=true";
				targetWindow = "_remoteLogWindow";
			}
			// local source: add a zoom out url back to this view
			else
			{
				// %2526 is '&' encoded twice, so runtime_tran_id stays part of the zoomOutUrl
				// value after the browser and the log view each decode it once.
				href += "&zoomOutUrl=" + myUrl + "logic/online/TransView.jsp?tran_id=" + paradigmId + "%2526runtime_tran_id=" + tran.getId() + dataFilterInZoomOut;
			}

			result.put(rout.getNodeType() + "_" + rout.getId() + "_url", href);
			result.put(rout.getNodeType() + "_" + rout.getId() + "_target", targetWindow);
		}
		
		return result;
	}
	
	
	public AlertsHandler getAlertHandler() {
		return alertHandler;
	}

}
