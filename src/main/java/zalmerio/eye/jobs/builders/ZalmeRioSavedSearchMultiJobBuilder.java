/*
 * Builds one group job holding a child job for each saved search that the saved-search manager
 * reports as due to run. The group job is created first so that its job id can be passed to each
 * child builder as the group id, along with this builder's data generation type, user and CPU
 * limit. Children that fail to build are logged and skipped. When the configuration switch is off,
 * or no child job results, null is returned instead of an empty group.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.generate.jobs.ZalmeRioSavedSearchJobBuilder;

public class ZalmeRioSavedSearchMultiJobBuilder extends ZalmeRioMultiJobBuilder {

	/**
	 * Used in the group job's id and display name. It stays null unless set before the build,
	 * which gives a name such as "savedSearch_nullGroup".
	 */
	protected String dataGenerationType = null;
	
	public ZalmeRioSavedSearchMultiJobBuilder() {
		super();
		this.setPriority(2);
		this.setMissFirePolicy(1);
	}
	

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {

		// With type "daily", the group id becomes "savedSearch_dailyGroup" and the display name
		// becomes "daily Saved Search Generation Group".
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(("savedSearch_" + dataGenerationType + "Group"), "savedSearch",  (dataGenerationType + " Saved Search Generation Group"));
		details.setShortJobName("Group");
		details.setObjectType("SavedSearches");
		details.setGroupJobId(this.getGroupId());
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		String groupId = multiJob.getJobId();
		
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();

		// This is on unless the property is explicitly false. When it is off, the list stays empty
		// and the method returns null.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.createJobs.savedSearchMultiBuilder", true)) {

			SavedSearchManager savedSearchManager = SavedSearchManager.getInstance();
			List<SavedSearch> savedSearchesList = savedSearchManager.getSavedSearchesThatShouldRun();
			
			if (CollectionUtils.isNotEmpty(savedSearchesList)) {
				
				for (SavedSearch savedSearch : savedSearchesList){

					ZalmeRioSavedSearchJobBuilder builder = new ZalmeRioSavedSearchJobBuilder();
					
					builder.setGroupId(groupId);
					builder.setDataGenerationType(dataGenerationType);
					builder.setUser(this.getUser());
					builder.setCpuLimit(this.getCpuLimit());
					builder.setSavedSearch(savedSearch);

					try {
	
						ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();
						list.add(zalmeRioQueueJob);
	
					} catch (Exception e) {
						// A failure for one saved search is logged by name and id and does not
						// stop the rest of the loop.
						log.error ("Failed to create job queue for saved search "+ savedSearch.getName() + " (" + savedSearch.getId() + ")");
					}
				}
			}
		}

		// Callers must handle null, because no group is built when there are no child jobs.
		if (list.size() == 0) {
			return null;
		}

		multiJob.setJobsList(list);
		updateJobDefaults(multiJob);

		return multiJob;

	}	

	public void setDataGenerationType(String dataGenerationType) {
		this.dataGenerationType = dataGenerationType;
	}
}
