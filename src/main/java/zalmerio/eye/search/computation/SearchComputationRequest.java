/*
 * Bundles what one computation job needs: the underlying search data request, a job status and an
 * optional result model prepared ahead of time. The no-argument constructor starts with a newly
 * constructed SearchDataRequest, so getDataRequest is non-null unless it is later set to null;
 * status and the prepared model start as null.
 */
package zalmerio.eye.search.computation;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchComputationRequest {
    
    protected SearchDataRequest dataRequest = null;
    protected JobStatus status = null;
    protected SearchResultDataModel preparedInAdvance = null;
    
    
    public SearchComputationRequest()
    {
	this(new SearchDataRequest());   
    }
    
    public SearchComputationRequest( SearchDataRequest dataRequest)
    {
	this.dataRequest = dataRequest;   
    }

    public SearchDataRequest getDataRequest() {
        return dataRequest;
    }

    public void setDataRequest(SearchDataRequest dataRequest) {
        this.dataRequest = dataRequest;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }
    
    public SearchResultDataModel getPreparedInAdvance()
    {
	return this.preparedInAdvance;
    }
    
    public void setPreparedInAdvance(SearchResultDataModel resultModel)
    {
	this.preparedInAdvance=resultModel;
    }
    
}
