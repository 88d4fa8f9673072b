/*
 * Keeps this manager's own filter collections in a map keyed by id, tracks one active collection
 * id, and sends record filtering calls to that active collection. When there is no active
 * collection, every record is accepted. A second map of global collections is filled on first need
 * from GlobalFilters, chosen by the record mask and, when a log id is set, by that log's query
 * filters. Lookups try the local map first, then the global map, then GlobalFilters itself. The
 * DOM configuration read and write covers local collections only. Static helpers build transient
 * collections that OR several collection ids through a MultiFilter, and createSearchList turns a
 * collection's string filters into search fields.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.comparators.StringComparator;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.logcache.LogBasicInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.eye.util.search.SearchTerm;

public class FilterManager implements RecordFilter
{
	private static final long	serialVersionUID						= 5918544242821963942L;
	
	/**
	 * Each comparator sorts FilterCollection objects by name through StringComparator, ascending
	 * or descending, with or without case.
	 */
	public static final Comparator			FILTER_ASCENDING_IGNORE_CASE_COMPARATOR	= new FilterCollectionComparator(true,true);
	public static final Comparator			FILTER_DESCENDING_IGNORE_CASE_COMPARATOR	= new FilterCollectionComparator(false,true);

	public static final Comparator			FILTER_ASCENDING_COMPARATOR	= new FilterCollectionComparator(true,false);
	public static final Comparator			FILTER_DESCENDING_COMPARATOR	= new FilterCollectionComparator(false,false);
	/**
	 * Local collections keyed by id; setConfiguration and both clone methods replace this whole
	 * map.
	 */
	protected HashMap											idToFilterCollection									= null;
	/**
	 * May hold the id of a global collection, since setActiveFilterId resolves ids through the
	 * full lookup.
	 */
	public String											activeFilterId										= null;
	protected 	java.util.TimeZone timezone = null	;
	/**
	 * Shared by all instances and seeded with the clock; it only feeds buildFilterCollectionID.
	 */
	protected static final Random rand = new Random(System.currentTimeMillis())		;
	/**
	 * Passed to GlobalFilters to choose which global collections apply to this manager.
	 */
	protected RecordMask mask ;
	/**
	 * When true, lookups fall back to global collections and getFilterCollections lists them too.
	 */
	protected boolean useGlobal = true;
	/**
	 * When non-empty, initateGlobalMap also loads this log's query filter collections.
	 */
	protected String logId ;
	
	public static final String	FILTER_MANAGER_TAG = "FilterManager";
	
	public FilterManager()
	{	
		idToFilterCollection = new HashMap();
	}
	
	
	public void setTimeZone(java.util.TimeZone tz)
	{
		this.timezone = tz ;
	}
	
	public java.util.TimeZone getTimeZone()
	{
		return this.timezone ;
	}
	
	/**
	 * A null collection is ignored. Whatever is stored becomes the active collection, replacing
	 * any local entry with the same id.
	 */
	public void addFilterCollection (FilterCollection filterc)
	{
		if (filterc == null)
			return ;
		
		String id = filterc.getId() ;
		if (id == null) 
		{
			// A new collection gets a random id and is stamped with the current time only if it
			// has def units.
			id = buildFilterCollectionID(filterc.getName()) ;
			filterc.setId(id) ;
			if (filterc.haveDefUnits())
				filterc.setLastRiskUpdate(System.currentTimeMillis()) ;
		}
		else 
		{
			// This lookup can also find global collections, and it can build the global map when
			// useGlobal is set. Example: the known copy had def units but the incoming one has
			// none, so the incoming one is stamped.
			FilterCollection fc = getFilterCollectionById(id) ;
			// detects if the collection has been changed
			if (   fc != null 
					&& ( (fc.haveDefUnits() && !filterc.haveDefUnits() ) ||
							 (!fc.haveDefUnits() && filterc.haveDefUnits()) ||
							 (fc.haveDefUnits() && filterc.haveDefUnits() && !filterc.equals(fc)) ||
							 (!filterc.getDefUnitsMap().equals(fc.getDefUnitsMap()))))
				
				filterc.setLastRiskUpdate(System.currentTimeMillis()) ;
		}
			
		
		this.idToFilterCollection.put(id,filterc) ;
		this.activeFilterId = id ;
	}
	
	private String buildFilterCollectionID(String name)
	{
		// The name argument is not used; the id is a random int as text, for example "-1523".
		return String.valueOf(rand.nextInt()) ;
	}
	
	public String getActiveFilterId()
	{
		return this.activeFilterId ;
	}
	
	
	
	/**
	 * Set once query collections for a log are loaded; setMask reads it to decide whether a log id
	 * still calls for a rebuild.
	 */
	protected boolean updatedQueryFilterCollections = false;
	
	/**
	 * Rebuilds the global map from scratch: first the collections that match the mask, then the
	 * log's query collections. A later entry with an already used id overwrites the earlier one.
	 */
	public void initateGlobalMap ()
	{
		this.idToGlobalFilterCollection = new HashMap() ;
		
		GlobalFilters gbf = GlobalFilters.getInstance() ;
		
		List l = gbf.getFilterCollectionByMask(this.mask);
		for (int i=0 ; i < l.size() ; i++)
		{
			FilterCollection fc = (FilterCollection)l.get(i);
			this.idToGlobalFilterCollection.put(fc.getId(), fc) ;
		}
			
		// Adding all query filters
		if (this.logId !=null && this.logId.length() > 0)
		{
			updatedQueryFilterCollections = true;
			l = gbf.getQueryFilterCollectionByLog(this.logId, mask)	;
			for (int i=0 ; i < l.size() ; i++)
			{
				FilterCollection fc = (FilterCollection)l.get(i);
				this.idToGlobalFilterCollection.put(fc.getId(), fc) ;
			}
		}
	}
	
	public FilterCollection getFilterCollectionById (String filterId)
		{ return getFilterCollectionById(filterId,false) ;	}

	/**
	 * A null id gives null. An id found only through GlobalFilters is returned but not stored in
	 * the global map, so each call asks GlobalFilters again.
	 */
	public FilterCollection getFilterCollectionById (String filterId,boolean searchGlobal)
	{
		if (filterId == null)
			return null ;
		
	 FilterCollection filterc = (FilterCollection)idToFilterCollection.get(filterId) ;
	 
	 if (filterc == null && (this.useGlobal || searchGlobal))
		{
		 if (this.idToGlobalFilterCollection == null)
				this.initateGlobalMap() ;
		 
		 filterc = (FilterCollection)this.idToGlobalFilterCollection.get(filterId);
		 if (filterc == null)
		 {
			 GlobalFilters gbf = GlobalFilters.getInstance() ;
			 filterc = gbf.getFilterCollectionById(filterId);
			 if (filterc == null)
				 return null ;
		 }
	 }
	 
	 return filterc ;
	}
	
	public void setActiveFilterId(String filterId)
	{
		// Clearing happens here; the lookup of a null id then returns null, so the method exits
		// with no active collection.
		if (filterId == null)
		{
			this.activeFilterId = null ;
		}
		FilterCollection filc = getFilterCollectionById(filterId) ;
		// An unknown id leaves the previous active id in place.
		if (filc == null)
			return ;
		
		this.activeFilterId = filterId ;
	}
	
	/**
	 * Only local collections can be removed; if the removed one was active, no collection stays
	 * active.
	 */
	public void removeFilterCollection(String id)
	{
		if (id == null)
			return ;
		
		FilterCollection filterc = (FilterCollection)idToFilterCollection.get(id);
		if (filterc == null)
			return ;
		
		idToFilterCollection.remove(id) ;
		if (this.activeFilterId != null && this.activeFilterId.equals(id))
			this.activeFilterId = null ;
		
	}
	
	/**
	 * Returns a new list, so callers may change it freely. If the same id is in both maps, the
	 * list holds two entries.
	 */
	public List getFilterCollections ()
	{
		Collection col = idToFilterCollection.values() ;
		
		ArrayList list = new ArrayList(col) ;
			
		if (this.useGlobal)
			{
			if (this.idToGlobalFilterCollection == null)
				this.initateGlobalMap() ;
			Collection gcol = this.idToGlobalFilterCollection.values();
			list.addAll(gcol) ;
			}
		
		Collections.sort(list, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// Nulls sort first. Names are lowercased before comparing, so "beta" comes before
				// "Gamma".
				if (o1 == null)
					return -1 ;
				if (o2 == null)
					return +1 ; 
				
				FilterCollection fc1 = (FilterCollection)o1 ;
				FilterCollection fc2 = (FilterCollection)o2 ;
				return fc1.getName().toLowerCase().compareTo(fc2.getName().toLowerCase()) ;
			}
		}) ;
		
		return list ;
	}
	
	

	public void setConfiguration(Element elem,Indexing indexing)
	{
		// Existing local collections are discarded before loading.
		this.idToFilterCollection= new HashMap() ;
		// getElementsByTagName matches FilterCollection elements at any depth under elem.
		NodeList list =  elem.getElementsByTagName("FilterCollection");
		FilterCollection filterc = null ;
		
		for (int i = 0 ; i < list.getLength() ; i++)
		{
			Element e =(Element)list.item(i) ;
			filterc = new FilterCollection() ;
			filterc.setConfiguration(e,indexing,this) ;
			addFilterCollection(filterc);
			
		}
		
		// Each addFilterCollection call made its collection active; this resets things so nothing
		// is active after loading.
		setActiveFilterId(null);
		
	}
	
	
	

	/**
	 * Only local collections are written; global ones and the active id are not. A collection
	 * whose getConfiguration returns null is skipped.
	 */
	public Element getConfiguration(Document doc)
	{
	
		Element e = doc.createElement("FilterManager");
		List filters = new ArrayList();
		filters.addAll(idToFilterCollection.values());
		Element filterElement = null ;
		FilterCollection f = null ;
		for (int i = 0 ; filters != null && i < filters.size() ;i++)
		{
			f = (FilterCollection)filters.get(i);
			filterElement = f.getConfiguration(doc);
			if (filterElement != null)
				e.appendChild(filterElement);
		}
		
		return e ;
	}
	

	public List getByName(String name)
	{
		// Returns null when no collection is active.
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		if (filter == null)
			return null ;
		
		return filter.getByName(name) ;
		
	}

	public void clearAllFromName(String name)
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		if (filter == null)
			return  ;
		
		filter.clearAllFromName(name) ;
	}
	
	public void addFilter(Filter _filter)
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		if (filter == null)
			return ;
		
		filter.addFilter(_filter) ;
	}
	
	public void removeFilter(Filter _filter)
	{
		// Unlike addFilter, this looks only in the local map, so it does nothing while a global
		// collection is active; clearFilters behaves the same way.
		FilterCollection filter =(FilterCollection) this.idToFilterCollection.get(this.activeFilterId) ;
		if (filter == null)
			return ;
		
		filter.removeFilter(_filter);
	}
	
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec)
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		// With no active collection, every record passes.
		if (filter == null)
			return true ;
		
		return filter.isRecordAccepted(rec) ;
		
	}
	
	public boolean accept(Object obj)
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		if (filter == null)
			return true ;
		return filter.accept(obj) ;
	}
	
	public List filter(List list)
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		// With no active collection, the same list comes back unchanged.
		if (filter == null)
			return list ;
		
		return filter.filter(list) ;
	}
	
	public void setIgnoreListFilter(boolean ignoreListFilter)
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		if (filter == null)
			return ;
		
		filter.setIgnoreListFilter(ignoreListFilter) ;
		
	}
	
	public void clearFilters()
	{
		FilterCollection filter =(FilterCollection) this.idToFilterCollection.get(this.activeFilterId) ;
		if (filter == null)
			return ;
		else
			filter.clearFilters() ;
	}
	
	
	public boolean equals(Object obj)
	{
		// Two managers are equal when neither has an active id, or when both have the same active
		// id and the resolved collections are equal. The other map entries are not compared.
		if (obj == null || !(obj instanceof FilterManager))
			return false ;
		
		FilterManager  manager = (FilterManager)obj ;
		
		if (this.getActiveFilterId() == null && manager.getActiveFilterId() == null)
			return true ;
		
		if (this.getActiveFilterId() == null || !this.getActiveFilterId().equals(manager.getActiveFilterId()))
			return false ;
		
		FilterCollection currenfc = getFilterCollectionById(this.activeFilterId);
		FilterCollection manfc = manager.getFilterCollectionById(manager.getActiveFilterId());
		
		// Covers the same instance, including both lookups returning null.
		if (currenfc == manfc)
			return true ;
		else
			if (currenfc == null)
				return false ;
		
		else
			 return currenfc.equals(manfc);
	}
	
	public Object clone()
	{
		FilterManager manager = null ;
		try
		{
		// Returns null if Object.clone refuses.
		manager = (FilterManager)super.clone() ;
		}
		catch (CloneNotSupportedException e) { return null ;}
		
		// Each local collection is cloned, so changing the copy's collections leaves this
		// manager's untouched. The global map, mask and log id are shared with the original
		// through the shallow copy.
		HashMap _idToFilterCollection = new HashMap() ;
		if (this.idToFilterCollection != null)
		{
			Iterator it =  this.idToFilterCollection.keySet().iterator() ;
			String id  = null ;
			while (it.hasNext() ){
				id = (String)it.next() ;
				_idToFilterCollection.put(id,((FilterCollection)this.idToFilterCollection.get(id) ).clone() ) ;	
			}
		}
		
		manager.idToFilterCollection = _idToFilterCollection ;
				
		manager.activeFilterId = this.activeFilterId ;
		
		return manager;
	}
	
	public Filter createFilter(String name)	{
		try	{
			// Takes a simple class name in this package, for example "StringFilter". It needs a
			// public no-arg constructor; any failure or any non-Filter result gives null.
			Object obj = Class.forName("zalmerio.eye.data.filters."+name).newInstance() ;
			if  (obj == null || !(obj instanceof Filter ) )
				return null ;
			else 
				return (Filter)obj ;
		}
		catch (Exception e)
		{
			return null ;
			
		}
	}
	
	public boolean isEmpty()
		{ return this.idToFilterCollection == null || this.idToFilterCollection.size() <= 0 ; }
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.RecordFilter#getFilterEntries()
	 */
	public String getFilterEntries()
	{
		String colId = getActiveFilterId() ;
		if (colId != null)
		{
			FilterCollection fc = getFilterCollectionById(colId) ;
			if (fc != null)
				return fc.getAllFilterTerms() ;
		}
		
		// With no active collection, or when the active id can no longer be resolved, an empty
		// string is returned.
		return "" ;
	}
	
	public SearchTerm getFilterEntriesAsSearchTerm()
	{
		String colId = getActiveFilterId() ;
		if (colId != null)
		{
			FilterCollection fc = getFilterCollectionById(colId) ;
			if (fc != null)
				return fc.getAllFilterTermsAsSearchTerms() ;
		}
		
		return null ;
	}
	
	
	/**
	 * returns true if one of the filter collection have the name specified
	 * @param fcName
	 */
	public boolean containsFilterCollectionName(String fcName)
	{
		// Searches local collections only, with an exact, case-sensitive match.
		Iterator it  = idToFilterCollection.values().iterator() ;
		
		FilterCollection fc = null ; 
		while (it.hasNext())
		{
			fc = (FilterCollection)it.next() ;
			if (fc.getName().equals(fcName))
				return true ;
		}

		return false ;
	} 

	
	/**
	 * Returns the first local filter collection with the given name; when tempOnly is set,
	 * only transient collections match
	 * @param fcName
	 * @param tempOnly
	 */
	public FilterCollection getFilterCollectionByName(String fcName,boolean tempOnly)
	{
		// When several names repeat, HashMap iteration order decides which one is returned first.
		Iterator it  = idToFilterCollection.values().iterator() ;
		
		FilterCollection fc = null ; 
		while (it.hasNext())
		{
			fc = (FilterCollection)it.next() ;
			if (fc.getName().equals(fcName) && ((!tempOnly) || fc.isTransientFilter()))
				return fc ;
		}

		return null ;
	} 
	
	
	public String toString()
	{
		StringBuffer stbf = new StringBuffer() ;
		
		stbf.append("FilterManager: activeFilterId " + activeFilterId) ;
		stbf.append(" IdToFilterCol " + idToFilterCollection) ;
		
		
		return stbf.toString() ;
	}

	
	public RecordMask getMask()
	{
		return mask;
	}

	public void setMask(RecordMask mask)
	{
		setMask(mask,null) ;
	}
	
	public void setMask(RecordMask mask,String logId)
	{
		// Stores the mask and log id, then rebuilds only when no global map exists yet, or when a
		// non-empty log id arrives before query collections were loaded. Example: setMask(m)
		// builds without query collections, and a later setMask(m, "L1") rebuilds with them. After
		// that, setMask(m2, "L2") keeps the old map.
		this.mask = mask;
		this.logId = logId ;
		
		if (this.idToGlobalFilterCollection == null || (!updatedQueryFilterCollections && logId != null && logId.length() > 0))
			this.initateGlobalMap();
	}

	
	public boolean isUseGlobal()
	{
		return useGlobal;
	}

	
	
	public void setUseGlobal(boolean useGlobal)
	{
		this.useGlobal = useGlobal;
	}
	
	protected HashMap idToGlobalFilterCollection = null ;
	
	public String getLogId()
	{
		return logId;
	}
	
	
	
	/**
	 * Returns the newest stamp across all listed collections, global ones included when useGlobal
	 * is set, or -1 when there are none.
	 */
	public long getLastRiskUpdate()
	{
		long result = -1 ;
		
		List cols = getFilterCollections() ;
		FilterCollection fc = null ;
		for (int i=0 ; cols != null && i < cols.size() ; i++)
		{
			fc = (FilterCollection)cols.get(i) ;
			if (fc.getLastRiskUpdate() > result)
				result = fc.getLastRiskUpdate() ;
		}
		
		return result;
	}
	
	
	public boolean isSearchEngineResultsOnly()
	{
		FilterCollection filter = getFilterCollectionById(this.activeFilterId) ;
		
		if (filter == null)
			return false ;
		
		return filter.isSearchEngineResultsOnly() ;
		
	}
	
	
	/******* Multiple filter static methods	*/
	
	public static FilterCollection createMultiFilter(String name,LogBrowsingManager lbm,String filters)
	{
		// The ids are not trimmed, and trailing empty pieces are dropped: "a, b," gives "a" and "
		// b".
		String[]filterIds = filters.split(",");
		
		LinkedList filtersList = new LinkedList()	;
		for (int i=0 ; i < filterIds.length ; i++)
		{
			filtersList.add(filterIds[i]) ;
		}
		
		return createMultiFilter(name,lbm,filtersList);
	}
	
	
	public static FilterCollection createMultiFilter(String name,LogBrowsingManager lbm,LinkedList filtersList)
	{
		// Returns null without a browsing manager or an id list; otherwise the ids are resolved
		// through that browsing manager's FilterManager.
		if (lbm == null || filtersList == null)
			return null ;
		else
			return createMultiFilter(name,lbm.getFilterManager(),filtersList);
	}
	
	public static FilterCollection createMultiFilter(String name,FilterManager filterMgr,LinkedList filtersList)
	{
		return createMultiFilter(name,null,filterMgr,filtersList); 
	}
	
	/**
	 * The new collection is not added to any manager. A null id leaves the collection without an
	 * id, so addFilterCollection assigns a random one later. The single MultiFilter ORs the listed
	 * collection ids without negation, and the collection is marked transient.
	 */
	public static FilterCollection createMultiFilter(String name,String id,FilterManager filterMgr,LinkedList filtersList)
	{
		FilterCollection fc = new FilterCollection() ;
		fc.setName(name);
		if (id!=null)
			fc.setId(id);
		
		
		MultiFilter multiFilter = new MultiFilter (filterMgr);
		for (int i=0;i<filtersList.size() ; i++)
			{
			multiFilter.addFilteCollection((String)filtersList.get(i));
			}
		multiFilter.setBooleanOpAsOR();
		multiFilter.setNegateFilter(false) ;
				
		fc.addFilter(multiFilter) ;
		fc.setTransientFilter(true) ;
		return fc ;
	}
	
	
	public static class FilterCollectionComparator extends StringComparator
	{
		public FilterCollectionComparator(boolean ascend,boolean isIgnoreCase)
			{ super(ascend,isIgnoreCase) ; }
		
		public int doCompare(Object o1, Object o2)
		{
			// Each argument must be a FilterCollection; only the names are compared.
			return super.doCompare(((FilterCollection)o1).getName(), ((FilterCollection)o2).getName()) ;
			
		}
	}
	
	
	
	public List createSearchList()
	{
		FilterCollection fc = getFilterCollectionById(getActiveFilterId());
		return createSearchList(fc);
	}
	
	/**
	 * Gathers StringFilters from fc, adding those inside its QueryFilters' mark filters. If none
	 * are found, it uses the StringFilters of collections named by fc's MultiFilters instead. Each
	 * field of each non-empty filter is then copied into the result. A null fc gives an empty
	 * list.
	 */
	public List createSearchList(FilterCollection fc)
	{
		// Names the column type that identifies virtual hosts; it has a fixed default when the
		// property is unset.
		String virtualHostColName =
			Configuration.getInstance().getPropertiesManager().
			getProperty("virtualhost.columnname", "ftype.xplgvirtualhost");
		
		
		String fieldTypes = null;
		List result = new LinkedList()	;
		List listOfFilters; 
		
		if (fc == null)
			   return result ;
			
		List filters = fc.getByName("StringFilter");
		List queryFilters = fc.getByName("QueryFilter");
		
		/* inserting filters from query filter marks if any */
			
		if (queryFilters != null && queryFilters.size() > 0)
		{
			// adds the string filters of the query filter marks,
			// ignoring match-all values and virtual host related fields
			Iterator iter = queryFilters.iterator();
			
			StringFilter filter;
			while (iter.hasNext()) {
				QueryFilter queryFiltr = (QueryFilter)iter.next();
				List list = (queryFiltr.getMarkFilters());
				if(list != null) {
					for(int i = 0; i < list.size(); i++)	{
						AbstractFilter abFilter = (AbstractFilter)list.get(i);
						if (!(abFilter instanceof StringFilter))
							continue;
						filter = (StringFilter)abFilter;
						String v = filter.getValue() ;
						// Regex ".+" and ".*" match everything, so they add no search term. The
						// same text without the regex flag is kept.
						if (v != null && (v.equals(".+") || v.equals(".*")) && filter.isRegExp())	// match all
							continue ;
						// With virtual hosts enabled, only the first column index is checked. For
						// example, field type "xplgvirtualhost" becomes "ftype.xplgvirtualhost",
						// which equals the default property, so that filter is skipped.
						if (HostsManager.isVirtualHostEnabled() == true) {
							if (filter.getIndexing() instanceof RecordMask == true) {
								RecordMask fieldRecord = (RecordMask)(filter.getIndexing());
								if(ArrayUtils.isNotEmpty(filter.getColumnsIndexes())) {
									int index = filter.getColumnsIndexes()[0];
									
									if (fieldRecord.getMaskColumn(index) != null)
										fieldTypes = fieldRecord.getMaskColumn(index).getFieldTypes();
								}
							}
							
							fieldTypes = "ftype." + fieldTypes; 
							if (fieldTypes.equals(virtualHostColName) == true 
									&& filter.getColumnsIndexes() != null)
								continue;
						}
						
						if (filters == null)
							filters = new LinkedList();
						filters.add(abFilter); // Adds Query Filter			
					}
				}
			}
		}

		// The MultiFilter fallback runs only when neither the plain nor the query-mark step found
		// any filter.
		if (filters == null || filters.size() == 0)
			{
			filters = new LinkedList();
			List list = fc.getByName("MultiFilter");
			
			if (list != null)
			{
				Iterator iter = list.iterator();
			
				while (iter.hasNext()) 
				{
					MultiFilter multiFilter = (MultiFilter)iter.next();
					if (multiFilter == null)
						continue	;
					
					List filtersList = multiFilter.getFilterCollectionList() ;

					Iterator iterator = filtersList.iterator();
					while (iterator.hasNext())
					{
						String id = (String)iterator.next() ;
						// No searchGlobal flag is passed, so a global id resolves only when
						// useGlobal is set. Ids that cannot be resolved are skipped, and only
						// StringFilter instances are taken.
						FilterCollection multiFc = getFilterCollectionById(id);
						if (multiFc == null)
							continue;
						List _activeFilters = multiFc.getFilters();
						Iterator _iter = _activeFilters.iterator();
						while(_iter.hasNext())
						{
							Filter _filter = (Filter)_iter.next();
							if (_filter != null &&  _filter instanceof StringFilter)
								filters.add(_filter);
						}
					}
				}
				
			}
				
			}
		
		if (filters != null && filters.size() > 0)
		{
			
			StringFilter filter; 
			Iterator iter = filters.iterator();
			while(iter.hasNext()) 
			{
				listOfFilters = new LinkedList();
				filter = (StringFilter)iter.next();
				if (filter == null)
					continue ;
				
				String filterValue = filter.getValue();
				// Filters with an empty value add no fields.
				if (filterValue == null || filterValue.length() <= 0)
					continue;

				Collection col = filter.getFilterFields() ;
				FilterField field   ;
				FilterField origField ;

				Iterator iterator = col.iterator() ;
				while (iterator.hasNext())
				{
					origField = (FilterField)iterator.next() ;
					// New FilterField objects carrying the entry, case, regex and whole-word
					// settings are created, so changes to the result don't touch the filter's own
					// fields.
					field = new FilterField(origField.getEntry(),origField.isCaseSensitive(),origField.isRegExp());
					field.setMatchWholeWords(origField.isMatchWholeWords()) ;
					result.add(field);
				}

			}
		}
		
		return result ;
	}

	

	public void getLogInfoCache (LogManagerInfoCache logInfo,LogBasicInfoCache basicInfo,StringBuffer buffer)
	{
		// With no local collections, basicInfo is left as it is; otherwise it gets a new list of
		// the local collections.
		if (this.idToFilterCollection.isEmpty())
			return ;
		Collection col = this.idToFilterCollection.values() ;
		
		ArrayList list = new ArrayList(col) ;
		basicInfo.setFilterCollections(list) ;
	}
	
	
	/**
	 * A shallow clone whose local collections come from the cache when it has them; if it has none,
	 * the copy starts with an empty map instead of sharing this one.
	 */
	public FilterManager cloneFromInfoCache(LogManagerInfoCache infoCache)
	{
		// infoCache must not be null; only its basic info may be null.
		LogBasicInfoCache basicInfoCache = infoCache.getBasicLogInfo() ;
		FilterManager manager = null ;
		try
		{
		manager = (FilterManager)super.clone() ;
		}
		catch (CloneNotSupportedException e) { return null ;}
		
		List list = basicInfoCache==null?null:basicInfoCache.getFilterCollections() ;
		if (list != null)
		{
		HashMap _idToFilterCollection = new HashMap() ;
		
		for (int  i=0 ; i < list.size() ; i++)
			{
				FilterCollection col = (FilterCollection)list.get(i) ;
				// Cached collections are stored as they are, not cloned, keyed by their own ids; a
				// repeated id keeps the later one.
				_idToFilterCollection.put(col.getId(),col);
			}
		
		manager.idToFilterCollection = _idToFilterCollection ;
		}
		else
			manager.idToFilterCollection = new HashMap(1) ;
		
		return manager;
	}
	
}
