/*
 * Turns a saved search, or a ready search request, into a queue job that the saved search job
 * executer picks up. createZalmeRioQueueJob derives the request from the saved search when none
 * was set, rejects a request without a cache key, and fills in a default generation type. It then
 * builds the job details and stores the request, generation type and external-run flag as extra
 * data under the executer's keys. Setters must be called before createZalmeRioQueueJob, which also
 * changes builder state: the request, the generation type, the priority and the external-run flag.
 */
package zalmerio.eye.search.savedsearch.data.generate.jobs;

import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;

/**
 * Builds a queue job that regenerates saved search data; the request and generation type travel to
 * ZalmeRioSavedSearchJobExecuter through the job details extra data.
 */
public class ZalmeRioSavedSearchJobBuilder extends ZalmeRioJobBuilder {

	/**
	 * Source of the job's id, name and display text; createZalmeRioQueueJob reads it even when a
	 * request was set directly.
	 */
	protected SavedSearch			savedSearch			= null;

	/**
	 * Built from savedSearch on demand when left null; it must end up with a non-empty cache key.
	 */
	protected SearchDataRequest		searchCacheRequest	= null;

	/**
	 * Null or empty means manual, which also raises the job priority.
	 */
	protected String				dataGenerationType	= null;

	protected boolean				allowExternalUse	= true;

	/**
	 * Passed to the executer, which only starts an external runner when this is true.
	 */
	protected boolean				allowRunExternal	= true;


	public ZalmeRioSavedSearchJobBuilder()
	{
		// Default priority for scheduled runs; createZalmeRioQueueJob raises it to 6 for manual
		// generation.
		setPriority(2);
	}



	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		// A request set explicitly wins; the helper is only asked when none was supplied.
		if (savedSearch != null && searchCacheRequest == null)
			searchCacheRequest = SavedSearchCoreHelper.createSavedSearchRequest(savedSearch);

		// The cache key is only validated here and is not part of the job id.
		String requestKey = searchCacheRequest == null ? null : searchCacheRequest.getCacheKey();
		if (requestKey == null || requestKey.length() == 0)
			throw new IllegalArgumentException("No cache key  request was supplied");

		String savedSearchId = savedSearch.getId();
		if (dataGenerationType == null || dataGenerationType.length() == 0)
			dataGenerationType = ZalmeRioSavedSearchJobExecuter.MANUAL_WIDGET_DATA_GENERATION_TYPE;
		// manual generation runs with a higher priority
		if (dataGenerationType.equals(ZalmeRioSavedSearchJobExecuter.MANUAL_WIDGET_DATA_GENERATION_TYPE))
			setPriority(JobExecutionPolicy.USER_PRIORITY);

		// A user context makes the id user specific, so two users' runs of the same saved search
		// get different job ids. For example, id 42 with user u1 becomes "42*;*user=u1", giving
		// the job id "savedSearch_42*;*user=u1_manual".
		if (searchCacheRequest != null) {
			if (searchCacheRequest.getUserContext() != null)
				savedSearchId += "*;*user="+searchCacheRequest.getUserContext().getUserName();
		}
		// A query that itself uses saved searches switches off external running, and this
		// overrides any value set through setAllowRunExternal.
		if (searchCacheRequest != null && searchCacheRequest.getComplexQuery() != null && searchCacheRequest.getComplexQuery().isUsingSavedSearches())
			this.setAllowRunExternal(false);

		String shortJobName = savedSearchId;
		String displayRequestKey = searchCacheRequest.getQuery();
		// The first argument is the job id "savedSearch_<id>_<type>", so a scheduled and a manual
		// run of the same search get separate ids.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("savedSearch_" + savedSearchId + "_" + dataGenerationType, "savedSearch", dataGenerationType + " " + savedSearch.getName() + " Saved Search data generation" + " for request " + displayRequestKey);
		details.setShortJobName(savedSearch.getName());
		details.setObjectId(savedSearchId);
		details.setObjectType("SavedSearches");
		// These three keys are read back by ZalmeRioSavedSearchJobExecuter.init; the request is
		// passed as the object itself.
		details.setExtraData(ZalmeRioSavedSearchJobExecuter.SEARCH_CACHE_HANDLER_REQUEST_ATT, searchCacheRequest);
		details.setExtraData(ZalmeRioSavedSearchJobExecuter.SEARCH_CACHE_GENERATION_TYPE_ATT, dataGenerationType);
		details.setExtraData(ZalmeRioSavedSearchJobExecuter.ALLOW_RUN_EXTERNAL_ATT, isAllowRunExternal());

		details.setExecuterClass(ZalmeRioSavedSearchJobExecuter.class.getName());
		details.setGroupJobId(this.getGroupId());
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		return job;
	}







	public String getDataGenerationType() {
		return dataGenerationType;
	}

	public void setDataGenerationType(String dataGenerationType) {
		this.dataGenerationType = dataGenerationType;
	}

	public SearchDataRequest getSearchCacheRequest() {
		return searchCacheRequest;
	}

	public void setSearchCacheRequest(SearchDataRequest searchCacheRequest) {
		this.searchCacheRequest = searchCacheRequest;
	}

	public boolean isAllowExternalUse() {
		return allowExternalUse;
	}

	public void setAllowExternalUse(boolean allowExternalUse) {
		this.allowExternalUse = allowExternalUse;
	}

	public boolean isAllowRunExternal() {
		return allowRunExternal;
	}

	public void setAllowRunExternal(boolean allowRunExternal) {
		this.allowRunExternal = allowRunExternal;
	}



	public SavedSearch getSavedSearch() {
		return savedSearch;
	}



	public void setSavedSearch(SavedSearch savedSearch) {
		this.savedSearch = savedSearch;
	}


}
