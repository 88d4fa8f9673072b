/*
 * Caches searchers keyed by lbmId, each held in a SearcherWrapper built by the default
 * SearcherFactory, and limits the cache by a total count of non-temporary sub-searchers.
 * getDefaultSearcherWrapper returns a cached wrapper or builds one through setDefaultSearcher,
 * which asks addWrapperToList whether the wrapper may join the cache; when the cache is full, the
 * wrapper at index 0 of the sorted list is evicted. A wrapper that leaves the cache while still in
 * use goes into staleSearchers, and closeUnusedSearcher closes it once its usages count is zero.
 * updateSearchers starts one background pass that checks the index information of every cached
 * wrapper, closing those marked for deletion and refreshing those whose lastIndexed has advanced.
 * The searchers map, searchersList and totalNumberOfSubSearchers are shared state, and most map
 * reads and removals happen while holding a lock on the searchers map itself.
 */
package zalmerio.eye.data.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapterInfo;
import zalmerio.eye.data.index.adapters.SearcherFactory;
import zalmerio.eye.data.index.adapters.ZalmerioSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherFactory;
import zalmerio.eye.util.Configurator;

/**
 * Manages the list of searchers and updates them when new entries are indexed,
 * replaced or deleted.
 *
 */
public class SearchManager implements XmlCofingFile {

	public static final String SEARCH_MANAGER_TAG = "SearchManager";
	/**
	 * Key under which the static block registers DefaultSearcherFactory; getDefaultSearcherFactory
	 * looks up this id.
	 */
	public static final String DEFAULT_SEARCH_ADAPTER = "DefaultSearchAdapter";

	static Logger log = Logger.getLogger(SearchManager.class);

	/**
	 * Filled by setConfiguration; read by getAdapterById.
	 */
	protected HashMap idToSearchAdapterInfo = new HashMap();
	/**
	 * Maps lbmId to its cached SearcherWrapper; the map object also serves as the lock for its own
	 * reads and removals.
	 */
	protected HashMap searchers = new HashMap();

	/**
	 * Holds the same cached wrappers as searchers. Once the cap is reached it is sorted by
	 * SEARCHER_WRAPPER_COMP, so index 0 is the eviction candidate.
	 */
	protected List searchersList = new ArrayList();
	/**
	 * Wrappers taken out of the cache while still in use; closeUnusedSearcher closes them and
	 * drops them from this set once usages is zero.
	 */
	protected HashSet staleSearchers = new HashSet();
	/**
	 * Guards updatingSearchers so that only one SearchersUpdater runs at a time.
	 */
	protected Object updateSearcherLock = new Object();
	protected boolean updatingSearchers = false;
	/**
	 * Running sum of getNumOfNonTempSubSearchers over searchersList, kept by the add and remove
	 * helpers; wrappers reporting -1 add nothing.
	 */
	protected int totalNumberOfSubSearchers = 0;

	/**
	 * Cache capacity measured in sub-searchers, not wrappers; the constructor may lower it.
	 */
	protected int maxNumberOfCachedSearchers = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"maxNumberOfCachedSearchers", 300);

	/**
	 * With the default of 0, agent mode turns the cache off, because isUseSearchersCache requires
	 * a value above 0.
	 */
	protected int maxNumberOfCachedSearchersAgentMode = Configuration
			.getInstance().getPropertiesManager().getPropertyAsInt(
					"maxNumberOfCachedSearchersAgentMode", 0);

	
	/**
	 * Divides the open-file limit to cap the cache; for example, 1024 open files / 20 gives 51,
	 * which replaces the default of 300.
	 */
	protected int maxNumberOfCachedSearchersDividor = Configuration
			.getInstance().getPropertiesManager().getPropertyAsInt(
					"maxNumberOfCachedSearchersDividor", 20);

	protected int numberOfOpenFiles = Configuration.getInstance().getNumberOfOpenFiles();

	/**
	 * Maps a factory id to a class name; the static block registers only the default adapter.
	 */
	protected final static HashMap searcherFactories = new HashMap();
	static {
		searcherFactories.put(DEFAULT_SEARCH_ADAPTER, DefaultSearcherFactory.class.getName());
	}

	/**
	 * Calls Configurator.createInstance on every call and returns null when the id is unknown or
	 * maps to an empty class name.
	 */
	public static SearcherFactory getSearcherFactory(String id) {
		SearcherFactory searcherFactory = null;
		String clsName = (String) searcherFactories.get(id);
		if (clsName != null && clsName.length() > 0) {
			searcherFactory = (SearcherFactory) Configurator
					.createInstance(clsName);
		}
		return searcherFactory;
	}

	public static SearcherFactory getDefaultSearcherFactory() {
		return getSearcherFactory(DEFAULT_SEARCH_ADAPTER);
	}

	public SearchManager() {
		// The agent-mode value is applied first, so the open-file clamp below can only lower it
		// further.
		if (Configuration.getInstance().isAgentMode()) {
			maxNumberOfCachedSearchers = maxNumberOfCachedSearchersAgentMode;
		}

		// setup maximum number of cached searchers (limited by the
		// number of open files).
		if (numberOfOpenFiles > 0 && maxNumberOfCachedSearchersDividor > 0) {
			int maxNumber = numberOfOpenFiles / maxNumberOfCachedSearchersDividor;
			// A quotient of 0 (fewer open files than the divisor, e.g. 19 / 20) sets the cap to 0
			// and turns caching off.
			if (maxNumber < maxNumberOfCachedSearchers) {
				maxNumberOfCachedSearchers = maxNumber;
			}
		}
	}

	public void init() {
	}

	/**
	 * Returns no element, so this configuration is never written back.
	 */
	public Element getConfiguration(Document doc) {
		return null;
	}

	/**
	 * A null element leaves the adapter map unchanged.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		NodeList nodes = elem.getElementsByTagName("SearchAdapter");
		Element el = null;
		SearchAdapterInfo searchAdapterInfo = null;
		// create a search adapter info for each search adapter
		for (int i = 0; i < nodes.getLength(); i++) {
			el = (Element) nodes.item(i);
			searchAdapterInfo = new SearchAdapterInfo();
			searchAdapterInfo.setConfiguration(el);
			// When two SearchAdapter elements share an id, the later one replaces the earlier
			// entry.
			idToSearchAdapterInfo.put(searchAdapterInfo.getId(),
					searchAdapterInfo);
		}
	}

	/**
	 * Each call creates a new adapter from its stored info and calls init on it; a null id returns
	 * null.
	 */
	public SearchAdapter getAdapterById(String id) {
		SearchAdapter searchAdapter = null;
		if (id != null) {
			SearchAdapterInfo adapterInfo = (SearchAdapterInfo) idToSearchAdapterInfo
					.get(id);
			searchAdapter = adapterInfo.createSearchAdapter();
			if (searchAdapter != null) {
				searchAdapter.init();
			}
		}
		return searchAdapter;
	}

	protected SearcherWrapper setDefaultSearcher(String lbmId) {
		return setDefaultSearcher(lbmId, true);
	}

	protected SearcherWrapper setDefaultSearcher(String lbmId, boolean init) {
		return setDefaultSearcher(lbmId, init, null);
	}

	protected SearcherWrapper setDefaultSearcher(String lbmId, boolean init,
			IndexInformation indexInformation) {
		return setDefaultSearcher(lbmId, init, indexInformation, false);
	}

	/**
	 * Builds a wrapper only when no live one is cached for lbmId; otherwise it returns the cached
	 * wrapper unchanged. In agent mode it returns null, so callers get no searcher.
	 */
	protected SearcherWrapper setDefaultSearcher(String lbmId, boolean init,
			IndexInformation indexInformation, boolean useSearcher) {

		if (Configuration.getInstance().isAgentMode()) {
			return null;
		}

		SearcherWrapper wrapper = null;
		synchronized (searchers) {
			wrapper = (SearcherWrapper) searchers.get(lbmId);
		}

		if (wrapper == null || wrapper.removed) {
			SearcherFactory searcherFactory = getDefaultSearcherFactory();
			ZalmerioSearcher zalmerioSearcher = searcherFactory
					.createSearcher(lbmId);
			if (zalmerioSearcher != null) {
				Object searcher = zalmerioSearcher.getSearcher();
				int numOfSubSearchers = zalmerioSearcher
						.getNumberOfSubSearchers();
				int numOfTemporary = zalmerioSearcher
				.getNumOfTemporary();

				// When no index information is supplied, the query asks only for the last-indexed
				// and created values, and search-engine validation is skipped.
				if (searcher != null) {
					if (indexInformation == null) {
						IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
						indexInfoQuery.disableAll();
						indexInfoQuery.setIncludeLastIndexed(true);
						indexInfoQuery.setIncludeCreatedIndexed(true);
						indexInfoQuery.setForceSearchEngineValidation(false);
						indexInformation = searcherFactory.getIndexInformation(
							lbmId, indexInfoQuery);
					}

					// Uses -1 when no index information is available, so any positive lastIndexed
					// later reported will trigger a refresh.
					long lastIndexed = indexInformation != null ? indexInformation
							.getLastIndexed()
							: -1;

					long createdIndexed = indexInformation != null ? indexInformation
							.getCreatedIndexed()
							: -1;

					wrapper = new SearcherWrapper(lbmId, searcher, lastIndexed,
							createdIndexed, numOfSubSearchers, numOfTemporary);

					// Initialises the searcher before it is placed in the shared map.
					searcherFactory.initSearcher(wrapper);
					// Placing the wrapper in searchers happens only when the list accepts it.
					// Otherwise it is marked not cached, and it is closed once no longer used.
					if (isUseSearchersCache()) {
						// Looks again under the lock because another thread may have cached a
						// wrapper for this lbmId since the first look-up; if one exists, the
						// searcher just opened is closed and the existing wrapper is returned.
						synchronized (searchers) {
							SearcherWrapper tmpWrapper = (SearcherWrapper) searchers
									.get(lbmId);
							if (tmpWrapper == null) {
								boolean addWrapper = addWrapperToList(wrapper);
								if (addWrapper) {
									wrapper.cached = true;
									searchers.put(lbmId, wrapper);
								} else {
									// A wrapper the list rejects is still returned to the caller;
									// closeUnusedSearcher closes it when it is unused and not
									// cached.
									wrapper.cached = false;
								}
							} else {
								searcherFactory.closeSearcher(lbmId, searcher);
								wrapper = tmpWrapper;
							}
						}
					}

					// Only callers passing useSearcher register a use here;
					// getDefaultSearcherWrapper passes true unless readOnly is set.
					if (wrapper != null && useSearcher) {
						wrapper.useSearcher();
					}
				}
			}
		}
		return wrapper;
	}

	/**
	 * Decides whether a wrapper may join the cache and may evict one entry to make room.
	 * setDefaultSearcher calls it under the searchers lock.
	 */
	protected boolean addWrapperToList(SearcherWrapper wrapper) {
		if (maxNumberOfCachedSearchers <= 0) {
			return false;
		}

		// Below the cap, the wrapper is accepted even if its count pushes the total past the cap.
		// For example, with a cap of 51 and a total of 48, adding 5 sub-searchers gives 53 and is
		// accepted.
		if (totalNumberOfSubSearchers < maxNumberOfCachedSearchers) {
			addWrapperToSearchersList(wrapper);
			// Sorts once the cap is reached so that later calls can treat index 0 as the entry to
			// evict.
			if (totalNumberOfSubSearchers >= maxNumberOfCachedSearchers) {
				Collections.sort(searchersList,
						SearcherWrapper.SEARCHER_WRAPPER_COMP);
			}
			return true;
		} else {
			if (searchersList.size() == 0) {
				return false;
			} 
			SearcherWrapper firstWrapper = ((SearcherWrapper) searchersList
					.get(0));
			// At or over the cap, a newcomer is accepted only if it has more documents than the
			// current first entry.
			if (wrapper.getTotalNumberOfDocs() <= firstWrapper
					.getTotalNumberOfDocs()) {
				return false;
			}
			addWrapperToSearchersList(wrapper);
			Collections.sort(searchersList,
					SearcherWrapper.SEARCHER_WRAPPER_COMP);
			// Evicts at most one entry per call, so the total can stay above the cap after this
			// step.
			if (totalNumberOfSubSearchers > maxNumberOfCachedSearchers
					&& searchersList.size() > 0) {
				SearcherWrapper w = removeWrapperFromSearchersList(0);
				// When the newcomer itself sorts to index 0, it is the one taken out, its count is
				// subtracted again, and it is refused.
				if (wrapper == w) {
					return false;
				}
				// The evicted wrapper may still be in use, so it is marked stale and closed only
				// once its usages count is zero.
				removeSearcherWrapper(w.lbmId);
				addStaleWrapper(w);
				closeUnusedSearcher(w);
				return true;
			} else {
				return true;
			}
		}
	}

	/**
	 * Removes the wrapper from the map and the list but does not close its searcher.
	 */
	public SearcherWrapper removeSearcherWrapper(String lbmId) {
		SearcherWrapper wrapper;
		synchronized (searchers) {
			wrapper = (SearcherWrapper) searchers.remove(lbmId);
			if (wrapper != null) {
				removeWrapperFromSearchersList(wrapper);
			}
		}
		return wrapper;
	}

	/**
	 * Removes the entry only when it is still this exact wrapper, so a replacement cached under
	 * the same lbmId in the meantime is kept; otherwise it returns null.
	 */
	protected SearcherWrapper removeSearcherWrapper(String lbmId,
			SearcherWrapper wrapper) {
		synchronized (searchers) {
			SearcherWrapper currWrapper = (SearcherWrapper) searchers
					.get(lbmId);
			if (currWrapper == wrapper) {
				SearcherWrapper w = (SearcherWrapper) searchers.remove(lbmId);
				if (w != null) {
					removeWrapperFromSearchersList(w);
				}
				return w;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the raw searcher object, or null when no wrapper could be obtained (for example, in
	 * agent mode).
	 */
	public Object getDefaultSearcher(String lbmId) {
		SearcherWrapper wrapper = getDefaultSearcherWrapper(lbmId);
		if (wrapper == null) {
			return null;
		}
		return wrapper.searcher;
	}

	public SearcherWrapper getDefaultSearcherWrapper(String lbmId) {
		return getDefaultSearcherWrapper(lbmId, false);
	}

	/**
	 * readOnly skips registering a use, both for a cached wrapper and for one built here.
	 */
	public SearcherWrapper getDefaultSearcherWrapper(String lbmId,
			boolean readOnly) {
		SearcherWrapper wrapper = null;
		synchronized (searchers) {
			wrapper = getWrapper(lbmId);
			if (wrapper != null && !readOnly) {
				wrapper.useSearcher();
			}
		}
		if (wrapper == null) {
			wrapper = setDefaultSearcher(lbmId, true, null, !readOnly);
		}
		return wrapper;
	}

	/**
	 * Returns false only when the cached wrapper is in use. Otherwise it closes the searcher,
	 * marks the wrapper removed and drops it from the cache, and it also returns true when nothing
	 * is cached.
	 */
	public boolean releaseDefaultSearcherWrapper(String lbmId) {
		SearcherWrapper wrapper = getWrapper(lbmId);
		if (wrapper != null) {
			if (wrapper.usages != 0) {
				return false;
			}
			// usages is checked again under the wrapper lock because it may have changed after the
			// unlocked check.
			synchronized (wrapper) {
				if (wrapper.usages == 0 && !wrapper.removed) {
					SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
					defaultSearcherFactory.closeSearcher(lbmId,
							wrapper.searcher);
					wrapper.removed = true;
				}
			}
			removeSearcherWrapper(lbmId, wrapper);
			wrapper = null;
		}
		return true;
	}

	/**
	 * Releases one use and then lets closeUnusedSearcher decide whether the searcher must close
	 * now.
	 */
	public boolean releaseDefaultSearcherWrapper(SearcherWrapper wrapper) {
		if (wrapper != null) {
			wrapper.releaseSearcher();
			closeUnusedSearcher(wrapper);
		}
		return true;
	}

	public boolean closeSearcherWrapper(SearcherWrapper wrapper) {
		return closeUnusedSearcher(wrapper);
	}

	/**
	 * Handles three cases for an unused wrapper. A stale wrapper is fully closed and forgotten, a
	 * wrapper with temporary sub-searchers closes only those, and an uncached wrapper has its
	 * searcher closed. A wrapper in use is left alone, and the method always returns true.
	 */
	protected boolean closeUnusedSearcher(SearcherWrapper wrapper) {
		if (wrapper == null) {
			return true;
		}
		
		boolean isStale = isStale(wrapper); 
		// The removed flag, checked under the wrapper lock, keeps a stale searcher from being
		// closed twice.
		if (wrapper.usages == 0 && isStale) { 
			synchronized (wrapper) {
				if (wrapper != null && !wrapper.removed) {
					SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
					defaultSearcherFactory.closeSearcher(wrapper.lbmId,
							wrapper.searcher);
					wrapper.removed = true;
				}
			}
			removeStaleWrapper(wrapper);
			wrapper = null;
		} else if (wrapper.usages == 0 && wrapper.getNumOfTemporary() > 0) {
			// Only the temporary sub-searchers are closed here; the wrapper and its main searcher
			// stay in place.
			synchronized (wrapper) {
				if (wrapper.usages == 0) {
					wrapper.closeTemporarySearchers();
				}
			}
		} else if (!wrapper.cached && wrapper.usages == 0) {
			// This branch closes the searcher but does not set removed.
			synchronized (wrapper) {
				if (wrapper.usages == 0) {
					SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
					defaultSearcherFactory.closeSearcher(wrapper.lbmId,
							wrapper.searcher);
				}
			}
		}
		return true;
	}

	/**
	 * Takes a wrapper out of service. An unused wrapper is closed at once; one in use is removed
	 * from the cache, marked stale, and closed by whichever release brings usages to zero.
	 */
	protected boolean closeSearcher(SearcherWrapper wrapper) {
		if (wrapper == null) {
			return true;
		}
		String lbmId = wrapper.lbmId;

		if (wrapper.usages == 0) {
			synchronized (wrapper) {
				if (wrapper.usages == 0 && !wrapper.removed) {
					SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
					defaultSearcherFactory.closeSearcher(lbmId,
							wrapper.searcher);
					wrapper.removed = true;
				}
			}
			removeSearcherWrapper(lbmId, wrapper);
		} else {
			removeSearcherWrapper(lbmId);
			addStaleWrapper(wrapper);
			closeUnusedSearcher(wrapper);
		}
		return true;
	}

	/**
	 * Checked without the staleSearchers lock, unlike the add and remove methods below.
	 */
	protected boolean isStale(SearcherWrapper wrapper) {
		return staleSearchers.contains(wrapper);
	}

	/**
	 * Hides wrappers whose removed flag is set, so callers build a new one instead.
	 */
	protected SearcherWrapper getWrapper(String lbmId) {
		SearcherWrapper wrapper = null;
		synchronized (searchers) {
			wrapper = (SearcherWrapper) searchers.get(lbmId);
			if (wrapper != null && wrapper.removed) {
				return null;
			}
			return wrapper;
		}
	}

	public void addStaleWrapper(SearcherWrapper wrapper) {
		synchronized (staleSearchers) {
			staleSearchers.add(wrapper);
		}
	}

	public void removeStaleWrapper(SearcherWrapper wrapper) {
		synchronized (staleSearchers) {
			staleSearchers.remove(wrapper);
		}
	}

	
	/**
	 * Calls initSearcher on the wrapper for each id, whether it was already cached or was built
	 * just now.
	 */
	public void updateDefaultSearchers(String[] lbmIds) {
		SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
		for (int i = 0; i < lbmIds.length; i++) {
			SearcherWrapper wrapper = setDefaultSearcher(lbmIds[i], false);
			if (wrapper != null) {
				defaultSearcherFactory.initSearcher(wrapper);
			}
		}
	}

	/**
	 * When nothing is cached, this builds a wrapper only to warm the cache, and closes it at once
	 * if the cache did not accept it.
	 */
	public void updateDefaultSearcher(String lbmId) {
		SearcherWrapper wrapper = getWrapper(lbmId);
		if (wrapper == null) {
			SearcherWrapper tmp = setDefaultSearcher(lbmId);
			if (tmp != null && !tmp.cached) {
				SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
				defaultSearcherFactory.closeSearcher(lbmId, tmp.searcher);
			}
			return;
		}
		try {
			updateDefaultSearcher(wrapper);
		} catch (Exception e) {
			log.error("Failed to update default searcher of log " + lbmId
					+ ", removing wrapper", e);
			// A wrapper still in use is marked stale so that its last release closes it.
			if (wrapper.usages > 0) {
				addStaleWrapper(wrapper);
			}
			SearcherWrapper w;
			// Done under the searchers lock, like the other removals.
			synchronized (searchers) {
				w = (SearcherWrapper) searchers.remove(lbmId);
				if (w != null) {
					removeWrapperFromSearchersList(w);
				}
			}
		}
	}

	protected void updateDefaultSearcher(SearcherWrapper wrapper)
			throws Exception {
		if (wrapper == null) {
			return;
		}
		SearcherWrapper w;
		String lbmId = wrapper.lbmId;
		SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();

		// Index information is fetched before taking the searchers lock, so the query does not
		// block other threads.
		int usages = wrapper.usages;
		IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
		indexInfoQuery.disableAll();
		indexInfoQuery.setIncludeCreatedIndexed(true);
		indexInfoQuery.setIncludeLastIndexed(true);
		indexInfoQuery.setForceSearchEngineValidation(false);
		IndexInformation indexInfo = defaultSearcherFactory
				.getIndexInformation(lbmId, indexInfoQuery);

		synchronized (searchers) {
			// usages is read again under the lock because uses may have started or ended during
			// the query.
			usages = wrapper.usages;

			// Refreshes only when the index has advanced. For example, a wrapper at 1000 is
			// refreshed when the index reports 1200, and left as is when it reports 1000.
			if (indexInfo != null
					&& indexInfo.getLastIndexed() > wrapper.getLastIndexed()) {
				// A wrapper in use cannot swap its searcher, so it is retired as stale and a
				// replacement is built from the information already fetched.
				if (usages > 0) {
					addStaleWrapper(wrapper);
					w = (SearcherWrapper) searchers.remove(lbmId);
					if (w != null) {
						removeWrapperFromSearchersList(w);
					}
					SearcherWrapper tmp = setDefaultSearcher(lbmId, true,
							indexInfo);
					if (tmp != null && !tmp.cached) {
						defaultSearcherFactory.closeSearcher(lbmId, tmp.searcher);
					}
				} else {
					// An unused wrapper is reopened in place, keeping its cache entry and its
					// position in the list.
					defaultSearcherFactory.closeSearcher(lbmId, wrapper.searcher);
					ZalmerioSearcher searcher = defaultSearcherFactory.createSearcher(lbmId);
					if (searcher == null) { 
						// The old searcher is already closed at this point; the callers catch this
						// exception and drop the wrapper.
						throw new Exception("Searcher is null for log " + lbmId);
					}
					long createdIndex = indexInfo != null ? indexInfo
							.getCreatedIndexed() : -1;
					long lastIndexed = indexInfo != null ? indexInfo
							.getLastIndexed() : -1;
					wrapper.searcher = searcher.getSearcher();
					wrapper.lastIndexed = lastIndexed;
					// createdIndex keeps its previous value when the index does not report one.
					if (createdIndex != -1) {
						wrapper.createdIndex = createdIndex;
					}
				}
			}
		}
	}

	/**
	 * A count of -1 is treated as unknown and left out of the total.
	 */
	protected void addWrapperToSearchersList(SearcherWrapper w) {
		if (w != null) {
			searchersList.add(w);
			if (w.getNumOfNonTempSubSearchers() != -1){
				totalNumberOfSubSearchers += w.getNumOfNonTempSubSearchers();
			}
		}
	}

	/**
	 * Subtracts only when the list actually held the wrapper, so removing it twice does not lower
	 * the total twice.
	 */
	protected void removeWrapperFromSearchersList(SearcherWrapper w) {
		if (w != null && searchersList.remove(w)) {
			if (w.getNumOfNonTempSubSearchers() != -1){
				totalNumberOfSubSearchers -= w.getNumOfNonTempSubSearchers();
			}
		}
	}

	/**
	 * Removes by position; an index outside the list throws the usual List exception.
	 */
	protected SearcherWrapper removeWrapperFromSearchersList(int index) {
		SearcherWrapper w = (SearcherWrapper) searchersList.remove(index);
		if (w != null) {
			if (w.getNumOfNonTempSubSearchers() != -1){
				totalNumberOfSubSearchers -= w.getNumOfNonTempSubSearchers();
			}
		}
		return w;
	}

	/**
	 * Starts at most one updater; calls made while a pass is running return without starting
	 * another.
	 */
	protected void updateSearchers() {
		synchronized (updateSearcherLock) {
			if (!updatingSearchers) {
				updatingSearchers = true;
				SearchersUpdater updaterThread = new SearchersUpdater();
				updaterThread.start();
			}
		}
	}

	protected void updateSearchers0() {
		HashSet wrappersToRemove = new HashSet();
		HashSet set = null;
		synchronized (searchers) {
			// Copies the cached wrappers under the lock, then queries each index without holding
			// it.
			set = new HashSet(searchers.values());
		}

		HashSet tmp = new HashSet();
		Iterator it = set.iterator();
		SearcherFactory defaultSearcherFactory = getDefaultSearcherFactory();
		SearcherWrapper wrapper;
		IndexInformationQuery indexInfoQuery = new IndexInformationQuery();
		indexInfoQuery.disableAll();
		indexInfoQuery.setIncludeMarkedForDeletion(true);
		indexInfoQuery.setIncludeLastIndexed(true);
		indexInfoQuery.setForceSearchEngineValidation(false);
		
		while (it.hasNext()) {
			wrapper = (SearcherWrapper) it.next();
			String lbmId = wrapper.lbmId;
			if (lbmId != null) {
				IndexInformation indexInfo = defaultSearcherFactory
						.getIndexInformation(lbmId, indexInfoQuery);
				if (indexInfo != null) {
					// A wrapper marked for deletion is closed and is not refreshed.
					if (indexInfo.isMarkedForDeletion()) {
						wrappersToRemove.add(wrapper);
						continue;
					}
					if (indexInfo.getLastIndexed() > wrapper.getLastIndexed()) {
						tmp.add(wrapper);
					}
				}
			}
		}
		// Deletions are handled before refreshes; the set is cleared afterwards so it can collect
		// refresh failures.
		if(!wrappersToRemove.isEmpty()) {
			it = wrappersToRemove.iterator();
			while (it.hasNext()) {
				wrapper = (SearcherWrapper) it.next();
				closeSearcher(wrapper);
			}
			wrappersToRemove.clear();
		}
		
		it = tmp.iterator();
		while (it.hasNext()) {
			wrapper = (SearcherWrapper) it.next();
			try {
				updateDefaultSearcher(wrapper);
			} catch (Exception e) {
				log.error("Failed to update default searcher of log "
						+ wrapper.lbmId + ", removing wrapper", e);
				wrappersToRemove.add(wrapper);
			}
		}

		// Wrappers whose refresh threw are taken out of service through closeSearcher.
		if(!wrappersToRemove.isEmpty()) {
			it = wrappersToRemove.iterator();
			while (it.hasNext()) {
				wrapper = (SearcherWrapper) it.next();
				closeSearcher(wrapper);
			}
		}
	}

	class SearchersUpdater extends Thread {

		public void run() {
			try {
				updateSearchers0();
			} finally {
				// The flag is reset even if the pass throws, so a later updateSearchers call can
				// start a new pass.
				updatingSearchers = false;
			}
		}

	}

	/**
	 * Initialises a wrapper and offers it to the cache on a separate thread.
	 */
	class SearcherThread extends Thread {
		SearcherFactory factory;
		SearcherWrapper wrapper;

		public SearcherThread(SearcherFactory factory, SearcherWrapper wrapper) {
			this.factory = factory;
			this.wrapper = wrapper;
		}

		public void run() {
			if (factory == null || wrapper == null) {
				return;
			}
			factory.initSearcher(wrapper);
			if (isUseSearchersCache()) {
				boolean addWrapper = addWrapperToList(wrapper);
				if (addWrapper) {
					// An accepted wrapper is put into searchers, replacing any entry for the same
					// lbmId; this path neither sets the cached flag nor takes the searchers lock.
					searchers.put(wrapper.lbmId, wrapper);
				}
			}
		}
	}

	/**
	 * Caching is off when the cap is 0 or less, which happens by default in agent mode or after
	 * the open-file clamp rounds the cap down to 0.
	 */
	public boolean isUseSearchersCache() {
		return maxNumberOfCachedSearchers > 0;
	}

	public int getTotalNumberOfSubSearchers() {
		return totalNumberOfSubSearchers;
	}

	/**
	 * Overwrites the running total that addWrapperToList compares against the cap.
	 */
	public void setTotalNumberOfSubSearchers(int totalNumberOfSubSearchers) {
		this.totalNumberOfSubSearchers = totalNumberOfSubSearchers;
	}
}
