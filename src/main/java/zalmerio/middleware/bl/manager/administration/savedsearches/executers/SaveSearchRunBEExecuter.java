/*
 * Queues a background data-generation job for one saved search and reports the outcome as a
 * message string. executeProcess looks the search up by id for the current user context. When the
 * search is found, a job builder marked "manual" turns it into a queue job that the jobs manager
 * takes, and the returned text says the run goes on in the background. An unknown id yields a
 * not-found message instead of an exception.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.generate.jobs.ZalmeRioSavedSearchJobBuilder;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SaveSearchRunBEExecuter extends BEExecuter
{

	private String savedSearchId;

	private HttpServletRequest request;

	public SaveSearchRunBEExecuter(String searchId)
	{
		savedSearchId = searchId;
	}

	public SaveSearchRunBEExecuter(HttpServletRequest request, String searchId)
	{
		savedSearchId = searchId;
		this.request = request;
	}

	public String getSavedSearchId()
	{
		return savedSearchId;
	}

	public void setSavedSearchId(String savedSearchId)
	{
		this.savedSearchId = savedSearchId;
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		getUserContext();

		return new AuditMessage("Run save search: " + savedSearchId,
				AuditActionType.CHANGE, AuditActionContext.SEARCH_ENGINE);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchByKey(getUserContext(), savedSearchId);
		String returnStr;
		// A missing search returns a message rather than throwing, so callers can only tell
		// success from failure by reading the string.
		if( savedSearch != null ) {

				ZalmeRioSavedSearchJobBuilder builder = new ZalmeRioSavedSearchJobBuilder();
				builder.setDataGenerationType("manual");
				builder.setSavedSearch(savedSearch);
				ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();
				// The builder can return no job; then nothing is queued, yet the background
				// message below is still returned.
				if(zalmeRioQueueJob != null) {

					ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
				}

			// For example, a search named "Errors" produces "Errors run update in the background".
			returnStr = savedSearch.getName() + " run update in the background";
		} else {
			returnStr = "Saved search was not found for " + savedSearchId;
		}
		return returnStr;
	}
}
