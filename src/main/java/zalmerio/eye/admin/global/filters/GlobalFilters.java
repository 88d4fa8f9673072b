/*
 * Keeps one shared, in-memory registry of global filter sets keyed by id, read from and written
 * back to a single XML file. It also hands out the sets that suit a given record schema or log.
 * load() parses the file through setConfiguration and createFilterSet into idToMgr. putFilterSet
 * and removeFilterSet change that map, update metadata links, then call save(), which rewrites the
 * whole file with a .bak fallback. Each set's query filters are also parsed into a cached
 * SearchQueryParseResponse in idToSearchQueryParseResponse, and getQueryFilterSet reads that cache
 * to match sets to a log id. checkForUpdate uses a FileWatcher stamp so callers can reload after
 * the file changes outside this class.
 */
package zalmerio.eye.admin.global.filters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * GlobalFilters class stores global information about filters.
 * 
 * In XPLG configurations there is single xml file that stores the information, see configuration file here: {@link Configuration#ZALMERIO_ROOT_PATH}/conf/general/globalFilters.xml
 *
 */
public class GlobalFilters {
	//logger
	Logger log = Logger.getLogger(GlobalFilters.class);
	//instance
	private static GlobalFilters current = null;
	//comparator
	private final CompareFilterSet compareFilterSet = new CompareFilterSet();
	//some constants
	public static final String GLOBAL_FILTER = "GlobalFilters";
	/**
	 * These tag and attribute names are used both when reading (createFilterSet) and when writing
	 * (createElemenet), so changing one changes the file format in both directions.
	 */
	public static final String FILTER_SET_TAG = "FilterSet";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String VERSION_ATT = "version";
	public static final String FILTER_TYPE = "Filter";
	public static final String MULTI_FILTER_TYPE = "Multi Filter";
	/**
	 * Prepended to collection names by getFilterCollectionByMask and
	 * getQueryFilterCollectionByLog; it is applied to clones, so stored names stay unprefixed.
	 */
	public static final String GLOBAL_FILTER_NAME_PREFIX = "(G)_";
	//fields
	protected Map idToMgr= null;
	/**
	 * Maps a filter set id to the parse response of its query filters. An entry exists only for
	 * sets with a QueryFilter whose query parsed to a non-null response; when a set has several
	 * query filters, the last one parsed wins.
	 */
	protected Map idToSearchQueryParseResponse = null;
	public String CONF_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/globalFilters.xml";
	/**
	 * The watcher is built from CONF_FILE during field initialisation, so assigning CONF_FILE
	 * later does not change the file being watched.
	 */
	protected FileWatcher watcher = new FileWatcher(CONF_FILE);
	
	/**
	 * Counts refresh requests queued or running from updateAllFilterSetSearchQueryParseResponse,
	 * guarded by updateThreadLock; it caps pending refreshes at two.
	 */
	private int numberOfUpdatingThreads = 0;
    private Object updateThreadLock = new Object();
	//constructor
	private GlobalFilters()
	{
		// Maps start empty, so lookups made before load() find nothing instead of failing.
		idToMgr = new HashMap();
		idToSearchQueryParseResponse = new HashMap();
	}
	/**
	 * get an instance
	 * @return 
	 */
	public static synchronized GlobalFilters getInstance()
	{
		// Lazily created under the class lock, so concurrent first calls share one instance.
		if(current==null)
			current = new GlobalFilters();
		return current;
	}
	/**
	 * load and initiate {@link GlobalFilters} from xml configuration file. 
	 */
	public synchronized void load()
	{
		//parse xml document		
		try {
			// Fresh maps are used on each load, so sets deleted from the file do not survive a
			// reload; any exception below is logged and leaves only the sets added before it.
			idToMgr = new HashMap();
			idToSearchQueryParseResponse = new HashMap();
			Document doc = XMLUtil.parseXML(CONF_FILE);
			// Only the first GlobalFilters element of the document is read.
			NodeList	nl = doc.getElementsByTagName(GLOBAL_FILTER);
			setConfiguration((Element)nl.item(0));
			// Reached only when parsing succeeded; recording the stamp keeps checkForUpdate from
			// treating this load as an outside change.
			watcher.updateLastChanged();
		} catch (Exception e) {
			log.error("failed to load global customization manager",e);
		}
	}
	/**
	 * save {@link GlobalFilters} into xml configuration file
	 */
	public void save()
	{
		// deal with backup stuff
		File nf = new File(CONF_FILE);
		// The current file is moved aside first. On success the backup is deleted; on failure it
		// is renamed back, so the previous file is restored.
		File bak = new File(CONF_FILE+".bak");
		nf.renameTo(bak);
		//save data
		try {
			Document doc = XMLUtil.buildXml();
			doc.appendChild(getConfiguration(doc));
			XMLUtil.saveXml(doc,new File(CONF_FILE));
			bak.delete();
		} catch (Exception e) {
			log.error("Failed to save global filters",e);
			File n = new File(CONF_FILE);
			File b = new File(CONF_FILE+".bak");
			b.renameTo(n);
		}
		// The stamp is refreshed even after a failed save, so this class's own write is not later
		// reported as an outside change.
		watcher.updateLastChanged();
	}
	/**
	 * check if file was changed.
	 * @param doUpdate Set to true to to perform {@link #load()} operation
	 * @return true if file was changed.
	 */
	public boolean checkForUpdate(boolean doUpdate)
    {
	    // Returns true for a changed file even when doUpdate is false, leaving the reload decision
	    // to the caller.
	    if(watcher.isFileChanged(true))
	    {
	        if(doUpdate)
	            load();
	        return true;
	    }
	    return false;
    }
	/**
	 * load {@link GlobalFilters} from xml element.
	 * @param elem
	 */
	public void setConfiguration(Element elem)
	{
		// Each FilterSet child becomes one map entry, and a duplicate id replaces the earlier set.
		// The query parse cache is filled per set as it is read.
		List eList = XMLUtil.getChildsElementsByTagName(elem,FILTER_SET_TAG);
		FilterSet set = null;
		for(int i=0;i<eList.size();i++)
		{
			Element le = (Element)eList.get(i);
			set = createFilterSet(le);
			idToMgr.put(set.id,set);
			updateFilterSetSearchQueryParseResponse(set);			
		}
	}
	/**
	 * Schedules a refresh of the cached query parse responses on the shared pool and returns at
	 * once. Under updateThreadLock the counter decides the case: at 0 it becomes 1 and the task
	 * runs straight away; at 1 it becomes 2 and the task first waits; at 2 the call returns
	 * without scheduling anything. A burst of calls therefore collapses into one immediate run and
	 * one delayed run.
	 */
	public void updateAllFilterSetSearchQueryParseResponse(final UserContext userContext)
	{	    
	    boolean shouldWait = false;
	    synchronized (updateThreadLock)
        { //that part will try to prevent many threads start updating filters at the same time (if user updates meta data for example )
	        if(numberOfUpdatingThreads>1)
                return;
	        numberOfUpdatingThreads++;
	        shouldWait = (numberOfUpdatingThreads>1);
        }
	    final UserContext finalUserContext = userContext;
	    final boolean finalShouldWait = shouldWait;
	    Configuration.generalCacheThreadPool.submit(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        updateAllFilterSetSearchQueryParseResponse0(finalUserContext,finalShouldWait);
                    } catch (Exception e)
                    {
                        log.error("Failed to update all filters search query parse response",e);
                    }
                    // The exception is caught above, so the decrement runs on every outcome; the
                    // counter is clamped at zero.
                    synchronized (updateThreadLock)
                    {                        
                        numberOfUpdatingThreads--;
                        if(numberOfUpdatingThreads<0)
                            numberOfUpdatingThreads = 0;
                    }
                }
            });	        
	}
	
	/**
	 * Synchronized on the instance, so while it runs (the sleep included) it also holds off load,
	 * the map update in putFilterSet and the per-set refresh.
	 */
	protected synchronized void updateAllFilterSetSearchQueryParseResponse0(final UserContext userContext,final boolean shouldWait)
    {	    
	    if(shouldWait)
        {
	        // The wait comes from the globalFilters.updateWaitInterval property, defaulting to
	        // 10000 ms; zero or a negative value skips the wait.
	        int waitInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("globalFilters.updateWaitInterval",10000 /* 10 seconds */ );
	        if(waitInterval>0)
            {
	            try
                {
                    // An interrupt only ends the wait early; the update still runs.
                    Thread.sleep(waitInterval); //wait before going to the update mechanism.
                } catch (InterruptedException e)
                {
                }
            }
        }
	    // A null context, or one with an empty include set, refreshes every cached set; otherwise
	    // only sets visible to the context are refreshed.
	    boolean isInContext = (userContext!=null && !userContext.isEmptyIncludeSet());
	    	    
	    // Iterates over ids already in the cache, so sets with no cached response are not retried
	    // here. Putting to an existing key does not structurally change a HashMap, so updating
	    // entries during this loop does not upset the iterator.
	    Iterator it = idToSearchQueryParseResponse.keySet().iterator();
	    String id = null;
	    FilterSet set = null;
	    while(it.hasNext())
	    {
	        id = (String)it.next();
	        set = (FilterSet)idToMgr.get(id);
	        if(set!=null)
	        {
	            if(!isInContext || (userContext!=null && userContext.isGlobalFilterVisible(set)))
	            {
	                updateFilterSetSearchQueryParseResponse(set);
	            }
	        }
	    }
    }
	
	/**
	 * Walks every collection and filter of the set, parses each QueryFilter's query and stores the
	 * response under the set id. A null response or a parse exception leaves any earlier cached
	 * entry in place; a set with a null filterMgr is ignored.
	 */
	protected synchronized void updateFilterSetSearchQueryParseResponse(FilterSet set)
	{	    
	    if(set==null || set.filterMgr==null)
	        return;
	    List filterCollections = set.filterMgr.getFilterCollections();
	    if(filterCollections!=null && filterCollections.size()>0)
	    {
	        FilterCollection fc = null;
	        for(int i=0;i<filterCollections.size();i++)
	        {
	            fc = (FilterCollection)filterCollections.get(i);
	            List filters = fc.getFilters();
	            if(filters!=null && filters.size()>0)
	            {
	                for(int j=0;j<filters.size();j++)
	                {
	                    Filter filter = (Filter)filters.get(j);
	                    if(filter instanceof QueryFilter)
	                    {
	                        QueryFilter queryFilter = (QueryFilter)filter;
	                        String searchQuery = queryFilter.getQuery();
	                        try
                            {
	                            SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null,searchQuery);
	                            if(response!=null)	                                
	                                idToSearchQueryParseResponse.put(set.id,response);
                            } catch (Exception e)
                            {
                                log.error("Failed to parse query "+searchQuery,e);
                            }
	                    }	                    
	                }
	            }
	        }
	    }
	}
	
	/**
	 * create {@link FilterSet} from xml element.
	 * @param e
	 * @return
	 */
	public FilterSet createFilterSet(Element e)
	{
		// DOM getAttribute returns an empty string for a missing attribute, so a set without a
		// version attribute gets an empty version, which getQueryFilterSet skips.
		FilterSet cusSet = new FilterSet();
		cusSet.id = e.getAttribute(ID_ATT);
		cusSet.name = e.getAttribute(NAME_ATT);
		cusSet.description = e.getAttribute(DESC_ATT);
		cusSet.type = e.getAttribute(TYPE_ATT);
		cusSet.version = e.getAttribute(VERSION_ATT);
		
		// The record mask is built first because the filter manager's setConfiguration takes it as
		// an argument.
		Element re = XMLUtil.getElementByTagName(e,"RecordMask");
		if(re!=null)
		{
			cusSet.recordMask = new RecordMask();
			cusSet.recordMask.setConfiguration(re);
		}
		// Without a FilterManager child, filterMgr stays null; createElemenet, getFilterSet and
		// getQueryFilterSet read filterMgr without a null check.
		Element ce = XMLUtil.getElementByTagName(e,"FilterManager");
		if(ce!=null)
		{
			cusSet.filterMgr = new FilterManager();
			// putFilterSet sets the same false flag, so loaded and newly added sets are configured
			// alike.
			cusSet.filterMgr.setUseGlobal(false);
			cusSet.filterMgr.setConfiguration(ce,cusSet.recordMask);
		}
		return cusSet;
	}
	/**
	 * Get configuration element
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc)
	{
		// Sets are written in HashMap value order, so their order in the file is not stable
		// between saves.
		Element e = doc.createElement(GLOBAL_FILTER);
		Collection col = idToMgr.values();
		FilterSet[] csa = (FilterSet[])col.toArray(new FilterSet[col.size()]);
		for(int i=0;i<csa.length;i++)
		{
			e.appendChild(createElemenet(doc,csa[i]));
		}
		return e;
	}
	
	/**
	 * build xml element from {@link FilterSet}
	 * @param doc
	 * @param cusSet
	 * @return
	 */
	public Element createElemenet(Document doc, FilterSet cusSet)
	{
		// Version is written only when non-empty; reading back gives an empty string either way.
		Element e = doc.createElement(FILTER_SET_TAG );
		e.setAttribute(ID_ATT,cusSet.id);
		e.setAttribute(NAME_ATT, cusSet.name);
		e.setAttribute(DESC_ATT, cusSet.description);
		e.setAttribute(TYPE_ATT,cusSet.type);
		//set version
		if(cusSet.version!=null && cusSet.version.length()>0)
			e.setAttribute(VERSION_ATT,cusSet.version);
		
		Element ce = cusSet.filterMgr.getConfiguration(doc);
		e.appendChild(ce);
		if(cusSet.recordMask!=null)
		{
			Element re = cusSet.recordMask.getConfiguration(doc);		
			e.appendChild(re);			
		}
		return e;
	}
	/**
	 * put new {@link FilterManager} into global configuration file
	 * @param name
	 * @param description
	 * @param manager
	 * @param mask
	 * @return
	 */
	public String putFilterMgr(String name, String description,FilterManager manager, RecordMask mask)
	{
		// The caller's manager is cloned, not shared, and a null clone aborts with null. The mask
		// is stored as given.
		FilterManager fm = (FilterManager)manager.clone();
		if(fm==null)
			return null;
		FilterSet cset = new FilterSet();
		// The id is the current time in milliseconds, so two sets created within the same
		// millisecond get the same id, and the second replaces the first.
		cset.id = String.valueOf(System.currentTimeMillis());
		cset.name = name;
		cset.description = description;
		cset.filterMgr = fm;
		cset.recordMask = mask;
		// Null context and application ids mean putFilterSet creates no metadata links.
		return putFilterSet(cset,null,null);
	}
	/**
	 * add/update new {@link FilterSet} to global filters store.
	 * @param set Set to update/add
	 * @param userContext User context
	 * @param applicationsIds application Ids to attach to global filter.
	 * @return
	 */
	public String putFilterSet(FilterSet set,UserContext userContext, Set applicationsIds)
	{	    
		// A null or empty id is replaced by a timestamp id, which is written back into the set so
		// the caller sees it.
		String id = set.id;
		if(id==null || id.length()==0)
		{
			id = String.valueOf(System.currentTimeMillis());
		}
		set.id = id;
		// The map write and query parse use the same monitor as load and the refresh methods.
		synchronized (this)
		{		    
			idToMgr.put(set.id,set);
			set.filterMgr.setUseGlobal(false);
			updateFilterSetSearchQueryParseResponse(set);			
		}
		// Null applicationsIds leaves existing application links untouched, while an empty set
		// removes all of them. Example: old links {a,b} and new ids {b,c}: a is removed, then add
		// is called for b and c.
		if(applicationsIds!=null)
		{
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			HashSet oldSet = metaDataMgr.getMetaDatasByXplgObject("GlobalFilter",set.id,true);						
			if(oldSet!=null)
			{
				Iterator iter = oldSet.iterator();
				while (iter.hasNext())
				{
					MetaData meta = (MetaData)iter.next();
					String oldId = meta.getId();
					if(!applicationsIds.contains(oldId))
					{
						metaDataMgr.removeXplgObjectMetaData("GlobalFilter",set.id,oldId,true);
					}
				}
			}
			
			Iterator it = applicationsIds.iterator();
			while(it.hasNext())
			{
				String appId = (String)it.next();
				metaDataMgr.addXplgObjMetaData("GlobalFilter",set.id,appId,true);				
			}			
		}
		if(userContext!=null)
		{
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			// Links the filter to the user context; id equals set.id at this point.
			mdMgr.addXplgObjMetaData("GlobalFilter",id,userContext,true,true);			
		}
		
		// Every put rewrites the whole file.
		save();
		return set.id;
	}
	/**
	 * get {@link FilterSet} for given global filter id. 
	 * @param id
	 * @return
	 */
	public FilterSet getFilterSetById(String id)
	{
		// Returns null for an unknown id.
		return (FilterSet)idToMgr.get(id);
	}
	/**
	 * check if filter fits the column schema (by column index and type)
	 * @param cols
	 * @param fl
	 * @return
	 */
	public boolean isSchemaAndIndexFit(MaskColumn[] cols, Filter fl)
	{
		// Date filters always fit, and their column index is reset to -1 on the passed filter.
		// String filters always fit. These checks come before the AbstractFilter branch, so they
		// apply even if those classes extend it. Any other AbstractFilter fits only when its index
		// lies inside cols and that column's type is among its forMaskType values; for example,
		// index 3 against three columns gives false. A filter that is not an AbstractFilter fits.
		AbstractFilter afl = null;
		if(fl instanceof DateFilter)
		{
			((DateFilter)fl).setColIndex(-1);
			return true;
		}else if(fl instanceof StringFilter)
		{
			return true;
		}else if(fl instanceof AbstractFilter)
		{
			afl = (AbstractFilter)fl;
			int colIndex = afl.getColIndex();
			if(cols.length>0 && colIndex>=0 && colIndex<cols.length)
			{
				String type = cols[colIndex].getType();
				String[] strt = afl.forMaskType();
				for(int i=0;i<strt.length;i++)
				{
					if(strt[i].equals(type))
					{
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}
	/**
	 * check if filter collection can be applied to data set with given record mask
	 * @param masterMask schema of data set
	 * @param fc filter collection to check
	 * @return
	 */
	public boolean isFilterContainable(RecordMask masterMask, FilterCollection fc)
	{
		// Null inputs give false. Every filter must pass isSchemaAndIndexFit and share at least
		// one type with the mask's column types, so an empty filter list gives true.
		if(masterMask==null || fc==null)
			return false;
		List filters = fc.getFilters();
		MaskColumn[] cols = masterMask.getMaskColumns();
		HashSet set = new HashSet();
		for(int i=0;i<cols.length;i++)
		{
			set.add(cols[i].getType());
		}
		boolean status = true;
        for (int i = 0; i < filters.size(); i++)
        {
        	Filter fl = (Filter)filters.get(i);
        	//check index..
        	if(!isSchemaAndIndexFit(cols,fl))
        		return false;
        	String[] types = fl.forMaskType();
        	boolean oneMatch = false;
        	for (int t=0;types!=null && t<types.length;t++)
        	{
        		if(set.contains(types[t]))
        		{
        			oneMatch = true;
        		}
        	}
        	status = status && oneMatch;
        }
		return status;
	}
	/**
	 * get global filters that can be applied to input record mask
	 * @param mask
	 * @param userContext User context
	 * @return
	 */
	public FilterSet[] getFilterSet(RecordMask mask, UserContext userContext)
	{
		// Works on visible sets already sorted by name and looks only at the first collection of
		// each manager. Plain sets are checked against the mask directly. Sets holding a
		// MultiFilter are held back for a second pass, because whether they fit depends on which
		// plain sets fit.
		if(idToMgr==null || idToMgr.size()==0)
			return new FilterSet[0];
		List setList = getSortedFilterList(userContext);
		ArrayList fitSetList = new ArrayList();
		ArrayList multi = new ArrayList();
		HashMap fmap = new HashMap();
		for(int i=0;i<setList.size();i++)
		{
			FilterSet fset = (FilterSet)setList.get(i);
			FilterCollection fc = ((FilterCollection)fset.filterMgr.getFilterCollections().get(0));
			if(fc.getByName("MultiFilter")!=null && fc.getByName("MultiFilter").size()>0)
			{
				multi.add(fset);
			}else if(isFilterContainable(mask,fc))
			{
				// Records the collection ids of fitting plain sets for the MultiFilter pass below.
				fmap.put(fc.getId(),fset);
				fitSetList.add(fset);
			}
		}
		for(int i=0;i<multi.size();i++)
		{
			FilterSet fset = (FilterSet)multi.get(i);
			FilterCollection fc = ((FilterCollection)fset.filterMgr.getFilterCollections().get(0));
			List l = fc.getByName("MultiFilter");
			if(l==null || l.size()==0)
				continue;
			MultiFilter mft = ((MultiFilter)l.get(0));
			List fcl = mft.getFilterCollectionList();
			boolean allIn = true;
			// A multi set fits when every referenced collection that exists belongs to a fitting
			// set; ids that resolve to no collection are ignored. Example: references [A,B] where
			// A fits and B does not means the set is excluded.
			for(int j=0;allIn && j<fcl.size();j++)
			{
				String id = (String)fcl.get(j);
				FilterCollection filter = getFilterCollectionById(id);
				if(filter!=null)
				{
					allIn = allIn && fmap.containsKey(filter.getId());
				}				
			}
			if(allIn)
			{
				fitSetList.add(fset);
			}
		}
		FilterSet[] csa = (FilterSet[])fitSetList.toArray(new FilterSet[fitSetList.size()]);
		// Sorted again because multi sets were appended after the plain ones.
		Arrays.sort(csa,compareFilterSet);
		return csa;
	}
	/**
	 * Get global filters that can be applied to record mask
	 * @param mask Input record mask
	 * @param userContext User context
	 * @return
	 */
	public FilterManager[] getFilterManager(RecordMask mask,UserContext userContext)
	{
		if(idToMgr==null || idToMgr.size()==0)
			return new FilterManager[0];
		FilterSet[] fset = getFilterSet(mask,userContext );
		if(fset==null)
			return null;
		FilterManager[] fman = new FilterManager[fset.length];
		for(int i=0;i<fset.length;i++)
			fman[i] = fset[i].filterMgr;
		return fman;
	}
	/**
	 * get list of global filters sorted alphabetically
     * @param userContext User context
	 * @return
	 */
	public List getSortedFilterList(UserContext userContext)
	{		
		// A set is kept when the context is null or marks it visible. Sorting is by lower-cased
		// name through CompareFilterSet.
		if(idToMgr==null || idToMgr.size()==0)
			return new ArrayList();
		Collection col = idToMgr.values();
		FilterSet[] csa = (FilterSet[])col.toArray(new FilterSet[col.size()]);
		List result = new ArrayList();
		FilterSet globalFilter = null;
		for(int i=0;i<csa.length;i++)
		{
		    globalFilter = csa[i];
		    if(userContext==null || userContext.isGlobalFilterVisible(globalFilter))
		    {
		        result.add(globalFilter);
		    }
		}
		if(result.size()>1)
		{
			Collections.sort(result,compareFilterSet);
		}
		return result;
	}	
	/**
	 * delete global filter with given id. 
	 * @param id Filter id
     * @param userContext User context
	 */
	public void removeFilterSet(String id, UserContext userContext)
	{		
		// An unknown id does nothing: no metadata removal and no save. The lookup itself is
		// outside the lock.
		FilterSet set = (FilterSet)idToMgr.get(id);
		if(set==null)
		{
			return;
		}
		synchronized (this)
		{
			idToMgr.remove(id);
			idToSearchQueryParseResponse.remove(id);
		}
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Removes the metadata link between this global filter and the given user context.
		mdMgr.removeXplgObjectMetaData("GlobalFilter",id,userContext,true);
		save();
	}
	/**
	 * return list of filter collections suitable for customization purpose based on record mask
	 * @param mask
	 * @return
	 */
	public List getFilterCollectionByMask(RecordMask mask)
	{
		return getFilterCollectionByMask(mask,null);
	}
	
	/**
	 * return list of filter collections suitable for customization purpose based on record mask
     * @param mask
     * @param userContext User context
	 * @return
	 */
	public List getFilterCollectionByMask(RecordMask mask, UserContext userContext)
	{
		FilterManager[] fman = getFilterManager(mask, userContext);
		ArrayList list = new ArrayList();
		// The mask's date column index, or -1 for a null mask, in which case date filters are left
		// as they are.
		int index = mask!=null?mask.getDateColumnIndex():-1;
		for(int i=0;i<fman.length;i++)
		{
			if(fman[i].getFilterCollections().size()>0)
			{
				FilterCollection fc = (FilterCollection)fman[i].getFilterCollections().get(0);
				// The rename and date index update are applied to the clone rather than to the
				// stored collection object.
				fc = (FilterCollection)fc.clone();
				fc.setName(GLOBAL_FILTER_NAME_PREFIX+fc.getName());
				if(index!=-1)
				{//update date filter to have index 
					updateDateFilter(fc,index);
				}
				list.add(fc);
			}
		}
		return list;
	}
	/**
	 * Sets the given column index on every filter the collection returns for the name DateFilter;
	 * nothing happens when there are none.
	 */
	protected void updateDateFilter(FilterCollection fc,int dateColumnIndex)
	{//update date filter to have input dateColumnIndex 
		List dateFilters = fc.getByName("DateFilter");
		if(dateFilters!=null && dateFilters.size()>0)
		{
			for(int i=0;i<dateFilters.size();i++)
			{
				DateFilter df = (DateFilter)dateFilters.get(i);
				df.setColInd(dateColumnIndex);
			}
		}
	}	
	/**
	 * get list of global filters that can be applied to searchCriteria with given input logID
     * @param logId Log identifier
     * @param userContext User context
	 * @return
	 */
	public FilterSet[] getQueryFilterSet(String logId, UserContext userContext)
	{
		// A set qualifies only if it has a version, holds no MultiFilter, and has a cached
		// response with no error message and without ignore-search. It then fits when the response
		// has an all-query, has no sources map, or its sources map contains logId. Example: a
		// sources map with only L1 and no all-query fits logId L1 but not L2.
		if(idToMgr==null || idToMgr.size()==0)
			return new FilterSet[0];
		List setList = getSortedFilterList(userContext);
		ArrayList fitSetList = new ArrayList();
		HashMap fmap = new HashMap();
		for(int i=0;i<setList.size();i++)
		{
			FilterSet fset = (FilterSet)setList.get(i);
			if(fset.version==null || fset.version.length()==0)
			    continue;
			FilterCollection fc = ((FilterCollection)fset.filterMgr.getFilterCollections().get(0));
			if(fc.getByName("MultiFilter")!=null && fc.getByName("MultiFilter").size()>0)
			{
				continue;
			}
			SearchQueryParseResponse response = (SearchQueryParseResponse)idToSearchQueryParseResponse.get(fset.id);
			if(response==null)
			    continue;
			boolean isError = (response.getErrorMessage()!=null && response.getErrorMessage().length()>0);
			if(isError || response.isIgnoreSearch())
			    continue;
			boolean isAllQuery = (response.getAllQuery()!=null && response.getAllQuery().length()>0);
			boolean isSourceToQuery = false;
			HashMap sourcesToQueries = response.getSourcesToQueries();
			boolean hasSourcesToQueries = (sourcesToQueries!=null);
			if(sourcesToQueries!=null)
			{
			    if(sourcesToQueries.containsKey(logId))
			        isSourceToQuery = true;
			}			
			if(isAllQuery || (!hasSourcesToQueries || isSourceToQuery))
			{
				fmap.put(fc.getId(),fset);
				fitSetList.add(fset);
			}
			
		}		
		FilterSet[] csa = (FilterSet[])fitSetList.toArray(new FilterSet[fitSetList.size()]);
		if(csa.length>1)
		{
			Arrays.sort(csa,compareFilterSet);
		}
		return csa;
	}
	/**
	 * Get global filters that are compatible with input log ID
     * @param logId  Log identifier
     * @param userContext User context
	 * @return
	 */
	public FilterManager[] getQueryFilterManager(String logId, UserContext userContext)
	{
		FilterSet[] fset = getQueryFilterSet(logId,userContext );
		if(fset==null)
			return null;
		FilterManager[] fman = new FilterManager[fset.length];
		for(int i=0;i<fset.length;i++)
			fman[i] = fset[i].filterMgr;
		return fman;
	}
	/**
	 * get filter collections that were created 
	 * @param logId Log ID
	 * @param mask Original log record mask
	 * @return
	 */
	public List getQueryFilterCollectionByLog(String logId, RecordMask mask)
	{
		// Passes a null context, so no visibility filtering is applied.
		return getQueryFilterCollectionByLog(logId,mask,null);
	}
	/**
	 *  get filter collections that were created 
     * @param logId Log ID
     * @param mask Original log record mask
     * @param userContext User context
	 * @return
	 */
	public List getQueryFilterCollectionByLog(String logId, RecordMask mask, UserContext userContext)
	{
		// Each matching first collection is cloned; when a mask is given, every AbstractFilter in
		// the clone is re-indexed against it, and then the prefix is added to the name.
		FilterManager[] fman = getQueryFilterManager(logId, userContext);
		ArrayList list = new ArrayList();
		for(int i=0;i<fman.length;i++)
		{
			if(fman[i].getFilterCollections().size()>0)
			{
				FilterCollection fc = (FilterCollection)fman[i].getFilterCollections().get(0);
				fc = (FilterCollection)fc.clone();
				if(mask!=null)
				{
					List filters = fc.getFilters();
					if(filters!=null && filters.size()>0)
					{
						Filter filter = null;
						for(int j=0;j<filters.size();j++)
						{
							filter = (Filter)filters.get(j);
							if(filter instanceof AbstractFilter)
							{
								((AbstractFilter)filter).setIndexing(mask);
							}
						}						
					}
				}
				fc.setName(GLOBAL_FILTER_NAME_PREFIX+fc.getName());
				list.add(fc);
			}
		}
		return list;
	}
	
	/**
	 *get filter collection by id  
	 * @param filterColId
	 * @return {@link FilterCollection} if one exist. null otherwise
	 */
	public FilterCollection getFilterCollectionById(String filterColId)
	{
		// Searches only the first collection of each set, over a copy of the values, and returns
		// the first match in HashMap order, or null.
		Collection col = idToMgr.values();
		ArrayList list = new ArrayList(col);
		for(int i=0;i<list.size();i++)
		{
			FilterSet fs = (FilterSet)list.get(i);
			if(fs==null || fs.filterMgr==null || fs.filterMgr.getFilterCollections().size()==0)
				continue; 
			FilterCollection fc = (FilterCollection)fs.filterMgr.getFilterCollections().get(0);
			if(fc.getId().equals(filterColId))
			{
				return fc;
			}
		}
		return null;
	}
	/**
	 * Comparator for {@link FilterSet} based on {@link FilterSet#name}
	 *
	 */
	public class CompareFilterSet implements Comparator
	{
		/**
		 * Case-insensitive name order; when the first set's name is null it sorts after the other.
		 */
		public int compare(Object obj1, Object obj2)
		{
			FilterSet cs1 = (FilterSet)obj1;
			FilterSet cs2 = (FilterSet)obj2;
			if(cs1.name==null)
			{
				return 1;
			}
			return cs1.name.toLowerCase().compareTo(cs2.name.toLowerCase());
		} 
	}	
	
	/**
     * Get summary information about global filter.
     * @param globalFilter
     * @param isMulti
     * @return 
     */
    public static String getGlobalFilterSummary(FilterSet globalFilter, boolean isMulti)
    {
        // For a multi set, the ids in the first collection's MultiFilter are resolved through
        // filterMgr, which at that point holds a newly created FilterManager; found names are
        // joined with ", " and ids that do not resolve are skipped. Otherwise the display strings
        // of the AbstractFilters in the first collection are joined with " AND ". For example,
        // filters x, y, z where y is not an AbstractFilter give "x AND z". With nothing found, the
        // result is an empty string.
        String summary = "";
        
        FilterManager filterMgr = null;
        
        if(isMulti)
        {
            filterMgr = globalFilter.filterMgr;
            
            if(filterMgr!=null
                    && filterMgr.getFilterCollections()!=null
                    && filterMgr.getFilterCollections().size()>0)
            {
                FilterCollection fc = (FilterCollection)filterMgr.getFilterCollections().get(0);
                filterMgr = new FilterManager();
                if(fc!=null)
                {
                    List filters = fc.getByName("MultiFilter");
                    if(filters!=null && filters.size()>0)
                    {
                        MultiFilter multiFilter = (MultiFilter)filters.get(0);
                        if(multiFilter!=null)
                        {
                            List filterCollectionIds = multiFilter.getFilterCollectionList();
                            if(filterCollectionIds!=null)
                            {
                                String filterCollectionId = null;
                                FilterCollection filterCollection = null;
                                for (int i=0;i<filterCollectionIds.size();i++)
                                {
                                    filterCollectionId = (String)filterCollectionIds.get(i);
                                    if(filterCollectionId!=null && filterCollectionId.length()>0)
                                    {                                        
                                        filterCollection = filterMgr.getFilterCollectionById(filterCollectionId);
                                        if(filterCollection!=null)
                                        {
                                            if(summary.length()>0)
                                            {
                                                summary += ", ";
                                            }
                                            summary += filterCollection.getName();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }else
        {
            filterMgr = globalFilter.filterMgr;
            
            if(filterMgr!=null)
            {
                List filterCollections = filterMgr.getFilterCollections();
                if(filterCollections!=null && filterCollections.size()>0)
                {                    
                    FilterCollection filterCollection = (FilterCollection)filterCollections.get(0);
                    List filters = filterCollection.getFilters();
                    if(filters!=null)
                    {
                        Filter filter = null;
                        for (int i=0;i<filters.size();i++)
                        {
                            filter = (Filter)filters.get(i);
                            if(filter instanceof AbstractFilter)
                            {
                                if(summary.length()>0)
                                {
                                    summary += " AND ";
                                }
                                summary += (((AbstractFilter)filter).toDisplayString());
                            }
                        }
                    }
                }
            }
        }
        return summary;
    }
}
