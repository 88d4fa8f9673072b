/*
 * Converts flat search result rows into complex-event objects that carry their metadata,
 * enrichments and a loader for their member events. transform reads the cep.* columns through a
 * column map that it builds once per instance. It fills a new SearchDataModelComplexEvent,
 * restores persisted meta info from JSON, attaches enrichment values and picks an event loader
 * from the stored events reference. The getData overloads are the only path by which row values
 * are read, and both rely on columnsMap having been built by transform. For "segment:" references,
 * a repository wrapper is built from the attached dataResult and cached in routinesLoader for
 * later rows.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsUtil;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AbstractSearchEventDataLoader;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SearchEventTransactionNodesLoader;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.common.DefaultSearchDataEventTransformer;
import zalmerio.eye.search.data.impl.common.SearchEventDataLoader;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchDataComplexEventTransformer extends DefaultSearchDataEventTransformer {

	private static final long serialVersionUID = 3694571464430974254L;

	/**
	 * Column definitions; if still null on the first transform call, they are parsed from the
	 * savedSearch.agg.trix.transformer.columnNames property.
	 */
	protected SearchDataMetaColumnInfo columns[] = null;
	protected SearchDataMetaQuery logMetaQuery = null;
	/**
	 * Built only on the first transform call that finds resultMeta set and the event not yet
	 * transformed, and never rebuilt, so a later setColumns does not change what getData finds.
	 * Keys are each column's meta query column name.
	 */
	protected Map<String, SearchDataMetaColumnInfo> columnsMap = null;
	/**
	 * Caches loaders by name; getComplexEventRepository stores its lazy repository loader here
	 * under "XPLG_DEFAULT_REPOSITORY", so the repository is resolved once per transformer.
	 */
	protected Map<String, SearchEventDataLoader> routinesLoader = new HashMap<String, SearchEventDataLoader>();
	protected LogInfoBasedEnrichment lazyBaseEnrichment = new LogInfoBasedEnrichment();
	/**
	 * Transient, so it is null after deserialization until set again; while it is null,
	 * getComplexEventRepository returns null and "segment:" references get no repository.
	 */
	protected transient SearchDataResult dataResult = null;

	public SearchDataComplexEventTransformer() {

	}

	public SearchDataComplexEventTransformer(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
	}

	@Override
	public SearchDataModelEvent transform(SearchDataModelEvent event) {
		// Without a result meta there is nothing to attach, so the row passes through untouched.
		if (resultMeta == null) {
			return event;
		}

		// An event that already carries the result meta was transformed before; returning it
		// avoids wrapping a complex event a second time.
		if (event.getMeta() == resultMeta) {
			return event;
		}

		SearchDataModelComplexEvent complexEvent = new SearchDataModelComplexEvent();
		complexEvent.setMeta(resultMeta);

		if (columnsMap == null) {
			columnsMap = new HashMap<String, SearchDataMetaColumnInfo>();
			if (columns == null) {
				String complexColumns = Configuration
						.getInstance()
						.getPropertiesManager()
						.getProperty(
								"savedSearch.agg.trix.transformer.columnNames",
								"cep.id as id,cep.time as Date in date format,cep.starttime as Start Time in date format,cep.endtime as End Time in date format,cep.time as Duration in time format,cep.key as Key,cep.eventscount as Events Count,cep.name as Name,cep.type as Type,cep.groups as Groups,cep.logIds as Logs,cep.hosts as Hosts,cep.eventsRef as eventsRef");

				try {
					String[] names = ZalmerioUtil.splitNotInEquals(complexColumns, ',', true, false);
					columns = new SearchDataMetaColumnInfo[names.length];
					for (int i = 0; i < names.length; i++) {
						SearchComputationColumnInfo info = new SearchComputationColumnInfo();
						info.parseColumnInfo(names[i], null, null);
						info.getMetaQuery();
						columns[i] = info.createSearchMetaColumn();

					}
				} catch (Exception e) {
					// A malformed property leaves an empty column array, so columnsMap stays empty
					// and each later row is returned unchanged instead of failing on every call.
					log.error("Failed to parse columns " + complexColumns, e);
					columns = new SearchDataMetaColumnInfo[0];
				}
			}

			if (columns != null) {
				for (SearchDataMetaColumnInfo column : columns) {
					SearchDataMetaQuery metaQuery = column.getMetaQuery();
					String name = metaQuery.getColumnName();

					// The stored entry keeps only the column's display name and is typed as a
					// plain string with no format, whatever type or format the parsed column had.
					SearchDataMetaColumnInfo columnInfo = new SearchDataMetaColumnInfo();
					columnInfo.setColumnName(column.getColumnName());
					columnInfo.setColumnType("string");
					columnInfo.setColumnFormat(null);

					columnsMap.put(name, columnInfo);
				}
			}

		}

		// With an empty map no cep.* value can be read, so the original row is returned rather
		// than an empty complex event.
		if (MapUtils.isNotEmpty(columnsMap)) {
			// Passing null as the default selects the String overload of getData; the numeric
			// defaults below select the long overload.
			complexEvent.setNodeId(getData(event, "cep.id", null));
			complexEvent.setKey(getData(event, "cep.key", ""));
			// Missing or unparseable times keep the values a fresh SearchDataModelComplexEvent
			// starts with.
			complexEvent.setStartTime(getData(event, "cep.starttime", complexEvent.getStartTime()));
			complexEvent.setEndTime(getData(event, "cep.endtime", complexEvent.getEndTime()));
			// The long result is narrowed by an int cast, so a count above Integer.MAX_VALUE
			// wraps.
			complexEvent.setEventsCount((int) getData(event, "cep.eventscount", complexEvent.getEventsCount()));
			complexEvent.setState((int) getData(event, "cep.statekey", complexEvent.getState()));

			// Must run before the enrichment steps: it may replace the whole complexInfo with the
			// persisted one, which would discard extra meta attached earlier. updateMetaExt also
			// skips keys that the persisted info already holds.
			updateComplexInfo(complexEvent, event);

			updateMetaExt(complexEvent, event, "cep.logids", "logids");
			updateMetaExt(complexEvent, event, "cep.groups", "groups");

			// Only complexEvent and the enrichment key are handed to the lazy enrichment, so these
			// steps run after the event's fields and info are filled in.
			updateLazyMetaExt(complexEvent, event, "cep.hosts", "hosts");
			updateLazyMetaExt(complexEvent, event, "cep.log", "log");
			updateLazyMetaExt(complexEvent, event, "cep.apptags", "apptags");

			complexEvent.setNodesNamesMap(new HashMap<>());
			// May be null when the row has no events reference or its form is not recognised.
			complexEvent.setDataLoader(getRoutinesLoader(complexEvent, event));
			event = complexEvent;
			
		}
		return event;
	}

	protected void updateMetaExt(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event, String key, String enrichKey) {
		// Example: each part of "h1,h2" is wrapped with the event's time and merged into
		// valueToWrapper. If a single wrapper results it is stored by itself; otherwise the
		// wrappers are stored as one serializable collection.
		String data = getData(event, key, null);
		if (StringUtils.isNotEmpty(data)){
			Object enrichmentValues = complexEvent.getComplexInfo().getExtraMeta().get(enrichKey);
			// A value restored from the persisted extra info wins over the row column.
			if (enrichmentValues != null){
				return; //already attached!
				
			}
			String values [] = data.split(",");
			Map<String, EnrichmentAbstractValueWrapper<String> > valueToWrapper = new HashMap<String, EnrichmentAbstractValueWrapper<String> >();	
			for (String value : values){
				if (value != null){
					ComplexEventEnrichmentsUtil.updateWithOneWrapper(new EnrichmentValueTimeWrapper<String> (value, complexEvent.getTime()), valueToWrapper);
				}
			}
			
			Collection<EnrichmentAbstractValueWrapper<String>> wrappers = valueToWrapper.values();
			if (CollectionUtils.isNotEmpty(wrappers)){
				if (wrappers.size() == 1){
					complexEvent.getComplexInfo().getExtraMeta().put(enrichKey, (Serializable) wrappers.iterator().next());
				} else {
					complexEvent.getComplexInfo().getExtraMeta().put(enrichKey, (Serializable) ComplexEventEnrichmentsUtil.getSerializableCollection(ComplexEventEnrichmentsUtil.useSetForComplexEventCollection, wrappers));
				}

			}
		}
	
	}



	protected void updateLazyMetaExt(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event, String key, String enrichKey){
		// Unlike updateMetaExt, this does not read the row column named by key, and a non-null
		// result overwrites any value already stored under enrichKey.
		Serializable o = (Serializable)lazyBaseEnrichment.lazyEnrichFromScratch(complexEvent, enrichKey);
		
		if (o != null) {
			complexEvent.getComplexInfo().getExtraMeta().put(enrichKey, o);
		}
	}
	
	/**
	 * Returns the default when the column is not mapped or the row has no value for it; an empty
	 * string value is returned as it is.
	 */
	protected String getData(SearchDataModelEvent event, String key, String defaultValue) {
		String result = null;
		SearchDataMetaColumnInfo searchDataMetaColumnInfo = columnsMap.get(key);
		if (searchDataMetaColumnInfo != null) {

			Object obj = event.getDataByMeta(searchDataMetaColumnInfo.getMetaQuery());
			if (obj != null) {
				result = obj.toString();
			}

		}

		if (result == null) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Example: "42" gives 42, while "", "4.2" or "abc" give defaultValue, because the parse
	 * failure is swallowed.
	 */
	protected long getData(SearchDataModelEvent event, String key, long defaultValue) {
		long result = defaultValue;

		SearchDataMetaColumnInfo searchDataMetaColumnInfo = columnsMap.get(key);
		if (searchDataMetaColumnInfo != null) {

			Object obj = event.getDataByMeta(searchDataMetaColumnInfo.getMetaQuery());
			if (obj != null) {
				String str = obj.toString();
				if (str.length() > 0) {
					try {
						result = Long.parseLong(str);
					} catch (Exception e) {
					}
				}
			}

		}

		return result;
	}

	public SearchDataMetaColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
	}

	protected void updateComplexInfo(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event) {
		// The persisted meta info is kept as JSON in the extra info column; an empty value, or a
		// parse that returns null, leaves the event's existing complexInfo in place.
		String extraInfo = getData(event, "cep.extrainfo", null);
		if (StringUtil.isNotEmpty(extraInfo)) {

			ComplexEventMetaInfoPersistency complexEventMetaInfoPersistency = JSONUtil
					.parseJSONFromString(ComplexEventMetaInfoPersistency.class, extraInfo);

			if (complexEventMetaInfoPersistency != null) {
				complexEvent.setComplexInfo(complexEventMetaInfoPersistency);
			}
		}
	}

	protected SearchEventDataLoader getRoutinesLoader(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event) {

		// The reference prefix picks the loader: "simple:" clones the event's default loader,
		// "nodes:" uses a transaction nodes loader, and "segment:" uses a custom loader backed by
		// the computation repository. In each case the full string is handed to fromPersistency.
		String eventsRef = getData(event, "cep.eventsref", null);
		if (StringUtil.isNotEmpty(eventsRef)) {

			if (eventsRef.startsWith("simple:")) {
				AbstractSearchEventDataLoader defaultSearchEventDataLoader = complexEvent.getDefaultSearchEventDataLoader();
				if (defaultSearchEventDataLoader != null) {
					// Only a clone failure is caught here, so an unchecked exception from
					// fromPersistency in this branch reaches the caller, while the other two
					// branches return null on any exception.
					try {
						AbstractSearchEventDataLoader eventDataLoader = defaultSearchEventDataLoader
								.clone();
						
						eventDataLoader.fromPersistency(eventsRef);
						return eventDataLoader;
					} catch (CloneNotSupportedException e) {
					}

				}
			} else if (eventsRef.startsWith("nodes:")) {
				SearchEventTransactionNodesLoader loader = new SearchEventTransactionNodesLoader();
				if (loader != null) {
					
					try {
						loader.fromPersistency(eventsRef);
						return loader;
					} catch (Exception e) {
					}
				}
			} else if (eventsRef.startsWith("segment:")) {
				// Builds or reuses the cached repository, which may be null when no dataResult is
				// set or no computation directory exists.
				CustomSearchTransactionEventDataLoader loader = new CustomSearchTransactionEventDataLoader(null, getComplexEventRepository(complexEvent,event));
				if (loader != null) {
					try {
						loader.fromPersistency(eventsRef);
						return loader;
					} catch (Exception e) {
					}
				}
			}
		}

		return null;
	}

	
	protected ComplexEventRepositoryWrapper getComplexEventRepository(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event) {
		// The cached lazy loader is reused even when it holds no wrapper, so a missing computation
		// directory is checked only once per transformer.
		SearchEventDataLoader loader = routinesLoader.get("XPLG_DEFAULT_REPOSITORY");
		if (loader instanceof SearchLazyTransactionEventDataLoader) {
			SearchLazyTransactionEventDataLoader lazyLoader = ((SearchLazyTransactionEventDataLoader) loader);
			return lazyLoader.getWrapper() != null ? lazyLoader.getWrapper() : null;
		} else {
			// Nothing is cached on this path, so a later call retries once dataResult is set.
			if (dataResult != null) {
				SearchDataRequest request = dataResult.getRequest();
				if (request != null) {
					
					File mainFile = null;
					// Saved searches keep their computation under main/computation in the saved
					// search repository; other searches use computation inside the request's cache
					// repository.
					if (request.isSavedSearch()) {
						// The request's own saved search is preferred; the manager is asked by id
						// only when the request holds none.
						SavedSearch savedSearch = request.getSavedSearch() != null ? request.getSavedSearch() : SavedSearchManager.getInstance()
								.getSavedSearchByKey(null, request.getSavedSearchId());
						
						if (savedSearch != null) {
							File savedSearchRepositoryPath = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(savedSearch);
							mainFile = new File(savedSearchRepositoryPath, "main/computation");
						}
					} else {
						SearchDataRepository cacheRepository = request.getRepository();
						if (cacheRepository != null) {
							File path = cacheRepository.getPath();
							mainFile = new File(path, "computation");
						}
					}

					ComplexEventRepositoryWrapper globalCacheReposirtoryWrapper = null;
					// The wrapper reads from the existing global cache directory and is
					// initialized before it is cached.
					if (mainFile != null && mainFile.exists()) {
						ComplexEventInfo complexEventInfo = new ComplexEventInfo();
						
						globalCacheReposirtoryWrapper = new ComplexEventRepositoryWrapper();
						globalCacheReposirtoryWrapper.setTrixInfo(complexEventInfo);
						globalCacheReposirtoryWrapper.setCacheBaseDirectory(mainFile.getAbsolutePath());
						globalCacheReposirtoryWrapper.setDataResult(null);
						globalCacheReposirtoryWrapper.setReadingFromGlobal(true);
						globalCacheReposirtoryWrapper.setDataResult(dataResult);

						globalCacheReposirtoryWrapper.init();
					}

					SearchLazyTransactionEventDataLoader lazyLoader = new SearchLazyTransactionEventDataLoader(globalCacheReposirtoryWrapper);
					// Cached whether or not a wrapper was built.
					routinesLoader.put("XPLG_DEFAULT_REPOSITORY",lazyLoader);

					return lazyLoader.getWrapper() != null ? lazyLoader.getWrapper() : null;
				}
			}
		}

		return null;
	}

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}
	
	
}
