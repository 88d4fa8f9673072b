/*
 * Builds a system health result for the query's module members by loading a HealthViewModel and
 * wrapping its current result. It returns null when loading fails or leaves no result, and
 * ProblemViewModel then stores nothing for this type.
 */
package zalmerio.eye.site.problem.genarators;

import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.ComputationConfigurationHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.ProblemViewGenerator;
import zalmerio.eye.site.problem.ProblemViewQuery;
import zalmerio.eye.site.problem.ProblemViewResult;
import zalmerio.eye.site.problem.results.ProblemSystemHealthResult;

/**
 * Generates health results for site problem.
 *
 */
public class ProblemSystemHealthGenerator extends ProblemViewGenerator {

	/**
	 * Generate system health result.
	 * @param userContext
	 * @param query
	 * @param status current job status.
	 */
	@Override
	public ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status){
		status.setCurrentStatus("System health processing");
		HealthViewModel model = new HealthViewModel();
		HealthViewFilter filter = new HealthViewFilter();
		
		
		//setup filters
		DateFilter timeFilter = query.getTimeFilter();
		// Without a time filter, the default display range from the computation configuration is
		// used.
		if(timeFilter == null){
			ComputationConfiguration compConfig = ComputationConfiguration.getInstance();
			DateFilter datefl = ComputationConfigurationHelper.getDefaultDisplayDateFilter(model, compConfig);
			model.setTimeFilter(datefl);
		}else{
			// Cloned so that rounding and the min-time update do not change the query's own
			// filter; the clone is rounded to the model's millisecond step.
			DateFilter df = (DateFilter)timeFilter.clone();
			df.setRoundMilliseconds(model.getMsToRound());
			df.updateMinTime();
			model.setTimeFilter(df);
		}
		Set applications = query.getApplications();
		if(applications == null)
			applications = new HashSet();


		// A null member set is passed on as an empty set.
		HashSet moduleMembers = query.getModuleMembers();
		if(moduleMembers == null)
			moduleMembers = new HashSet();
		
		HashSet set = null;
		
		if(set != null && set.size() > 0){
			filter.setIdsSet(set);
		}
		// Only a load that reports success and leaves a current result produces a result, and the
		// model is attached to the returned wrapper.
		boolean loaded = model.updateModel("loadData", userContext, moduleMembers, true);
		if(loaded){
			HealthViewResult result = model.getCurrentResult();
			if(result != null){
				ProblemSystemHealthResult problemResult = new ProblemSystemHealthResult(result);
				problemResult.setModel(model);
				return problemResult;
			}
		}
		return null;
	}

}
