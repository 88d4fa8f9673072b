/*
 * Collects, for each basic report visible to the user, the runtime entries inside the query's time
 * range, keeping a report only when it has at least one. When the query names applications, a
 * report is kept only if one of its linked meta data ids, prefixed with Application-, is in that
 * set. Progress is reported per report through the shared status. The loop ends early when the
 * generator is stopped.
 */
package zalmerio.eye.site.problem.genarators;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.ProblemViewGenerator;
import zalmerio.eye.site.problem.ProblemViewQuery;
import zalmerio.eye.site.problem.ProblemViewResult;
import zalmerio.eye.site.problem.results.ProblemReportResult;

/**
 * Generate reports results.
 * Verify reports considerations and statuses
 *
 */
public class ProblemReportsGenerator extends ProblemViewGenerator {
	
	/**
	 * Generate reports result.
	 * @param userContext
	 * @param query
	 * @param status current job status.
	 */
	@Override
	public ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status){
		status.setCurrentStatus("Report processing");
		status.setStatusHandler(null);
		ProblemReportResult result = new ProblemReportResult();
		
		ReportsManager manager = ReportsManager.getInstance();
		List list = manager.getAllBasicReports(userContext, false);
		
		// Either bound is 0 when the query has no time filter or lacks that bound.
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		
		status.setPosition(0);
		status.setTotalSize(list.size());
		
		Report report;
		HashSet applications = query.getApplications();
		MetaDataManager metaDataMgr = null;
		for (int i = 0; i < list.size() && !isStoped(); i++) {
			status.setPosition(i);
			report = (Report) list.get(i);
			if(applications != null && applications.size() > 0){
				// The meta data manager is fetched only once, and only when an application filter
				// is present.
				if(metaDataMgr == null)
					metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
				HashSet set = metaDataMgr.getMetaDatasByXplgObject("Report", report.getId(), true);
				boolean found = false;
				if(set != null){
					for (Iterator it = set.iterator(); it.hasNext(); ) {
				    	MetaData md = (MetaData) it.next();
				    	String mdId = md.getId();
				    	// A meta data id M matches the application key Application-M; a report
				    	// with no linked meta data never matches.
				    	if(applications.contains("Application-"+mdId)){
				    		found = true;
				    		break;
				    	}
				    }
				}
				if(!found)
					continue;
				
			}
			//verify report
			ReportRuntime[] runtimes = report.getRuntimeReports(startTime, endTime);
			if(runtimes != null && runtimes.length > 0){
				result.addReportResult(report, runtimes);
			}
		}
		status.setPosition(list.size());
		return result;
	}
}
