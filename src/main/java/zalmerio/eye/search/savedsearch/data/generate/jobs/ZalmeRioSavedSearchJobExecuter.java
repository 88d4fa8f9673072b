/*
 * Carries out the saved search job built by ZalmeRioSavedSearchJobBuilder. init reads the request
 * and generation type from the job details, wraps a plain request when needed, attaches the data
 * repository and clamps the start time. It also sets up an external runner unless the details
 * forbid it. execute runs init when it has not yet run, then runs the external runner, then a
 * fresh SavedSearchExecuter. It always disposes afterwards. When the external runner was given a
 * separate global request, runExternalInformation copies that request's external data model into
 * the local request before the local computation starts.
 */
package zalmerio.eye.search.savedsearch.data.generate.jobs;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalSavedSearchCacheRunner;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.SavedSearchExecuter;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;

/**
 * Runs a saved search job built by ZalmeRioSavedSearchJobBuilder, optionally passing a global form
 * of its request to an external runner first.
 */
public class ZalmeRioSavedSearchJobExecuter extends ZalmeRioQueueJobExecuter {

	/**
	 * Values of the generation type kept under SEARCH_CACHE_GENERATION_TYPE_ATT; the builder uses
	 * manual as its default.
	 */
	public static final String			SCHDULED_WIDGET_DATA_GENERATION_TYPE	= "scheduled";
	public static final String			MANUAL_WIDGET_DATA_GENERATION_TYPE		= "manual";

	/**
	 * Extra data keys shared with the builder.
	 */
	public static final String			SEARCH_CACHE_HANDLER_REQUEST_ATT		= "searchCacheHandlerRequest";
	public static final String			SEARCH_CACHE_GENERATION_TYPE_ATT		= "searchCacheGenerationType";
	public static final String			CPU_LIMIT_ATT							= "cpuLimit";
	public static final String			ALLOW_RUN_EXTERNAL_ATT					= "allowRunExternal";

	/**
	 * The computation of the current run; it is kept so that stop can reach it and is cleared by
	 * dispose.
	 */
	protected SavedSearchExecuter		executer								= null;

	protected SavedSearchDataRequest	savedSearchRequest						= null;

	/**
	 * Set only when the external runner was given a global request that differs from the local
	 * one; runExternalInformation reads it and dispose clears it.
	 */
	protected SearchDataRequest			globalSearchDataRequest					= null;

	protected String					type									= null;

	@Override
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception {
		super.initTask(req);
	}


	@Override
	public ZalmeRioJobTaskResponse init() throws Exception {
		super.init();
		try {
			// The request may come as a SavedSearchDataRequest, used as is, or as a plain
			// SearchDataRequest, which is wrapped; any other value leaves savedSearchRequest null
			// and init fails.
			Object req = getDetailsData(SEARCH_CACHE_HANDLER_REQUEST_ATT);
			if(req instanceof SavedSearchDataRequest)
				savedSearchRequest = (SavedSearchDataRequest) req;
			else if(req instanceof SearchDataRequest)
			{
				savedSearchRequest = new SavedSearchDataRequest();
				savedSearchRequest.setSearchDataRequest((SearchDataRequest)req);;
			}
					
			type = (String) getDetailsData(SEARCH_CACHE_GENERATION_TYPE_ATT);

			// Result type 2 marks failure and 1 success, which is how execute tells whether init
			// failed.
			if (savedSearchRequest == null)
				return new ZalmeRioJobTaskResponse(2, "No search cache handler request was supplied");

			if (type == null || type.length() == 0)
				return new ZalmeRioJobTaskResponse(2, "No search cache  type was supplied");
			
			SearchDataRequest searchDataRequest = savedSearchRequest.getSearchDataRequest();
			if(searchDataRequest != null)
			{
				SearchDataRepository searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(searchDataRequest);
				searchDataRequest.setRepository(searchDataRepository);
				// never search before the repository's own start time
				if(searchDataRepository != null && searchDataRepository.getSearchStartTime() > 0)
				{
					long startTime = searchDataRepository.getSearchStartTime();
					// A request start time of 0 or less is left alone. For example, with a
					// repository start of 1000 and a request start of 500, the request start
					// becomes 1000; with a request start of 1500 it stays 1500.
					if(searchDataRequest.getStartTime() > 0 && startTime > searchDataRequest.getStartTime())
						searchDataRequest.setStartTime(startTime);
				}
			}

			Boolean allowRunExternal = (Boolean) getDetailsData(ALLOW_RUN_EXTERNAL_ATT);
			// A missing flag counts as allowed, so jobs whose details lack the key still try to
			// run externally.
			if (allowRunExternal == null || allowRunExternal == true) {
				getOrCreateExternalRunner();
			}

		} catch (Throwable e) {
			log.error ("Failed to init " + type + " saved search query generation for request " + savedSearchRequest.toString(), e);
			return new ZalmeRioJobTaskResponse(2, "Failed to init " + type + " saved search query generation for request " + savedSearchRequest.toString());
		}

		return new ZalmeRioJobTaskResponse(1);
	}



	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		// Lets the job run even when init was not called first; a failed init ends execute with
		// its failure response.
		if (initiliazed == false) {
			ZalmeRioJobTaskResponse response = init();
			if (response != null && response.getResultType() == 2)
				return response;
		}

		if (savedSearchRequest != null) {
			// Saved searches not embedded in the request are looked up by id, only to name the
			// process.
			SavedSearch savedSearch = savedSearchRequest.getSearchDataRequest().getSavedSearch();
			if(savedSearch == null)
				savedSearch = SavedSearchManager.getInstance().getSavedSearchById(null, savedSearchRequest.getSearchDataRequest().getSavedSearchId());

			JobExecuterProcess executerProcess = new JobExecuterProcess("SAVED_SEARCH JOB",
																			"Execute saved search",
																			"Execute saved search " + (savedSearch == null ? savedSearchRequest.getSearchDataRequest().getSavedSearchId() : savedSearch.getName() + " (" + savedSearch.getId() + ")"));

			

			
			try {
				if (executerProcess != null)
					executerProcess.addProcessInfo();

				// The external run comes before the local computation so that its data model can
				// be copied into the local request first.
				if (externalRunner != null)
					runExternalInformation();


				executer = new SavedSearchExecuter();
				executer.setRequest(savedSearchRequest);
				executer.init();
				executer.execute();

				return new ZalmeRioJobTaskResponse(1);
			} catch (Throwable e) {
				log.error ("Failed to execute " + type + " saved search query generation for request " + savedSearchRequest.toString(), e);
				return new ZalmeRioJobTaskResponse(2, "Failed to execute " + type + " saved search query generation for request "
						+ savedSearchRequest.toString());
			} finally {
				if (executerProcess != null)
					executerProcess.removeProcessInfo();
				dispose();
			}
		} else
			return new ZalmeRioJobTaskResponse(2, "No search cache request was found for request N/A");

	}
	
	
	/**
	 * Both the property, which defaults to true, and an enabled shredder configuration are needed
	 * for external running.
	 */
	public static boolean allowGlobalCacheToRunExternalInformation() {
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.globalCache.job.workWithShredder", true)) {
			ShredderConfigurationManager shredderConfigurationManager = ShredderManager.getInstance().getConfigurationManager();
			if (shredderConfigurationManager.isEnabled())
				return true;
		}
		return false;
	}

	@Override
	public ZalmeRioQueueJobExecuterExternalRunner createExternalRunner() {
		if(allowGlobalCacheToRunExternalInformation())
		{
			ZalmeRioQueueJobExecuterExternalSavedSearchCacheRunner externalRunner = new ZalmeRioQueueJobExecuterExternalSavedSearchCacheRunner();
			// With this property on (the default), the runner gets the saved search's global
			// request rather than the local one.
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.job.shredder.useGlobalCacheRequest", true))
			{
				if(this.savedSearchRequest.getSearchDataRequest().getSavedSearch() == null)
				{
					SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchById(null, this.savedSearchRequest.getSearchDataRequest().getSavedSearchId());
					// Stores the looked up saved search on the request for later use.
					savedSearchRequest.getSearchDataRequest().setSavedSearch(savedSearch);
				}
				
				SearchDataRequest globalSearchDataRequest = (this.savedSearchRequest.getSearchDataRequest().getSavedSearch() == null ? null 
						: SavedSearchManager.createGlobalSearchDataRequest(this.savedSearchRequest.getSearchDataRequest().getUserContext(), this.savedSearchRequest.getSearchDataRequest().getSavedSearch()));
				// No saved search means no global request, and then no runner is created.
				if(globalSearchDataRequest == null)
					return null;
				else if(globalSearchDataRequest.getQuery() != null && globalSearchDataRequest.getQuery().equals(this.savedSearchRequest.getSearchDataRequest().getQuery()))
					globalSearchDataRequest = this.savedSearchRequest.getSearchDataRequest();
				else this.globalSearchDataRequest = globalSearchDataRequest;
				this.prepareExternalRunner(externalRunner, globalSearchDataRequest);
			} else
				this.prepareExternalRunner(externalRunner, this.savedSearchRequest.getSearchDataRequest());
			return externalRunner;
		}
		return null;
	}
	
	protected void prepareExternalRunner(ZalmeRioQueueJobExecuterExternalSavedSearchCacheRunner runner, SearchDataRequest searchCacheHandlerRequest)
	{
		// A null request adds nothing to the runner.
		if (searchCacheHandlerRequest != null)
				runner.addSearchDataRequest(searchCacheHandlerRequest);
	}


	@Override
	public void stop() throws Exception {
		// Has an effect only while execute is running, as dispose clears the executer.
		if (executer != null)
			executer.stop();
	}

	@Override
	public void dispose() throws Exception {
		if (status != null)
			status.setStatusHandler(null);
		executer = null;
		globalSearchDataRequest = null;
	}
	
	
	@Override
	protected void runExternalInformation()
	{
		super.runExternalInformation();
		// take over the external data computed for the global request
		if(globalSearchDataRequest != null && globalSearchDataRequest.getExternalDataModel() != null)
			this.savedSearchRequest.getSearchDataRequest().setExternalDataModel(globalSearchDataRequest.getExternalDataModel());
	}

	

}
