/*
 * Turns one search data request into a queued job that ZalmeRioSearchDataJobExecuter runs.
 * createZalmeRioQueueJob checks the request and the generation type, builds a key from the
 * request's cache key plus the user name, and places the request, the type and the CPU limit in
 * the job details as extra data.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioSearchDataJobExecuter;
import zalmerio.eye.search.common.SearchDataRequest;

/**
 * Builds one queued search job for a single widget data request; the job is run by
 * ZalmeRioSearchDataJobExecuter.
 */
public class ZalmeRioSearchJobBuilder extends ZalmeRioJobBuilder
{
	/**
	 * Must hold a request with a non-empty cache key before createZalmeRioQueueJob is called, or
	 * that method throws IllegalArgumentException.
	 */
	protected SearchDataRequest searchRequest = null;
	protected String  dataGenerationType = null;
	public ZalmeRioSearchJobBuilder()
	{
		// Default priority. createZalmeRioQueueJob raises it to USER_PRIORITY when the generation
		// type is "manual".
		this.setPriority(2);
	}


	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// Null-safe read. Because a missing key throws, the request is known to be non-null after
		// this check, so the getQuery call further down always has a request.
		String requestKey = searchRequest == null ? null : searchRequest.getCacheKey();
		if (requestKey == null || requestKey.length() == 0)
		{
			throw new IllegalArgumentException("No key  request was supplied");
		}
		if (dataGenerationType == null || dataGenerationType.length() == 0)
		{
			throw new IllegalArgumentException("No widget data generation type was supplied");
		}
		if (dataGenerationType.equals("manual"))
		{
			this.setPriority(JobExecutionPolicy.USER_PRIORITY);
		}
		if (searchRequest != null && searchRequest.getUserContext() != null)
		{
			// A user-scoped request gets its own key. For example, cache key "abc" with user "u1"
			// becomes "abc*;*user=u1", and the job id below becomes "search_abc*;*user=u1_manual".
			requestKey += "*;*user=" + searchRequest.getUserContext().getUserName();
		}
		String shortJobName =  requestKey;
		String displayRequestKey = searchRequest.getQuery();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("search_" + requestKey + "_" +dataGenerationType , "search", 
				dataGenerationType + " Widget data geneation for request " + displayRequestKey);
		details.setShortJobName(shortJobName);

		details.setObjectId(requestKey);
		details.setObjectType("Gadget");

		details.setExtraData("searchHandlerRequest", searchRequest);
		details.setExtraData("searchGenerationType", dataGenerationType);
		// Passes the builder's CPU limit to the executer through the details, wrapped as a Double
		// object.
		details.setExtraData("cpuLimit", new Double(getCpuLimit()));
		details.setExecuterClass(ZalmeRioSearchDataJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		this.updateJobDefaults(job);
		return job;
	}
	
	public String getDataGenerationType() {
		return dataGenerationType;
	}
	public void setDataGenerationType(String dataGenerationType) {
		this.dataGenerationType = dataGenerationType;
	}

	public SearchDataRequest getSearchRequest() {
		return searchRequest;
	}

	public void setSearchRequest(SearchDataRequest searchRequest) {
		this.searchRequest = searchRequest;
	}

	
}
