/*
 * Builds the queue job that generates widget data for one search request. createZalmeRioQueueJob
 * requires a request with a non-empty cache key and a generation type, and it raises the priority
 * for manual generation. When the request has a user context, the key is extended with the user
 * name. That key becomes the job's object id and short name and forms part of its id, while the
 * query text appears in the display name. The request itself, the generation type, the CPU limit
 * and the external-run flag are passed as extra data.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioSearchCacheDataJobExecuter;
import zalmerio.eye.search.common.SearchDataRequest;

public class ZalmeRioSearchCacheJobBuilder extends ZalmeRioJobBuilder {
    
    protected SearchDataRequest searchCacheRequest = null;
   
    protected String dataGenerationType = null;
    protected boolean allowExternalUse = true;
    protected boolean allowRunExternal = true;

    
    public ZalmeRioSearchCacheJobBuilder() {
        setPriority(2);
    }
    
    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        // A null request gives a null key, so it fails the check below instead of throwing a
        // NullPointerException.
        String requestKey = searchCacheRequest == null ? null : searchCacheRequest.getCacheKey();
        if (requestKey == null || requestKey.length() == 0) {
            throw new IllegalArgumentException("No cache key  request was supplied");
        }
        if (dataGenerationType == null || dataGenerationType.length() == 0) {
            throw new IllegalArgumentException("No widget data generation type was supplied");
        }
      
        
        if (dataGenerationType.equals("manual")){
            // The raised priority stays on the builder, so it also applies to later builds.
            setPriority(JobExecutionPolicy.USER_PRIORITY);
        }
        
      
        if (searchCacheRequest != null && searchCacheRequest.getUserContext() != null){
            // Per-user requests get distinct keys. For example, key k1 with user u1 becomes
            // k1*;*user=u1, so two users' jobs for the same request get different ids.
            requestKey += "*;*user="+searchCacheRequest.getUserContext().getUserName();
        }
        String shortJobName = requestKey;
        String displayRequestKey = searchCacheRequest.getQuery();
        
        // For example, key k1 with generation type manual gives job id searchCache_k1_manual.
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("searchCache_" + requestKey+"_"+dataGenerationType, "searchCache",dataGenerationType+" Widget data geneation for request "+displayRequestKey);
        details.setShortJobName(shortJobName);
        details.setObjectId(requestKey);
        details.setObjectType("Gadget");
        details.setExtraData("searchCacheHandlerRequest", searchCacheRequest);
        details.setExtraData("searchCacheGenerationType", dataGenerationType);
        details.setExtraData("cpuLimit", new Double(getCpuLimit()));
        details.setExtraData("allowRunExternal", isAllowRunExternal());
        details.setExecuterClass(ZalmeRioSearchCacheDataJobExecuter.class.getName());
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

}
