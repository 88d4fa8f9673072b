package zalmerio.logic.transaction.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.ParadigmLisenersHandler;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.ui.ctrl.LogicNode;

/**
 * Paradigm for a transaction; holds its rules, status types, per-status actions and per-routine
 * filters. All instances share one static listeners handler.
 */
public class TransactionParadigm extends NodeModelParadigm implements LogicNode
{
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();
	public final static String TRANSACTION_PARADIGM = "TransactionParadigm";
	public final static int DEFAULT_TRANSACTION_TYPE 	= 0;
	public final static int SUB_TRANSACTION_TYPE 		= 1;

	//Saved in DB
	protected TransactionRuleCollection rules;
	protected Set statusTypes;
	protected Map actionsForEventsMap;
	protected String[] statusAdaptersTypes;
	protected String applicationNameAtomicId;
	protected int applicationNameAtomicDataIndex = -1;
	protected ModuleMemberPermissions transactionPermissions;
	protected Map filtersForRoutinesMap;
	protected  TransactionParadigmInfo info;
	protected int transactionType;

	//Not saved in DB - it should be reloaded on each xplg server restart
	//This list contains met parentTransactions of SubTransactionParadigm.
	//should be used in order to mark a parent-transaction 'hadSubTransaction'.
	protected transient HashSet parentTransactions = new HashSet();

	public TransactionParadigm()
	{
		this.statusTypes = new HashSet();
		this.actionsForEventsMap = new HashMap();
		this.statusAdaptersTypes = new String[0];
		this.filtersForRoutinesMap = new HashMap();
		this.info = new TransactionParadigmInfo();
	}

	public Transaction createTransaction(BrainSessionDataRepository dataRep)
	{
		return createTransaction(dataRep,System.currentTimeMillis());
	}

	public Transaction createTransaction(BrainSessionDataRepository dataRep, long timestamp)
	{
		Transaction tran = new Transaction();
		updateTransaction(tran,dataRep,timestamp,true);
		return tran;
	}

	/**
	 * Create a new DummyTransaction instance for current given time stamp that does not saved in DB.
	 *
	 * @param BrainSessionDataRepository dataRep
	 * @return DummyTransaction instance
	 */
	public Transaction createDummyTransaction(BrainSessionDataRepository dataRep)
	{
		return createDummyTransaction(dataRep, System.currentTimeMillis());
	}

	/**
	 * Create a new DummyTransaction instance for given time stamp that does not saved in DB.
	 *
	 * @param BrainSessionDataRepository dataRep
	 * @param long timestamp
	 * @return DummyTransaction instance
	 */
	public DummyTransaction createDummyTransaction(BrainSessionDataRepository dataRep, long timestamp)
	{
		DummyTransaction tran = new DummyTransaction();
		updateTransaction(tran, dataRep, timestamp, false);
		return tran;
	}

	public Transaction createSubTransaction(BrainSessionDataRepository dataRep)
	{
		return createSubTransaction(dataRep,System.currentTimeMillis());
	}

	public Transaction createSubTransaction(BrainSessionDataRepository dataRep, long timestamp)
	{
		Transaction tran = new Transaction();
		tran.setSubTransaction(true);
		updateTransaction(tran, dataRep, timestamp, false);
		return tran;
	}

	/**
	 * Ordering matters: the paradigm id and creation time are set before the handler registers the
	 * transaction, so it is registered with both already filled. Only the plain createTransaction
	 * path passes save=true; dummy and sub transactions use false.
	 */
	protected void updateTransaction(Transaction tran, BrainSessionDataRepository dataRep, long timestamp, boolean save)
	{
		tran.setTransactionParadigmID(getId());
		tran.setCreatedTimeStamp(timestamp);
		TransactionHandler handler = dataRep.getTransactionHandler();
		handler.createNewTransaction(tran, save);
		// The return value is discarded; the call is made only for its effect on the transaction,
		// which the shown code does not reveal.
		tran.getTransactionParadigm(dataRep.getSessionConfigRep());
	}

	//-----------------------------------------------------------
	//getters & setters
	//-----------------------------------------------------------
	public TransactionRuleCollection getRules()
	{
		return rules;
	}

	public void setRules(TransactionRuleCollection rules)
	{
		this.rules = rules;
	}

	public int getStatusCount()
	{
		return statusTypes == null? 0: statusTypes.size();
	}

	public Set getStatusTypes()
	{
		return statusTypes;
	}

	public void setStatusTypes(final Set statusTypes)
	{
		this.statusTypes = statusTypes;
	}

	public boolean isContainStatusType(final String type)
	{
		// Throws NullPointerException if setStatusTypes was given null, unlike getStatusCount,
		// which treats null as zero.
		return statusTypes.contains(type);
	}

	/**
	 * an array of statusAdapterIds.
	 *
	 * @return String[]
	 */
	public String[] getStatusAdaptersTypes()
	{
		return statusAdaptersTypes;
	}

	public void setStatusAdaptersTypes(final String[] statusAdaptersTypes)
	{
		this.statusAdaptersTypes = statusAdaptersTypes;
	}

	/**
	 * a Map of Tran status -> Action[]
	 *
	 * @param Map _actionsForEventsMap
	 */
	public void setActionsForEventsMap(Map _actionsForEventsMap)
	{
		this.actionsForEventsMap = _actionsForEventsMap;
	}

	public Map getActionsForEventsMap()
	{
		return this.actionsForEventsMap;
	}

	public AlertAction[] getActions(String key)
	{
		// Throws ClassCastException if the stored value for this key is not an AlertAction array;
		// returns null for an unknown key.
		return (AlertAction[])this.actionsForEventsMap.get(key);
	}

	public boolean isContainActions(String key)
	{
		return this.actionsForEventsMap.containsKey(key);
	}

	/**
	 * Return a HashSet(String) of dataFilters id's associated with given transaction.routine paradigm id.
	 * (this HashSet might be empty if no filters are associated with the routine).
	 *
	 * @param String routineParadigmId
	 * @return HashSet
	 */
	public Set getRoutineFilters(String routineParadigmId)
	{
		// Each map value must be a HashSet, or this cast fails. The empty set returned for an
		// unknown routine is not stored, so adding to it does not change the paradigm.
		HashSet result = (HashSet)filtersForRoutinesMap.get(routineParadigmId); //Map of HashSet
		if (result == null)
			result = new HashSet();	//creating an empty result

		return (result);
	}

	/**
	 * Only rules and permissions are deep-copied. The maps, sets, status adapter array and info
	 * are shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		TransactionParadigm result = (TransactionParadigm)super.clone();

		if(rules != null)
			result.rules = (TransactionRuleCollection)rules.clone();
		if(transactionPermissions != null)
			result.transactionPermissions = (ModuleMemberPermissions)transactionPermissions.clone();
		return result;
	}

	public void set(TransactionParadigm paradigm)
	{
		TransactionParadigm oldParadigm = null;
		try
		{
			// The old copy is cloned from this paradigm before the incoming values are taken.
			// If cloning fails, listeners receive null as the old paradigm.
			oldParadigm = (TransactionParadigm)this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}

	public void setInfo(TransactionParadigm paradigm)
	{
		super.setInfo(paradigm);
		// Every reference is shared with the source, so a later change to the source's maps or
		// sets also shows up here. parentTransactions and transactionType are not copied.
		rules = paradigm.getRules();
		actionsForEventsMap = paradigm.getActionsForEventsMap();
		systemState = paradigm.getSystemState();
		applicationNameAtomicId = paradigm.getApplicationNameAtomicId();
		applicationNameAtomicDataIndex = paradigm.getApplicationNameAtomicDataIndex();
		filtersForRoutinesMap = paradigm.getFiltersForRoutinesMap();
		info = paradigm.getTransactionInfo();
		// This uses the getter, so when the source has no saved permissions, the merged meta-data
		// permissions are stored here and will then win over later meta-data.
		transactionPermissions = paradigm.getTransactionPermissions();	//not cloning 'cause it might be a ref
		statusAdaptersTypes = paradigm.getStatusAdaptersTypes();
		statusTypes  = paradigm.getStatusTypes();
	}

	public void fireParadigmCreated()
	{
		// Event codes passed to the listeners: 1 created, 2 changed, 3 deleted.
		listenersHandler.fireParadigmChanged(this, 1, null);
	}

	public void fireParadigmDeleted()
	{
		listenersHandler.fireParadigmChanged(this, 3, null);
	}

	public void fireParadigmChanged(ModelParadigm oldParadigm)
	{
		listenersHandler.fireParadigmChanged(this, 2, oldParadigm);
	}

	public static ParadigmLisenersHandler getListenersHandler()
	{
		return listenersHandler;
	}

	public int getApplicationNameAtomicDataIndex()
	{
		return this.applicationNameAtomicDataIndex;
	}

	public void setApplicationNameAtomicDataIndex(int _applicationNameAtomicDataIndex)
	{
		this.applicationNameAtomicDataIndex = _applicationNameAtomicDataIndex;
	}

	public String getApplicationNameAtomicId()
	{
		return this.applicationNameAtomicId;
	}

	public void setApplicationNameAtomicId(String _applicationNameAtomicId)
	{
		this.applicationNameAtomicId = _applicationNameAtomicId;
	}

	/**
	 * Returns the saved transactionPermissions, or the permissions of the merged meta data if none is saved.
	 *
	 * @return ModuleMemberPermissions instance
	 */
	public ModuleMemberPermissions getTransactionPermissions()
	{
		ModuleMemberPermissions result = transactionPermissions;
		if (result != null) { return (result); }

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// This fallback result is not cached, so each call with no saved permissions queries the
		// meta-data manager again. The result can be null.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(TRANSACTION_PARADIGM, id, true, false);
		if (metaData != null)
			result = metaData.getPermissions();

		return (result);
	}

	/**
	 * Save the given transactionPermissions instance.
	 *
	 * @param ModuleMemberPermissions permissions
	 */
	public void setTransactionPermissions(ModuleMemberPermissions permissions)
	{
		transactionPermissions = permissions;
	}

	public Map getFiltersForRoutinesMap()
	{
		return this.filtersForRoutinesMap;
	}

	public void setFiltersForRoutinesMap(Map _filtersForRoutinesMap)
	{
		this.filtersForRoutinesMap = _filtersForRoutinesMap;
	}

	public HashSet getAllTransactionFilters()
	{
		HashSet result = new HashSet();
		DataFilterManager dfm = BrainConfigurationRepository.getRepository().getDataFilterManager();
		Collection col = filtersForRoutinesMap.values();
		Iterator it = col.iterator();

		while (it.hasNext())
		{
			HashSet set = (HashSet)it.next();
			Iterator iter = set.iterator();

			while (iter.hasNext())
			{
				FilterCollection fc = dfm.getFilterCollection((String)iter.next());
				// Filter ids with no matching collection are skipped silently. Because the result
				// is a set, a filter shared by several routines appears only once.
				if (fc != null) { result.add(fc); }
			}
		}

		return result;
	}

	public String getRoutineForAtomicDataFilter(String filterId)
	{
		// The text "none" is returned when no routine holds the filter. Map iteration order is
		// unspecified, so if a filter is in several routines, any one of them may be returned.
		String result = "none";

		Set routines = filtersForRoutinesMap.keySet();
		Iterator it = routines.iterator();

		while (it.hasNext())
		{
			String routineId = (String)it.next();
			if (((HashSet)filtersForRoutinesMap.get(routineId)).contains(filterId))
			{
				return routineId;
			}
		}

		return result;
	}

	public TransactionParadigmInfo getTransactionInfo()
	{
		return this.info;
	}
	
	public void setTransactionInfo(TransactionParadigmInfo _info)
	{
		this.info = _info;
	}

	public String getType()
	{
		return TRANSACTION_PARADIGM;
	}

	public List getMembers()
	{
		// Always a new empty list; this paradigm exposes no members.
		return new LinkedList();
	}

	public int getTransactionType()
	{
		return transactionType;
	}
	
	public void setTransactionType(int _transactionType)
	{
		this.transactionType = _transactionType;
	}
	
	/**
	 * Add an id fo a transactionParadigm that might be a possible parent of this subTransactionParadigm. 
	 *
	 * @param String parentId
	 */
	public void addParentTransactionParadigmId(String parentId)
	{
		parentTransactions.add(parentId);
	}

	/**
	 * Get HashSet(String) of all parent-paradigms.
	 *
	 * @return HashSet
	 */	
	public HashSet getParentTransactions()
	{
		return parentTransactions;
	}
	
	/**
	 * Set map of parent-transactions
	 *
	 * @param HashSet parentTransactions
	 */	
	public void setParentTransactions(HashSet _parentTransactions)
	{
		this.parentTransactions = _parentTransactions;
	}
	
	/**
	 * Return the tail of the full-qualified-java-class representing the paradigm.
	 *
	 * @return String
	 */
	public String getNodeType()
	{
		return getType();
	}

	/**
	 * Check if a given type is related to the paradigm.
	 * 
	 * @param	type	: long value
	 * @return	true /	false
	 */
	public boolean isLogicFromType(long type)
	{
		return BrainConfigurationRepository.getRepository().isLogicFromType(getId(), type, true);
	}
	
	/**
	 * Check if a given paradigm is SubTransaction.
	 *
	 * @return	true / false
	 */
	public boolean isSubTransaction()
	{
		return getTransactionType() == SUB_TRANSACTION_TYPE;
	}

	/**
	 * Returns the actual parent TransactionParadigm of a given subTransactionParadigm.
	 *
	 * @param TransactionParadigm tranParadigm
	 * @return the parentTransactionParadigm	-- or null if not found. 
	 */
	public static TransactionParadigm getParentTransaction(TransactionParadigm tranParadigm)
	{
		HashSet parentTransactions = tranParadigm.getParentTransactions();
		if (parentTransactions == null || parentTransactions.size() == 0) return null;
		
		Iterator it = parentTransactions.iterator();
		String parentTransactionParadigmId = null;
		TransactionParadigm parentTransactionParadigm = null;

		// There should only one element in the list!
		while (it.hasNext())
		{
			parentTransactionParadigmId = (String)it.next();
			parentTransactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(parentTransactionParadigmId);
			if (parentTransactionParadigm != null)
			{
				if (parentTransactionParadigm.isSubTransaction())
					return getParentTransaction(parentTransactionParadigm);
				else 
					return parentTransactionParadigm;
			}
		}	
		
		return null;
	}
	
}
