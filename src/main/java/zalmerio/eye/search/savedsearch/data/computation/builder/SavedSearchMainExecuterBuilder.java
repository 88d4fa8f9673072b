/*
 * Builds the executer for the main module of a saved search. createModuleConfsForSavedSearch
 * yields a single configuration, and createSavedSearchModuleExecuter picks the trix or plain main
 * executer with result key "main". During build, prepareSavedSearchExecuter clears the external
 * data model from the builder's request after cloning it. prepareSearchDataRequest makes the
 * request distinct, strips the over-time part of the first non-view computation, and adds a cache
 * representation when none exists.
 */
package zalmerio.eye.search.savedsearch.data.computation.builder;

import java.util.List;

import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.BuildModuleConfsRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchMainModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchTrixMainModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.util.StringUtil;

public class SavedSearchMainExecuterBuilder extends SavedSearchExecuterBuilder {
	

	public SavedSearchMainExecuterBuilder() {
		super();
	}

	public SavedSearchMainExecuterBuilder(SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);		
	}

	/**
	 * The base method returns its argument, so result and dataRequest are the same object; edits
	 * through either name affect one request.
	 */
	protected SearchDataRequest prepareSearchDataRequest(SearchDataRequest dataRequest) {
		SearchDataRequest result = super.prepareSearchDataRequest(dataRequest);
		
		ModuleExecuterHelper.updateRequestToDistinct(result);
		
		clearGlobalCacheQuery(dataRequest);
		SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
		
		// An existing cache representation is left unchanged. A new one keeps the output model and
		// allows writing to file.
		if (cacheRep == null) {
			cacheRep = new SearchDataCacheRep();
			cacheRep.setKeepOutputModel(true);
			cacheRep.setAllowWriteToFile(true);
			result.setCacheRep(cacheRep);
		}
		
		return result;
	}

	/**
	 * Rebuilds the query as pipe-separated parts: the search string, then each computation term.
	 * The first non-view query contributes its text without its "overTime" data query. With search
	 * S, view computation A and first non-view B, the result is "S|A|B'". Runs only when that
	 * query's over-time step is not -1.
	 */
	protected void clearGlobalCacheQuery(SearchDataRequest dataRequest) {
		// now lets see if we can remove over time from main module.
		// and clear the global cache query
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
		if (complexQuery != null && complexQuery.isComplexQuery()) {
			ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery(); 
			if (firstNonViewQuery != null && firstNonViewQuery.getOveTimeStep() != -1) {
				StringBuilder builder = new StringBuilder();
				builder.append(complexQuery.getSearchQuery().getSearchString());
				List computationQueries = complexQuery.getComputationQueries();
				for (int i = 0; i < computationQueries.size(); i += 1) {
					ComputationComplexQuery query = (ComputationComplexQuery) computationQueries.get(i);					
					if (builder.length() > 0) {
						builder.append("|");
					}
					// Identity comparison matches the exact object returned by
					// getFirstNonViewQuery.
					if (query == firstNonViewQuery) {
						String s = query.excludeDataQueryByType("overTime");
						if (StringUtil.isNotEmpty(s)) {
							builder.append(s);
						}
					} else {
						builder.append(query.getComputationTerm());
					}
				}
				String updateQuery = builder.toString();
				// The query is replaced only when the rebuilt text is non-empty, and
				// updateComplexQuery is called right after setQuery.
				if (StringUtil.isNotEmpty(updateQuery)) {
					dataRequest.setQuery(updateQuery);
					dataRequest.updateComplexQuery();
				}
			}
		}
	}
		
	@Override
	protected SavedSearchDataRequest prepareSavedSearchExecuter() {
		SavedSearchDataRequest origRequest = savedSearchRequest;
		SavedSearchDataRequest result = super.prepareSavedSearchExecuter();
		// Clearing happens after the clone is taken and acts on the builder's own request.
		if (origRequest != null && origRequest.getSearchDataRequest() != null && origRequest.getSearchDataRequest().getExternalDataModel() != null) {
			origRequest.getSearchDataRequest().setExternalDataModel(null);
		}
		return result;
	}

	@Override
	public List<SavedSearchModuleConf> createModuleConfsForSavedSearch(BuildModuleConfsRequest buildModuleConfsRequest) {
		
		// No custom placeholders are passed, so only the request's replacements apply. List.of
		// throws NullPointerException if the built template is null.
		SavedSearchModuleConf updatedTemplate = ModuleConfHelper.buildModuleConf(buildModuleConfsRequest.getModuleTemplateAsString(), //
			buildModuleConfsRequest.getReplacement(), null);
		return List.of(updatedTemplate);
	
	}
	
	public SavedSearchModuleExecuter createSavedSearchModuleExecuter() {
		// Chosen by a trix operation on the first non-view query (isSavedSearchBasedOnTrix), not
		// by the query's own trix flag.
		SavedSearchMainModuleExecuter result = isSavedSearchBasedOnTrix() ? new SavedSearchTrixMainModuleExecuter() : new SavedSearchMainModuleExecuter();		
		result.setSavedResultKey("main");
		return result;
	}
}
