/*
 * Runs one search query as a queue job and stores its result on the job, with support for pausing.
 * execute reads the request and type, attaches the cache repository, runs a SearchQueryExecuter,
 * and writes its result to the job through updateJobResult. If suspend was called during the run,
 * execute then polls once a second. A resume continues the executer and writes a fresh result,
 * while a stop or the suspend timeout ends the wait. The flags stopped, suspended and resumed link
 * execute to stop, suspend and resume. Those methods can only affect the wait while execute is
 * blocked in it, which means they are called from another thread.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.jobs.core.ZalmeRioJobResult;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.search.common.JobSearchDataResult;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.execute.SearchQueryExecuter;

public  class  ZalmeRioSearchDataJobExecuter extends ZalmeRioQueueJobExecuter {
	
 
	
	
	  
	public static final String SCHDULED_WIDGET_DATA_GENERATION_TYPE = "scheduled"  ;
	
	public static final String MANUAL_WIDGET_DATA_GENERATION_TYPE = "manual"  ;
	
	public static final String  SEARCH_HANDLER_REQUEST_ATT  = "searchHandlerRequest" ;
	
	public static final  String SEARCH_GENERATION_TYPE_ATT  = "searchGenerationType" ; 
	
	public static final  String CPU_LIMIT_ATT  = "cpuLimit" ; 
	
	 
	 
	
	protected SearchQueryExecuter executer = null ;
	
	
	
	
	
	/**
	 * Set at the start of execute from the job level; it decides whether stop pauses the executer
	 * or stops it.
	 */
	protected boolean isUserMode =  false ;
	
	/**
	 * Set only by stop in user mode. Once set, suspend is ignored, the wait loop ends, and the
	 * finally block disposes the executer.
	 */
	protected boolean stopped =  false ;
	
	/**
	 * Set by suspend and cleared by stop, by a resume handled in the wait loop, and by dispose.
	 */
	protected boolean  suspended = false ;
	
	/**
	 * Set by resume and consumed by the wait loop, which clears it together with suspended.
	 */
	protected boolean  resumed = false ;
	  
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception {
		super.initTask(req) ;
	}
	   
	public ZalmeRioJobTaskResponse execute() throws Exception  {
		 
		
		    SearchDataRequest searchHandlerRequest =  (SearchDataRequest)getDetailsData(SEARCH_HANDLER_REQUEST_ATT)  ;
			String type =  (String)getDetailsData(SEARCH_GENERATION_TYPE_ATT)  ;
			 if(searchHandlerRequest == null)return new ZalmeRioJobTaskResponse(2, "No search handler request was supplied");
			  if(type == null || type.length() == 0)return new ZalmeRioJobTaskResponse(2, "No search  type was supplied");
			  
			 
			  
			
		 try{
			 
			 
			 // A null job counts as not user mode.
			 isUserMode = getJob() != null && getJob().getJobLevel() == ZalmeRioQueueJob.USER_JOB_LEVEL ;
			 SearchDataRepository   searchDataRepository =   SearchEngineCacheManager.getIntsance().getSearchDataRepository(searchHandlerRequest) ;
			  searchHandlerRequest.setRepository(searchDataRepository);
			  if(searchDataRepository != null && searchDataRepository.getSearchStartTime() > 0) {
				  long startTime = searchDataRepository.getSearchStartTime() ;
			    	 // The start time only moves forward, as in the cache job: a request at 1000
			    	 // with a repository start of 5000 becomes 5000, and a start of 0 or less is
			    	 // left as it is.
			    	 if(searchHandlerRequest.getStartTime() > 0 && startTime > searchHandlerRequest.getStartTime())searchHandlerRequest.setStartTime(startTime);
			   }
			 executer = new SearchQueryExecuter(); 
			 executer.setDataRequest(searchHandlerRequest);
			 executer.init() ;
			
			 // The handler is installed for this run only; dispose removes it again.
			 ZalmeRioQueueJobExecuter.ExceuterStatusHandler handler =   new ZalmeRioQueueJobExecuter.ExceuterStatusHandler(); 
			 this.status.setStatusHandler(handler) ;
			 
			 executer.execute(); 
			 // The result is written as soon as the first execute returns, so a suspended job
			 // already holds the results gathered so far.
			 updateJobResult(executer ,req      );
			 long suspendJobTime = -1 ;
			 long startTime =  System.currentTimeMillis() ;
			 if(suspended && !stopped){
				  // The job is put into state 13 for the wait. The timeout comes from
				  // jobs.suspend.timeout, default 300000 ms; when the job is not suspended it
				  // stays -1 and the loop below is skipped.
				  req.getJob().setJobState(13)  ;
				  suspendJobTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.suspend.timeout", 300000L)  ; 
			 }
			  // wait while suspended until resumed, stopped or the suspend timeout passes
			  while(suspended && !stopped){
				     
				      // Time is measured from startTime, which is reset after each resume. With
				      // the default, 300001 ms without a resume sets the stop state and exits the
				      // loop, and execute still returns success.
				      if(System.currentTimeMillis() - startTime >  suspendJobTime ){
				    	  req.getJob().setJobState(ZalmeRioQueueJob.STOP_JOB_STATE)  ;
				    	  break ;
				      }
				      Thread.sleep(1000);
					  // The resume flag is checked only after each one-second sleep, so a resume
					  // can take up to about a second to be acted on. A suspend arriving during
					  // the resumed run puts the job back into state 13 and the loop keeps
					  // waiting.
					  if(resumed) {
					    	resumed = false ;
					    	suspended = false ;
					    	req.getJob().setJobState(ZalmeRioQueueJob.STARTED_JOB_STATE)  ;
					    	executer.resume();
					    	updateJobResult(executer,req);
					    	startTime =  System.currentTimeMillis() ;
					    	if(suspended && !stopped){
							 req.getJob().setJobState(13)  ;
						 	}
					   }
				   }
			  return new ZalmeRioJobTaskResponse(1);
		}catch(Throwable e){
			  log.error("Failed to execute " +  type  + " search query generation for request " +  searchHandlerRequest.getQuery() , e) ;
			  return new ZalmeRioJobTaskResponse(2, "Failed to execute " + type + " search query generation for request " + searchHandlerRequest.getQuery());
		 }finally{
			  // A stopped user-mode executer is disposed here with its exceptions ignored, before
			  // dispose clears the field.
			  if(stopped){
				  try{
					  executer.dispose();
				  }catch(Exception e){
					  
				  }
			  }
			  dispose() ;
		}
		
		 
	}
	
	/**
	 * Optimization is requested only when the result's own request has requester type 2 or the
	 * user-gadget type, and then follows jobs.gadgets.optimizeResults (default true). If flushData
	 * throws, the result is still set on the job and the error is logged.
	 */
	protected void updateJobResult(SearchQueryExecuter executer, ZalmeRioJobTaskRequest req ) throws Exception {
		if(executer.getDataResult() != null){
          	   boolean  optimize = false ;
          	   if(executer.getDataRequest() != null && executer.getDataResult().getRequest() != null) {
          		   SearchDataRequest  request = executer.getDataResult().getRequest() ;
          		   if(request.getRequesterType() == 2 || request.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET) {
          			   optimize = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.gadgets.optimizeResults", true)  ;
          		   }
          	   }
          	   JobSearchDataResult  jobDataResult =   executer.getDataResult().createJobSearchDataResult(optimize) ;
          	   
          	  if( jobDataResult != null){
          		  	ZalmeRioJobResult  jobResult = new ZalmeRioJobResult();
          		  	jobResult.setData(jobDataResult);
          		    try{
          	   	   		jobResult.flushData();
          	        }catch(Exception e){
          	   	   		log.error("ZalmeRioSearchDataJobExecuter failed to write data , using memory" , e) ;
          	    	}
          	   	
          	      req.getJob().setResult(jobResult); 
          	   	 
          	   }
           }
	}
	
	/**
	 * In user mode the executer is paused rather than stopped, and stopped is set so the wait loop
	 * ends and the finally block disposes the executer. Otherwise the executer is stopped and the
	 * stopped flag stays false.
	 */
	public void stop() throws Exception {
		 if(executer != null) {
			 
			 if(isUserMode){
				 stopped = true ;
				 suspended = false ;
				 executer.pause();
			 }else{
				 suspended = false ;
				 executer.stop();
				
			 }
			
		 }
	}
	
	/**
	 * Ignored when no executer exists or after a user-mode stop. Otherwise it pauses the executer
	 * and marks the job suspended, so execute enters the wait loop once the run returns.
	 */
	public  void   suspend() throws Exception{
		if(executer != null&& !stopped){
			suspended = true ;
			executer.pause();
		 }
	}
	
    /**
     * Only raises the flag; the wait loop performs the actual executer.resume on its next poll.
     */
    public void  resume() throws Exception{
    	if(executer != null) {
    		  resumed =  true ;
		 }
	}

	/**
	 * The stopped and isUserMode flags are not reset here.
	 */
	public void dispose() throws Exception {
		 if(status != null) {
			 status.setStatusHandler(null );
		 }
		 executer = null ;
		 suspended = false ;
    	 resumed = false ;
	}
	
		
	/**
	 * Returns null when no executer is held, for example before execute or after dispose.
	 */
	protected JobStatus  getRunnerStatus() {
		SearchQueryExecuter runner = this.executer ;
		return  runner == null ? null :  runner.getStatus() ;
	}
}
