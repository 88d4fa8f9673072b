package zalmerio.logic.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

/**
 * Each data session has its own filter manager. This a wrapper of the default data filter manager in BrainConfigurationRepository.
 * The reason is that each data filter has session specific (active) state, so the default data filter manager is not suitable.
 * 
 * However it contains references to the filter collections which it wraps, so preferences (id, name, etc) are the same.
 * 
 * Filter collection changes are passed to the default filter manager.
 *
 */
public class SessionFilterManager extends FilterManager {
	private static final long serialVersionUID = -465370317106553969L;
	public static final int TIME = 2;
	public static final int FLOW = 4;
	public static final int DATA = 5;
	protected String transactionParadigmId;
	protected boolean defaultSystem = false;

	public SessionFilterManager (String transactionParadigmId){
		this.transactionParadigmId = transactionParadigmId;
		updateFilterCollectionFromDataFilterManager();
	}	
	
	public SessionFilterManager (String transactionParadigmId, boolean defaultSystem){
		this.transactionParadigmId = transactionParadigmId;
		this.defaultSystem = defaultSystem;
		updateFilterCollectionFromDataFilterManager();
	}

	public void updateFilterCollectionFromDataFilterManager (){
		// The active filter id is read before collections are re-added and restored at the end, so
		// refreshing the collections keeps the session's current selection.
		String activeId = this.getActiveFilterId();
		
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		
		TransactionParadigm t = rep.getTransactionParadigmById(this.transactionParadigmId);
		String [] routineFilters = TransactionTypeViewModel.getRoutineFilters(t);
		
		// returned routine filters might be null
		if ( routineFilters == null ) routineFilters = new String[0];
		
		//iterate over tp filters
		for (int i =0;i< routineFilters.length;i++){
			String filterId = routineFilters[i];
			// Session collections are taken from the repository's shared data filter manager, so
			// id, name and other preferences stay the same as in the default manager.
			FilterCollection fc = rep.getDataFilterManager().getFilterCollection(filterId);
			
			//fc may be null for system filters, if there is no such filter loaded
			if ( fc != null ){
				this.addFilterCollection(fc);
				
				// Only the first filter of each collection is used; an empty collection has none.
				Filter filter = fc.getFilters().isEmpty() ? null : (Filter) fc.getFilters().get(0);
				fc.addFilter(filter);
				
				// A MultiFilter is pointed at this session manager, so its filters are looked up
				// in session state rather than in the shared manager.
				if( filter instanceof MultiFilter)
					((MultiFilter)filter).setFman(this);
			}
		}
	
		// add system filters
		if(defaultSystem){
			// System error collections are added only for managers built with defaultSystem set,
			// and only those whose names are not already present.
			List list = new ArrayList();
			addSystemFiltersToList(list);

			for (int i = 0 ; i <list.size(); i++)
			{
				FilterCollection col = (FilterCollection) list.get(i);
				this.addFilterCollection(col);
			}
		}
	
		// Restores the selection saved before the refresh.
		this.setActiveFilterId(activeId);
	}

	public List getFilterCollections (){
		return getFilterCollections (true, true);
	}

	/**
	 * Returns the filters, depending on the passed parameters
	 * @param status boolean value
	 * @param display boolean value
	 */
	public List getFilterCollections (boolean status, boolean display){
		return getFilterCollections (status, display, false);
	}

	
	public List getFilterCollections (boolean status, boolean display, boolean system){
		
		List list = super.getFilterCollections();
		if(system)
		addSystemFiltersToList(list);
		// With both flags true the list comes back without filtering; any other pair keeps
		// non-transaction filters plus transaction filters whose flags match exactly.
		if ((status && display))
		return list;
		
		for(int i=0;i<list.size();i++){
			FilterCollection fc = (FilterCollection) list.get(i);
			Filter filter = fc.getFilters().isEmpty() ? null : (Filter) fc.getFilters().get(0);
		
			if (filter!=null && filter instanceof TransactionFilter) {
				TransactionFilter tf = (TransactionFilter) filter;
				// Removing at i shifts the next element down, so i is stepped back to check it as
				// well.
				if (status != tf.isStatusFilter || display != tf.isDisplayFilter  ) list.remove(i--);			
			}
		}
		return list;
	}
	

	/**
	 * Adds the missing system filter collections to the given filters list
	 * @param list
	 */
	protected void addSystemFiltersToList(List list)
	{
		FilterCollection statusFilterFC = null;

		// Each system collection is created only if no collection with that name is already
		// registered, so repeated calls add no duplicates.
		if ( getFilterCollectionByName(TransactionFilter.SYSTEM_TIME_ERROR_FILTER_NAME) == null){	
		
			statusFilterFC = createStatusErrorFilterCollection(TIME);
			statusFilterFC.setName("Transactions Time Error"); 
			list.add(statusFilterFC);
		}
					
		if ( getFilterCollectionByName(TransactionFilter.SYSTEM_FLOW_ERROR_FILTER_NAME) == null) {
					
			statusFilterFC = createStatusErrorFilterCollection(FLOW);
			statusFilterFC.setName("Transactions Flow Error"); 
			list.add(statusFilterFC);
		
		}
	
		if (getFilterCollectionByName(TransactionFilter.SYSTEM_DATA_ERROR_FILTER_NAME) == null){	
		
			statusFilterFC = createStatusErrorFilterCollection(DATA);
			statusFilterFC.setName("Transactions Data Error"); 
			list.add(statusFilterFC);
		}		
	}


	/**
	 * type must be TIME, FLOW or DATA; any other value yields a collection with no id or name and
	 * a status filter with no conditions.
	 */
	public FilterCollection createStatusErrorFilterCollection(int type)
	{
		FilterCollection statusFilterFC = null;
		ArrayList statusesList = new ArrayList();
		StatusTransactionFilter statusFilter = new StatusTransactionFilter();
		statusFilterFC = new FilterCollection();
					
		// atomicID_status1_status2 . . ;atomicID2_status
		switch (type)
				{
					case TIME:
					{
					statusesList.add("2_2");
					statusesList.add("4_2_0_1;3_4_0_1_2");
					statusesList.add("5_2_0_1");
					statusFilterFC.setId(TransactionFilter.SYSTEM_TIME_ERROR_FILTER_NAME);
					statusFilterFC.setName(TransactionFilter.SYSTEM_TIME_ERROR_FILTER_NAME);
					break;
					}
					case FLOW:
					{
					statusesList.add("2_2_0_1");
					statusesList.add("4_2;1_3_4");
					statusesList.add("5_2_0_1");
					statusFilterFC.setId(TransactionFilter.SYSTEM_FLOW_ERROR_FILTER_NAME);
					statusFilterFC.setName(TransactionFilter.SYSTEM_FLOW_ERROR_FILTER_NAME);
					break;
					}
					case DATA:
					{
					statusesList.add("2_2_0_1");
					statusesList.add("4_2_0_1;1_3_4_0_1_2");
					statusesList.add("5_2");
					statusFilterFC.setId(TransactionFilter.SYSTEM_DATA_ERROR_FILTER_NAME);
					statusFilterFC.setName(TransactionFilter.SYSTEM_DATA_ERROR_FILTER_NAME);
					break;
					}
				}
		// Each string in the list becomes one condition of the filter, and a transaction must meet
		// all of them.
		statusFilter.setStatuses((String[])statusesList.toArray(new String[statusesList.size()]));
		statusFilter.setSystemFilter(true);
		statusFilterFC.addFilter(statusFilter);
		
		return statusFilterFC;
	}


	
	public void removeFilterCollection (String id){
		
		// The collection is removed from the session before its shared copy is looked up, so the
		// shared copy is still there for the steps below.
		super.removeFilterCollection(id);
		
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		FilterCollection fc = rep.getDataFilterManager().getFilterCollection(id); 
		// Nothing is persisted or detached when the shared collection is unknown or has no
		// filters.
		if ( fc == null|| fc.getFilters().size() == 0) return; 
		
		Filter filter = (Filter) fc.getFilters().get(0);
		
		if ( filter != null ) {
			// remove the filter from persistence
			UITransactionParadigmHelper.removeFilterCollection(id);

			//remove filter from model
			TransactionParadigm t = rep.getTransactionParadigmById(this.transactionParadigmId);
			
			if ( t != null ) {
				// Filters that are not AtomicDataFilter are kept in the paradigm's routine map
				// under the key "-1".
				String routineParadigmId = "-1";
				if ( filter instanceof AtomicDataFilter )
					routineParadigmId  = ((AtomicDataFilter)filter).getAtomicParadigmId();
				
				HashMap map = (HashMap)t.getFiltersForRoutinesMap();
				HashSet set = (HashSet)map.get(routineParadigmId);
				// A missing set is created and put in the map, so the map always has an entry for
				// this key afterward.
				if ( set == null ){
					set = new HashSet();
					map.put(routineParadigmId,set);
				}
				set.remove(fc.getId());
			
				// store the paradigm's updated filters
				rep.getTranConfigBuilder().updateTransactionFilters(t);
			}
		}
		
		super.removeFilterCollection(id);
	}
	
	public void updateDataFilter(FilterCollection fc){
		// Transient collections are not persisted, but they are still registered in this session.
		if ( !fc.isTransientFilter()  )	UITransactionParadigmHelper.updateDataFilter(fc);
		addFilterCollection(fc);
	}

	public String saveDataFilter (FilterCollection fc){
		String id ="-1";
		// Returns "-1" for transient collections, since they are never saved.
		if ( !fc.isTransientFilter()  )	id = UITransactionParadigmHelper.saveDataFilter(fc);
		addFilterCollection(fc);
		return id;
	}
	
	public FilterCollection getFilterCollectionByName (String filterName){
		List fcs = getFilterCollections();
		// Looks only at the collections returned by getFilterCollections(), so names are matched
		// against this session's list.
		if ( fcs == null  ) return null;

		for (int i =0;i<fcs.size();i++){
			FilterCollection fc = (FilterCollection)fcs.get(i);
			if (  fc.getName() != null && fc.getName().equals(filterName) ) return fc;
		}	
		
		return null;
	}

	/**
	 * @return Returns the transactionParadigmId.
	 */
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}
	
	/**
	 * @param transactionParadigmId The transactionParadigmId to set.
	 */
	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}
}
