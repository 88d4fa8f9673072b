/*
 * Generates widget data for one primary request and, optionally, for an array of related requests
 * that share one search cache. init reads the primary request, the generation type, the related
 * requests, the reuse-group map and the reset flag from the job details, sets up the shared cache,
 * applies a recomputed time filter to every request and creates an external gadgets runner.
 * execute calls init when the inherited initiliazed flag is false, returns early if the query
 * stream is not loaded, runs the external runner, and then passes each request to its handler.
 * Before each related request it decides whether the cached search result may be kept. Its finally
 * block clears the cache, disposes the runner and drops all request references.
 */
package zalmerio.eye.jobs.executers;

import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.core.ZalmeRioJobResult;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalGadgetsRunner;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataCacheRequestWrapper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.search.SearchWidgetDataHandler;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;

public class ZalmeRioWidgetDataJobExecuter extends ZalmeRioQueueJobExecuter{
	public static final String SCHDULED_WIDGET_DATA_GENERATION_TYPE = "scheduled";
	public static final String MANUAL_WIDGET_DATA_GENERATION_TYPE = "manual";
	
	public static final String WIDGET_DATA_HANDLER_REQUEST_ATT = "widgetDataHandlerRequest";
	/**
	 * Related requests run after the primary one, in array order, with the same cache and time
	 * filter.
	 */
	public static final String RELATED_WIDGET_DATA_HANDLER_REQUEST_ATT = "relatedWidgetDataHandlerRequest";
	public static final String WIDGET_DATA_GENERATION_TYPE_ATT = "widgetDataGenerationType";
	
	public static final String WIDGET_INDEX_ATT = "index";
	
	/**
	 * Applied to each request only when positive; absent or zero leaves the request's own limit
	 * unchanged.
	 */
	public static final String CPU_LIMIT_ATT = "cpuLimit";
	
	/**
	 * Map from request key to reuse group; requests in the same group can reuse the cached search
	 * result.
	 */
	public static final String EXECUTER_QUERY_REUSE_GROUP_ATT = "executerQueryReuseGroup";
	
	/**
	 * When true, the time filter is computed again from the request instead of keeping the stored
	 * one.
	 */
	public static final String RESET_TIME_ATT = "resetTime";
	
	/**
	 * A missing value counts as allowed.
	 */
	public static final String ALLOW_RUN_EXTERNAL_ATT = "allowRunExternal";
	
	
	/**
	 * The request currently being processed; execute reassigns it to each related request, so
	 * after a batch it points to the last one.
	 */
	protected WidgetDataHandlerRequest widgetDataHandlerRequest;
	/**
	 * Created only when related requests exist; a lone request runs without a shared cache.
	 */
	protected SearchDataCacheRep cacheRep = null;
	protected String type = null;
	
	protected WidgetDataHandlerRequest[] widgetDataHandlerRequests;
	
	protected DateFilter timeFilter = null;
	
	protected Map<String, String> requestsKeysToGroupKey = null;
	/**
	 * Reuse group of the request that ran most recently, compared with the next request's group to
	 * decide on reuse.
	 */
	protected String reuseGroup = null;

	public void initTask(ZalmeRioJobTaskRequest req) throws Exception{
		super.initTask(req);
	}
	
	@Override
	public ZalmeRioJobTaskResponse init() throws Exception {
		super.init();
		
		widgetDataHandlerRequest = (WidgetDataHandlerRequest) getDetailsData(WIDGET_DATA_HANDLER_REQUEST_ATT);
		type = (String) getDetailsData(WIDGET_DATA_GENERATION_TYPE_ATT);
		Boolean resetTime = (Boolean) getDetailsData(RESET_TIME_ATT);
		
		if(widgetDataHandlerRequest == null) {
			return new ZalmeRioJobTaskResponse(2, "No widget data handler request was supplied");
		}
		if(type == null || type.length() == 0) {
			return new ZalmeRioJobTaskResponse(2, "No indexing type was supplied");
		}
		
		new JobExecuterProcess("WIDGETS", "Execute gadgets job", "Execute gadgets job with key " + widgetDataHandlerRequest.getKey());
		try {
			
			boolean needToRun = true; 

			if(needToRun){
				this.widgetDataHandlerRequests = (WidgetDataHandlerRequest[]) getDetailsData(RELATED_WIDGET_DATA_HANDLER_REQUEST_ATT);
				this.requestsKeysToGroupKey = (Map<String, String>) getDetailsData(EXECUTER_QUERY_REUSE_GROUP_ATT);
				// The primary request gets the cache only in batch mode, and its group decides
				// whether its output model is kept for the next request.
				if(this.widgetDataHandlerRequests != null && this.widgetDataHandlerRequests.length > 0) {
					this.cacheRep = new SearchDataCacheRep();
					
					this.widgetDataHandlerRequest.setCacheRep(this.cacheRep);
					// The basic output model is kept by default; the property can turn this off.
					boolean keepBasicOutputModel = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.gadgets.keepBasicOutput", true);
					if(keepBasicOutputModel) {
						this.cacheRep.setKeepBasicOutputModel(true);
					}
					
					this.reuseGroup = this.requestsKeysToGroupKey == null ? null : this.requestsKeysToGroupKey.get(this.widgetDataHandlerRequest.getKey());
					if(this.reuseGroup != null) {
						this.cacheRep.setKeepOutputModel(true);
					}
				}
				
				// The filter is recomputed only when reset is requested and the request has both a
				// time filter and an "xplg_timeRange" parameter.
				if(resetTime != null && resetTime && this.widgetDataHandlerRequest.getTimeFilter() != null &&  this.widgetDataHandlerRequest.getParam("xplg_timeRange") != null) {
					this.timeFilter  = GadgetsHelper.getDateFilter(this.widgetDataHandlerRequest);
					if(this.timeFilter != null) {
						this.widgetDataHandlerRequest.setTimeFilter(this.timeFilter);
					}
					
					if(this.widgetDataHandlerRequests != null) {
						for(int i=0; i<this.widgetDataHandlerRequests.length; i++) {
							// A null recomputed filter leaves each related request with its
							// existing filter.
							if(this.timeFilter != null) {
								this.widgetDataHandlerRequests[i].setTimeFilter(this.timeFilter);
							}
						}
					}
				}
				
				Boolean allowRunExternal = (Boolean) getDetailsData(ALLOW_RUN_EXTERNAL_ATT);
				// The runner is built during init so that a batching executer can merge it before
				// execute runs.
				if(allowRunExternal == null || allowRunExternal) {
					this.getOrCreateExternalRunner();
				}
				
			}

			return new ZalmeRioJobTaskResponse(1);
		}catch(Throwable e) {
			// widgetDataHandlerRequest is known to be non-null here because the null case returned
			// earlier.
			this.log.error("Failed to execute "+type+" widget data generation for request "+ this.widgetDataHandlerRequest.getKey(),e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute "+type+" widget data generation for request "+ this.widgetDataHandlerRequest.getKey());
		}
	}
	

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		// Only a response with result type 2 aborts; any other init result continues into
		// execution.
		if(!initiliazed){
			ZalmeRioJobTaskResponse response = init();
			if(response != null && response.getResultType() ==  2){
				return response;
			}
		}
		
		if(this.widgetDataHandlerRequest == null) {
			return new ZalmeRioJobTaskResponse(2, "No widget data handler was found for request N/A");
		}
		
		// Process info is only created in batch mode; the count includes the primary request, so
		// three related requests give "jobs count 4".
		JobExecuterProcess executerProcess = this.widgetDataHandlerRequests == null ? null : new JobExecuterProcess("WIDGETS JOB", "Execute gadgets job", "Execute gadgets job with key " + this.widgetDataHandlerRequest.getKey() + " and jobs count " + (this.widgetDataHandlerRequests.length + 1));
		try {
			
			boolean needToRun = true; 

			if(needToRun){
				
				if(this.widgetDataHandlerRequest != null) {
					// An unloaded query stream ends the job with success without running any
					// handler.
					if(!SearchWidgetDataHandler.checkForQueryStreamLoaded(this.widgetDataHandlerRequest)) {
						return new ZalmeRioJobTaskResponse(1);
					}
				}
				
				
				if(executerProcess != null) {
					executerProcess.addProcessInfo();
				}
				
				if(this.externalRunner != null) {
					this.runExternalInformation();
				}
				
				// The primary request runs first, with the cache settings prepared in init.
				boolean suc = execute(this.widgetDataHandlerRequest);
				
				if(this.widgetDataHandlerRequests != null) {
					for(int i=0; i<this.widgetDataHandlerRequests.length; i++) {
						this.widgetDataHandlerRequest = widgetDataHandlerRequests[i];
						this.widgetDataHandlerRequest.setCacheRep(this.cacheRep);
						if(this.timeFilter != null) {
							this.widgetDataHandlerRequest.setTimeFilter(this.timeFilter);
						}
						
						// Example with groups A, A, B, none after a primary in A: the two A
						// requests keep the cached model, B clears it but keeps the next one, and
						// "none" stops keeping and clears it.
						String currReuseGroup = this.requestsKeysToGroupKey == null ? null : this.requestsKeysToGroupKey.get(this.widgetDataHandlerRequest.getKey());
						if(currReuseGroup != null) {
							this.cacheRep.setKeepOutputModel(true);
							if(this.reuseGroup == null || !this.reuseGroup.equals(currReuseGroup)) {
								this.cacheRep.setSearchResultDataModel(null);
							}
						} else {
							this.cacheRep.setKeepOutputModel(false);
							this.cacheRep.setSearchResultDataModel(null);
						}
						this.reuseGroup = currReuseGroup;
						
						// execute is called before the || so that every request runs; suc becomes
						// true once any request finds a handler.
						suc = execute(this.widgetDataHandlerRequest) || suc;
					}
				}
				
				if(!suc){
					// Reached only when no request found a handler; the message shows the key of
					// the last request processed.
					return new ZalmeRioJobTaskResponse(2, "No widget data handler was found for request " + this.widgetDataHandlerRequest.getKey());
				}
				
			}

			return new ZalmeRioJobTaskResponse(1);
		}catch(Throwable e) {
			// A local copy is used so that the key logged and the key returned come from the same
			// request.
			WidgetDataHandlerRequest widgetDataHandlerRequest = this.widgetDataHandlerRequest;
			this.log.error("Failed to execute "+type+" widget data generation for request "+ (widgetDataHandlerRequest != null ? widgetDataHandlerRequest.getKey() : null),e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute "+type+" widget data generation for request "+ (widgetDataHandlerRequest != null ? widgetDataHandlerRequest.getKey() : null));
		}finally {
			if(executerProcess != null) {
				executerProcess.removeProcessInfo();
			}
			if(cacheRep!=null) {
				cacheRep.clear();
			}
			if(this.externalRunner != null) {
				this.externalRunner.dispose();
			}
			this.dispose();
			
		}
	}
	
	
	protected boolean execute(WidgetDataHandlerRequest widgetDataHandlerRequest) throws Exception {

		// The handler is looked up by handler key, falling back to the gadget type when no key is
		// set; without a handler the method returns false.
		WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey() == null ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());
		if(widgetDataHandler == null) {
			return false;
		}
		
		Double cpuLimit = (Double) getDetailsData(CPU_LIMIT_ATT);
		if(cpuLimit != null && cpuLimit > 0) {
			widgetDataHandlerRequest.setCpuLimit(cpuLimit);
		}
		
		UIDataResult result = widgetDataHandler.getWidgetUIData(widgetDataHandlerRequest);
		
		// On a node with dynamic allocation that is not the master, a copy of the cached request
		// wrapper is stored as the job's result.
		if(Configuration.getInstance().isDynamicAllocation() && !Configuration.getInstance().isMaster()) {
			WidgetsDataCache cache = widgetDataHandler.getWidgetsDataCache(widgetDataHandlerRequest);
			if(cache != null){
				try {
					WidgetsDataCacheRequestWrapper wrapper = cache.getRequestWrapperCopy(widgetDataHandlerRequest.getKey());
					if(wrapper != null){
						ZalmeRioJobResult jobResult = new ZalmeRioJobResult();
						jobResult.setData(wrapper);
						this.req.getJob().setResult(jobResult);
					}
				}catch(Exception e) {
					this.log.error("Failed to get request wrapper key " + widgetDataHandlerRequest.getGadgetId() + " , " + widgetDataHandlerRequest.getKey(), e);
				}
			}
		}

		// The request is disposed only after the result and any cached wrapper have been taken
		// from it.
		widgetDataHandler.disposeRequest(widgetDataHandlerRequest);
		
		if(result != null && result.getErrorType() == UIDataResult.ERROR_WAITING_FOR_GLOBAL_CACHE) {
		}
		
		// True whenever a handler exists, whatever the content of the UI result.
		return true;
	}
	
	/**
	 * Static variant of the shredder check, used to decide whether a gadgets runner is created at
	 * all.
	 */
	public static boolean allowGadgetsToRunExternalInformation(){
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder", true)){
			ShredderConfigurationManager shredderConfigurationManager = ShredderManager.getInstance().getConfigurationManager();
			if(shredderConfigurationManager.isEnabled()){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public ZalmeRioQueueJobExecuterExternalRunner createExternalRunner(){
		if(allowGadgetsToRunExternalInformation()){
			ZalmeRioQueueJobExecuterExternalGadgetsRunner externalRunner = new ZalmeRioQueueJobExecuterExternalGadgetsRunner();
			prepareExternalRunner(externalRunner, widgetDataHandlerRequest, widgetDataHandlerRequests);
			return externalRunner;
		}
		return null;
	}
	
	protected void prepareExternalRunner(ZalmeRioQueueJobExecuterExternalGadgetsRunner externalRunner, WidgetDataHandlerRequest widgetDataHandlerRequest, WidgetDataHandlerRequest[] widgetDataHandlerRequests){
		// Only the primary request is added to the runner.
		if(widgetDataHandlerRequest != null){
			externalRunner.addGadgetsRequest(widgetDataHandlerRequest);
		}
	}
	
	@Override
	public void stop() throws Exception{
	}
	
	@Override
	public void dispose() throws Exception{
		if(status != null){
			status.setStatusHandler(null);
		}
		
		// Dropping these references after execute's finally means that reusing this executer needs
		// a fresh init.
		widgetDataHandlerRequest = null;
		cacheRep = null;
		widgetDataHandlerRequests = null;
		requestsKeysToGroupKey = null;
	}
	
	
}
