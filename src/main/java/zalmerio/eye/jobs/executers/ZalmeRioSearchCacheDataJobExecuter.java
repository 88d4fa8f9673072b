/*
 * Refreshes one search cache entry as a queue job. init reads the search request and generation
 * type from the job details, attaches the cache repository for that request, and moves the
 * request's start time forward to the repository's search start. Unless the details forbid it,
 * init also prepares an external runner. execute calls init when the job is not yet initialized,
 * runs the external runner when one exists, and then runs a new SearchQueryExecuter on the
 * request. Both steps end in dispose. The executer field keeps the running query so stop can reach
 * it.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalGlobalCacheRunner;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;

public  class  ZalmeRioSearchCacheDataJobExecuter extends ZalmeRioQueueJobExecuter {
	
 
	
	
	  
	public static final String SCHDULED_WIDGET_DATA_GENERATION_TYPE = "scheduled"  ;
	
	public static final String MANUAL_WIDGET_DATA_GENERATION_TYPE = "manual"  ;
	
	public static final String  SEARCH_CACHE_HANDLER_REQUEST_ATT  = "searchCacheHandlerRequest" ;
	
	public static final  String SEARCH_CACHE_GENERATION_TYPE_ATT  = "searchCacheGenerationType" ; 
	
	public static final  String CPU_LIMIT_ATT  = "cpuLimit" ; 
	
	public static final  String ALLOW_RUN_EXTERNAL_ATT  = "allowRunExternal" ; 
	 
	 
	
	protected SearchQueryExecuter executer = null ;
	
	
	protected SearchDataRequest searchCacheHandlerRequest = null ;
	
	protected String type = null ;
	  
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception {
		super.initTask(req) ;
	}
	/**
	 * Returns type 2 with a message when the request or type is missing; the fields are assigned
	 * before these checks, so they hold whatever the details contained.
	 */
	public ZalmeRioJobTaskResponse  init() throws Exception  {
		 super.init() ;
		 try{
			 searchCacheHandlerRequest =  (SearchDataRequest)getDetailsData(SEARCH_CACHE_HANDLER_REQUEST_ATT)  ;
			 type =  (String)getDetailsData(SEARCH_CACHE_GENERATION_TYPE_ATT)  ;
			  if(searchCacheHandlerRequest == null)return new ZalmeRioJobTaskResponse(2, "No search cache handler request was supplied");
			  if(type == null || type.length() == 0)return new ZalmeRioJobTaskResponse(2, "No search cache  type was supplied");
			  
			  SearchDataRepository   searchDataRepository =   SearchEngineCacheManager.getIntsance().getSearchDataRepository(searchCacheHandlerRequest) ;
			  searchCacheHandlerRequest.setRepository(searchDataRepository);
			  // The start time only moves forward: a request starting at 1000 with a repository
			  // search start of 5000 becomes 5000. A request start of 0 or less is left as it is.
			  if(searchDataRepository != null && searchDataRepository.getSearchStartTime() > 0) {
				  long startTime = searchDataRepository.getSearchStartTime() ;
			    	 if(searchCacheHandlerRequest.getStartTime() > 0 && startTime > searchCacheHandlerRequest.getStartTime())searchCacheHandlerRequest.setStartTime(startTime);
			   }
			  Boolean allowRunExternal = (Boolean)getDetailsData(ALLOW_RUN_EXTERNAL_ATT)  ;
			  
			  // A missing flag counts as allowed. The runner comes from createExternalRunner
			  // below, which yields null when the global cache may not run externally.
			  if(allowRunExternal == null || allowRunExternal){
				  getOrCreateExternalRunner();
			  }
			  
			   
		 }catch(Throwable e){
			  log.error("Failed to init " +  type  + " search query generation for request " +  searchCacheHandlerRequest.getQuery() , e) ;
			  return new ZalmeRioJobTaskResponse(2, "Failed to init " + type + " search query generation for request " + searchCacheHandlerRequest.getQuery());
		 }
		
		return new ZalmeRioJobTaskResponse(1) ;
	}
	   
	public ZalmeRioJobTaskResponse execute() throws Exception  { 
		 // A type 2 init result is returned as is; a null response or any other result type lets
		 // execution continue.
		 if(!initiliazed) {
			 ZalmeRioJobTaskResponse response = init() ;
			 if(response != null && response.getResultType() == 2) {
				 return response ;
			 }
		 }
		
		
		
		if(searchCacheHandlerRequest != null){ 
			 
			
			JobExecuterProcess executerProcess = null ;
			try{
				if(executerProcess != null){
					executerProcess.addProcessInfo() ;
				}
				 
				 // When the external runner is set, it runs before the local query, in the same
				 // try block, so its failure also produces a type 2 response.
				 if(externalRunner != null) {
					runExternalInformation();
					
				 }
			
				 
				 
				// A new executer is created for each run and kept in the field so stop can reach
				// it while execute blocks.
				executer = new SearchQueryExecuter(); 
				executer.setDataRequest(searchCacheHandlerRequest);
				executer.init() ;
				executer.execute();
			    	
				
				return new ZalmeRioJobTaskResponse(1);
			}catch(Throwable e){
				  log.error("Failed to execute " +  type  + " search query generation for request " +  searchCacheHandlerRequest.getQuery() , e) ;
				  return new ZalmeRioJobTaskResponse(2, "Failed to execute " + type + " search query generation for request " + searchCacheHandlerRequest.getQuery());
			 }finally{
				 
				 if(executerProcess != null){
					 executerProcess.removeProcessInfo() ;
				 }
				 dispose() ;
			}
		}
		
		
		// Reached only when the job was already marked initialized but no request is held, since
		// init itself returns type 2 for a missing request.
		return new ZalmeRioJobTaskResponse(2, "No search cache request was found for request N/A" );
	}
	
	
		
	  /**
	   * True only when the gadgets.globalCache.job.workWithShredder property (default true) is on
	   * and the shredder configuration reports enabled.
	   */
	  public static  boolean  allowGlobalCacheToRunExternalInformation(){
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder", true)){
			ShredderConfigurationManager  shredderConfigurationManager = ShredderManager.getInstance().getConfigurationManager();
			if(shredderConfigurationManager.isEnabled()) return true   ;
		}
		 
		return false ; 
	}
	
	
	 /**
	  * Returns null when the global cache may not run externally, so no external step runs in
	  * execute.
	  */
	 public  ZalmeRioQueueJobExecuterExternalRunner createExternalRunner(){
		if(allowGlobalCacheToRunExternalInformation()){
			ZalmeRioQueueJobExecuterExternalGlobalCacheRunner externalRunner = new ZalmeRioQueueJobExecuterExternalGlobalCacheRunner() ; 
			prepareExternalRunner(externalRunner,searchCacheHandlerRequest);
			return externalRunner ;
		}
		
		return null ;
	}
	
	/**
	 * A null request leaves the runner without any search request added.
	 */
	protected void prepareExternalRunner(ZalmeRioQueueJobExecuterExternalGlobalCacheRunner  runner,SearchDataRequest  searchCacheHandlerRequest){
		if(searchCacheHandlerRequest != null){
			runner.addSearchDataRequest(searchCacheHandlerRequest);
		}
	}
	  
	/**
	 * Affects only the local query executer; it does nothing before execute creates one or after
	 * dispose clears it.
	 */
	public void stop() throws Exception {
		 if(executer != null) executer.stop();
	}

	/**
	 * Clears the status handler and the executer, but keeps the request, the type and the external
	 * runner.
	 */
	public void dispose() throws Exception {
		 if(status != null) {
			 status.setStatusHandler(null );
		 }
		 executer = null ; 
	}
}
