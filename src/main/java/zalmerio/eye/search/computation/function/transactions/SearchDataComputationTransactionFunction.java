/*
 * Groups record events into transactions keyed by a value read from each record, following the
 * ordered nodes of a TransactionInfo. init builds a repository with a time-bucket policy, the
 * result model and the add-node policy. processEvent then offers each event to the nodes in order
 * through processTransactionNode, which finds or opens the transaction for the key and hands the
 * record to addEventToTransaction. Transactions are stored in the repository, and the transactions
 * list is rebuilt from those inside the result window whenever the repository's change counter
 * moves. doFinal copies that list into the result model, and mergeFunction joins two functions'
 * lists in time order.
 */
package zalmerio.eye.search.computation.function.transactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepository;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataQueryHandler;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataTransactionMetaQuery;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.data.impl.transactions.SearchTransactionEventTimeComparator;
import zalmerio.eye.search.data.impl.transactions.TransactionAddNodePolicy;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;
import zalmerio.eye.search.data.impl.transactions.TransactionNodeInfo;

public class SearchDataComputationTransactionFunction extends SearchDataComputationDelegateFunction
{
    private static final long serialVersionUID = -855390089683995949L;
    /**
     * Per-node-name statuses held in nodesNamesToHoldsStatus; updateWithOutputCols tests them with
     * ==, so only these constant instances may be stored.
     */
    protected static final String NODE_HOLD_USE_STATUS = "node_in_use";
    protected static final String NODE_HOLD_NO_USE_STATUS = "node_not_in_use";
    protected static final String NODE_HOLD_SOURCE_USE_STATUS = "node_source_in_use";
    protected static final String NODE_HOLD_SOURCE_PARTIAL_USE_STATUS = "node_source_partial_in_use";
    public static final Comparator<SearchDataModelTransactionEvent> TRANSACTIONS_TIME_COMPARATOR = new SearchTransactionEventTimeComparator();
    
    /**
     * Shared key reader with no state of its own; it turns the key column's value into a string
     * and joins multi-value keys with "-->".
     */
    protected static final SearchDataQueryHandler KEY_QUERY_HANDLER = new SearchDataTransactionKeyQueryHandler();
    
    /**
     * Transient fields are skipped by Java serialization, so after deserialization they hold null
     * or 0 until init, setOutgoingUseColumns or the lazy builders set them again.
     */
    protected transient SearchComputationColumnInfo[] columns = null;
    protected transient SearchComputationColumnInfo[] outputUseColumns = null;
    /**
     * Node definitions, key column, time limit and unique-id flag; processEvent does nothing while
     * this is null.
     */
    protected TransactionInfo transactionInfo = null;
    protected transient TransactionRepository repository = null;
    /**
     * Working list: processTransactionNode appends new transactions directly, and
     * updateTransactionsList replaces the whole list with the repository's filtered view.
     */
    protected ArrayList<SearchDataModelTransactionEvent> transactions = new ArrayList<SearchDataModelTransactionEvent>();
    /**
     * Nodes in matching order, built once on the first event by updateOrderNodes; its length is
     * the node count that marks a transaction as holding every node.
     */
    protected transient TransactionNodeInfo[] orderNodes = null;
    protected transient TransactionAddNodePolicy addNodePolicy = null;
    /**
     * Node name to one of the NODE_HOLD_* statuses, filled the first time each node name reaches
     * updateWithOutputCols.
     */
    protected transient HashMap nodesNamesToHoldsStatus = null;
    protected transient HashMap nodesNamesToColumns = null;
    protected transient HashMap nodesNamesToMeta = null;
    /**
     * Result window captured in initTransactModel and used as the repository filter in
     * updateTransactionsList; -1 when no dataResult is set.
     */
    protected long startResultTime = -1L;
    protected long endResultTime = -1L;
    /**
     * Repository change counter seen at the last list rebuild; a mismatch after an update triggers
     * updateTransactionsList.
     */
    protected transient int respoitoryChangeCounter = 0;
    
    public SearchDataComputationTransactionFunction()
    {
        super();
    }
    
    /**
     * Creates a SimpleTransactionRepository and gives it the cache directory, TransactionInfo and
     * time policy. Values set before this call are copied here; the setters forward later values
     * to the existing repository.
     */
    @Override
	public void init()
	{
		super.init();
		this.repository = new SimpleTransactionRepository();
		if (this.repository != null)
		{
			this.repository.setCacheBaseDirectory(getCacheBaseDirectory());
			this.repository.setTransactionInfo(this.transactionInfo);
			updateRepositoryPolicy();
			// Taking the counter now keeps the first addEventToTransaction from rebuilding the
			// list unless the repository has changed since.
			this.respoitoryChangeCounter = this.repository.getChangeCounter();
		}
		initTransactModel();
		initAddNodePolicy();
	}

	/**
	 * Derives the repository's bucket step from the result. Example: a two-day window with no
	 * result step gives diff = 172800000 > 86400000, so the step is one day; a result step of
	 * 60000 becomes diff and falls to the five-minute step of 300000. With no dataResult, diff is
	 * 0, stepUnit stays -1 and the step falls back to 300000.
	 */
	protected void updateRepositoryPolicy()
    {
        TransactionRepositoryPolicy policy = new TransactionRepositoryPolicy();
        long startTime = dataResult == null ? -1L : dataResult.getResultStartTime();
        long endTime = dataResult == null ? -1L : dataResult.getResultEndTime();
        long stepUnit = dataResult == null ? -1L : dataResult.getResultStep();
        long unitCount = -1L;
        long step = -1L;
        // unitCount starts at -1, so this block runs on every call and leaves unitCount at 1.
        if ((stepUnit <= 0L) || (unitCount <= 0L))
        {
            long diff = endTime - startTime;
            if (stepUnit > 0L) diff = stepUnit;

            unitCount = 1L;
            // pick a step of a day, an hour or five minutes (in milliseconds)
            if (diff > 0L)
            {
                if (diff > 86400000L) stepUnit = 86400000L;
                else if (diff > 3600000L) stepUnit = 3600000L;
                else stepUnit = 300000L;
            }
        }
        
        startTime = dataResult == null ? -1L : dataResult.getResultStartTime();
        // stepUnit is still -2 only when the result step is -2 and the window is empty or
        // reversed; then the result's step is passed through unchanged.
        if (stepUnit == -2L)
        {
            step = dataResult == null ? -1L : dataResult.getResultStep();
        }
        else if ((stepUnit > 0L) && (unitCount > 0L)) step = stepUnit * unitCount;
        else if (stepUnit > 0L) step = stepUnit;
        else step = 300000L;

        policy.setStartTime(startTime);
        policy.setEndTime(endTime);
        policy.setStep(step);
        repository.setPolicy(policy);
    }
    
    /**
     * Without a transactionInfo the policy keeps its defaults and no per-node event cap is set.
     */
    protected void initAddNodePolicy()
    {
        this.addNodePolicy = new TransactionAddNodePolicy();
        if (this.transactionInfo != null)
        {
            this.addNodePolicy.setMaxEventsPerNode(this.transactionInfo.getMaxEventsPerNode());
        }
    }

    /**
     * Replaces resultModel with a new transactions model and records the result window that later
     * filters the repository's transactions; clone calls this so each copy gets its own model.
     */
    protected void initTransactModel()
    {
        SearchResultTransactionsModel transactionModel = new SearchResultTransactionsModel(this.transactionInfo);
        this.resultModel = transactionModel;
        if (this.resultModel != null) this.resultModel.setCpuLimit(getCpuLimit());
        this.startResultTime = dataResult == null ? -1L : dataResult.getResultStartTime();
        this.endResultTime = dataResult == null ? -1L : dataResult.getResultEndTime();
    }
    
    /**
     * Puts specific nodes before catch-all ones while keeping their relative order: for [A, all-B,
     * C] the order is A, C, B. Requires a non-null transactionInfo; a null node list gives an
     * empty array.
     */
    protected void updateOrderNodes()
    {
        TransactionNodeInfo[] nodes = this.transactionInfo.getNodes();
        ArrayList list = new ArrayList();
        if (nodes != null)
        {
            ArrayList allList = new ArrayList();
            TransactionNodeInfo transactionNodeInfo;
            for (int i = 0; i < nodes.length; i++)
            {
                transactionNodeInfo = nodes[i];
                if (transactionNodeInfo.isAll()) allList.add(transactionNodeInfo);
                else list.add(transactionNodeInfo);
            }
            list.addAll(allList);
        }
        
        this.orderNodes = (TransactionNodeInfo[])list.toArray(new TransactionNodeInfo[list.size()]);
    }
    
    /**
     * Offers the event to each node in order and stops at the first that adds it. Nodes that
     * matched a transaction already holding that node name are only remembered; if no node took
     * the event, they are retried from the last remembered back, and the first successful add ends
     * the retry, so the latest remembered node gets the event.
     */
    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception
    {
        SearchDataModelEvent event = query.getEvent();
        if ((this.transactionInfo == null) || (event == null) || (this.repository == null)) return; 
        if (this.orderNodes == null) updateOrderNodes();
        ArrayList storeList = new ArrayList();
        for (int i = 0; i < this.orderNodes.length; i++)
        {
            TransactionNodeInfo transactionNodeInfo = this.orderNodes[i];
            if (processTransactionNode(transactionNodeInfo, event, storeList))
            {
                storeList.clear();
                break;
            }
        }
        if (storeList.size() > 0)
        {
            int i = storeList.size();
            NodeStoreInfo nodeInfo; 
            while (--i >= 0)
            {
                nodeInfo = (NodeStoreInfo)storeList.get(i);
                if (addEventToTransaction(nodeInfo.transactionNodeInfo, event, nodeInfo.tranEvent)) break; 
            }   
        }
    }
    /**
     * Pairs a node with the existing transaction that already holds a node of that name, kept for
     * processEvent's fallback pass.
     */
    static class NodeStoreInfo
    {
        TransactionNodeInfo transactionNodeInfo = null;
        SearchDataModelTransactionEvent tranEvent = null;
        
        public NodeStoreInfo(TransactionNodeInfo transactionNodeInfo, SearchDataModelTransactionEvent tranEvent)
        {
            super();
            this.transactionNodeInfo = transactionNodeInfo;
            this.tranEvent = tranEvent;
        }
    }
    
    /**
     * Sequence for routine event node ids, incremented once per added node across all transactions
     * of this function.
     */
    int count = 0;
    /**
     * Returns true only when the event was added. Non-record events, records without a result,
     * records the node rejects and records with no key return false. Example with nodes Start,
     * Step, End and no unique id: a Start record always opens a new transaction for its key; a
     * Step record joins the key's transaction unless it already holds End, and a second Step
     * record is deferred to storeList.
     */
    protected boolean processTransactionNode(TransactionNodeInfo transactionNodeInfo, SearchDataModelEvent event, ArrayList storeList)
    {
        if (transactionNodeInfo.getColumnInfo() == null) return false;
        if (!(event instanceof SearchDataModelRecordEvent)) return false;
        
        SearchDataModelRecordEvent recEvent = (SearchDataModelRecordEvent)event;
        if (recEvent.getRecResult() == null) return false;
        if (transactionNodeInfo.isRecordAccepted(recEvent) == false) return false;
        // Trimming makes " k1 " and "k1" the same transaction key.
        String key = (String)recEvent.getDataByMeta(transactionNodeInfo.getColumnInfo().getMetaQuery(), true, KEY_QUERY_HANDLER);
        if (key == null) return false;
        key = key.trim();
        
        SearchDataModelTransactionEvent tranEvent = this.repository.getTransactionEventByKey(key);
        // a transaction idle for longer than the time limit is not continued
        if ((this.transactionInfo.getLimitTime() != -1L) && 
            (tranEvent != null) &&
            (event.getTime() != -1L) &&
            (tranEvent.getEndTime() != -1L) &&
            (event.getTime() > tranEvent.getEndTime() + this.transactionInfo.getLimitTime()))
        {
            // Only an open transaction is marked closed by time; either way the event no longer
            // continues it and may open a new one below.
            if (tranEvent.isOpen()) tranEvent.setState(SearchDataModelTransactionEvent.TIME_CLOSE_STATE);
            tranEvent = null;
        }
        
        boolean isNew = false;
        // A transaction is opened when none matches the key, and always for a start node when ids
        // are not unique.
        if ((tranEvent == null) || (transactionNodeInfo.isStart() && (this.transactionInfo.isUniqueId() == false)))
        {
            // Without unique ids only a start node may open a transaction, so a non-start record
            // with no live transaction is dropped; with unique ids any node may open one.
            if ((transactionNodeInfo.isStart() == false) && (this.transactionInfo.isUniqueId() == false)) return false;
            tranEvent = new SearchDataModelTransactionEvent();
            tranEvent.setState(1);
            tranEvent.setKey(key);
            transactions.add(tranEvent);
            isNew = true;
        } 
        else if ((this.transactionInfo.isUniqueId() == false) && (transactionNodeInfo.isEnd() == false))
        {
            // Without unique ids, once a transaction holds any end node it accepts only further
            // end-node records.
            TransactionNodeInfo endNode;
            TransactionNodeInfo[] endedNodes = this.transactionInfo.getNodes();
            if (endedNodes != null)
            {
                for (int i = 0; i < endedNodes.length; i++)
                {
                    endNode = endedNodes[i];
                    if (endNode.isEnd() && (tranEvent.getNodeByName(endNode.getName()) != null)) return false;
                }
            }
        }
        
        // A repeated node name is not added at once but kept for processEvent, so a later node in
        // the order can take the event first. A null storeList skips this and adds directly.
        if ((isNew == false) && (tranEvent.getNodeByName(transactionNodeInfo.getName()) != null) && (storeList != null))
        {
            NodeStoreInfo nodeInfo = new NodeStoreInfo(transactionNodeInfo, tranEvent);
            storeList.add(nodeInfo);
            return false;
        }

        return addEventToTransaction(transactionNodeInfo, recEvent, tranEvent);
    }
    
    /**
     * Wraps the event as a routine event named after the node, attaches it to the transaction,
     * then updates state and the repository. Returns true whenever it completes; a failed list
     * rebuild is only logged.
     */
    protected boolean addEventToTransaction(TransactionNodeInfo transactionNodeInfo, SearchDataModelEvent event, SearchDataModelTransactionEvent tranEvent)
    {
        SearchDataModelRoutineEvent routineEvent = new SearchDataModelRoutineEvent();
        // Ids run "0", "1", "2", ... in order of addition.
        routineEvent.setNodeId(String.valueOf(count++));
        routineEvent.setParadigmId(transactionNodeInfo.getName());
        // One record covers one point in time, so time, start and end all take the event's time.
        routineEvent.setTime(event.getTime());
        routineEvent.setStartTime(event.getTime());
        routineEvent.setEndTime(event.getTime());
        SearchDataModelEvent sourceEvent = event;
        routineEvent.setSourceEvent(event);
        if (this.addNodePolicy != null) this.addNodePolicy.setAddNodeToTransaction(true);
        // Output columns may swap or drop the routine event's source record; setOutgoingUseColumns
        // makes this non-null even for an empty list.
        if (this.outputUseColumns != null)
        {
            updateWithOutputCols(transactionNodeInfo, sourceEvent, routineEvent, tranEvent, event);
        }
        tranEvent.addNode(routineEvent, addNodePolicy);
        if (transactionNodeInfo.isEnd()) tranEvent.setState(SearchDataModelTransactionEvent.PARTIAL_CLOSE_STATE);
        // an ended transaction that holds every node becomes state 2
        if (tranEvent.getState() == SearchDataModelTransactionEvent.PARTIAL_CLOSE_STATE)
        {
            int numOfNodesNames = tranEvent.getExistingNodesNamesCount();
            // Relies on orderNodes, which processEvent builds before any node is processed.
            if (numOfNodesNames == this.orderNodes.length) tranEvent.setState(2);
        }
        // If storing the transaction moved the repository's counter, the working list is reloaded
        // so it matches what the repository holds.
        this.repository.updateTransaction(tranEvent);
        if (this.respoitoryChangeCounter != this.repository.getChangeCounter())
        {
            try
            {
                updateTransactionsList();
            }
            catch (Exception e)
            {
                log.error("Failed to update transactions list on change " + this.repository.getChangeCounter(), e);
            }
        }
        
        return true;
    }

    /**
     * Decides, once per node name, what source record the routine event keeps. Each output column
     * is probed against the transaction with the routine event as external event; the status
     * recorded for the name is NODE_HOLD_SOURCE_USE_STATUS, so later events of that node keep
     * their original record.
     */
    protected void updateWithOutputCols(TransactionNodeInfo transactionNodeInfo, SearchDataModelEvent event, SearchDataModelRoutineEvent routineEvent, SearchDataModelTransactionEvent tranEvent, SearchDataModelEvent recEvent)
    {
        if (this.nodesNamesToHoldsStatus == null) this.nodesNamesToHoldsStatus = new HashMap();
        String holdsStat = (String)this.nodesNamesToHoldsStatus.get(transactionNodeInfo.getName());
        if (holdsStat == null)
        {
            ArrayList partialList = new ArrayList();
            boolean sourceAll = false;
            boolean sourceUse = false;
            boolean nodeUse = false;
            for (int i = 0; i < outputUseColumns.length; i++)
            {
                SearchDataTransactionMetaQuery tranMetaQuery = new SearchDataTransactionMetaQuery();
                tranMetaQuery.setDelgateMetaQuery(outputUseColumns[i].getMetaQuery());
                tranMetaQuery.setExternalEvent(routineEvent);
                boolean result = tranEvent.isContainsMeta(tranMetaQuery);
                tranMetaQuery.setExternalEvent(null);
                if (result)
                {
                    if (tranMetaQuery.isNodeSourceAll()) sourceAll = true; 
                    if (tranMetaQuery.isNodeSourceUsed()) sourceUse = true;
                    if (tranMetaQuery.isNodeUsed()) nodeUse = true;
                    if (tranMetaQuery.isNodeSourceUsed() && tranMetaQuery.isNodeSourceAll() == false)
                    {
                        partialList.add(outputUseColumns[i]);
                    }
                }
            }
            holdsStat = NODE_HOLD_SOURCE_USE_STATUS;
            
            nodesNamesToHoldsStatus.put(transactionNodeInfo.getName(), holdsStat);
        }
        
        // For partial use, the record is swapped for a row of only the cached columns' values,
        // read through the transaction with this routine event as context, keeping the record's
        // times; without a cached list the record stays. Otherwise no-use drops the record when an
        // add-node policy exists, source-use keeps it, and any other status drops it.
        if (holdsStat == NODE_HOLD_SOURCE_PARTIAL_USE_STATUS)
        {
            List partialList = this.nodesNamesToColumns == null ? null : (List)this.nodesNamesToColumns.get(transactionNodeInfo.getName());
            if (partialList != null)
            {
                Object[] data = new Object[partialList.size()];
                SearchDataTransactionMetaQuery metaQuery = new SearchDataTransactionMetaQuery();
                SearchComputationColumnInfo col;
                for (int i = 0; i < partialList.size(); i++)
                {
                    col = (SearchComputationColumnInfo)partialList.get(i);
                    metaQuery.setDelgateMetaQuery(col.getMetaQuery());
                    metaQuery.setExternalEvent(routineEvent);
                    data[i] = tranEvent.getDataByMeta(metaQuery);
                }
                SearchDataModelTableMeta tableMeta = (SearchDataModelTableMeta)nodesNamesToMeta.get(transactionNodeInfo.getName());
                SearchResultTableDataRow row = new SearchResultTableDataRow();
                row.setData(data);
                row.setMeta(tableMeta);
                row.setStartTime(recEvent.getStartTime());
                row.setEndTime(recEvent.getEndTime());
                row.setTime(recEvent.getTime());
                routineEvent.setSourceEvent(row);
            }
        }
        else if (holdsStat == NODE_HOLD_NO_USE_STATUS && this.addNodePolicy != null) routineEvent.setSourceEvent(null);
        else if (holdsStat == NODE_HOLD_SOURCE_USE_STATUS) {}
        else routineEvent.setSourceEvent(null);
    }

    /**
     * After the base step, adds a clone of each working transaction to the transactions model. An
     * exception stops the loop and is logged; transactions added before it stay in the model.
     */
    @Override
	public void doFinal(SearchDataDoFinalRequest request) 
	{
		super.doFinal(request);        
        if (this.resultModel instanceof SearchResultTransactionsModel)
        {
            SearchResultTransactionsModel tranModel = (SearchResultTransactionsModel)this.resultModel;
            try
            {
                SearchDataModelTransactionEvent tran; 
                for (int i = 0; i < this.transactions.size(); i++)
                {
                    tran = this.transactions.get(i);
                    tran = (SearchDataModelTransactionEvent)tran.clone();
                    tranModel.addTransaction(tran);
                }
            }
            catch (Exception e)
            {
                log.error("Failed to add transactions to transaction model", e);
            }
        }
	}
    
    /**
     * Gets a fresh result model and its own ArrayList; ArrayList.clone copies the list but not its
     * elements, so both functions share the transaction objects.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SearchDataComputationTransactionFunction result = (SearchDataComputationTransactionFunction)super.clone();
        result.initTransactModel();
        result.transactions = this.transactions == null ? null : (ArrayList)this.transactions.clone();
        
        return result;
    }

    public TransactionInfo getTransactionInfo()
    {
        return transactionInfo;
    }

    /**
     * Also forwarded to an existing repository; orderNodes, once built, and the policy and model
     * made in init are not rebuilt here.
     */
    public void setTransactionInfo(TransactionInfo transactionInfo)
    {
        this.transactionInfo = transactionInfo;
        if (this.repository != null) this.repository.setTransactionInfo(transactionInfo);
    }
    
    public TransactionRepository getRepository()
    {
        return repository;
    }

    /**
     * respoitoryChangeCounter is not reset here; the next add rebuilds the list if the new
     * repository's counter differs.
     */
    public void setRepository(TransactionRepository repository)
    {
        this.repository = repository;
    }

    public ArrayList getTransactions()
    {
        return transactions;
    }

    public void setTransactions(ArrayList transactions)
    {
        this.transactions = transactions;
    }

    /**
     * Saves only the repository's serialized form and needs the repository that init creates; the
     * working list is rebuilt from it on restore.
     */
    @Override
    public Serializable getFunctionSerialiaze() throws Exception
    {
        SearchDataComputationTransactionSer ser = new SearchDataComputationTransactionSer();
        ser.setRepository(this.repository.getRepositorySerialiaze());
        return ser;
    }

    /**
     * Restores the repository from a SearchDataComputationTransactionSer, then rebuilds the
     * working list; other types are ignored. A null repository slot leaves the repository as is
     * but still rebuilds the list.
     */
    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception
    {
        if (ser instanceof SearchDataComputationTransactionSer)
        {
            SearchDataComputationTransactionSer tranSer = (SearchDataComputationTransactionSer)ser;
            Serializable repositorySer = tranSer.getRepository();
            if (repositorySer != null) this.repository.updateFromFunctionSerialiaze(repositorySer);
            updateTransactionsList();
        }
    }

    /**
     * Reloads the working list with the repository's transactions inside the result window, then
     * records the counter so no rebuild happens until the repository changes again. A null array
     * from the repository gives an empty list.
     */
    protected void updateTransactionsList() throws Exception
    {
        ArrayList<SearchDataModelTransactionEvent> newTrans = new ArrayList<SearchDataModelTransactionEvent>();
        TransactionRepositoryFilter filter = new TransactionRepositoryFilter(this.startResultTime, this.endResultTime);
        SearchDataModelTransactionEvent[] trans = this.repository.getTransactions(filter);
        if (trans != null)
        {
            Collections.addAll(newTrans, trans);
        }
        this.transactions = newTrans;
        this.respoitoryChangeCounter = this.repository.getChangeCounter();
    }

    /**
     * Appends the other function's transactions and re-sorts all by TRANSACTIONS_TIME_COMPARATOR;
     * Arrays.sort on objects is stable, so at equal times this function's transactions stay first.
     * Other function types contribute only event data.
     */
    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception
    {
        mergeEventData(func);
        if (func instanceof SearchDataComputationTransactionFunction)
        {
            SearchDataComputationTransactionFunction tranFunc = (SearchDataComputationTransactionFunction)func;
            this.transactions.addAll(tranFunc.transactions);
            SearchDataModelTransactionEvent[] transArr = this.transactions.toArray(new SearchDataModelTransactionEvent[this.transactions.size()]); 
            Arrays.sort(transArr, TRANSACTIONS_TIME_COMPARATOR);
            // A new list replaces the old one, so a list obtained earlier from getTransactions
            // keeps its old contents and order.
            this.transactions = new ArrayList<SearchDataModelTransactionEvent>();
            Collections.addAll(this.transactions, transArr);
        }
    }
    
    @Override
    public boolean isMergeFunction()
    {
        return true;
    }

    @Override
    public boolean isMultiSourcesMergeFunction()
    {
        return false;
    }

    @Override
    public boolean isHandleOverTime()
    {
        return true;
    }

    /**
     * A null list becomes an empty array, so after any call updateWithOutputCols runs for every
     * added node.
     */
    @Override
    public void setOutgoingUseColumns(List columnsList)
    {
        if (columnsList == null) columnsList = new ArrayList();
        this.outputUseColumns = (SearchComputationColumnInfo[])columnsList.toArray(new SearchComputationColumnInfo[columnsList.size()]);
    }

    /**
     * Forwards to an existing repository; init copies the directory into a repository created
     * later.
     */
    @Override
    public void setCacheBaseDirectory(String baseDirectory)
    {
        super.setCacheBaseDirectory(baseDirectory);
        if (this.repository != null) this.repository.setCacheBaseDirectory(getCacheBaseDirectory());
    }
    
}
