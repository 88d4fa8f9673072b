/*
 * Builds the configurations and executers for the aggregation steps of a saved search.
 * createModuleConfsForSavedSearch expands one module template into one configuration per
 * aggregation time frame, ordered from shortest to longest. For the configuration set through
 * setModuleConf, createSavedSearchModuleExecuter then picks either a loader fed by the next
 * shorter frame or a result executer. prepareSearchDataRequest, reached from the base build flow,
 * points the request at an aggregation repository with both global-cache flags off. Trix queries
 * add a synthetic "defaultAggregation" frame of -1 ms that gets its own executer with no loader.
 */
package zalmerio.eye.search.savedsearch.data.computation.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.ResolutionInfo;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.BuildModuleConfsRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.AggregationExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.agg.SavedSearchAggLoaderModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.agg.SavedSearchAggResultModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.agg.SavedSearchTrixAggResultModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.agg.SavedSearchTrixMetaAggLoaderModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.agg.SavedSearchTrixMetaAggResultModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;

public class SavedSearchAggExecuterBuilder extends SavedSearchExecuterBuilder {

	public SavedSearchAggExecuterBuilder() {
		super();
	}

	public SavedSearchAggExecuterBuilder(SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);
	}

	/**
	 * The data type defaults to "agg" and is replaced by the repository path only when a module
	 * conf is set and it persists through a SavedSearchModuleLogPersistence. It is read before the
	 * base call but applied to the returned request afterwards.
	 */
	protected SearchDataRequest prepareSearchDataRequest(SearchDataRequest dataRequest) {
		String dataType = "agg";
		if (moduleConf != null && moduleConf.getPersistence() instanceof SavedSearchModuleLogPersistence) {
			SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence)moduleConf.getPersistence();
			dataType = persistence.getRepositoryPath();
		}
		SearchDataRequest req = super.prepareSearchDataRequest(dataRequest);		
		ModuleExecuterHelper.updateRequestToDistinct(req);
		req.setFixedInterval("agg");
		req.setDataType(dataType);
		req.setRequesterType(SearchDataRequest.REQUESTER_TYPE_AGG);
		
		// The repository lookup receives req, so it runs only after the interval, data type and
		// requester type have been set on it.
		SearchDataRepository searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(req);
		req.setRepository(searchDataRepository);
		// Aggregation requests neither use the global cache nor wait for it, whatever the incoming
		// request had.
		req.setGlobalCache(false);
		req.setAllowWaitForGlobalCache(false);		
		return req;
	}
	
	/**
	 * Returns one configuration per time frame. Priority indexes are consecutive starting at the
	 * request's priorityIndex, and a template that builds to null is skipped without using up an
	 * index.
	 */
	public List<SavedSearchModuleConf> createModuleConfsForSavedSearch(BuildModuleConfsRequest buildModuleConfsRequest) {

		int priorityIndex = buildModuleConfsRequest.getPriorityIndex();
		SavedSearch savedSearch = buildModuleConfsRequest.getSavedSearch();

		List<ResolutionInfo> timeFrames;
		if (buildModuleConfsRequest.getComplexQueryForSavedSearch().isTrix()) {
			List<ResolutionInfo> selectedAggregationTimeFrames = savedSearch.getSelectedAggregationTimeFrames();
			// The -1 length sorts this synthetic frame ahead of any frame with a non-negative
			// length. createSavedSearchModuleExecuter recognises it by that same -1 value.
			ResolutionInfo resolutionInfo = new ResolutionInfo("defaultAggregation", "defaultAggregation", -1L);
			if (selectedAggregationTimeFrames == null || selectedAggregationTimeFrames.isEmpty()) {
				timeFrames = List.of(resolutionInfo);
			} else {
				timeFrames = new ArrayList<>();
				timeFrames.add(resolutionInfo);
				timeFrames.addAll(selectedAggregationTimeFrames);
			}
		} else {
			timeFrames = savedSearch.getSelectedAggregationTimeFrames();
		}

		List<SavedSearchModuleConf> ret = new ArrayList<SavedSearchModuleConf>();
		// Ascending by length: frames of 3600000 and 60000 ms become [60000, 3600000].
		List<ResolutionInfo> orderedTimeFrames = timeFrames.stream()
				.sorted(Comparator.comparingLong(ResolutionInfo::getTimeFrameInMillis)).toList();

		boolean isSmallest = true;
		boolean isOnly = orderedTimeFrames.size() == 1;
		for (ResolutionInfo resolutionInfo : orderedTimeFrames) {
			String alternativeKey;
			// Only the first frame in sorted order gets "aggregation,defaultAggregation"; every
			// later frame gets an empty key. For trix with selected frames [60000], the order is
			// [-1, 60000], so -1 gets the key and 60000 gets "".
			if (isSmallest || isOnly) {
				isSmallest = false;
				alternativeKey = "aggregation" + "," + "defaultAggregation";
			} else {
				alternativeKey = "";
			}
			// These placeholders are substituted into the module template, with keys spelled
			// exactly as written. Map.of throws NullPointerException if any value is null.
			Map<String, String> customExtParams = Map.of(//
					"[RESOLUTION_NAME]", resolutionInfo.getTimeFrameKey(), //
					"[RESOLUTION_KEY]", resolutionInfo.getTimeFrameStr(),//
					"[RESULTION_IN_MILLIS]", String.valueOf(resolutionInfo.getTimeFrameInMillis()), //
					"[ALTERNATIVE_KEY]", alternativeKey);

			SavedSearchModuleConf updatedTemplate = ModuleConfHelper.buildModuleConf(
					buildModuleConfsRequest.getModuleTemplateAsString(), //
					buildModuleConfsRequest.getReplacement(), //
					customExtParams);
			if (updatedTemplate != null) {
				// Post-increment: starting at 5, three built configurations get 5, 6 and 7.
				updatedTemplate.setPriorityIndex(priorityIndex++);
				ret.add(updatedTemplate);
			}

		}
		return ret;
	}
	
	/**
	 * Requires moduleConf and a saved search request that has a search data request, since the
	 * saved search id is read from it unconditionally.
	 */
	public SavedSearchModuleExecuter createSavedSearchModuleExecuter() {

		
		boolean isTrix = false;
		if (savedSearchRequest != null && savedSearchRequest.getSearchDataRequest() != null) {
			SearchDataRequest searchDataRequest = savedSearchRequest.getSearchDataRequest();
			if (searchDataRequest.getComplexQuery() != null && searchDataRequest.getComplexQuery().isTrix()) {
				isTrix = true;
				// For trix, a resolution of -1 marks the synthetic default frame, whose executer
				// is returned before any parent lookup.
				long resolutionInMillis = ((AggregationExecutionInfo)moduleConf.getExecutionInfo()).getResolutionInMillis();
				if (resolutionInMillis == -1) {
					// returning trix aggregation module -> no loader needed.
					return new SavedSearchTrixAggResultModuleExecuter();
				}
			}
		}
		
		String savedSearchId = savedSearchRequest.getSearchDataRequest().getSavedSearchId();
		
		// All "agg" configurations of the saved search, deduplicated and sorted by resolution
		// ascending, as in createModuleConfsForSavedSearch. The entry before this module is
		// therefore the next shorter resolution.
		List<SavedSearchModuleConf> agg = SavedSearchManager.getInstance()
				.getAllModulesConfForSavedSearch(savedSearchId).values().stream()
				.distinct()
				.filter(conf -> conf.getType().startsWith("agg")).sorted(Comparator.comparingLong(
						conf -> ((AggregationExecutionInfo) conf.getExecutionInfo()).getResolutionInMillis()))
				.toList();
		SavedSearchModuleConf parentModuleConf = null;

		// indexOf compares with equals and yields -1 when this conf is absent, which leaves
		// parentModuleConf null.
		int myIndex = agg.indexOf(moduleConf);
		
		// For trix, index 0 holds the -1 default frame, so the first real frame has no parent. For
		// trix frames [-1, 60000, 3600000], 60000 at index 1 gets a result executer, and 3600000
		// at index 2 gets a loader with parent 60000.
		int first = 0;
		if (isTrix) {
			first = 1;
		}
		if (myIndex > first) {
			parentModuleConf = agg.get(myIndex - 1);
		}

		if (parentModuleConf != null) {
			ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
			if (executionInfo instanceof AggregationExecutionInfo) {
				// The trix meta loader replaces the plain one. Both receive the parent conf and
				// this module's execution info.
				SavedSearchAggLoaderModuleExecuter executer = new SavedSearchAggLoaderModuleExecuter();
				if (isTrix) {
					executer = new SavedSearchTrixMetaAggLoaderModuleExecuter();
				}
				executer.setParentModuleConf(parentModuleConf);
				executer.setAggregationExecutionInfo((AggregationExecutionInfo) executionInfo);
				return executer;
			}
		}
		ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
		if (executionInfo instanceof AggregationExecutionInfo) {
			// Used for a module with no parent. The trix meta variant stores its result under
			// "aggDelta".
			SavedSearchAggResultModuleExecuter executer = new SavedSearchAggResultModuleExecuter();
			if (isTrix) {
				executer = new SavedSearchTrixMetaAggResultModuleExecuter();
				executer.setSavedResultKey("aggDelta");
			}
			executer.setAggregationExecutionInfo((AggregationExecutionInfo) executionInfo);
			return executer;
		}
		// Reached only when the module's execution info is not an AggregationExecutionInfo.
		return null;
	}	

}
