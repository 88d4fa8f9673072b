/*
 * Decides whether a search request may be handled as an external job, judging the query's state,
 * its fixed time frame, the filter rules and how old the backing repository's data is. Settings
 * are first read from global keys, and init then overrides them with keys prefixed by the type.
 * init must run to apply those overrides, enable the reuse cache and load the time frame prefixes.
 * verifyAllowExternalJob fills an AllowExternalJobVerifierResponse, and when reuse is on it caches
 * that response per repository path. A later call for the same path gets back a clone marked as
 * reused.
 */
package zalmerio.eye.jobs.admin.external;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderHelper;
import zalmerio.eye.search.shredder.ShredderUpdateReaderInfo;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.impl.filter.ShredderFilterManager;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModelReadingInfo;
import zalmerio.eye.util.StringUtil;

public class AllowExternalJobVerifier {

	protected String type = null;
	
	public AllowExternalJobVerifier(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
    /**
     * Starts as true until init runs, after which it takes the type-prefixed property with a
     * default of false.
     */
    protected boolean checkShredderIncludeQuery = true;
	
	/**
	 * Cache of responses keyed by absolute repository path; while null, nothing is cached or
	 * reused.
	 */
	protected Map<String, AllowExternalJobVerifierResponse> reuseResponse = null;
	// prefixes a fixed time frame must start with to be allowed externally
	protected String[] timeFramesSupportedStartsWith = null;
	/**
	 * Global defaults read when the object is built; init may replace them with type-prefixed
	 * keys, falling back to these values.
	 */
	protected boolean DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("job.workWithShredder.verifyRepository",false);
	protected boolean DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY_COMPLEX_ONLY =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("job.workWithShredder.verifyRepository.complexOnly",false);
	/**
	 * Puts the type in front of the key, e.g. type "monitors" and key "x" give "monitors.x".
	 */
	protected String getPropertyKey(String key){
		return (getType())+"."+key;
	}
	
	public void init(){
		DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder.verifyRepository"),DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY);
		DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY_COMPLEX_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder.verifyRepository.complexOnly"),DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY_COMPLEX_ONLY);
		
		// Reuse is on unless the global key is set to false, and in that case the type-prefixed
		// key can still switch it on.
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("job.workWithShredder.verifyRepository.reuseResponse",true)||
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(getPropertyKey("job.workWithShredder.verifyRepository.reuseResponse"),false)){
			createReuseReponse();
		}
		
		checkShredderIncludeQuery =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder.checkShredderIncludeQuery"),false);
        // Comma-separated prefixes, e.g. "a,b" splits into two entries, and spaces are not
        // trimmed; an empty or missing value leaves the array null, so every time frame passes.
        String str = Configuration.getInstance().getPropertiesManager().getProperty(this.getPropertyKey("job.workWithShredder.timeFramesSupported.startsWith"),"");
        if(StringUtil.isNotEmpty(str)){
        	timeFramesSupportedStartsWith = str.split(",");
        }
        
	}
	
	/**
	 * Replaces any existing cache with an empty map, dropping the responses stored earlier.
	 */
	public  void createReuseReponse(){
		reuseResponse = new HashMap();
	}

	
	public Map<String, AllowExternalJobVerifierResponse> getReuseResponse() {
		return reuseResponse;
	}

	public void setReuseResponse(Map<String, AllowExternalJobVerifierResponse> reuseResponse) {
		this.reuseResponse = reuseResponse;
	}

	
	
	/**
	 * Returns false and marks the response as excluded from both external options when prefixes
	 * are configured and the request's fixed interval is empty or starts with none of them. With
	 * no prefixes configured, every request passes.
	 */
	protected boolean verifyTimeFrame(AllowExternalJobVerifierResponse response,AllowExternalJobVerifierRequest request){

		SearchDataRequest searchReq = request.searchReq;
		String fixedTimeFrame = searchReq.getFixedInterval();
	
		if(timeFramesSupportedStartsWith!=null&&timeFramesSupportedStartsWith.length>0){
			boolean found = false;
			if(StringUtil.isNotEmpty(fixedTimeFrame)){
				for(String supportTimeFrame : timeFramesSupportedStartsWith){
					if(fixedTimeFrame.startsWith(supportTimeFrame)){
						found = true;
						break;
					}
				}
			}
			if(!found){
				response.setAllowRunExternal(false);
				response.setAllowExternalJob(false);
				response.setExternalExcluded(true);								
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Checks run in order and stop at the first exclusion: query error, time frame, optional
	 * filter rules, then repository age and reading time. Each call builds a new response unless a
	 * cached one for the same repository path is returned.
	 */
	public AllowExternalJobVerifierResponse verifyAllowExternalJob(AllowExternalJobVerifierRequest request){
	
		AllowExternalJobVerifierResponse response = new AllowExternalJobVerifierResponse();
		
		SearchDataRequest searchReq = request.searchReq;
		// A complex query that carries an error message is excluded before any other check.
		if(searchReq.getComplexQuery()!=null && StringUtil.isNotEmpty(searchReq.getComplexQuery().getErrorMessage())){
			response.setAllowRunExternal(false);
			response.setAllowExternalJob(false);
			response.setExternalExcluded(true);
			return response;
		}
		if(!( this.verifyTimeFrame(response,request))){
			return response;
		}
		
		
		// isComplex is only computed when repository verification is on; otherwise it stays false
		// and the simple-query keys are used.
		boolean verifyRepository = DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY;
		boolean isComplex = false;
		if(verifyRepository){
			isComplex = searchReq.getComplexQuery().isComplexQuery();
		}
		
		// With the complexOnly switch on, simple queries skip the repository checks.
		if(verifyRepository&&DATA_GENERATION_ADD_EXTERNAL_VERIFY_REPOSITORY_COMPLEX_ONLY){
			if(!isComplex){
				verifyRepository = false;
			}
		}
		if(verifyRepository && checkShredderIncludeQuery){
			 ShredderConfigurationManager configurationManager = ShredderManager.getInstance().getConfigurationManager();
			 if(configurationManager!=null) {
				 ShredderConfgurationRepository confgurationRepository = configurationManager.getConfgurationRepository();
				 if(confgurationRepository!=null) {
					   ShredderFilterManager filterManagerQueries =	confgurationRepository.getFilterManagerQueries();
					   // The monitors type, compared without regard to case, uses the monitor
					   // query filters instead of the general ones.
					   if(this.type!=null&&this.type.equalsIgnoreCase("monitors")) {
						   filterManagerQueries =	confgurationRepository.getFilterManagerMonitorQueries();
					   }
					   boolean queryFiltered = filterManagerQueries.isQueryFiltered(searchReq.getComplexQuery().getQueryString());
					   // A filtered query is excluded and also skips the repository checks below.
					   if(queryFiltered) {
						    verifyRepository = false;
							response.setAllowRunExternal(false);
							response.setAllowExternalJob(false);
							response.setExternalExcluded(true);
					   }
				 }				    
			 }
		}
		
		
		
		
		response.setVerifyRepository(verifyRepository);
		
		if(verifyRepository){
			SearchDataRepository repository = searchReq.getRepository();
			
			// Without a repository on the request, one is fetched through the cache manager with
			// read-only forced on, then the caller's read-only flag is restored.
			if(repository==null){
				boolean readOnly = searchReq.isReadOnly();
				searchReq.setReadOnly(true);
				repository=  SearchEngineCacheManager.getIntsance().getSearchDataRepository(searchReq);		
				searchReq.setReadOnly(readOnly);
			}

			response.setRepository(repository);
			if(repository!=null){
				String path =  repository.getPath().getAbsolutePath();
																										
				Map<String, AllowExternalJobVerifierResponse> reuseResponse  = this.getReuseResponse();
				
				if(reuseResponse!=null){
					// A cached entry for this path is returned as a shallow clone flagged as
					// reused; if cloning fails, the code falls through and computes a new
					// response.
					AllowExternalJobVerifierResponse allowExternalJobVerifierResponse = reuseResponse.get(path);
					if(allowExternalJobVerifierResponse!=null){
						try {
							response = 	(AllowExternalJobVerifierResponse)allowExternalJobVerifierResponse.clone();	
							response.setReuse(true);
							return response;
						} catch (CloneNotSupportedException e) {
						
						}
					}
				}
				ShredderUpdateReaderInfo updateReaderInfo = ShredderSearchReaderHelper.getRepositoryReaderInfo(repository);
				updateReaderInfo.setReadingInfo((ShredderDataModelReadingInfo) repository.readShredderReadingInfo(ShredderDataModelReadingInfo.class));
				response.setUpdateReaderInfo(updateReaderInfo);
				
				String prefix = request.prefix;
				
				
				if(StringUtil.isNotEmpty(prefix)){
					prefix = prefix + ".";
				}
				
				long startTime  = searchReq.getStartTime();
				// Falls back to the computation time when no completion time is recorded, e.g.
				// completed 0 and computation 500 give 500, and with an index time of 800
				// maxModified becomes 800.
				long lastCompleted = updateReaderInfo.getCompletedModified()>0?updateReaderInfo.getCompletedModified():updateReaderInfo.getComputationModified();
				long maxModified = Math.max(updateReaderInfo.getIndexModified(),lastCompleted);
				// For complex queries whose last completion is older than the index update, an
				// opt-in setting treats the repository as having no known modification time.
				if(lastCompleted>0&&lastCompleted<updateReaderInfo.getIndexModified()&&isComplex){	
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder."+prefix+"mismatch.notUseExternal"),false)){
						maxModified = -1;									
						
					}
				}
				
				long maxTime = -1;
				long diff = -1;
				boolean allowRunExternal = true;
				
				// With maxModified at -1, the "new" settings apply and the age is measured from
				// the request start time instead.
				if(maxModified==-1){
					// no modification time known, using the "new" settings
					if(isComplex){
						maxTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(this.getPropertyKey("job.workWithShredder."+prefix+"new.maxTime"),-1);	
						allowRunExternal = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder."+prefix+"new.allowRunExternal"),allowRunExternal);
						
					}else {
						maxTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(this.getPropertyKey("job.workWithShredder.search."+prefix+"new.maxTime"),-1);		
						allowRunExternal = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder.search."+prefix+"new.allowRunExternal"),allowRunExternal);
					}
					diff = System.currentTimeMillis()-startTime;
					
				}else {
					if(isComplex){
						maxTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(this.getPropertyKey("job.workWithShredder."+prefix+"lastUpdate.maxTime"),-1);
						allowRunExternal = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder."+prefix+"lastUpdate.allowRunExternal"),allowRunExternal);		
					}else {
						// Here the prefix comes before "search.", while in the new-settings key
						// above it comes after it.
						maxTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(this.getPropertyKey("job.workWithShredder."+prefix+"search.lastUpdate.maxTime"),-1);		
						allowRunExternal = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(this.getPropertyKey("job.workWithShredder."+prefix+"search.lastUpdate.allowRunExternal"),allowRunExternal);
					}
					
					diff=System.currentTimeMillis()-maxModified;
				}
				// Age reaching a set threshold switches to external, e.g. maxTime 60000 and diff
				// 90000 give true, while maxTime -1 (unset) never triggers.
				boolean setExternal = maxTime>=0&&diff>=0&&diff>=maxTime;
				
				// If age did not trigger, a total reading time above maxReadingTimeForMerge
				// triggers the switch; otherwise a reading time above maxReadingTimeForHeavy only
				// flags the response to change to heavy.
				if(!setExternal){
					ShredderDataModelReadingInfo readingInfo = updateReaderInfo.getReadingInfo();
					if(readingInfo!=null&&readingInfo.getTotalReadingTime()>=0){

						long maxMergeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(this.getPropertyKey("job.workWithShredder."+prefix+"maxReadingTimeForMerge"),-1);
						if(maxMergeTime>=0&&readingInfo.getTotalReadingTime()>maxMergeTime){
							setExternal=true;
						}
						if(!setExternal){
							long maxHeavyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(this.getPropertyKey("job.workWithShredder."+prefix+"maxReadingTimeForHeavy"),-1);
							if(maxHeavyTime>=0&&readingInfo.getTotalReadingTime()>maxHeavyTime){
								response.setChangeToHeavy(true);
							}
						}
					}
				}
				
				// The same object is cached before the fields below are set, so those later values
				// also show up in the cached entry.
				if(reuseResponse!=null){
					reuseResponse.put(repository.getPath().getAbsolutePath(), response);
				}
				// allowExternalJob becomes false and allowRunExternal takes the configured value,
				// with diff and maxTime recorded for the caller.
				if(setExternal){
					response.setAllowExternalJob(false);
					response.setDiff(diff);
					response.setMaxTime(maxTime);
					response.setAllowRunExternal(allowRunExternal);	
					return response;
				}
				
			}
		}
	
		// Reached when no threshold triggered or when the filter excluded the query, with the
		// flags as set so far; the defaults leave allowExternalJob true.
		return response;
	
	}
	
	
}
